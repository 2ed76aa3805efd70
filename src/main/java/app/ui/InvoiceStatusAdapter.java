/*
 * Draws status rows for an InvoiceStatusScreen, which the constructor requires as its context.
 * Each call inflates a new row and shows the status name. When the row's position equals
 * appState.pendingSaveIndex, it records that position, queues a scroll on the screen's statusList
 * and clears screen.loaded.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.telsanix.InvoiceStatusScreen;
import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;

import java.util.ArrayList;

/**
 * Status list in which drawing the row at appState.pendingSaveIndex scrolls the list so the row
 * after it lands near the top.
 */
public class InvoiceStatusAdapter extends ArrayAdapter<InvoiceStatus> {

    private ArrayList<InvoiceStatus> items;
    private boolean showCheck = true;
    private InvoiceStatusScreen screen;
	private TelsaNixClient appState = TelsaNixClient.getInstance();
	/**
	 * Position of the pending row as last drawn; getView compares it with
	 * appState.pendingSaveIndex.
	 */
	private int lastPosition = 0;

    public InvoiceStatusAdapter(Context context, int textViewResourceId, ArrayList<InvoiceStatus> items) {
            super(context, textViewResourceId, items);
            
            // Casting here means any other context type throws a ClassCastException at
            // construction.
            this.screen = (InvoiceStatusScreen)context;
            this.items = items;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.invoice_status_item, null);
            
            if (appState.pendingSaveIndex != lastPosition)
            	showCheck = false;
    
            InvoiceStatus status = items.get(position);
    
            if (status != null) {
    
                    TextView instanceName = (TextView) v.findViewById(R.id.txtInstanceName);
                    if (instanceName !=null) {
                            instanceName.setText(status.name); 
                    }

                    if (position == appState.pendingSaveIndex) {
                    	// The scroll targets the row below the pending one, so pending row 4 puts
                    	// row 5 at the offset.
                    	final int next = position + 1;
                    	this.lastPosition = position;
                    	
                    	showCheck = true;
                    	
                    	// Scroll the list so the row after the pending one sits 69dp from the top
                    	screen.statusList.post(new Runnable() {
                    	    // Posting defers the scroll to the UI thread's queue, so it runs after
                    	    // this getView returns.
                    	    public void run() {
                    	    	// Converts 69dp to pixels, rounding to nearest; at density 2.0
                    	    	// this gives (int)(138.5) = 138.
                    	    	final float scale = screen.getResources().getDisplayMetrics().density;
                    	    	screen.statusList.setSelectionFromTop(next, (int) (69 * scale + 0.5f));
                    	    }
                    	});

                    	screen.loaded = false;
                    } 

            }
            return v;
    }

}
