/*
 * Renders Balance entries as a stacked group of rows, each showing a from-status and a to-status.
 * getView picks a single, top, middle or bottom layout from the row's place in
 * TelsaNixClient.invoiceHistory. It inflates a new view on every call, so convertView is never
 * reused and each row gets the right segment shape.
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

public class HistoryStatusAdapter extends ArrayAdapter<Balance> {
	private ArrayList<Balance> items;
	private TelsaNixClient appState = TelsaNixClient.getInstance();
	
	public HistoryStatusAdapter(Context context, int textViewResourceId, ArrayList<Balance> fields) {
		super(context, textViewResourceId, fields);
		this.items = fields;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int itemLayout;
		
		// The segment choice goes by the size of TelsaNixClient.invoiceHistory, not by the
		// adapter's own list, so the two need to hold the same entries.
		if (TelsaNixClient.invoiceHistory.size() == 1) {
			itemLayout = R.layout.history_status_item_single;
		}
		else {
			// With five entries, position 0 takes the top layout, 4 the bottom, and 1 to 3 the
			// middle one. With one entry, the single layout is used whatever the position.
			if (position == 0) {itemLayout = R.layout.history_status_item_top;}
			else if (position == (TelsaNixClient.invoiceHistory.size() - 1)) {itemLayout = R.layout.history_status_item_bottom;}
			else {itemLayout = R.layout.history_status_item_middle;}
		}
		
		v = vi.inflate(itemLayout, null);
		
		// The text comes from this adapter's list, so the row shows this entry's fromStatus and
		// statusTo.
		Balance f = items.get(position);
		if (f != null) {
			TextView tt = (TextView) v.findViewById(R.id.lblStatusFromValue);
			if (tt != null) {tt.setText(f.fromStatus);}

			tt = (TextView) v.findViewById(R.id.lblStatusToValue);
			if (tt != null) {tt.setText(f.statusTo);}
		}
		
		return v;
	}
}
