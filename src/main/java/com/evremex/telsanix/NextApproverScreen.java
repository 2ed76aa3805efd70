/*
 * Shows the next approvers for one invoice (extra payID) or purchase order (extra poNum). onCreate
 * sets the back button caption, shows a progress dialog, and starts a worker that calls
 * getNextApprover and copies the shared approver list. The worker then posts to the UI thread,
 * which either shows the error and closes the screen or fills the adapter. onStop empties the
 * shared list.
 */
package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.Approver;
import app.ui.ApproverAdapter;

/**
 * Lists the next approvers for the current invoice or PO. A worker thread fills the shared
 * TelsaNixClient.nextApprovers list.
 */
public class NextApproverScreen extends ListActivity
{
	
	private Button backButton;
	
	public TelsaNixClient appState;

	private ListView approverList;
	private TextView titleView;
	
	private void goBack()
	{
		finish();		
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.instance_filter_screen);

		appState = TelsaNixClient.getInstance();
		backButton = (Button) findViewById(R.id.btnBackFilter);
		
		// The starting intent must carry extras; payID is checked first, so when both are present
		// the invoice index is shown.
		String payId = getIntent().getExtras().getString("payID");
		String poNum = getIntent().getExtras().getString("poNum");
		
		if (payId != null)
			backButton.setText((TelsaNixClient.selectedInvoiceIndex + 1) + " of " + TelsaNixClient.selectedReceiveIndex );
		else if (poNum != null)
			backButton.setText((TelsaNixClient.selectedPoIndex + 1) + " of " + TelsaNixClient.selectedReceiveIndex );
		else
			finish();
		
		final ProgressDialog progressDialog = ProgressDialog.show(NextApproverScreen.this, "Please wait", "Loading...", true);
		
		Runnable loadApprovers = new Runnable()
		{
			public void run()
			{
				String errorMessage = appState.getNextApprover(getIntent().getExtras().getString("payID"),getIntent().getExtras().getString("poNum"));
				// Copying on the worker keeps the adapter apart from the shared list that onStop
				// clears.
				final ArrayList<Approver> rows = new ArrayList<Approver>(TelsaNixClient.nextApprovers);
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{

						// "OK" marks success; any other string is shown as the error, and closing
						// that alert finishes the screen.
						if (!errorMessage.equals("OK"))
						{
							progressDialog.dismiss();
							AlertDialog alertDialog = new AlertDialog.Builder(NextApproverScreen.this).create();
							alertDialog.setTitle("Error");
							alertDialog.setMessage(errorMessage);
							alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									finish();									
								}
							});
							alertDialog.show();
						}
						else
						{
							((ApproverAdapter) approverList.getAdapter()).addAll(rows);
							progressDialog.dismiss();
						}
					}
				});
			}
		};		
		
		// The adapter keeps its own list, which only the UI thread fills with the rows the worker
		// loaded (addAll notifies), so the list view never sees a change off its thread.
		ApproverAdapter adapter = new  ApproverAdapter(NextApproverScreen.this, R.layout.next_approver_item, new ArrayList<Approver>() );
		this.setListAdapter(adapter);

		// The worker is started only after the adapter and approverList are set, because its
		// posted runnable reads the adapter through approverList.
		Thread thread =  new Thread(null, loadApprovers, "load_worker1");		
		approverList = (ListView) findViewById(android.R.id.list);
		titleView = (TextView) findViewById(R.id.txtInvList1);

		thread.start();
		
		titleView.setText("Next Approver");
		backButton.setOnClickListener(
				new View.OnClickListener()
				{					
					@Override
					public void onClick(View arg0)
					{
						goBack();
					}
				   }
				);
	}
	
	
	
	@Override
	protected void onStop()
	{
		// Emptying the shared list on stop keeps the approvers of this invoice or PO from carrying
		// over to the next one.
		TelsaNixClient.nextApprovers.clear();
		super.onStop();
	}

}
