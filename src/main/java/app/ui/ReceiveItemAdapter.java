/*
 * Renders InvoiceDetail entries as a stacked group of rows showing building and description
 * values. Each call inflates a new view and picks the single, top, middle or bottom layout by
 * comparing the position against TelsaNixClient.poReceiveItems. With three items, positions 0, 1
 * and 2 get top, middle and bottom; with one item, the single layout is used.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;

import java.util.ArrayList;

public class ReceiveItemAdapter extends ArrayAdapter<InvoiceDetail> {
	private ArrayList<InvoiceDetail> items;
	private TelsaNixClient appState = TelsaNixClient.getInstance();
	
	public ReceiveItemAdapter(Context context, int textViewResourceId, ArrayList<InvoiceDetail> fields) {
		super(context, textViewResourceId, fields);
		this.items = fields;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int itemLayout;
		
		// The segment choice goes by the size of TelsaNixClient.poReceiveItems, so the adapter's
		// list needs to hold the same entries.
		if (TelsaNixClient.poReceiveItems.size() == 1) {
			itemLayout = R.layout.po_receive_item_single;
		}
		else {
			if (position == 0) {itemLayout = R.layout.po_receive_item_top;}
			else if (position == (TelsaNixClient.poReceiveItems.size() - 1)) {itemLayout = R.layout.po_receive_item_bottom;}
			else {itemLayout = R.layout.po_receive_item_middle;}
		}
		
		// Inflating on every call means convertView is never reused, so a recycled top row can't
		// appear in a middle position.
		v = vi.inflate(itemLayout, null);
		
		InvoiceDetail f = items.get(position);
		if (f != null) {
			// The building field shows building and the description field shows label.
			TextView tt = (TextView) v.findViewById(R.id.lblBldgValue);
			if (tt != null) {tt.setText(f.building);}

			tt = (TextView) v.findViewById(R.id.lblDescriptionValue);
			if (tt != null) {tt.setText(f.label);}
		}
		
		return v;
	}
}
