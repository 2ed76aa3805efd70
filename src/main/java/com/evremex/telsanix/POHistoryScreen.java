package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.StatusLogAdapter;
import app.ui.StatusLogItem;

/**
 * Shows the history entries of the purchase order at TelsaNixClient.selectedPoIndex. The list is
 * fed by TelsaNixClient.poHistory, which a worker thread fills.
 */
public class POHistoryScreen extends ListActivity {
	private ListView historyList; // the list showing the PO history entries
	public TelsaNixClient state;
	private TextView historyTitle; 
	private String statusText = "";
	private Button backButton;
	
	private final int detailRequestCode = 12;
	
	/* Close this screen and return to the previous screen */
	private void closeScreen(){
		finish();
	}
	
	private void openDetail(int position) {
		Intent i = new Intent(this, POHistoryDetailScreen.class);
		i.putExtra("histIndex", position);
		startActivityForResult(i, detailRequestCode);
	}
	
	/**
	 * This may be called from a worker thread, so the dialog is built on the UI thread. OK closes
	 * this screen.
	 */
	public void showError(final String errText) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog ad = new AlertDialog.Builder(POHistoryScreen.this).create();
				 ad.setTitle("Error");
				 ad.setMessage(errText);
				 ad.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			 ad.show();
			}
		});
	}
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			state = TelsaNixClient.getInstance();
			
			// if we are not logged in, exit straight away
			if (TelsaNixClient.isLoggedIn() == false) {
				// 999 is the logged-out result. POListScreen answers it by finishing with 999 as
				// well.
				this.setResult(999);
				finish();
				return;
			}
			
			 // This is set only after the login check passes.
			 TelsaNixClient.poHistoryScreen = this;	
			 setContentView(R.layout.invoice_history_status_screen);
			 historyList = (ListView)findViewById(android.R.id.list);
			backButton = (Button)findViewById(R.id.btnBackEdit);
			historyTitle =(TextView)findViewById(R.id.txtInvHistory);
			
			// Reads as position and count: selectedPoIndex 2 and selectedReceiveIndex 20 give "3
			// of 20".
			backButton.setText(""+(TelsaNixClient.selectedPoIndex+1) +" of " + TelsaNixClient.selectedReceiveIndex);
			historyTitle.setText("Loading...");
			// Longer labels get a wider button, in dp times screen density. "100 of 1200" (11
			// chars) gets 78dp, "12 of 120" (9 chars) gets 70dp, and shorter ones keep the layout
			// width.
			if (backButton.getText().toString().length() > 9){
					backButton.getLayoutParams().width = (int)(78*getResources().getDisplayMetrics().density);
					backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
		    }else if (backButton.getText().toString().length() > 7){
		    	backButton.getLayoutParams().width = (int)(70*getResources().getDisplayMetrics().density);
		    	backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
		    }
			//load the actual data on a separate worker thread
			final Runnable loadTask = new Runnable() {
				public void run() {
					// This runs off the UI thread. The result is posted with runOnUiThread, and
					// that callback cannot run before onCreate returns, so the adapter set further
					// down exists by then.
					state.getPoHistory(TelsaNixClient.purchaseOrders.get(TelsaNixClient.selectedPoIndex).poNum);
					//show results on the UI thread
					runOnUiThread(new Runnable() {
						public void run() 
						{
							((StatusLogAdapter)getListAdapter()).addAll(TelsaNixClient.poHistory); // notifies, causes auto-repaint
							historyTitle.setText("PO History");
						}
					});
				}
			};
			
			// clear any previously loaded history entries
			TelsaNixClient.poHistory.clear();
			
			// create the worker thread from the above runnable and kick it off
			Thread thread = new Thread(null, loadTask, "inv_hist_worker");
			// The history list is cleared before this start, so the clear cannot wipe entries the
			// worker adds.
			thread.start();
			
			
			// create our custom adapter and set it as data feed for the list; its own list is filled
			// from TelsaNixClient.poHistory on the UI thread once the worker is done
			setListAdapter(new StatusLogAdapter(this, R.layout.history_status_item_single, new ArrayList<StatusLogItem>()));
	
			/*** whenever a list item is tapped, open the history detail screen for that item ***/
			historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
						// The position indexes TelsaNixClient.poHistory, which the list behind
						// this adapter copies.
						openDetail(position);
						
					}
				});
			backButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						closeScreen();
					}
				});        
		} // end of onCreate
}
