/*
 * Lists statuses with their name and count on alternating backgrounds, reusing convertView and
 * inflating status_item only when none is passed.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.telsanix.R;

import java.util.ArrayList;

public class StatusAdapter extends ArrayAdapter<InvoiceStatus> {

    private ArrayList<InvoiceStatus> items;
    
    public StatusAdapter(Context context, int textViewResourceId, ArrayList<InvoiceStatus> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            InvoiceStatus invoiceStatus = items.get(position);

            // A recycled view gets its background rewritten below, odd positions light and even
            // ones dark, so row 0 is dark and row 1 light.
            if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.status_item, null);
            }
            
            // Alternate list background color
			if (position % 2 == 1)
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_light_bg));
			else  
				v.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.status_list_item_dark_bg));
            
            // A null item skips the text updates, so a recycled view keeps its old name and count.
            if (invoiceStatus != null) {
                    TextView txtStatusName = (TextView) v.findViewById(R.id.txtStatusName);
                    TextView txtStatusCount = (TextView) v.findViewById(R.id.txtStatusCount);

                    if (txtStatusName !=null) {
                            txtStatusName.setText(invoiceStatus.name);
                    }
                    
                    if (txtStatusCount !=null) {
                    	// The count is written as plain decimal text, e.g. 42 becomes "42".
                    	txtStatusCount.setText(new Integer(invoiceStatus.count).toString());
                    }
            }
            return v;
    }
}
