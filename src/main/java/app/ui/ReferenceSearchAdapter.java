/*
 * Renders ReferenceEntry rows, reusing convertView when one is passed and inflating only when it
 * is null. Because a view may carry state from another position, each call resets the background
 * and rewrites the texts and the check visibility. The four-argument constructor sets whether the
 * selected row's check may be shown.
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
 * Lists reference entries as "name (code)" with their instance beneath. The row at
 * appState.selectedNoteIndex gets a check mark unless checks are turned off.
 */
public class ReferenceSearchAdapter extends ArrayAdapter<ReferenceEntry> {

    private ArrayList<ReferenceEntry> items;
    /**
     * When false, the selected row's check is neither shown nor hidden here, so its visibility
     * stays as the layout or an earlier use left it.
     */
    private boolean showCheck = true;
    private ImageView checkIcon;
	private TelsaNixClient appState = TelsaNixClient.getInstance();

    public ReferenceSearchAdapter(Context context, int textViewResourceId, ArrayList<ReferenceEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    
    /**
     * Runs the three-argument constructor first, then overrides the default showCheck of true.
     */
    public ReferenceSearchAdapter(Context context, int textViewResourceId, ArrayList<ReferenceEntry> items, boolean display) {
    	this(context, textViewResourceId, items);
        showCheck = display;
    }

    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
            	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.reference_search_item, null);
            }
    
            // set the default background
            v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.instance_filter_select_bg));
            
            ReferenceEntry reference = items.get(position);
    
            if (reference != null) {
                TextView referenceName = (TextView) v.findViewById(R.id.txtReferenceName);
                ImageView check = (ImageView) v.findViewById(R.id.imgCheck);
                
                    if (referenceName !=null) {
                            // Name and code join as "name (code)", e.g. "Main" and "M1" give "Main
                            // (M1)"; an empty code leaves "Main ()".
                            referenceName.setText(reference.name + " (" + reference.code + ")"); 
                    }
                    
                    TextView instanceName = (TextView) v.findViewById(R.id.txtInstanceName);
                    if (instanceName !=null) {
                            instanceName.setText(reference.instance); 
                    }
                    
                    if (position == appState.selectedNoteIndex && check != null) {
                    	if (showCheck == true) {
	            			check.setVisibility(View.VISIBLE);
	            			checkIcon = check;
                    	}
            		} else if (check != null) {
            			check.setVisibility(View.INVISIBLE);
            		}                
            }
            return v;
    }

}
