/*
 * Loads and lists the history entries of the invoice chosen in TelsaNixClient, showing
 * "Loading..." while a worker thread fetches them. The adapter is bound directly to the shared
 * TelsaNixClient.invoiceHistory list. That list is cleared first and then filled through
 * TelsaNixClient.getInvoiceHistory, after which the UI thread refreshes the adapter and sets the
 * header. A tap passes the row position as "histIndex" to the detail screen, which reads the same
 * shared list. The back button shows the invoice's place in the invoice list, such as "5 of 20".
 */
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

import app.ui.HistoryStatusAdapter;

/**
 * Lists the history entries of the invoice at TelsaNixClient.selectedInvoiceIndex. Tapping a row
 * opens its detail screen.
 */
public class InvoiceHistoryScreen extends ListActivity {

	public TelsaNixClient session;
	private String lastMessage = "";

	private Button backButton;
	private ListView historyList;
	private TextView headerText;
	private final int SHOW_HISTORY = 12;

	private void closeScreen() {
		finish();
	}

	/**
	 * Posts its work to the UI thread, so a worker thread can call it. Tapping OK closes the whole
	 * screen, not just the dialog.
	 */
	public void showError(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog dialog = new AlertDialog.Builder(InvoiceHistoryScreen.this).create();

				dialog.setTitle("Error");
				dialog.setMessage(message);
				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.show();
			}
		});
	}

	private void openDetail (int position) {
		Intent detailIntent = new Intent (this, InvoiceHistoryDetailScreen.class);
		// The position indexes TelsaNixClient.invoiceHistory directly. This holds because the
		// adapter is built on that same list.
		detailIntent.putExtra("histIndex", position);
		startActivityForResult (detailIntent, SHOW_HISTORY);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		session = TelsaNixClient.getInstance();
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			finish();
			return;
		}
		
		// Stores this instance in a static field so code in TelsaNixClient can reach it, for
		// example to call showError.
		TelsaNixClient.invoiceHistoryScreen = this;
		
		setContentView (R.layout.invoice_history_status_screen);
		historyList = (ListView) findViewById(android.R.id.list);
		backButton = (Button)findViewById(R.id.btnBackEdit);
		headerText = (TextView)findViewById(R.id.txtInvHistory);

		// selectedInvoiceIndex is zero-based, so index 4 out of 20 invoices reads "5 of 20".
		backButton.setText((TelsaNixClient.selectedInvoiceIndex + 1) + " of " + TelsaNixClient.selectedReceiveIndex);
		headerText.setText("Loading...");
		
		// Longer labels widen the button. "15 of 120" has 9 characters and gets 70 dp, and "150 of
		// 1200" has 11 and gets 78 dp. The dp value times the display density gives pixels, so 78
		// at density 1.5 is 117. Labels of 7 characters or fewer keep the layout's own size.
		if (backButton.getText().toString().length() > 9){
			ViewGroup.LayoutParams layoutParams = backButton.getLayoutParams();
			layoutParams.width = (int)(78 * getResources().getDisplayMetrics().density); 
			backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
	    }
		else if (backButton.getText().toString().length() > 7) {
			ViewGroup.LayoutParams layoutParams = backButton.getLayoutParams();
			layoutParams.width = (int)(70 * getResources().getDisplayMetrics().density); 
			backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
		}

		
		Runnable loadTask = new Runnable() {
			public void run() {
				TelsaNixClient.getInvoiceHistory(TelsaNixClient.invoiceSummaries.get(TelsaNixClient.selectedInvoiceIndex).payId);
				runOnUiThread(new Runnable() {
					public void run() {
						((HistoryStatusAdapter)getListAdapter()).notifyDataSetChanged();
						headerText.setText("Invoice History");
					}
				});
			}
		};
	
		// Cleared before the worker starts, so entries left from an earlier invoice are not shown
		// while loading.
		TelsaNixClient.invoiceHistory.clear();
		Thread thread1 = new Thread(null, loadTask, "inv_hist_worker");
		thread1.start();

		// The adapter is set after the worker starts, yet the worker's refresh cannot run first.
		// onCreate itself runs on the UI thread, so the runnable posted through runOnUiThread
		// waits until onCreate returns and the adapter exists.
		setListAdapter(new HistoryStatusAdapter (this, R.layout.history_status_item_single, TelsaNixClient.invoiceHistory));

		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				openDetail(position);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				closeScreen();
			}
		});
		
	}
	
	
	

}
