/*
 * Shows invoices loaded page by page through TelsaNixClient.getInvoices, with a search overlay
 * that filters them by a case-insensitive prefix of one of four fields. Each load runs on a worker
 * thread behind a progress dialog. onInvoicesLoaded is the completion step: it merges the new rows
 * into allInvoices, rebuilds the shared list and appends the marker row whose tap asks for the
 * next page. Searching, clearing and cancelling all rebuild TelsaNixClient.invoiceSummaries in
 * place and then notify the adapter, because the adapter holds that same list. Tapping a real row
 * records its index and opens the edit screen; a result of 999 from that screen is passed upward
 * as a logout.
 */
package com.evremex.telsanix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.InvoiceItem;
import app.ui.InvoiceListAdapter2;

/**
 * Paged invoice list with a prefix search. allInvoices keeps every loaded invoice.
 * TelsaNixClient.invoiceSummaries is what the adapter shows: either all of allInvoices plus one
 * trailing marker row, or the filtered subset.
 */
public class InvoiceListScreen extends ListActivity {

	public TelsaNixClient session;

	Button logoutButton;
	Button summaryBackButton, upButton, downButton, searchVenRefButton, searchVenNameButton, searchBuildingRefButton, searchBuildingNameButton, searchCancelButton;
	ImageButton  clearSearchButton;
	EditText searchField1, searchField2;
	TextView resultsInfo;
	ListView listView;
	LinearLayout searchOverlays, logoutLayout, titleLayout, gradientLayout, searchShadeLayout;

	/**
	 * The page most recently requested. It starts at 1, matching the literal 1 used by the first
	 * load, and rises by one on each load-more tap.
	 */
	public int pageNumber = 1;
	// 0 = vendor ref, 1 = vendor name, 2 = building ref, 3 = building name
	private int searchMode = 0;
	private boolean loadingMore = false;
	/**
	 * True while the search text is non-empty. The tab selectors re-filter only while this is set.
	 */
	private boolean searchActive = false;
	/**
	 * Set once the shown count equals TelsaNixClient.totalCount. After that, marker taps load
	 * nothing.
	 */
	private boolean allResultsShown = false;

	private InvoiceListAdapter2 adapter;
	private ProgressDialog progressDialog;
	Runnable loadRunnable;

	/**
	 * Only onInvoicesLoaded adds to this list. Search, clear and cancel read it to filter or
	 * restore what is shown.
	 */
	private ArrayList<InvoiceItem> allInvoices = new ArrayList<InvoiceItem>();

	/**
	 * Appends src to the end of dest without clearing dest. The same InvoiceItem objects end up in
	 * both lists, so a change to an item shows in both.
	 */
	private void copyInvoices(ArrayList<InvoiceItem> src, ArrayList<InvoiceItem> dest) {
		int count = src.size();
		for (int i = 0; i < count; i++) {
			dest.add(src.get(i));
		}
	}

	private void scrollToBottom() {
		// When the full list is shown, the last position is the marker row.
		listView.setSelection(listView.getCount() - 1);
	}

	private void scrollToTop() {
		listView.setSelection(0);
	}

	/**
	 * searchField1 only opens the overlay. Typing happens in searchField2, which takes focus here
	 * so the user can type at once.
	 */
	private void showSearchOverlay() {
		searchField1.setVisibility(View.INVISIBLE);
		searchOverlays.setVisibility(View.VISIBLE);
		logoutLayout.setVisibility(View.INVISIBLE);
		titleLayout.setVisibility(View.INVISIBLE);
		gradientLayout.setVisibility(View.GONE);
		searchField2.requestFocus();
	}

	/**
	 * Unlike clearSearchText, this also closes the overlay and brings back the header views.
	 * setText("") fires the TextWatcher, which already rebuilds the full list. The clear and copy
	 * below replace that result, so the list still ends with exactly one marker row.
	 */
	private void cancelSearch() {
		searchField2.setText("");
		searchActive = false;
		clearSearchButton.setVisibility(View.GONE);

		searchField1.setVisibility(View.VISIBLE);
		searchOverlays.setVisibility(View.GONE);
		logoutLayout.setVisibility(View.VISIBLE);
		titleLayout.setVisibility(View.VISIBLE);
		gradientLayout.setVisibility(View.VISIBLE);
		searchShadeLayout.setVisibility(View.VISIBLE);

		TelsaNixClient.invoiceSummaries.clear();
		copyInvoices(allInvoices, TelsaNixClient.invoiceSummaries);

		InvoiceItem dummy;
		if (allResultsShown)
			dummy = new InvoiceItem("All Results Shown");
		else
			dummy = new InvoiceItem("Load More Invoices...");
		// The count is taken before the marker is added, so 20 invoices with totalCount 45 read
		// "Total 45, Showing 20".
		dummy.vendorRef = "Total " + TelsaNixClient.totalCount + ", Showing " + TelsaNixClient.invoiceSummaries.size();
		dummy.loadMore = true;
		TelsaNixClient.invoiceSummaries.add(dummy);
		
		adapter.notifyDataSetChanged();
	}

	/**
	 * Unlike cancelSearch, this keeps the overlay open.
	 */
	private void clearSearchText() {
		searchField2.setText("");
		searchActive = false;
		clearSearchButton.setVisibility(View.GONE);
		searchShadeLayout.setVisibility(View.VISIBLE);

		TelsaNixClient.invoiceSummaries.clear();
		copyInvoices(allInvoices, TelsaNixClient.invoiceSummaries);
		addLoadMoreRow();

		adapter.notifyDataSetChanged();
	}

	/** Ends the restored full list with its load-more (or all-shown) row. */
	private void addLoadMoreRow() {
		InvoiceItem dummy = new InvoiceItem(allResultsShown ? "All Results Shown" : "Load More Invoices...");
		dummy.vendorRef = "Total " + TelsaNixClient.totalCount + ", Showing " + TelsaNixClient.invoiceSummaries.size();
		dummy.loadMore = true;
		TelsaNixClient.invoiceSummaries.add(dummy);
	}

	private void selectVenNameTab() {
		// Each tab selector acts only when the mode actually changes. It highlights its own tab,
		// resets the other three, and re-filters with the current text so the list follows the new
		// field straight away.
		if (searchMode != 1) {
			searchMode = 1;

			searchVenRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
			searchVenNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_middle_pressed));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));

			searchVenRefButton.setTextColor(0xff3f5c84);
			searchVenNameButton.setTextColor(Color.WHITE);
			searchBuildingRefButton.setTextColor(0xff3f5c84);
			searchBuildingNameButton.setTextColor(0xff3f5c84);

			if (searchActive) {
				applyFilter();
			}
		}
	}

	private void selectVenRefTab() {
		// Same pattern as selectVenNameTab, for mode 0, the leftmost tab.
		if (searchMode != 0) {
			searchMode = 0;

			searchVenRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_leftend_pressed));
			searchVenNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));

			searchVenRefButton.setTextColor(Color.WHITE);
			searchVenNameButton.setTextColor(0xff3f5c84);
			searchBuildingRefButton.setTextColor(0xff3f5c84);
			searchBuildingNameButton.setTextColor(0xff3f5c84);

			if (searchActive) {
				applyFilter();
			}
		}
	}

	private void closeWithCancel() {
		// Returns RESULT_CANCELED rather than the 999 that logout sends, so the caller does not
		// end the session.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void selectBuildingNameTab() {
		// Same pattern as selectVenNameTab, for mode 3, the rightmost tab.
		if (searchMode != 3) {
			searchMode = 3;

			searchVenRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
			searchVenNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_rightend_pressed));

			searchVenRefButton.setTextColor(0xff3f5c84);
			searchVenNameButton.setTextColor(0xff3f5c84);
			searchBuildingRefButton.setTextColor(0xff3f5c84);
			searchBuildingNameButton.setTextColor(Color.WHITE);

			if (searchActive) {
				applyFilter();
			}
		}
	}

	private void selectBuildingRefTab() {
		// Same pattern as selectVenNameTab, for mode 2.
		if (searchMode != 2) {
			searchMode = 2;

			searchVenRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
			searchVenNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_middle_pressed));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));

			searchVenRefButton.setTextColor(0xff3f5c84);
			searchVenNameButton.setTextColor(0xff3f5c84);
			searchBuildingRefButton.setTextColor(Color.WHITE);
			searchBuildingNameButton.setTextColor(0xff3f5c84);

			if (searchActive) {
				applyFilter();
			}
		}
	}

	/**
	 * Rebuilds the shown list from allInvoices, keeping items whose field for searchMode starts
	 * with the search text, ignoring case. For example, "ab" matches a vendorRef of "ABC12" but
	 * not one of "A1". The length check skips fields shorter than the text, which substring would
	 * otherwise reject with an exception. A filtered list gets no load-more marker.
	 */
	private void applyFilter() {
		TelsaNixClient.invoiceSummaries.clear();
		switch (searchMode) {
		case 0:
			for (InvoiceItem i : allInvoices) {
				if (searchField2.getText().length() <= i.vendorRef.length())
				{
					if (i.vendorRef.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						TelsaNixClient.invoiceSummaries.add(i);
					}
				}
			}
			break;
		case 1:
			for (InvoiceItem i : allInvoices) {
				if (searchField2.getText().length() <= i.vendorName.length())
				{
					if (i.vendorName.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						TelsaNixClient.invoiceSummaries.add(i);
					}
				}
			}
			break;
		case 2:
			for (InvoiceItem i : allInvoices) {
				if (searchField2.getText().length() <= i.buildingRef.length())
				{
					if (i.buildingRef.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						TelsaNixClient.invoiceSummaries.add(i);
					}
				}
			}
			break;
		case 3:
			for (InvoiceItem i : allInvoices) {
				if (searchField2.getText().length() <= i.buildingName.length())
				{
					if (i.buildingName.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						TelsaNixClient.invoiceSummaries.add(i);
					}
				}
			}
			break;
		}

		// An empty result still gets one row. It is flagged loadMore, so tapping it does not open
		// the edit screen.
		if (TelsaNixClient.invoiceSummaries.size() == 0) {
			InvoiceItem dummy = new InvoiceItem("No Results");
			dummy.loadMore = true;
			TelsaNixClient.invoiceSummaries.add(dummy);
		}

		adapter.notifyDataSetChanged();
	}

	private void onInvoiceClicked(int index) {
		// Marker rows never open the edit screen. A tap on one fetches more only while
		// allResultsShown is false.
		if (TelsaNixClient.invoiceSummaries.get(index).loadMore) {
			if (!allResultsShown) {
				// load more
				pageNumber++;
				progressDialog = ProgressDialog.show(InvoiceListScreen.this, "Please wait", "Loading invoices...", true);

				loadRunnable = new Runnable() {
					public void run() {
						TelsaNixClient.getInvoices(pageNumber);
					}
				};
				Thread thread = new Thread(null, loadRunnable, "load_worker");
				thread.start();
			}
		} else {
			TelsaNixClient.selectedInvoiceIndex = index;
			// Counts only real rows. A filtered list has no marker, while a list ending in the
			// marker leaves it out, so 20 invoices plus the marker give 20.
			TelsaNixClient.selectedReceiveIndex = (TelsaNixClient.invoiceSummaries.get(TelsaNixClient.invoiceSummaries.size() - 1).loadMore) ? TelsaNixClient.invoiceSummaries.size() - 1 : TelsaNixClient.invoiceSummaries.size();
			Intent invoiceView = new Intent(this, InvoiceEditScreen.class);
			// Request code 16 is the code that onActivityResult checks.
			startActivityForResult(invoiceView, 16);
		}
	}

	private void logout() {
		setResult(999);	// logout from main activity
		finish();
	}

	/**
	 * Can be called from any thread. It dismisses the dialog opened for the load before showing
	 * the error, and tapping OK closes this screen.
	 */
	public void showError(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				AlertDialog dialog = new AlertDialog.Builder(InvoiceListScreen.this).create();

				dialog.setTitle("Error");
				dialog.setMessage(error);
				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * For results from the edit screen, 999 is forwarded so the caller also logs out. 998 closes
	 * this list without setting a result. Any other code leaves the list open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 16) {
			if (resultCode == 999) {
				setResult(999);	// logout from main activity
				finish();
			} else if (resultCode == 998) {
				finish();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		session = TelsaNixClient.getInstance();

		// Result 999 tells the caller that the session has ended.
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			finish();
			return;
		}

		setContentView (R.layout.invoice_list_screen);

		// Emptied before the first load, so rows left from an earlier visit are not copied into
		// allInvoices by onInvoicesLoaded.
		TelsaNixClient.invoiceSummaries.clear();
		// Stored in a static field so code in TelsaNixClient can reach this screen, for example to
		// call onInvoicesLoaded or showError.
		TelsaNixClient.invoiceListScreen = this;

		
		loadRunnable = new Runnable() {
			public void run() {
				TelsaNixClient.getInvoices(1);
			}
		};

		// The dialog is created before the worker starts, so it already exists when
		// onInvoicesLoaded or showError dismisses it.
		progressDialog = ProgressDialog.show(InvoiceListScreen.this, "Please wait", "Loading invoices...", true);
		Thread thread = new Thread(null, loadRunnable, "load_worker");
		thread.start();

		
		// The adapter wraps the shared invoiceSummaries list itself. Every rebuild of that list
		// must therefore be followed by notifyDataSetChanged, or the rows on screen fall out of
		// step.
		adapter = new InvoiceListAdapter2(this, R.layout.invoice_list_item, TelsaNixClient.invoiceSummaries);
		setListAdapter(adapter);
		
		listView = (ListView)findViewById(android.R.id.list);
		logoutButton = (Button)findViewById (R.id.btnLogout);
		summaryBackButton = (Button)findViewById (R.id.btnBackSummary);
		upButton = (Button)findViewById (R.id.btnUp);
		downButton = (Button)findViewById (R.id.btnDown);

		searchVenRefButton = (Button)findViewById (R.id.btnSearchVenRef);
		searchVenNameButton = (Button)findViewById (R.id.btnSearchVenName);
		searchBuildingRefButton = (Button)findViewById (R.id.btnSearchBuildingRef);
		searchBuildingNameButton = (Button)findViewById (R.id.btnSearchBuildingName);
		searchCancelButton = (Button)findViewById (R.id.btnSearch_Cancel);

		clearSearchButton = (ImageButton)findViewById (R.id.btnSearch_x);
		
		resultsInfo = (TextView)findViewById (R.id.txtResultsInfo);
		searchField1 = (EditText)findViewById(R.id.txtSearch1);
		searchField2 = (EditText)findViewById(R.id.txtSearch2);
				
		searchOverlays = (LinearLayout)findViewById(R.id.searchOverlays);
		logoutLayout = (LinearLayout)findViewById(R.id.btnlogoutLayout);
		titleLayout = (LinearLayout)findViewById(R.id.main_titleLayout);
		searchOverlays = (LinearLayout)findViewById(R.id.searchOverlays);
		gradientLayout = (LinearLayout)findViewById(R.id.gradientLayout);
		searchShadeLayout = (LinearLayout)findViewById(R.id.searchShadeLayout);
		
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		
		summaryBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeWithCancel();
			}
		});
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollToTop();
			}
		});

		downButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollToBottom();
			}
		});

		searchVenRefButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectVenRefTab();
			}
		});
		searchVenNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectVenNameTab();
			}
		});
		searchBuildingRefButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectBuildingRefTab();
			}
		});
		searchBuildingNameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectBuildingNameTab();
			}
		});
		searchCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelSearch();
			}
		});
		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearSearchText();
			}
		});
		
		searchField1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSearchOverlay();
			}
		});

		searchShadeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelSearch();
			}
		});
		
		// The row position indexes invoiceSummaries directly, whether the full list or a filtered
		// subset is shown, because the adapter shows that list.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
				onInvoiceClicked(position);
			}
		});

		
		// Filters on every edit. Clearing the text shows the full list again with its marker row.
		// The first typed character shows the clear button and hides the shade.
		searchField2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				if (searchField2.getText().toString().equals("")) {
					searchActive = false;
					clearSearchButton.setVisibility(View.GONE);
					searchShadeLayout.setVisibility(View.VISIBLE);

					TelsaNixClient.invoiceSummaries.clear();
					copyInvoices(allInvoices, TelsaNixClient.invoiceSummaries);
					addLoadMoreRow();
					adapter.notifyDataSetChanged();
				} else {
					searchActive = true;
					if (clearSearchButton.getVisibility() == View.GONE) {
						clearSearchButton.setVisibility(View.VISIBLE);
						searchShadeLayout.setVisibility(View.GONE);
					}
					applyFilter();
				}
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});
		searchField2.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// don't prevent event from dispatching
				return false;
			}
		});

	}	

	/**
	 * Back closes the search overlay when it is open instead of leaving the screen. Returning true
	 * marks the key as handled in both cases, and any other key is reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchOverlays.getVisibility() == View.VISIBLE) {
				cancelSearch();
			} else {
				finish();
			}
			return true;
		} else {
			return false;
		}
	}



	protected void onResume() {
		// A session that ended while this screen was hidden closes it with 999, and super.onResume
		// still runs because Android requires it.
		if (!TelsaNixClient.isLoggedIn()) {
			setResult(999);
			finish();
		}

		super.onResume();
	}

	/**
	 * Does its work on the UI thread, so a worker thread can call it. On later pages, the rows in
	 * invoiceSummaries are appended to allInvoices and the shown list is rebuilt from allInvoices.
	 * On page 1 they are only copied over, since the shown list already holds exactly those rows.
	 */
	public void onInvoicesLoaded() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pageNumber > 1)
				{
					copyInvoices(TelsaNixClient.invoiceSummaries, allInvoices);
					TelsaNixClient.invoiceSummaries.clear();
					copyInvoices(allInvoices, TelsaNixClient.invoiceSummaries);
				}
				else copyInvoices(TelsaNixClient.invoiceSummaries, allInvoices);

				// The count is taken before the marker is added. With 40 rows loaded out of 45,
				// this reads "Results 1 to 40 of 45", and because 40 is not 45 a Load More row
				// follows.
				resultsInfo.setText("Results 1 to " + TelsaNixClient.invoiceSummaries.size() + " of " + TelsaNixClient.totalCount);
				InvoiceItem dummy;
				// Only an exact match with totalCount marks the list complete.
				if (TelsaNixClient.invoiceSummaries.size() == TelsaNixClient.totalCount) {
					allResultsShown = true;
					dummy = new InvoiceItem("All Results Shown");
				}
				else {
					allResultsShown = false;
					dummy = new InvoiceItem("Load More Invoices...");
				}
				dummy.vendorRef = "Total " + TelsaNixClient.totalCount + ", Showing " + TelsaNixClient.invoiceSummaries.size();
				dummy.loadMore = true;
				TelsaNixClient.invoiceSummaries.add(dummy);
				
				adapter.notifyDataSetChanged();
				// Dismissed only after the list has been refreshed, so the dialog covers the whole
				// update.
				progressDialog.dismiss();
			}
		});
	}

}
