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

import app.ui.AccountEntryAdapter;

/** Shows the allocation entries of the selected invoice */
public class InvoiceAllocListScreen extends ListActivity {

	/** Detail screen request code */
	private final int detailRequestCode = 12;
	// UI references.
	/** The back button. */
	private Button backButton;
	
	/** The alloc list. */
	private ListView allocList;
	
	/** The status text used to show loading status */
	private TextView statusText;
	
	/**
	 * Starts empty, not null.
	 */
	private String pendingMessage = "";
	
	/** The load worker thread */
	private Runnable loadWorker;
	/** Shared client object */
	public TelsaNixClient sharedState;
	
	
	/** Closes this screen */
	private void closeScreen()
	{
		finish();
	}
	
	/**
	 * Opens detail screen for given allocation index.
	 *
	 * @param allocIndex the alloc index
	 */
	private void openAllocDetail(int allocIndex)
	{
		final Intent intent = new Intent(this, InvoiceAllocDetailScreen.class);
		intent.putExtra("allocIndex", allocIndex);
		// The detail screen reads invoiceAcctEntries at this position, so list positions must
		// match that list's order.
		startActivityForResult(intent, detailRequestCode);
	}
	
	
	/**
	 * Shows an error dialog with the given message; closes this screen on OK.
	 *
	 * @param message the message
	 */
	public void showError(final String message)
	{
		// Send to UI thread
		runOnUiThread(new Runnable() 
		{
			// Posted to the UI thread so showError can be called from any thread.
			public void run() 
			{
					AlertDialog alert = new AlertDialog.Builder(InvoiceAllocListScreen.this).create();
					alert.setTitle("Error");
					alert.setMessage(message);
					alert.setButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					
					alert.show();
			}
		});			
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        sharedState = TelsaNixClient.getInstance();
        
        // Exit out of if session has expired
		if(!TelsaNixClient.isLoggedIn())
		{
			// Result code 999 tells the caller the session has ended. Returning before
			// setContentView keeps any view from being touched.
			setResult(999);
			finish();
			return;
		}
		
		// Gives TelsaNixClient a handle to this screen. It is cleared in onDestroy so the static
		// field does not hold a destroyed activity.
		TelsaNixClient.invoiceAllocScreen = this;
		// Cleared before the adapter is bound so a previous invoice's entries are not shown.
		TelsaNixClient.invoiceAcctEntries.clear();
        setContentView(R.layout.invoice_history_status_screen);
        allocList = (ListView)findViewById(android.R.id.list);
        statusText = (TextView)findViewById(R.id.txtInvHistory);
        backButton = (Button) findViewById(R.id.btnBackEdit);
        // Same "N of M" label as the detail screen: index 0 with 5 received reads "1 of 5".
        backButton.setText(TelsaNixClient.selectedInvoiceIndex+1+" of "+TelsaNixClient.selectedReceiveIndex);
        
        // set back button width and image
		if(backButton.getText().toString().length()>9)
		{
			backButton.getLayoutParams().width = (int) (78 * getResources().getDisplayMetrics().density);
			backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
		}
		else if(backButton.getText().toString().length()>7)
		{
			backButton.getLayoutParams().width = (int) (70 * getResources().getDisplayMetrics().density);
			backButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.summary_back_button_bg));
		}

        statusText.setText("Loading...");
		// Create adapter for listing set up with account entry objects
		setListAdapter(new AccountEntryAdapter(this, R.layout.acct_entry_item_single, TelsaNixClient.invoiceAcctEntries));
        allocList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				openAllocDetail(pos);
			}
		});

        // Click handler for back button
        backButton.setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) {
				closeScreen();
			}
    	});
        
        // Request allocation entries
        loadWorker = new Runnable()
        {
    		public void run() 
    		{
    			// Runs off the UI thread. selectedInvoiceIndex must be a valid index into
    			// invoiceSummaries. The return value is not used here; the entries are read from
    			// the shared invoiceAcctEntries list that the adapter wraps.
    			TelsaNixClient.getInvoiceAcctEntry(TelsaNixClient.invoiceSummaries.get(TelsaNixClient.selectedInvoiceIndex).payId);
    		}	
        };
        
		Thread worker = new Thread(null, loadWorker, "load_alloc_worker1");
		worker.start();
    }

	@Override
	protected void onDestroy()
	{
		// Cleared before super.onDestroy so TelsaNixClient stops referring to this screen.
		TelsaNixClient.invoiceAllocScreen = null;
		super.onDestroy();
	}
}
