/*
 * Shows one entry of the shared TelsaNixClient.poReceiveItems list, chosen by the "rcvIndex"
 * extra, and lets the user set the quantity received, receive date, issue type and comments before
 * saving. The date and comments are edited in separate screens started with
 * startActivityForResult. Their results come back through onActivityResult into selectedDate and
 * selectedComments, and those fields are what the save sends. Save checks the quantity, calls
 * TelsaNixClient.savePoReceive on a worker thread, and posts the outcome back to the UI thread. On
 * success the screen returns result code 1 to its caller. An item that already has a received
 * quantity is shown with the quantity locked and no date picker.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.ui.LocaleManager;

/** POReceiveDetailScreen.java
 *
 * Class which displays detail info of a receiving line item and
 * allows user to edit record (date, qty receiving, comments, etc.)
 *
 */
public class POReceiveDetailScreen extends Activity {
	
	/**
	 * Set to the client singleton in onCreate; the rest of the screen reads shared data through
	 * TelsaNixClient's static members instead.
	 */
	public TelsaNixClient appState;
	
	// UI controls
	private TextView vendorValue;
	private TextView descriptionValue;
	private TextView qtyShippedValue;
	private TextView qtyPendingValue;
	private EditText qtyReceivedField;
	private TextView receiveDateValue;
	private Spinner issueSpinner;
	private TextView commentsValue;
	private TextView titleLabel;
	
	private Button backButton;
	private Button saveButton;

    private ImageView leftArrow;
    private ImageView rightArrow;

	private RelativeLayout dateLayout;
	private RelativeLayout commentsLayout;

	private LinearLayout pendLayout;
	private LinearLayout shipLayout;
	
	/**
	 * Index into TelsaNixClient.poReceiveItems. Every read of the item in this screen goes through
	 * it, including the reads on the save worker thread.
	 */
	private int receiveIndex;
	
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	private NumberFormat currencyFormat;

    private LocaleManager localeManager;
	
	/**
	 * Receive date as MM/dd/yyyy text. It is null until onCreate fills it from the item, a
	 * date-screen result replaces it, and it is the value sent on save.
	 */
	private String selectedDate = null;
	/**
	 * Comments text sent on save. It is filled from the item in onCreate and replaced by the
	 * comments-screen result.
	 */
	private String selectedComments = null;	
	
	/**
	 * Progress dialog shown while the save runs; the UI-thread result handler dismisses it in both
	 * the success and error branches.
	 */
	private ProgressDialog saveDialog = null;
	
	/**
	 * The two request codes tell onActivityResult which child screen is answering.
	 */
	private final int dateRequestCode = 20;
	private final int commentsRequestCode = 21;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only result code 1 is applied; any other code leaves the shown date and comments
    	// unchanged. The child screen returns the chosen text as the intent's action string.
    	if (resultCode == 1) {
    		if (requestCode == dateRequestCode) {
    			selectedDate = data.getAction();
    			receiveDateValue.setText(selectedDate);
    		}
    		else if (requestCode == commentsRequestCode) {
    			selectedComments = data.getAction();
    			commentsValue.setText(selectedComments);
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.po_receive_screen);
        
        appState = TelsaNixClient.getInstance();
		// A logged-out session closes the screen before any shared data is read.
		if (!TelsaNixClient.isLoggedIn()) {
			finish();
			return;
		}
		
		Intent myIntent = getIntent();
		// Index into TelsaNixClient.poReceiveItems chosen on the list screen. The default of -1
		// means the extra was absent, and the screen closes.
		receiveIndex = myIntent.getExtras().getInt("rcvIndex", -1);
		if (receiveIndex == -1) {
			finish();
			return;
		}
		
        // date and currency formats
        localeManager = LocaleManager.getInstance();
        String currentLocale = localeManager.getString("locale");

        // All locale-aware formats are built from the string stored under "locale" in
        // LocaleManager.
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, new Locale(currentLocale));
        // The receive date uses this fixed pattern whatever the locale, so the text shown and the
        // text sent on save have the same shape.
        DateFormat receiveDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, new Locale(currentLocale));
        currencyFormat = NumberFormat.getCurrencyInstance(new Locale(currentLocale));
        
        vendorValue = (TextView)findViewById(R.id.lblVenValue);
        descriptionValue = (TextView)findViewById(R.id.lblDescriptionValue);
        qtyShippedValue = (TextView)findViewById(R.id.lblQtyShippedValue);
        qtyPendingValue = (TextView)findViewById(R.id.lblQtyPendingValue);
        qtyReceivedField = (EditText)findViewById(R.id.txtRecQty);
        receiveDateValue = (TextView)findViewById(R.id.lblReceiveDtValue);
        commentsValue = (TextView)findViewById(R.id.lblCommentsValue);
        titleLabel = (TextView)findViewById(R.id.lblTitle);
        
        issueSpinner = (Spinner)findViewById(R.id.spinIssue);
        
        dateLayout = (RelativeLayout)findViewById(R.id.dateLayout);
        commentsLayout = (RelativeLayout)findViewById(R.id.commentsLayout);
        
        pendLayout = (LinearLayout)findViewById(R.id.pendLayout);
        shipLayout = (LinearLayout)findViewById(R.id.shipLayout);
        
        backButton = (Button)findViewById(R.id.btnBackList);
        saveButton = (Button)findViewById(R.id.btnSave);

        leftArrow = (ImageView)findViewById(R.id.imgArrow);
        rightArrow = (ImageView)findViewById(R.id.imgRArrow);
        
        vendorValue.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).vendor);
        descriptionValue.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).label);
        qtyShippedValue.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).qtyShipped + "");
        qtyPendingValue.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).qtyPending + "");
        // Only one of the two quantity rows is visible: the pending row when nothing was shipped,
        // otherwise the shipped row.
        if (TelsaNixClient.poReceiveItems.get(receiveIndex).qtyShipped == 0) {
        	shipLayout.setVisibility(View.GONE);
        }
        else {
        	pendLayout.setVisibility(View.GONE);
        }
        
        // Picks the initial quantity in this order: the quantity already received, else pending
        // when nothing shipped, else shipped. For example, received 0, shipped 0 and pending 7
        // gives "7"; received 0 and shipped 4 gives "4".
        if (TelsaNixClient.poReceiveItems.get(receiveIndex).qtyReceived > 0) {
        	qtyReceivedField.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).qtyReceived + "");
        }
        else if (TelsaNixClient.poReceiveItems.get(receiveIndex).qtyShipped < 1) {
			qtyReceivedField.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).qtyPending + "");
		}
        else {
        	qtyReceivedField.setText(TelsaNixClient.poReceiveItems.get(receiveIndex).qtyShipped + "");
        }
        
        // On a fresh instance this is still null, so the item's own receive date is formatted; the
        // check keeps any value already set.
        if (selectedDate == null) {
        	selectedDate = receiveDateFormat.format(TelsaNixClient.poReceiveItems.get(receiveIndex).receiveDate);
        }
        receiveDateValue.setText(selectedDate);
        if (selectedComments == null) {
        	selectedComments = TelsaNixClient.poReceiveItems.get(receiveIndex).comments;
        }
        commentsValue.setText(selectedComments);
        // Position label, e.g. index 2 in a list of 5 gives "3 of 5".
        titleLabel.setText((receiveIndex+1) + " of " + TelsaNixClient.poReceiveItems.size());
        
        // Maps the item's issue text to spinner positions: "Defective/Damaged" to 1, "Other" to 2,
        // anything else to 0. issue must be non-null because equals is called on it.
        if (TelsaNixClient.poReceiveItems.get(receiveIndex).issue.equals("Defective/Damaged")) {
        	issueSpinner.setSelection(1);
        }
        else if (TelsaNixClient.poReceiveItems.get(receiveIndex).issue.equals("Other")) {
        	issueSpinner.setSelection(2);
        }
        else {
        	issueSpinner.setSelection(0);
        }
        
        // Item already received: the quantity is locked, the right arrow is hidden, and the date
        // row is restyled with no click handler. Only the comments can still be changed.
        if (TelsaNixClient.poReceiveItems.get(receiveIndex).qtyReceived > 0) {
        	qtyReceivedField.setEnabled(false);
            rightArrow.setVisibility(View.GONE);

        	dateLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_editfield_middle_normal));
        	commentsLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// open text edit screen
		        	Intent myIntent = new Intent(POReceiveDetailScreen.this, TextFilterScreen.class);
		            myIntent.putExtra("filterIndex", -10);
		            myIntent.putExtra("initString", commentsValue.getText().toString());
		            myIntent.putExtra("screenTitle", "Update Comments");
		        	// The result returns to onActivityResult under commentsRequestCode.
		        	startActivityForResult(myIntent, commentsRequestCode);
		        }
        	});
        }
        else {
        	dateLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// open date picker for the receive date
		        	Intent myIntent = new Intent(POReceiveDetailScreen.this, DateFilterScreen.class);
		            myIntent.putExtra("filterIndex", -10);
		            myIntent.putExtra("initString", receiveDateValue.getText().toString());
		        	// The picked date returns to onActivityResult under dateRequestCode.
		        	startActivityForResult(myIntent, dateRequestCode);
		        }
	        });
        	commentsLayout.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// open text edit screen
		        	Intent myIntent = new Intent(POReceiveDetailScreen.this, TextFilterScreen.class);
		            myIntent.putExtra("filterIndex", -10);
		            myIntent.putExtra("initString", commentsValue.getText().toString());
		            myIntent.putExtra("screenTitle", "Update Comments");
		        	startActivityForResult(myIntent, commentsRequestCode);
		        }
        	});
        }
        
        backButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Finishes without a result, so the list screen does not reload.
	        	finish();
	        }
        });
        
        saveButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Empty or non-numeric text makes the Integer constructor throw
	        	// NumberFormatException. The catch leaves qtyVal at 0, which the next check
	        	// rejects.
	        	int qtyVal = 0;
	        	try {
	        		qtyVal = new Integer(qtyReceivedField.getText().toString());
	        	}
	        	catch (NumberFormatException fe) { }
	        	
	        	if (qtyVal < 1) {
	        		 AlertDialog alertDialog = new AlertDialog.Builder(POReceiveDetailScreen.this).create();
	                 alertDialog.setTitle("Invalid value");
	                 alertDialog.setMessage("Quantity received must be a valid numeric value greater than zero.");
	                 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int which) {}
	                 });
	                 alertDialog.show();
	                 return;
	        	}
	        	else if (qtyVal > TelsaNixClient.poReceiveItems.get(receiveIndex).qtyPending && qtyReceivedField.isEnabled()) {
	        		 AlertDialog alertDialog = new AlertDialog.Builder(POReceiveDetailScreen.this).create();
	                 alertDialog.setTitle("Invalid value");
	                 alertDialog.setMessage("Quantity received cannot be larger than quantity pending.");
	                 alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int which) {}
	                 });
	                 alertDialog.show();
	                 return;
	        	}
	        	
	        	// call savePoReceive on a worker thread
	        	Runnable saveTask = new Runnable() {
	        		public void run() {
	        			// The entry's rowId and shipId identify the record to the save call.
	        			int saveID = TelsaNixClient.poReceiveItems.get(receiveIndex).rowId;
	        			int saveRef = TelsaNixClient.poReceiveItems.get(receiveIndex).shipId;
	        			
	        			// Blocking call on the worker thread. The quantity is sent as the field's
	        			// text rather than the parsed qtyVal, and the issue is sent as the
	        			// spinner's selected label.
	        			final String resultStatus = TelsaNixClient.savePoReceive(saveID,
	        					saveRef, qtyReceivedField.getText().toString(),
	        					selectedDate, issueSpinner.getSelectedItem().toString(), 
	        					selectedComments);
	        			// Dialogs have to be created on the UI thread, so the outcome is posted
	        			// back there.
	        			runOnUiThread(new Runnable() {
		        			public void run() {
		        				AlertDialog alertDialog;
		        				DialogInterface.OnClickListener quitListener;
		        				
		        				// Only the exact string "ok" counts as success; any other returned
		        				// string is shown as the error message.
		        				if (resultStatus.equals("ok")) {
		        					saveDialog.dismiss();
		        					
		        					alertDialog = new AlertDialog.Builder(POReceiveDetailScreen.this).create();
		        					alertDialog.setTitle("Success");
		        					alertDialog.setMessage("This item has been marked as received.");
				                 	quitListener = new DialogInterface.OnClickListener() {
						                 public void onClick(DialogInterface dialog, int which) {
						                	 // pass code 1 to previous activity for auto-refresh
						                	 setResult(1);
						                	 finish();
						                 }
				                 	};
		        				}
		        				else {
		        					saveDialog.dismiss();
		        					alertDialog = new AlertDialog.Builder(POReceiveDetailScreen.this).create();
		        					alertDialog.setTitle("Error Saving Entry");
		        					alertDialog.setMessage(resultStatus);
		        					quitListener = new DialogInterface.OnClickListener() {
						                 public void onClick(DialogInterface dialog, int which) {
						                	 // The error path finishes without a result, so the
						                	 // list keeps its current rows.
						                	 finish();
						                 }
				                 	};
		        				}
		        				
					   			alertDialog.setButton("OK", quitListener);
					   			alertDialog.show();
		        			}
	        			});
	        		}
	        	};
	        	// request to save item
	        	saveDialog = ProgressDialog.show(POReceiveDetailScreen.this, "Please wait", "Saving item...", true);
				// The progress dialog is created before the thread starts, so saveDialog is
				// already set when the worker's callback dismisses it.
				Thread thread1 = new Thread(null, saveTask, "save_worker");
				thread1.start();
	        }
        });
	}
    
    @Override
	protected void onResume() {
    	// Checked each time the screen comes to the foreground. POReceiveListScreen answers 999 by
    	// passing it on and finishing.
    	if (!TelsaNixClient.isLoggedIn()) {
    		setResult(999); // code to quit the calling activity
    		finish();
		}
		super.onResume();
	}

}
