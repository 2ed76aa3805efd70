/*
 * Builds instance rows from InstanceOption labels, inflating a new row each time and giving it the
 * default background first. Only when the row's position equals appState.selectedNoteIndex and the
 * layout holds imgCheck does it switch to the selected background and reveal the check.
 */
package app.ui;

import android.content.Context;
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
 * Lists instances. The row at appState.selectedNoteIndex shows a check and the selected background.
 */
public class InstanceFilterAdapter extends ArrayAdapter<InstanceOption> {

    private ArrayList<InstanceOption> items;
    private ImageView checkIcon;
	private TelsaNixClient appState = TelsaNixClient.getInstance();

    public InstanceFilterAdapter(Context context, int textViewResourceId, ArrayList<InstanceOption> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is replaced by a fresh inflate, so no state from a previous position
            // carries over into this row.
            v = vi.inflate(R.layout.instance_filter_item, null);
            
            // set the default background
            v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.instance_filter_select_bg));
            
            // An item that is null keeps the freshly inflated row untouched apart from its
            // background.
            InstanceOption instanceOption = items.get(position);
    
            if (instanceOption != null) {
    
                    TextView instanceName = (TextView) v.findViewById(R.id.txtInstanceName);
                    ImageView check = (ImageView) v.findViewById(R.id.imgCheck);
                    if (instanceName !=null) {
                            instanceName.setText(instanceOption.label); 
                    }
                    
                    // The check test also guards the background, so a layout without imgCheck
                    // leaves even the selected row on the default background.
                    if (position == appState.selectedNoteIndex && check != null) {
            			check.setVisibility(View.VISIBLE);
            			checkIcon = check;
            			v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_update_select_bg));
            		}                
            }
            return v;
    }

}
