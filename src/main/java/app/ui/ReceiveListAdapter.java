package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evremex.telsanix.R;

import java.util.ArrayList;

/** Customized Array Adapter that is used to populate the Dashboard
 * @see ArrayAdapter ArrayAdapter
 */
@SuppressWarnings("boxing")
public class ReceiveListAdapter extends ArrayAdapter<InvoiceDetail> {
	
	/**
	 * The same list object is passed to super, so changes made through ArrayAdapter show up here
	 * too. selected holds one flag per item, matched to items by index.
	 */
	private ArrayList<InvoiceDetail> items;
	private boolean multiSelect = false;
	private boolean[] selected;
	
	/** Constructor
	 * @param context the calling Activity
	 * @param textViewResourceId the layout resource id
	 * @param items the ArrayList of items
	 * @see ArrayList ArrayList
	 */
	public ReceiveListAdapter(final Context context, final int textViewResourceId, final ArrayList<InvoiceDetail> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		// Sized once from the list. If items later grows or shrinks, selected stays at the old
		// length until notifyDataSetChanged or setMultiSelect reallocates it.
		selected = new boolean[items.size()];
	}

	/** Gets the array of selected states
	 * @return return the boolean array of selected states
	 */
	public boolean[] getSelected() {
		// Returns the live array, not a copy. Writes into it change what getView draws on the next
		// refresh.
		return selected;
	}
	
	/** Gets the current multi-select setting
	 * @return the current multi-select setting
	 */
	public boolean isMultiSelect() {
		return multiSelect;
	}

	/** Gets the number of selected items
	 * @return the number of selected items
	 */
	public int getSelectedCount() {
		int counter = 0;
		
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				counter ++;
			}
		}
		
		return counter;
	}

	/** Sets the multi-select setting
	 * @param multiSelect the new multi-select setting
	 */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		// Turning multi-select on or off always clears every selection.
		selected = new boolean[items.size()];
	}

	/** Toggles the selected state for a given item
	 * @param i the item index to toggle
	 */
	public void toggleSelected(int i) {
		// There is no bounds check. i must be below selected.length, which can lag behind
		// items.size() until notifyDataSetChanged runs.
		selected[i] = ! selected[i];
	}
	
	/** Builds the view for a list row
	 */
	@Override
	@SuppressWarnings("deprecation")
	public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v;
        // A new row is inflated on every call and convertView is not reused. Inflating with a null
        // parent ignores the layout params of the row layout's root.
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        // Inflate the appropriate layout
        if (items.get(position).flags == 0) {
        	v = vi.inflate(R.layout.po_receive_dash_list_item, null);
            	
        } else {
        	v = vi.inflate(R.layout.po_receive_dash_list_load_more, null);
        }
        
        switch (items.get(position).flags) {
        	// Rows with flags 2 alternate between the two gray colors and ignore multi-select.
        	case 2:
                // Odd positions get the light variant and even positions the dark one, so position
                // 0 is dark and position 1 is light.
                if ((position % 2) == 1) {
               		v.setBackgroundDrawable(v.getResources().getDrawable(R.color.status_light_gray));
                } else {
               		v.setBackgroundDrawable(v.getResources().getDrawable(R.color.status_dark_gray));
                }
                break;
            
        	default:
        		// setup the background
        		if (multiSelect) {
        			// Throws if selected is shorter than items, for example after items grew
        			// without notifyDataSetChanged.
        			if (selected[position]) {
        				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_multiselect_selected_bg));
        			} else {
                        if ((position % 2) == 1) {
                       		v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_multiselect_light_bg));
                        } else {
                       		v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_multiselect_dark_bg));
                        }
                	}
        			
        		} else {
                    if ((position % 2) == 1) {
                   		v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_light_bg));
                    } else {
                   		v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_dark_bg));
                    }
            	}
        }
                
        InvoiceDetail item = items.get(position);
        
        if (item != null) {
            if (items.get(position).flags == 0) {
            	TextView element = null;
            	
                element = (TextView) v.findViewById(R.id.txtPONum);
                if (element != null) {
                	element.setText(new Integer(item.poNum).toString());
                }
                
                element = (TextView) v.findViewById(R.id.txtShipData);
                if (element != null) {
                	// A positive qtyShipped shows "Shipped: " with qtyShipped. Zero or a negative
                	// value shows "Pending: " with qtyPending.
                	element.setText((item.qtyShipped > 0) ? "Shipped: " + item.qtyShipped : "Pending: " + item.qtyPending);
                }
                
                element = (TextView) v.findViewById(R.id.txtBuildingName);
                if (element != null) {
                	element.setText(item.building);
                }
                
                element = (TextView) v.findViewById(R.id.txtBuildingRef);
                if (element != null) {
                	element.setText(item.buildingRef);
                }
                
                element = (TextView) v.findViewById(R.id.txtVendorName);
                if (element != null) {
                	element.setText(item.vendor);
                }
                
                element = (TextView) v.findViewById(R.id.txtVendorRef);
                if (element != null) {
                	element.setText(item.vendorRef);
                }
                
                element = (TextView) v.findViewById(R.id.txtDescription);
                if (element != null) {
                	element.setText(item.label);
                }
                
                // imgCheck is used without a null check, so every flags-0 row layout must contain
                // it.
                ImageView image = (ImageView) v.findViewById(R.id.imgCheck);
                image.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
                image.setBackgroundDrawable((selected[position] ? v.getResources().getDrawable(R.drawable.listitem_circle_selected) : v.getResources().getDrawable(R.drawable.listitem_circle_unselected)));

            } else {
            	TextView overview = (TextView) v.findViewById(R.id.txtLoadMoreOverview);
            	TextView detail = (TextView) v.findViewById(R.id.txtLoadMoreDetail);
            	
            	overview.setText(item.label);
            	// poNum holds the total here. The shown count assumes exactly one load-more row
            	// in the list, so 26 items give "Showing 25".
            	detail.setText("Total " + item.poNum + ", Showing " + (items.size() - 1));
            }
        }
        
        return v;
	}

	@Override
	public void notifyDataSetChanged() {

		// Reallocation happens only when the size changes, and it clears every flag. A same-size
		// change keeps the old flags on whatever items now sit at those positions.
		if (items.size() != selected.length) {
			selected = new boolean[items.size()];
		}
		
		super.notifyDataSetChanged();
	}

}
