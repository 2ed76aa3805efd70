/*
 * Displays one entry of the shared TelsaNixClient.invoiceHistory list, chosen by the position
 * passed in the "histIndex" extra. Dates, times and amounts are formatted for the locale named by
 * LocaleManager. The list is read in place, so the caller must fill it first and pass an index
 * that is valid for it. A logged-out session closes the screen on create and again on resume, and
 * on resume it also returns result 999. A result of 900 for a CHANGE_STATUS request saves a status
 * on a worker thread behind a progress dialog.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.LocaleManager;
import app.ui.SelectOption;

/**
 * Shows one invoice history entry, picked by the "histIndex" extra, from
 * TelsaNixClient.invoiceHistory. Closes itself when logged out or when the extra is absent.
 */
public class InvoiceHistoryDetailScreen extends Activity  {

	public TelsaNixClient session;
	private int histIndex;

	private TextView title;
	private TextView lblFrom, lblTo, lblAge, lblUser, lblWorkflow;
	private Button backButton;
	private ProgressDialog progressDialog;
	private DateFormat dateFormatter;
	private DateFormat timeFormatter;
	private NumberFormat numberFormatter;
	private LocaleManager localeManager;
	private RelativeLayout statusLayout;
	private final int CHANGE_STATUS = 17;
	private final int RESULT_CHANGE_STATUS = 17;
	
	/**
	 * Only request code CHANGE_STATUS with result 900 saves. The save runs on its own thread while
	 * the indeterminate dialog covers the screen. The invoice and status are looked up through
	 * TelsaNixClient's static indices when the thread runs, so selectedInvoiceIndex and
	 * pendingSaveIndex must already point at valid entries.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHANGE_STATUS) {
			if (resultCode == 900) {
				Runnable saveTask = new Runnable() {
					public void run() {
						TelsaNixClient.saveInvoice(TelsaNixClient.invoiceSummaries.get(TelsaNixClient.selectedInvoiceIndex).payId, TelsaNixClient.statusChoices.get(TelsaNixClient.pendingSaveIndex).code);
					}
				};
				
				progressDialog = ProgressDialog.show(InvoiceHistoryDetailScreen.this, "Please wait", "Saving new status...", true);
				Thread thread2 = new Thread(null, saveTask, "save_worker");
				thread2.start();
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.invoice_history_detail);
		session = TelsaNixClient.getInstance();
		if (!TelsaNixClient.isLoggedIn()) {
			finish();
			return;
		}

		// -1 is the fallback when the extra is missing. No list position is negative, so -1 can
		// only mean the extra was absent.
		histIndex = getIntent().getExtras().getInt("histIndex", -1);
		if (histIndex == -1) {
			finish();
			return;
		}
		
		localeManager = LocaleManager.getInstance();
		// All three formatters are built from the same locale string. Dates use the SHORT style
		// and times the MEDIUM style.
		dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(localeManager.getString("locale")));
		timeFormatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, new Locale(localeManager.getString("locale")));
		numberFormatter = NumberFormat.getCurrencyInstance (new Locale(localeManager.getString("locale")));
		
		title = (TextView)this.findViewById(R.id.lblTitle);
		statusLayout = (RelativeLayout)this.findViewById(R.id.statusLayout);
		lblFrom = (TextView)this.findViewById(R.id.lblFromDateValue);
		lblTo = (TextView)this.findViewById(R.id.lblToDateValue);
		lblAge = (TextView)this.findViewById(R.id.lblAgeValue);
		lblUser = (TextView)this.findViewById(R.id.lblUserValue);
		lblWorkflow = (TextView)this.findViewById(R.id.lblWorkflowValue);
		
		backButton = (Button)findViewById(R.id.btnBackInvHist);

		// From and To each show "date time" only when both the date part and the time part are
		// present. Otherwise the label is blanked rather than showing half a value.
		if (TelsaNixClient.invoiceHistory.get(histIndex).fromDate != null && TelsaNixClient.invoiceHistory.get(histIndex).fromTime != null)
			lblFrom.setText (dateFormatter.format(TelsaNixClient.invoiceHistory.get(histIndex).fromDate) + " " + timeFormatter.format(TelsaNixClient.invoiceHistory.get(histIndex).fromTime));
		else
			lblFrom.setText("");
		if (TelsaNixClient.invoiceHistory.get(histIndex).toDate != null && TelsaNixClient.invoiceHistory.get(histIndex).toTime != null)
			lblTo.setText (dateFormatter.format(TelsaNixClient.invoiceHistory.get(histIndex).toDate) + " " + timeFormatter.format(TelsaNixClient.invoiceHistory.get(histIndex).toTime));
		else
			lblTo.setText("");
		lblAge.setText (TelsaNixClient.invoiceHistory.get(histIndex).ageOfCase);
		lblUser.setText(TelsaNixClient.invoiceHistory.get(histIndex).createdByName);
		lblWorkflow.setText(TelsaNixClient.invoiceHistory.get(histIndex).workflowName);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ArrayList<SelectOption> list = TelsaNixClient.dashboardViews;
		
	}

	
	/**
	 * A session that ended while this screen was hidden closes it with result 999. super.onResume
	 * must still run afterwards, because Android requires it even when the activity is finishing.
	 */
	protected void onResume() {
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			finish();
		}

		super.onResume();
	}
	
	
	
}
