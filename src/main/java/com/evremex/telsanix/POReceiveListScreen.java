/*
 * Lists the receiving items for the purchase order at TelsaNixClient.selectedPoIndex. onCreate
 * empties the shared poReceiveItems list, binds a ReceiveItemAdapter to it, and starts a worker
 * that calls getPoReceiveSummary with that order's poNum. The screen stores itself in
 * TelsaNixClient.poReceiveListScreen until onDestroy. refreshList and showError are public and
 * post their work to the UI thread, so they can be called from other threads. Tapping a row opens
 * the detail screen with that row's position. A result of 1 clears the list and reloads it; 999 is
 * passed on to this screen's caller, and the screen closes.
 */
package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ReceiveItemAdapter;

/** POReceiveListScreen.java
 *
 * Class which displays summary of receiving items for a single purchase order
 *
 */
public class POReceiveListScreen extends ListActivity {
	
	public TelsaNixClient appState;
	
	private ListView listView;
	
	private Button backButton;
	private TextView headerText;

	private String pendingMessage = "";
	
	/**
	 * Kept as a field so a reload after a save runs the same fetch again.
	 */
	private Runnable loadRunnable;
	
	private final int receiveRequestCode = 12;
	
	private void close() {
    	finish();
    }
	
	private void openDetail(int index) {
    	// open receiving line item detail screen
    	Intent myIntent = new Intent(POReceiveListScreen.this, POReceiveDetailScreen.class);
        // The list position is the same index into TelsaNixClient.poReceiveItems that the detail
        // screen reads.
        myIntent.putExtra("rcvIndex", index);
        // The detail screen's result comes back to onActivityResult under receiveRequestCode.
        startActivityForResult(myIntent, receiveRequestCode);
	}
	
	/**
	 * Tells the adapter the shared list changed and replaces the "Loading..." header; both run on
	 * the UI thread.
	 */
	public void refreshList() {
		runOnUiThread(new Runnable() {
        	public void run() {
        		(((ReceiveItemAdapter)listView.getAdapter())).notifyDataSetChanged();
        		headerText.setText("PO Receive");
        	}
        });
    }
	
	/**
	 * Shows msg in a dialog whose OK button closes this screen.
	 */
	public void showError(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                 AlertDialog alertDialog = new AlertDialog.Builder(POReceiveListScreen.this).create();
                 alertDialog.setTitle("Error");
                 alertDialog.setMessage(msg);
                 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                    	 finish();
                     }
                 });
                 alertDialog.show();
            }
        });
    } 
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == receiveRequestCode) {
        	// Code 1 means the detail screen saved an item. The list is emptied and the adapter
        	// notified before the refetch, so old rows are not shown while loading.
        	if (resultCode == 1) {
        		// reload items if an item was saved
        		TelsaNixClient.poReceiveItems.clear();
        		(((ReceiveItemAdapter)listView.getAdapter())).notifyDataSetChanged();
        		// A Thread can be started only once, so each reload wraps the same runnable in a
        		// new Thread.
        		Thread thread2 = new Thread(null, loadRunnable, "load_alloc_worker2");
				thread2.start();
        	}
        	else if (resultCode == 999) {
    			setResult(999); // code to quit the calling activity
        		finish();
    		}
        }
    }
	
	/** Called when the activity is first created. */

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appState = TelsaNixClient.getInstance();
		// Logged out: 999 tells the caller to close as well, and nothing else is set up.
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999); // code to quit the calling activity
			finish();
			return;
		}
		
		// Shared reference to this screen, cleared again in onDestroy.
		TelsaNixClient.poReceiveListScreen = this;

        // Emptied before the adapter is bound so rows from an earlier order are not shown.
        TelsaNixClient.poReceiveItems.clear();
        setContentView(R.layout.invoice_history_status_screen);
        
        listView = (ListView)findViewById(android.R.id.list);
        headerText = (TextView)findViewById(R.id.txtInvHistory);

        backButton = (Button)findViewById(R.id.btnBackEdit);
        // For example, selectedPoIndex 2 and selectedReceiveIndex 9 give "3 of 9".
        backButton.setText(
        		(TelsaNixClient.selectedPoIndex+1) + " of " + 
        		TelsaNixClient.selectedReceiveIndex);
        // Longer labels get a wider button, scaled by screen density: more than 9 characters gives
        // 78dp, 8 or 9 gives 70dp, and shorter labels keep the layout width. For example, "10 of
        // 12" (8 characters) gives 70dp.
        if (backButton.getText().toString().length() > 9) {
        	backButton.getLayoutParams().width = (int)(78 * getResources().getDisplayMetrics().density);
            backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
        }
        else if (backButton.getText().toString().length() > 7) {
        	backButton.getLayoutParams().width = (int)(70 * getResources().getDisplayMetrics().density);
            backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
        }
        
        headerText.setText("Loading...");
        
        // use our own list adapter
        setListAdapter(new ReceiveItemAdapter(this, R.layout.history_status_item_single,
				TelsaNixClient.poReceiveItems));
        
        // The row position is passed as the list index the detail screen reads.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) {
	            // Handle item click
	        	openDetail(position);
	        }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	             close();
	        }
        });
        
        // The fetch runs off the UI thread because it is started from a worker thread below and
        // from onActivityResult.
        loadRunnable = new Runnable() {
	        public void run() {
	            TelsaNixClient.getPoReceiveSummary(
	            		TelsaNixClient.purchaseOrders.get(TelsaNixClient.selectedPoIndex).poNum);
	        }	        	
	    };
	    Thread thread1 = new Thread(null, loadRunnable, "load_alloc_worker1");
		thread1.start();
	}
    
    @Override
    protected void onDestroy() {
    	// Drops the shared reference so the finished screen is no longer reached through
    	// TelsaNixClient.
    	TelsaNixClient.poReceiveListScreen = null;
    	super.onDestroy();
    }
}
