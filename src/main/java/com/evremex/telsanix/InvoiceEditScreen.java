/*
 * Shows one invoice from the shared client's invoiceSummaries list and lets the user page through
 * that list, change the invoice's status, and open its allocations, history, images, next approver
 * and notes. onCreate reads the starting position from the client's selectedInvoiceIndex, fills
 * the fields, wires the click handlers and starts a background status check. The up and down
 * buttons move currentIndex and refill the same fields. Network work runs on plain threads that
 * call the client, and applySavedStatus, populateAllocations, showError and showSaveError wrap
 * their work in runOnUiThread so worker threads can call them. A progress dialog is shown before
 * each status check or save and is dismissed only inside applySavedStatus, showError or
 * showSaveError.
 */
package com.evremex.telsanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.ui.InvoiceStatus;
import app.ui.AccountEntry;
import app.ui.LocaleManager;

/**
 * Description: The screen for the content of a selected invoice
 * 
 */
public class InvoiceEditScreen extends Activity {
	
	// ui layouts

	private RelativeLayout statusLayout;
	private RelativeLayout payIdLayout;
	private RelativeLayout allocBtnLayout;
	/**
	 * Holds the allocation rows; this class adds or removes here only views it also records in
	 * allocViews.
	 */
	private LinearLayout allocItemsLayout;
	private RelativeLayout histLayout;
	private RelativeLayout imgLayout;
	private RelativeLayout nextApproverLayout;
	private RelativeLayout notesLayout;

	/**
	 * Arrow inside the status row, made visible only when status choices exist (see
	 * applySavedStatus), unlike dropdownArrow, which flips on the allocations row.
	 */
	private ImageView imgArrow;
	
	// ui components
	private Button upButton;
	/**
	 * The up and down buttons keep their click listeners at the ends of the list; only their
	 * background changes to a disabled look, and previousInvoice or nextInvoice then return early.
	 */
	private Button downButton;

	private Button backButton;

	private TextView invoiceNumText;
	private TextView descriptionText;
	private TextView statusText;
	private TextView invoiceDateText;
	private TextView dueDateText;
	private TextView periodDateText;
	private TextView vendorText;
	private TextView buildingText;
	private TextView payIdText;
	private TextView amountText;
	
	private ImageView dropdownArrow;
	
	// request codes
	private final int statusRequestCode = 17;
	/**
	 * Only the status request code is checked in onActivityResult, so a result coming back from
	 * the image screen under this code is ignored.
	 */
	private final int imageRequestCode = 18;
	private final int historyRequestCode = 19;

	/**
	 * True while allocation rows or the loading placeholder are on screen; toggleAllocations flips
	 * it, navigation resets it to false, and populateAllocations drops its results when it is
	 * false.
	 */
	private boolean allocExpanded = false;
	/**
	 * Every view this screen has added to allocItemsLayout, so collapse, navigation and a fresh
	 * load can remove exactly those views and no others.
	 */
	private ArrayList<View> allocViews = new ArrayList<View>();

	/**
	 * Modal dialog shown before each background load or save; each show replaces the reference,
	 * and the callbacks dismiss whichever dialog is current.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Position in session.invoiceSummaries of the invoice on screen, kept between 0 and
	 * selectedReceiveIndex - 1, where selectedReceiveIndex is used as the number of invoices that
	 * can be paged through.
	 */
	private int currentIndex;
	
	// Reloads the status of the current invoice
	private Runnable refreshTask;
	public TelsaNixClient session;
	/**
	 * Status chosen on the status screen while its save runs; applySavedStatus copies it into the
	 * summary, and a failed save clears it so the refresh that follows does not apply it.
	 */
	private InvoiceStatus	pendingStatus = null;
	
	private LocaleManager localeManager;
	private TextView buildingLabel;
	private TextView titleLabel;
	private TextView imagesLabel;

    /**
     * Both formatters are built in onCreate from the locale that LocaleManager stores under the
     * "locale" key, so dates use that locale's short style and amounts use its currency format.
     */
    private DateFormat		dateFormat;
    private NumberFormat	currencyFormat;
	
	// Expand and collapse the allocation list
	private void toggleAllocations() {
		// Collapsing removes whatever rows are shown and resets the background and arrow.
		// Expanding shows a loading placeholder at once and asks the client for the entries on a
		// worker thread; populateAllocations is the method that replaces the placeholder with real
		// rows.
		if (allocExpanded) {
			allocExpanded = false;
			
			// collapse the background
			allocBtnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_single_bg));
			
			// change the icon
			dropdownArrow.setImageResource(R.drawable.ic_arrow_down);
			
			// clean up the existing views
			View[] viewArray = new View[allocViews.size()];
			// Removing views from a copied array leaves allocViews untouched during the loop; the
			// list is then emptied once so the next expand starts from nothing.
			viewArray = allocViews.toArray(viewArray);
			for (View view: viewArray) {
				allocItemsLayout.removeView(view);
			}
			allocViews.clear();
		} else {
			allocExpanded = true;

			// expand the background
			allocBtnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_top_bg));
			
			// change the icon
			dropdownArrow.setImageResource(R.drawable.ic_arrow_up);
			
			// Add blank view
			LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The placeholder is tracked in allocViews like a real row, so both a collapse and
			// populateAllocations remove it.
			View view = vi.inflate(R.layout.gl_loading_item_bottom, null);
			allocItemsLayout.addView(view);
			allocViews.add(view);
			
			// populate 				
    		Runnable loadAllocTask = new Runnable(){
    			public void run(){
    				// Load the account entries of the selected invoice
    				session.getInvoiceAcctEntry(session.invoiceSummaries.get(session.selectedInvoiceIndex).payId);
    			}
    		};
    		// No progress dialog is shown for this load; the placeholder row is the only sign that
    		// it is running.
    		Thread thread = new Thread(null, loadAllocTask, "load_alloc_worker1");
    		thread.start();						
						
		}
		
	}
	
	// Update the view for each element in the next invoice in the array
	private void nextInvoice() {
		// Make sure that we're not viewing the last item
		if (currentIndex >= session.selectedReceiveIndex - 1) return;
		
		// Get the next item
		currentIndex++;
		// Kept equal to currentIndex because toggleAllocations and the status screen read the
		// selection from the session.
		session.selectedInvoiceIndex = currentIndex;
		// The guard above stops at the last position. With 5 invoices, currentIndex 4 returns at
		// once, while from 3 the index becomes 4, which equals 5 - 1 and so greys out the down
		// arrow.
		if (currentIndex == session.selectedReceiveIndex - 1) {
			downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_disabled));
		} else {
			downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_bg));
		}
		// After a step forward the index is at least 1, so the up arrow is always set to its
		// enabled look.
		upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_bg));
		// The position is shown one-based: currentIndex 2 with 5 invoices reads "3 of 5".
		titleLabel.setText((currentIndex + 1) + " of " + session.selectedReceiveIndex);
		invoiceNumText.setText(session.invoiceSummaries.get(currentIndex).invoiceNum);
		descriptionText.setText(session.invoiceSummaries.get(currentIndex).summary);
		statusText.setText(session.invoiceSummaries.get(currentIndex).status);
		// A missing date shows as empty text and is never passed to the formatter.
		if (session.invoiceSummaries.get(currentIndex).invoiceDate != null) {
			invoiceDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).invoiceDate));
		} else {
			invoiceDateText.setText("");
		}
		if (session.invoiceSummaries.get(currentIndex).dueDate != null) {
			dueDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).dueDate));
		} else {
			dueDateText.setText("");
		}
		if (session.invoiceSummaries.get(currentIndex).periodDate != null) {
			periodDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).periodDate));
		} else {
			periodDateText.setText("");
		}
		vendorText.setText(session.invoiceSummaries.get(currentIndex).vendorName);
		buildingText.setText(session.invoiceSummaries.get(currentIndex).buildingName);
		payIdText.setText(new Integer(session.invoiceSummaries.get(currentIndex).payId).toString());
		// A null amount shows as empty; otherwise it is converted to double and formatted in the
		// screen's currency.
		amountText.setText((session.invoiceSummaries.get(currentIndex).amount != null ? currencyFormat.format(session.invoiceSummaries.get(currentIndex).amount.doubleValue()) : ""));
		
		// Close off the allocations view
		if (allocExpanded) {
			// The open rows belong to the previous invoice, so the section is collapsed; with the
			// flag false, a late populateAllocations meant for that invoice adds nothing.
			allocExpanded = false;
			
			// change the background
			allocBtnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_single_bg));
			
			// change the icon
			dropdownArrow.setImageResource(R.drawable.ic_arrow_down);
			
			// clean up the existing views
			View[] viewArray = new View[allocViews.size()];
			viewArray = allocViews.toArray(viewArray);
			for (View view: viewArray) {
				allocItemsLayout.removeView(view);
			}
			allocViews.clear();
		}

		// update the images count
		imagesLabel.setText("Images (" + session.invoiceSummaries.get(currentIndex).imageCount + ")");
		
		// Reload the invoice
		progressDialog = ProgressDialog.show(InvoiceEditScreen.this, "Please wait", "Checking invoice status...", true);
		// Checks the status of the newly shown invoice; refreshTask reads currentIndex when the
		// thread runs, and by then the index has already been advanced.
		Thread thread = new Thread(null, refreshTask, "update_worker5");
		thread.start();
		
	}

	// Update the view for each element in the previous invoice in the array
	private void previousInvoice() {
		// Mirror of nextInvoice: at index 0 nothing happens, stepping to 0 greys out the up arrow,
		// and the down arrow gets its enabled look because the index has just moved below the last
		// position.
		if (currentIndex <= 0) return;
		currentIndex--;
		session.selectedInvoiceIndex = currentIndex;
		if (currentIndex == 0) {
			upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_disabled));
		} else {
			upButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowup_bg));
		}
		downButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_arrowdown_bg));
		titleLabel.setText((currentIndex + 1) + " of " + session.selectedReceiveIndex);
		invoiceNumText.setText(session.invoiceSummaries.get(currentIndex).invoiceNum);
		descriptionText.setText(session.invoiceSummaries.get(currentIndex).summary);
		statusText.setText(session.invoiceSummaries.get(currentIndex).status);
		if (session.invoiceSummaries.get(currentIndex).invoiceDate != null) {
			invoiceDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).invoiceDate));
		} else {
			invoiceDateText.setText("");
		}
		if (session.invoiceSummaries.get(currentIndex).dueDate != null) {
			dueDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).dueDate));
		} else {
			dueDateText.setText("");
		}
		if (session.invoiceSummaries.get(currentIndex).periodDate != null) {
			periodDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).periodDate));
		} else {
			periodDateText.setText("");
		}
		vendorText.setText(session.invoiceSummaries.get(currentIndex).vendorName);
		buildingText.setText(session.invoiceSummaries.get(currentIndex).buildingName);
		payIdText.setText(new Integer(session.invoiceSummaries.get(currentIndex).payId).toString());
		amountText.setText((session.invoiceSummaries.get(currentIndex).amount != null ? currencyFormat.format(session.invoiceSummaries.get(currentIndex).amount.doubleValue()) : ""));
		
		// Close off the allocations view
		if (allocExpanded) {
			allocExpanded = false;
			
			// change the background
			allocBtnLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_status_single_bg));
			
			// change the icon
			dropdownArrow.setImageResource(R.drawable.ic_arrow_down);
			
			// clean up the existing views
			View[] viewArray = new View[allocViews.size()];
			viewArray = allocViews.toArray(viewArray);
			for (View view: viewArray) {
				allocItemsLayout.removeView(view);
			}
			allocViews.clear();
		}

		// update the images count
		imagesLabel.setText("Images (" + session.invoiceSummaries.get(currentIndex).imageCount + ")");

		// Reload the invoice
		progressDialog = ProgressDialog.show(InvoiceEditScreen.this, "Please wait", "Checking invoice status...", true);
		Thread thread = new Thread(null, refreshTask, "update_worker4");
		thread.start();
		
	}
	
	// Open the status screen
	private void openStatusScreen() {
		// Without status choices the row does nothing; applySavedStatus gives the row its tappable
		// look only in the same case.
		if (session.statusChoices.size() > 0) {
			session.selectedInvoiceIndex = currentIndex;
			Intent i = new Intent(this, InvoiceStatusScreen.class);
			startActivityForResult(i, statusRequestCode);
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	/** Receive the results of the status screen
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		
		// Respond to status screen return
		if ((requestCode == statusRequestCode) && (resultCode == 900)) {
			// Only result code 900 from the status screen starts a save. The choice is the entry
			// at session.pendingSaveIndex in statusChoices, and its code is saved for the payId at
			// currentIndex on a worker thread. Other request codes and result codes are ignored.
			Runnable updateRunnable = new Runnable(){
    			public void run(){
    				// Save the invoice status
    				session.saveInvoice(session.invoiceSummaries.get(currentIndex).payId, session.statusChoices.get(session.pendingSaveIndex).code);
    			}
    		};
        	
        	// Show modal dialog with "please wait" message 
        	pendingStatus = session.statusChoices.get(session.pendingSaveIndex);
        	// pendingStatus is set just before this dialog and the thread, so it is in place
        	// whenever the save's outcome is applied or refused.
        	progressDialog = ProgressDialog.show(InvoiceEditScreen.this, "Please wait", "Saving new status...", true);
    		Thread thread = new Thread(null, updateRunnable, "save_worker");
    		thread.start();			
		}
	}	
	
	/**
	 * Finishes at once when no invoice is selected (-1). Otherwise it binds currentIndex to the
	 * selection and fills every field from that summary before any status check returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invoice_edit_screen);
		
        session = TelsaNixClient.getInstance();
        currentIndex = session.selectedInvoiceIndex;
        
        // Selected index should be valid
        if (currentIndex == -1) {
        	this.finish();
        	return;
        }
        
        // keep the currently open invoice screen visible to TelsaNixClient
        session.invoiceEditScreen = this;

        localeManager = LocaleManager.getInstance();
        
        // The same "locale" string gives both the language and the country through LocaleManager;
        // both formatters below depend on this Locale.
        Locale	locale = new Locale(localeManager.getLanguage(localeManager.getString("locale")), localeManager.getCountry(localeManager.getString("locale")));
        
        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        currencyFormat = NumberFormat.getCurrencyInstance(locale);
        
        // load views
        titleLabel = (TextView) findViewById(R.id.lblTitle);
        statusLayout = (RelativeLayout) findViewById(R.id.statusLayout);
        payIdLayout = (RelativeLayout) findViewById(R.id.payIDLayout);
        allocBtnLayout = (RelativeLayout) findViewById(R.id.allocBtnLayout);
        allocItemsLayout = (LinearLayout) findViewById(R.id.allocItemsLayout);
        histLayout = (RelativeLayout)findViewById(R.id.histLayout);
        imgLayout = (RelativeLayout)findViewById(R.id.imgLayout);
        nextApproverLayout = (RelativeLayout)findViewById(R.id.nextApproverLayout);
        notesLayout = (RelativeLayout)findViewById(R.id.notesLayout);
        
        imgArrow = (ImageView) findViewById(R.id.imgArrow);
        
        dropdownArrow = (ImageView)findViewById(R.id.imgDropdownArrow);
        
        // load the UI components
        invoiceNumText = (TextView)findViewById(R.id.txtInvoiceNum);
        descriptionText = (TextView)findViewById(R.id.txtDescription);
        statusText = (TextView)findViewById(R.id.txtInvStatus);
        invoiceDateText = (TextView)findViewById(R.id.txtInvDate);
        dueDateText = (TextView)findViewById(R.id.txtInvDueDate);
        periodDateText = (TextView)findViewById(R.id.txtInvPeriodDate);
        vendorText = (TextView)findViewById(R.id.txtVendor);
        buildingLabel = (TextView)findViewById(R.id.lblBuilding);
        buildingText = (TextView)findViewById(R.id.txtBuilding);
        payIdText = (TextView)findViewById(R.id.txtPayID);
        amountText = (TextView)findViewById(R.id.txtAmount);
        imagesLabel = (TextView) findViewById(R.id.lblImages);
        
        //get handles to our top level buttons
        upButton = (Button)findViewById(R.id.btnInvUp);
        downButton = (Button)findViewById(R.id.btnInvDown);
        backButton = (Button)findViewById(R.id.btnBackList);
        
        // Fill the title bar
        titleLabel.setText((currentIndex + 1) + " of " + session.selectedReceiveIndex);
        invoiceNumText.setText(session.invoiceSummaries.get(currentIndex).invoiceNum);
		descriptionText.setText(session.invoiceSummaries.get(currentIndex).summary);
		statusText.setText(session.invoiceSummaries.get(currentIndex).status);
		if (session.invoiceSummaries.get(currentIndex).invoiceDate != null) {
			invoiceDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).invoiceDate));
		} else {
			invoiceDateText.setText("");
		}
		if (session.invoiceSummaries.get(currentIndex).dueDate != null) {
			dueDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).dueDate));
		} else {
			dueDateText.setText("");
		}
		if (session.invoiceSummaries.get(currentIndex).periodDate != null) {
			periodDateText.setText(dateFormat.format(session.invoiceSummaries.get(currentIndex).periodDate));
		} else {
			periodDateText.setText("");
		}
		
		vendorText.setText(session.invoiceSummaries.get(currentIndex).vendorName);
		buildingLabel.setText(localeManager.getString("InvoiceBuilding"));
		buildingText.setText(session.invoiceSummaries.get(currentIndex).buildingName);
		payIdText.setText(new Integer(session.invoiceSummaries.get(currentIndex).payId).toString());
		amountText.setText((session.invoiceSummaries.get(currentIndex).amount != null ? currencyFormat.format(session.invoiceSummaries.get(currentIndex).amount.doubleValue()) : ""));

		// Show disabled up or down buttons at begin or end of list
		upButton.setBackgroundDrawable(getResources().getDrawable((currentIndex == 0 ? R.drawable.invoice_arrowup_disabled : R.drawable.invoice_arrowup_bg)));
		downButton.setBackgroundDrawable(getResources().getDrawable((currentIndex == session.selectedReceiveIndex - 1 ? R.drawable.invoice_arrowdown_disabled : R.drawable.invoice_arrowdown_bg)));
		
		// update the image count
		imagesLabel.setText("Images (" + session.invoiceSummaries.get(currentIndex).imageCount + ")");
		
		//add button event listeners
        upButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {previousInvoice();}
        });
        downButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {nextInvoice();}
        });
        backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {finish();}
        });
        
        statusLayout.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) { openStatusScreen(); }
        });
        
        allocBtnLayout.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) { toggleAllocations(); }
        });

        // History is opened with startActivity, without a request code, so its result never
        // reaches onActivityResult.
        histLayout.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) { 
        		// launch the invoice history screen
        		Intent histIntent = new Intent(InvoiceEditScreen.this, InvoiceHistoryScreen.class);
				startActivity(histIntent);
        	}
        });
        
        imgLayout.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) { 
        		// launch the invoice image screen
        		Intent imgIntent = new Intent(InvoiceEditScreen.this, InvoiceImageScreen.class);
				startActivityForResult(imgIntent, imageRequestCode);
        	}
        });
        
        nextApproverLayout.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) { 
        		// launch the next approver screen
        		Intent nextApproverIntent = new Intent(InvoiceEditScreen.this, NextApproverScreen.class);
        		// The next approver and notes screens get the payId as a string extra under
        		// "payID", read from currentIndex at click time so they follow navigation.
        		nextApproverIntent.putExtra("payID", new Integer(session.invoiceSummaries.get(currentIndex).payId).toString());
				startActivity(nextApproverIntent);
        	}
        });
	
        notesLayout.setOnClickListener(new OnClickListener() {
        	public void onClick(View view) { 
        		// launch the notes list screen
        		Intent notesIntent = new Intent(InvoiceEditScreen.this, NotesListScreen.class);
        		notesIntent.putExtra("payID", new Integer(session.invoiceSummaries.get(currentIndex).payId).toString());
				startActivity(notesIntent);
        	}
        });
        
        // Shared by onCreate, the navigation methods and showSaveError; it reads currentIndex when
        // its thread runs, not when the task is built.
        refreshTask = new Runnable(){
			public void run(){
				// Load the status of the current invoice
				session.getInvoiceStatus(session.invoiceSummaries.get(currentIndex).payId);
			}
		};
        
		// Check the invoice status, if a record is selected
        if (TelsaNixClient.selectedInvoiceIndex != -1) {
        	// This dialog stays up until applySavedStatus, showError or showSaveError dismisses
        	// it.
        	progressDialog = ProgressDialog.show(InvoiceEditScreen.this, "Please wait", "Checking invoice status...", true);
    		Thread thread = new Thread(null, refreshTask, "update_worker1");
    		thread.start();
        }

	}
	
	@Override
	protected void onResume() {
		// Check if user was logged out
		if (!TelsaNixClient.isLoggedIn()) {
			// Result 999 is handed back to the caller when the login check fails; super.onResume
			// is still called, as the platform requires even when the activity is finishing.
			this.setResult(999);
			this.finish();
		}
		super.onResume();
	}	
	
	// Show an error message and refresh the status when the save didn't work
	public void showSaveError(final String err) {
		// Runs on the UI thread so a worker thread can call it. It dismisses the current dialog,
		// shows the error, and OK starts a fresh status check behind a new dialog.
		runOnUiThread(new Runnable() {
        	public void run()
        	{
        		// show error message/alert
        		progressDialog.dismiss();
        		AlertDialog alert = new AlertDialog.Builder(InvoiceEditScreen.this).create();
        		alert.setTitle("Error Saving Invoice");
        		alert.setMessage("The following error occurred: " + err);
        		alert.setButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				// refresh the invoice status; the refused status must not be applied
        				pendingStatus = null;
        				progressDialog = ProgressDialog.show(InvoiceEditScreen.this, "Please wait", "Checking invoice status...", true);
        		        Thread thread = new Thread(null, refreshTask, "update_worker2");
        				thread.start();        			}
        		});
        		alert.show();

        	}
		});
	}
	
	
	/**
	 * Rebuilds the allocation rows from session.invoiceAcctEntries on the UI thread: it clears
	 * every tracked view, including the loading placeholder, then inflates one row per non-null
	 * entry. Each row has four GL lines. When GL 2, 3 or 4 has an empty name, that line is hidden
	 * and its 20dp height is added to smallDel, and the lines below it, the description, the down
	 * arrow and the row background all shift up by that amount.
	 */
	protected void populateAllocations() {
		runOnUiThread(new Runnable() {
        	public void run()
			{
				// A load that ends after the section was collapsed (or left for another invoice)
				// shows nothing
				if (!allocExpanded) return;
				
				// clean up the existing views
				View[] viewArray = new View[allocViews.size()];
				viewArray = allocViews.toArray(viewArray);
				for (View view: viewArray) {
					allocItemsLayout.removeView(view);
				}
				allocViews.clear();

				// Nothing to show without account entries
				if (session.invoiceAcctEntries.size() < 1) return;

				// iterate through and add to the view hierarchy
				for (int count = 0; count < session.invoiceAcctEntries.size(); count++) {
					// smallDel counts the pixels removed from this row by hidden GL lines; it
					// starts at 0 for each entry.
					int smallDel = 0;
					LayoutInflater vi = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view;
					
					// Choose middle or bottom view
					if ((session.invoiceAcctEntries.size() == 1) ||
						(count == session.invoiceAcctEntries.size() - 1)) {
						// The last entry uses the bottom layout and every other entry uses the
						// middle one; with a single entry, that row is the last.
						view = vi.inflate(R.layout.inv_gl_item_bottom, null);
					} else {
						view = vi.inflate(R.layout.inv_gl_item_middle, null);
					}
					
	    		    // Converts dp to pixels the same way throughout: (int)(dp * density + 0.5f)
	    		    // rounds to the nearest pixel, so 20dp at density 1.5 gives 30px.
	    		    final float scale = getResources().getDisplayMetrics().density;

					AccountEntry entry = session.invoiceAcctEntries.get(count);
					
					// A null entry adds no row, so the number of rows can be smaller than the
					// number of entries.
					if (entry != null) {
						
						TextView lblBldgRef = (TextView)view.findViewById(R.id.lblBldgRef);
						if (lblBldgRef != null) {
							lblBldgRef.setText(localeManager.getString("lineitem.bldgref"));
						}
						
						TextView lblBldgRefValue = (TextView)view.findViewById(R.id.lblBldgRefValue);
						if (lblBldgRefValue != null) {
							lblBldgRefValue.setText(entry.buildingRef);
						}

						TextView lblBldgUnitValue = (TextView)view.findViewById(R.id.lblBldgUnitValue);
						if (lblBldgUnitValue != null) {
							lblBldgUnitValue.setText(entry.unitNo);
						}

						TextView lblGL1 = (TextView)view.findViewById(R.id.lblGL1);
						if (lblGL1 != null) {
							// An empty GL type falls back to "gl 1"; any other type is shown in
							// lower case.
							lblGL1.setText((entry.glType1.equals("") ? "gl 1" : entry.glType1.toLowerCase()));
						}
		
						TextView lblGL1Name = (TextView)view.findViewById(R.id.lblGL1Name);
						if (lblGL1Name != null) {
							if (entry.glName1.equals("")) {
								lblGL1Name.setText("");
							} else {
								lblGL1Name.setText(entry.glName1);
							}
						}
						
						TextView lblGL1Desc = (TextView)view.findViewById(R.id.lblGL1Desc);
						if (lblGL1Desc != null) {
							if (entry.glDescription1.equals("")) {
								lblGL1Desc.setText("");
							} else {
								lblGL1Desc.setText(entry.glDescription1);
							}
						}

						TextView lblGL2 = (TextView)view.findViewById(R.id.lblGL2);
						TextView lblGL2Name = (TextView)view.findViewById(R.id.lblGL2Name);
						TextView lblGL2Desc = (TextView)view.findViewById(R.id.lblGL2Desc);
						// Whether the whole GL 2 line is hidden depends only on its name; an empty
						// name hides the label, name and description and adds 20dp to smallDel.
						if (entry.glName2.equals("")) {
							lblGL2.setVisibility(View.GONE);
							lblGL2Name.setVisibility(View.GONE);
							lblGL2Desc.setVisibility(View.GONE);
							smallDel = (int) (smallDel + (20 * scale + 0.5f));
						} else {
							if (lblGL2 != null) {
								lblGL2.setText((entry.glType2.equals("") ? "gl 2" : entry.glType2.toLowerCase()));
							}
			
							if (lblGL2Name != null) {
								if (entry.glName2.equals("")) {
									lblGL2Name.setText("");
								} else {
									lblGL2Name.setText(entry.glName2);
								}
							}
							
							if (lblGL2Desc != null) {
								if (entry.glDescription2.equals("")) {
									lblGL2Desc.setText("");
								} else {
									lblGL2Desc.setText(entry.glDescription2);
								}
							}
						}

						TextView lblGL3 = (TextView)view.findViewById(R.id.lblGL3);
						TextView lblGL3Name = (TextView)view.findViewById(R.id.lblGL3Name);
						TextView lblGL3Desc = (TextView)view.findViewById(R.id.lblGL3Desc);
						if (entry.glName3.equals("")) {
							lblGL3.setVisibility(View.GONE);
							lblGL3Name.setVisibility(View.GONE);
							lblGL3Desc.setVisibility(View.GONE);
							smallDel = (int) (smallDel + (20 * scale + 0.5f));
						} else {

							// Move the 3rd line up if lines above are hidden
							if (smallDel > 0) {
								// A fresh LayoutParams replaces the label's params, giving it a
								// 65dp width and only a top margin of 68dp minus smallDel; at
								// density 1.5 with GL 2 hidden, that is 102 - 30 = 72px.
								LayoutParams lp = new RelativeLayout.LayoutParams((int) (65 * scale + 0.5f), LayoutParams.WRAP_CONTENT); 
								lp.setMargins(0, ((int) (68 * scale + 0.5f)) - smallDel, 0, 0);
								lblGL3.setLayoutParams(lp);
							}
							
							if (lblGL3 != null) {
								lblGL3.setText((entry.glType3.equals("") ? "gl 3" : entry.glType3.toLowerCase()));
							}
			
							if (lblGL3Name != null) {
								if (entry.glName3.equals("")) {
									lblGL3Name.setText("");
								} else {
									lblGL3Name.setText(entry.glName3);
								}
							}
							
							if (lblGL3Desc != null) {
								if (entry.glDescription3.equals("")) {
									lblGL3Desc.setText("");
								} else {
									lblGL3Desc.setText(entry.glDescription3);
								}
							}
						}
						
						TextView lblGL4 = (TextView)view.findViewById(R.id.lblGL4);
						TextView lblGL4Name = (TextView)view.findViewById(R.id.lblGL4Name);
						TextView lblGL4Desc = (TextView)view.findViewById(R.id.lblGL4Desc);
						if (entry.glName4.equals("")) {
							lblGL4.setVisibility(View.GONE);
							lblGL4Name.setVisibility(View.GONE);
							lblGL4Desc.setVisibility(View.GONE);
							smallDel = (int) (smallDel + (20 * scale + 0.5f));
						} else {
							// GL 4's label is placed at 88dp minus smallDel; at density 1.5 with
							// GL 2 and GL 3 hidden, that is 132 - 60 = 72px.
							if (smallDel > 0) {
								LayoutParams lp = new RelativeLayout.LayoutParams((int) (65 * scale + 0.5f), LayoutParams.WRAP_CONTENT); 
								lp.setMargins(0, ((int) (88 * scale + 0.5f)) - smallDel, 0, 0);
								lblGL4.setLayoutParams(lp);
							}
							
							if (lblGL4 != null) {
								lblGL4.setText((entry.glType4.equals("") ? "gl 4" : entry.glType4.toLowerCase()));
							}
			
							if (lblGL4Name != null) {
								if (entry.glName4.equals("")) {
									lblGL4Name.setText("");
								} else {
									lblGL4Name.setText(entry.glName4);
								}
							}
							
							if (lblGL4Desc != null) {
								lblGL4Desc.setText((entry.glDescription4.equals("") ? "" : entry.glDescription4));
							}
						}
						
						TextView lblDescriptionValue = (TextView)view.findViewById(R.id.lblDescriptionValue);
						TextView lblDescription = (TextView)view.findViewById(R.id.lblDescription);
						TextView lblAmtValue = (TextView)view.findViewById(R.id.lblAmtValue);
						
						// The description label moves up by the full smallDel from its 108dp
						// position: with all three optional lines hidden at density 1.5, smallDel
						// is 90 and the margin is 162 - 90 = 72px.
						if (smallDel > 0) {
							LayoutParams lp = new RelativeLayout.LayoutParams((int) (65 * scale + 0.5f), LayoutParams.WRAP_CONTENT); 
							lp.setMargins(0, ((int) (108 * scale + 0.5f)) - smallDel, 0, 0);
							lblDescription.setLayoutParams(lp);
						}
						

						if (lblDescriptionValue != null) {
							lblDescriptionValue.setText(entry.itemDescription);
						}
						
						if (lblAmtValue != null) {
							lblAmtValue.setText(currencyFormat.format(new Double(entry.netAmount)));
						}
						
						// position is the entry's index in invoiceAcctEntries and is passed as
						// "allocIndex", so skipped null entries do not shift which entry the
						// detail screen receives.
						final int position = count;
						ImageView icon = (ImageView)view.findViewById(R.id.icon);
						icon.setOnClickListener(new View.OnClickListener(){
		                	public void onClick(View view) { 
		                            Intent allocDetailIntent = new Intent(InvoiceEditScreen.this, InvoiceAllocDetailScreen.class);
		                            allocDetailIntent.putExtra("allocIndex", position);
			   						startActivity(allocDetailIntent);
		                    	}});
						icon.setFocusable(true);
						icon.setClickable(true);
						
						
						// set the background height
						RelativeLayout glLayout = (RelativeLayout) view.findViewById(R.id.glLayout);
						// Row height shrinks from 140dp by smallDel: at density 1.5 with GL 2
						// hidden, 210 - 30 = 180px.
						glLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (140 * scale + 0.5f) - smallDel)); 
						
						// set the down arrow position
						ImageView arrow = (ImageView)view.findViewById(R.id.imgArrow);
						RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams((int) (18 * scale + 0.5f), (int) (18 * scale + 0.5f)); 
						// The arrow moves up by only half of smallDel and stays 10dp from the
						// right edge: at density 1.5 with one line hidden, its top margin is 84 -
						// 15 = 69px.
						arrowParams.setMargins(0, ((int) (56 * scale + 0.5f)) - (smallDel / 2), (int) (10 * scale + 0.5f), 0);
						arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						arrow.setLayoutParams(arrowParams);
						
						// Each added row is recorded so the next collapse, navigation or reload
						// removes it.
						allocItemsLayout.addView(view);
						allocViews.add(view);
					}
				}
			}
		});
		
	}
	
	// Check the current invoice status in the background
	public void reloadInvoice() {
		// Does the same status check as refreshTask but shows no progress dialog, so nothing on
		// screen signals that it is running.
		Runnable updateRunnable = new Runnable(){
			public void run(){
				// Load the status of the current invoice
				session.getInvoiceStatus(session.invoiceSummaries.get(currentIndex).payId);
			}
		};
		Thread thread = new Thread(null, updateRunnable, "update_worker3");
		thread.start();
	}
	

	
	// Show an error message
	public void showError(final String err) {
        // Dismisses the current dialog and shows the message on the UI thread; OK closes this
        // screen.
        runOnUiThread(new Runnable() {
        	public void run()
        	{
        		// show error message/alert
        		progressDialog.dismiss();
        		AlertDialog alert = new AlertDialog.Builder(InvoiceEditScreen.this).create();
        		alert.setTitle("Error");
        		alert.setMessage(err);
        		alert.setButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				finish();
        			}
        		});
        		alert.show();		       		
        	}
        });
	}
	
	/** Change the status field after an update on another screen
	 */
	public void applySavedStatus() {
		// Runs on the UI thread. The status row gets the tappable background and arrow only when
		// status choices exist, the same condition openStatusScreen checks.
		runOnUiThread(new Runnable() {
        	public void run()
        	{
        		// Update the status field's background and arrow
        		if (session.statusChoices.size() > 0) {
        			statusLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_edit_status_bg));
					imgArrow.setVisibility(View.VISIBLE);
				} else {
        			statusLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.invoice_editfield_middle_normal));
					imgArrow.setVisibility(View.INVISIBLE);
				}
        		
        		// Immediately show the status
        		if (pendingStatus != null) {
        			// The saved choice is written into the shared summary as well as the label, so
        			// the summary data matches what is shown; clearing pendingStatus stops a later
        			// call from applying it again.
        			session.invoiceSummaries.get(currentIndex).status = pendingStatus.name;
        			session.invoiceSummaries.get(currentIndex).statusCode = pendingStatus.code;
        			statusText.setText(session.invoiceSummaries.get(currentIndex).status);
        			pendingStatus = null;
        		}
        		// Closes the dialog that was shown before the status check or save, which ends
        		// that wait for the user.
        		progressDialog.dismiss();
        	}
        });
		
	}
	
}
