/*
 * Lists statuses in the instance filter row layout, inflating a new row per call so no bold text
 * or check carries over from other positions. Every row starts on the select background, bold type
 * marks a highlight of -1, and the check is shown for appState.pendingSaveIndex and hidden
 * elsewhere.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;

import java.util.ArrayList;

/**
 * Lists statuses for filtering. The row at appState.pendingSaveIndex shows a check, and highlighted
 * statuses show in bold.
 */
public class StatusFilterAdapter extends ArrayAdapter<InvoiceStatus> {

    private ArrayList<InvoiceStatus> items;
    private boolean showCheck = true;
    private ImageView checkIcon;
	private TelsaNixClient appState = TelsaNixClient.getInstance();
    private int selectedIndex = 0;

    public StatusFilterAdapter(Context context, int textViewResourceId, ArrayList<InvoiceStatus> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    
    @Override
       public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Shares its layout with the instance list, so it relies on that layout's
            // txtInstanceName and imgCheck ids.
            v = vi.inflate(R.layout.instance_filter_item, null);
            
            // set the default background
            v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_update_select_bg));
            
            // A null status leaves the new row with just its background.
            InvoiceStatus status = items.get(position);
    
            if (status != null) {
    
                    TextView instanceName = (TextView) v.findViewById(R.id.txtInstanceName);
                    ImageView check = (ImageView) v.findViewById(R.id.imgCheck);
                    if (instanceName !=null) {
                            instanceName.setText(status.name); 
                            // Only a highlight of exactly -1 turns bold; 0, the default, and any
                            // other value keep the layout's typeface.
                            if (status.highlight == -1)
                            	instanceName.setTypeface(null, Typeface.BOLD);
                    }
                    
                    // The check shows only on appState.pendingSaveIndex. The else branch calls
                    // check without a null test, so the layout must contain imgCheck.
                    if (position == appState.pendingSaveIndex && check != null) {
            			check.setVisibility(View.VISIBLE);
            			checkIcon = check;
            		} else {
            			// Hiding is explicit, so the check is invisible on non-pending rows
            			// whatever the layout's default.
            			check.setVisibility(View.INVISIBLE);
            		}
            }
            return v;
    }
}
