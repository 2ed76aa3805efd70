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

import app.ui.InvoiceListAdapter;
import app.ui.DashboardItem;

public class POListScreen extends ListActivity  {
	private ListView list; // the list holding the purchase orders fetched from the back-end server
	public int pageNumber = 1;
	public TelsaNixClient state;
	private InvoiceListAdapter adapter;
	Button logoutButton;
	Button summaryBackButton;
	Button upButton;
	Button downButton;
	Button searchVendorRefButton;
	Button searchVendorNameButton;
	Button searchBuildingRefButton;
	Button searchBuildingNameButton;
	Button searchCancelButton;
	ImageButton clearSearchButton;
	EditText searchField1;
	EditText searchField2;
	TextView resultsInfo;
	LinearLayout searchOverlays;
	LinearLayout logoutLayout;
	LinearLayout titleLayout;
	LinearLayout gradientLayout;
	LinearLayout searchShadeLayout;

	private int searchMode = 0; // 0: vendor ref, 1: vendor name, 2: building ref, 3: building name
	private boolean unusedFlag = false;
	private boolean searching = false;
	private boolean allResultsShown = false;
	private final int poEditRequestCode = 16;
	private ArrayList<DashboardItem> allItems = new ArrayList<DashboardItem>();  // main container of all purchase orders fetched from the back-end server - retained for quick restore of original contents after a 'reset' of filtering

	private ProgressDialog loadDialog;
	Runnable loadTask;
	
	/* Open the 'edit/summary' screen of the selected purchase order, or load the next page when the placeholder row is tapped */
	private void handleItemClick(int pos) {

		// Rows flagged loadMore are the placeholder rows added by updateResults, resetSearch,
		// clearing the search text and applyFilter, not real orders. Tapping one requests the
		// next page unless allResultsShown is set.
		if (TelsaNixClient.purchaseOrders.get(pos).loadMore == true) {
			if (allResultsShown == true)
				return;
			
			// pageNumber is raised before the worker starts. The worker reads the field when it
			// runs, and updateResults uses pageNumber > 1 to tell a follow-up page from the first.
			pageNumber++;
			loadDialog = ProgressDialog.show(this, "Please wait", "Loading purchase orders...", true);
			//load the actual data on a separate worker thread
			loadTask = new Runnable() {
				@Override
				public void run() {
					state.getPoList(pageNumber); // retrieve purchase orders from the back-end server
				}
			};
			Thread thread = new Thread(null, loadTask, "load_worker");
			thread.start();
		} else {
			TelsaNixClient.selectedPoIndex = pos;
			// Without a search the list ends with a placeholder row, so size()-1 counts only real
			// orders. For 20 orders plus the placeholder that is 21 rows and the count is 20. A
			// search result adds no placeholder unless it is empty, so the full size is used.
			if (searching == true)
				TelsaNixClient.selectedReceiveIndex = TelsaNixClient.purchaseOrders.size();
			else
				TelsaNixClient.selectedReceiveIndex = TelsaNixClient.purchaseOrders.size()-1;
			Intent i = new Intent(this, POEditScreen.class);
			startActivityForResult(i, poEditRequestCode);
		}
	}
	
	/* scroll the list to the last entry */
	private void scrollToBottom(){
		list.setSelection(list.getCount() - 1);
	}
	
	/* Also see scrollToBottom above */
	private void scrollToTop(){
		list.setSelection(0);
	}
	/* show the search overlay */
	private void showSearchOverlay(){
		// The tappable searchField1 is hidden and input goes to searchField2, which gets focus.
		searchField1.setVisibility (View.INVISIBLE);
		searchOverlays.setVisibility (View.VISIBLE);
		logoutLayout.setVisibility (View.INVISIBLE);
		titleLayout.setVisibility (View.INVISIBLE);
		gradientLayout.setVisibility (View.GONE);
		searchField2.requestFocus();
	}
	/* Reset search state and contents */
	private void resetSearch() {
		 searchField2.setText("");
		 searching = false;
		 clearSearchButton.setVisibility(View.GONE);
		 searchField1.setVisibility (View.VISIBLE);

		 searchOverlays.setVisibility (View.GONE);
			logoutLayout.setVisibility (View.VISIBLE);
			titleLayout.setVisibility (View.VISIBLE);
			gradientLayout.setVisibility (View.VISIBLE);
			searchShadeLayout.setVisibility (View.VISIBLE);
		 // re-fetch list from "allItems"
		 TelsaNixClient.purchaseOrders.clear();
		 copyItems(allItems, TelsaNixClient.purchaseOrders);
		 if (allResultsShown == true) {
			 DashboardItem dum = new DashboardItem("All Results Shown");
			 dum.vendorRef = "Total " + state.totalCount + ", Showing " + TelsaNixClient.purchaseOrders.size();
			 dum.loadMore = true;
			 TelsaNixClient.purchaseOrders.add(dum);
		 } else {
			 DashboardItem dum = new DashboardItem("Load More Purchase Orders...");
			 dum.vendorRef = "Total " + state.totalCount + ", Showing " + TelsaNixClient.purchaseOrders.size();
			 dum.loadMore = true;
			 TelsaNixClient.purchaseOrders.add(dum);
		 }
		 adapter.notifyDataSetChanged(); // causes the list to repaint
	}
	/* Clear search text only and not the whole search state */
	private void clearSearchText() {
		searchField2.setText("");
		 searching = false;
		 clearSearchButton.setVisibility(View.GONE);
		 searchShadeLayout.setVisibility(View.VISIBLE);
		 // re-fetch list from "allItems"
		 TelsaNixClient.purchaseOrders.clear();
		 copyItems(allItems, TelsaNixClient.purchaseOrders);
		 addLoadMoreRow();
		 adapter.notifyDataSetChanged(); // causes the list to repaint
	}
	/* End the restored full list with its placeholder row */
	private void addLoadMoreRow() {
		 DashboardItem dum = new DashboardItem(allResultsShown ? "All Results Shown" : "Load More Purchase Orders...");
		 dum.vendorRef = "Total " + state.totalCount + ", Showing " + TelsaNixClient.purchaseOrders.size();
		 dum.loadMore = true;
		 TelsaNixClient.purchaseOrders.add(dum);
	}
	
	/* selects specific search type in the search dialog */
	private void selectVendorNameTab() {
		// Tapping the current tab does nothing. Switching tabs while search text is present reruns
		// the filter on the new field.
		if (searchMode == 1) return;
		searchMode = 1;
		searchVendorRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
		searchVendorNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_middle_pressed));
		searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
		searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));
	
		searchVendorRefButton.setTextColor(0xFF3F5C84);
		searchVendorNameButton.setTextColor(Color.WHITE);
		searchBuildingRefButton.setTextColor(0xFF3F5C84);
		searchBuildingNameButton.setTextColor(0xFF3F5C84);
		
		// if already searching then redo the search for contents in the current search box
		if (searching == true) 
			applyFilter();
	}
	/* selects specific search type in the search dialog */
	private void selectVendorRefTab() {
		if (searchMode == 0) return;
		searchMode = 0;
		
		searchVendorRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_leftend_pressed));
		searchVendorNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
		searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
		searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));
	
		searchVendorRefButton.setTextColor(Color.WHITE);
		searchVendorNameButton.setTextColor(0xFF3F5C84);
		searchBuildingRefButton.setTextColor(0xFF3F5C84);
		searchBuildingNameButton.setTextColor(0xFF3F5C84);
		// if already searching then redo the search for contents in the current search box
		if (searching == true) 
			applyFilter();
	}
	
	
	/* Close the purchase order list screen */
	private void cancelAndClose(){
		// Result 0 tells the caller the list was left normally. logout() uses 999 instead.
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	/* selects specific search type in the search dialog */
	private void selectBuildingNameTab() {
		if (searchMode == 3) return;
		searchMode = 3;
	
		searchVendorRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
		searchVendorNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
		searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
		searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_rightend_pressed));
		
		
		searchVendorRefButton.setTextColor(0xFF3F5C84);
		searchVendorNameButton.setTextColor(0xFF3F5C84);
		searchBuildingRefButton.setTextColor(0xFF3F5C84);
		searchBuildingNameButton.setTextColor(Color.WHITE);
		// if already searching then redo the search for contents in the current search box
		if (searching == true) 
			applyFilter();
	}
	/* selects specific search type in the search dialog */
	private void selectBuildingRefTab() {
		if (searchMode == 2) return;
		searchMode = 2;
		
		searchVendorRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
		searchVendorNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
		searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_middle_pressed));
		searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));
		
		searchVendorRefButton.setTextColor(0xFF3F5C84);
		searchVendorNameButton.setTextColor(0xFF3F5C84);
		searchBuildingRefButton.setTextColor(Color.WHITE);
		searchBuildingNameButton.setTextColor(0xFF3F5C84);
		// if already searching then redo the search for contents in the current search box
		if (searching == true) 
			applyFilter();
	}
	
	/* Matches the string entered in the 'search entry' box as a prefix against the field selected by the search type
	 *  for each item in the main container allItems, and adds the matching items to the currently viewed purchase order list
	 */
	private void applyFilter() {
		 TelsaNixClient.purchaseOrders.clear();
		 // Each mode matches a different field: 0 vendorRef, 1 vendorName, 2 buildingRef, 3
		 // buildingName. The match is a case-insensitive prefix, so "ab" matches "ABC-1" but not "a".
		 // The length check keeps substring from throwing on fields shorter than the search text.
		 switch (searchMode) {
		 case 0:
			 for (DashboardItem dum : allItems) {
				 if (searchField2.getText().length() <= dum.vendorRef.length()) {
					 if (dum.vendorRef.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						 TelsaNixClient.purchaseOrders.add(dum);
					 }
				 }
			 }
			 break;
		case 1:
			 for (DashboardItem dum : allItems) {
				 if (searchField2.getText().length() <= dum.vendorName.length()) {
					 if (dum.vendorName.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						 TelsaNixClient.purchaseOrders.add(dum);
					 }
				 }
			 }
			 break;
		case 2:
			 for (DashboardItem dum : allItems) {
				 if (searchField2.getText().length() <= dum.buildingRef.length()) {
					 if (dum.buildingRef.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						 TelsaNixClient.purchaseOrders.add(dum);
					 }
				 }
			 }
			 break;
		 case 3:
			 for (DashboardItem dum : allItems) {
				 if (searchField2.getText().length() <= dum.buildingName.length()) {
					 if (dum.buildingName.substring(0, searchField2.getText().length()).equalsIgnoreCase(searchField2.getText().toString())) {
						 TelsaNixClient.purchaseOrders.add(dum);
					 }
				 }
			 }
			 break;
		 default:
		 }
		 // An empty result still shows one row, the "No Results" placeholder. It carries the
		 // loadMore flag like the other placeholders.
		 if (TelsaNixClient.purchaseOrders.size() == 0) {
				DashboardItem dum = new DashboardItem("No Results");
				dum.loadMore = true;
				TelsaNixClient.purchaseOrders.add(dum);
		 }
		 adapter.notifyDataSetChanged();
	}
	
	/* logs user out and exits the app */
	private void logout() {
		this.setResult(999);
		finish();
	}
	
	
	/* Copies items from one ArrayList<DashboardItem> into another */
	private void copyItems(ArrayList<DashboardItem> src, ArrayList<DashboardItem> dest) {
		int count = src.size();
		for(int i=0; i<count; i++)
			dest.add(src.get(i));
	}
	
	/* displays specified error in an alert dialog */
	public void showError(final String errText) {
		runOnUiThread(new Runnable() {
			public void run() {
				 // loadDialog must be set here, as it is before each load starts. OK closes the
				 // list screen.
				 loadDialog.dismiss();
				 AlertDialog ad = new AlertDialog.Builder(POListScreen.this).create();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == poEditRequestCode) {
			// 999 means logged out and is passed on to this screen's caller. 998 only closes this
			// screen, with no result set.
			if (resultCode == 999) {
				this.setResult(999);
				finish();
			} else if (resultCode == 998) {
				finish();
			}
		}
	}
	
	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			state = TelsaNixClient.getInstance();
			
			// if we are not logged in, exit straight away
			if (TelsaNixClient.isLoggedIn() == false) {
				this.setResult(999);
				finish();
				return;
			}

			setContentView(R.layout.invoice_list_screen);
			// The shared order list is emptied and this screen registered before the worker
			// starts.
			TelsaNixClient.purchaseOrders.clear();
			TelsaNixClient.poListScreen = this;
			
			//load the actual data on a separate worker thread
			loadTask = new Runnable() {
				public void run() {
					state.getPoList(1); // retrieve the first page of purchase orders from the back-end server
				}
			};
			// The dialog is shown before the thread starts, because updateResults and showError
			// both dismiss it.
			loadDialog = ProgressDialog.show(this, "Please wait", "Loading purchase orders...", true);
			Thread thread = new Thread(null, loadTask, "load_worker");
			thread.start();
			
			// create our custom adapter and set it as data feed for the list
			adapter = new InvoiceListAdapter(this, R.layout.invoice_list_item, TelsaNixClient.purchaseOrders);
			setListAdapter(adapter);
			list = (ListView)findViewById(android.R.id.list);
			logoutButton = (Button)findViewById(R.id.btnLogout);
			summaryBackButton = (Button)findViewById(R.id.btnBackSummary);
			upButton =(Button)findViewById(R.id.btnUp);
			downButton = (Button)findViewById(R.id.btnDown);
			searchVendorRefButton = (Button)findViewById(R.id.btnSearchVenRef);
			searchVendorNameButton = (Button)findViewById(R.id.btnSearchVenName);
			searchBuildingRefButton =(Button)findViewById(R.id.btnSearchBuildingRef);
			searchBuildingNameButton = (Button)findViewById(R.id.btnSearchBuildingName);
			searchCancelButton = (Button)findViewById(R.id.btnSearch_Cancel);
			clearSearchButton = (ImageButton)findViewById(R.id.btnSearch_x);
			resultsInfo = (TextView)findViewById(R.id.txtResultsInfo);
			searchField1 = (EditText)findViewById(R.id.txtSearch1);
			searchField2 = (EditText)findViewById(R.id.txtSearch2);
			searchOverlays = (LinearLayout)findViewById (R.id.searchOverlays);
			logoutLayout = (LinearLayout)findViewById (R.id.btnlogoutLayout);  
			titleLayout =(LinearLayout)findViewById (R.id.main_titleLayout); 
			searchOverlays = (LinearLayout)findViewById (R.id.searchOverlays);
			gradientLayout = (LinearLayout)findViewById (R.id.gradientLayout); 
			searchShadeLayout = (LinearLayout)findViewById (R.id.searchShadeLayout); 
		
			
			logoutButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					logout();
				}
			});
			
			summaryBackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cancelAndClose();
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
			searchVendorRefButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectVendorRefTab();
				}
			});
			searchVendorNameButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectVendorNameTab();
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
				public void onClick(View arg0) {
					resetSearch();
				}
			});
			clearSearchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					clearSearchText();
				}
			});
			
			searchField1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					showSearchOverlay();
				}
			});
			searchShadeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					resetSearch();
				}
			});
	
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
					handleItemClick(position);	
				}
	
			});
	
	
			searchField2.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int amt, int aft, int cnt) {
				}
	
				public void beforeTextChanged(CharSequence s, int st, int amt,	int rep) {
				}
	
				public void afterTextChanged(Editable s) {
					// Empty text restores the full list from allItems with its placeholder row
					// and ends searching. Any other text turns searching on and filters again on
					// each change.
					if (searchField2.getText().toString().equals("") ) {
						searching = false;
						clearSearchButton.setVisibility(View.GONE);
						searchShadeLayout.setVisibility(View.VISIBLE);
						TelsaNixClient.purchaseOrders.clear();
						copyItems(allItems, TelsaNixClient.purchaseOrders);
						addLoadMoreRow();
						adapter.notifyDataSetChanged(); // causes the list to repaint
					} else {
						searching = true;
						// The clear button and shade toggle only when the state changes, not on
						// every keystroke.
						if (clearSearchButton.getVisibility() == View.GONE){
							clearSearchButton.setVisibility(View.VISIBLE);
							searchShadeLayout.setVisibility(View.GONE);
						}
						applyFilter();
					}
				}
			});
			searchField2.setOnKeyListener(new  View.OnKeyListener() {
				@Override
				public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
					// Returning false leaves every key for the default handling.
					return false;
				}
			});	
		} // end of onCreate


		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back first closes an open search overlay. Only when no overlay is showing does it
			// finish, and it sets no result then.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (searchOverlays.getVisibility() == View.VISIBLE)
					resetSearch();
				else
					finish();
				return true;
			}
			return false;
		}
   
		@Override
		protected void onResume() {
			// If the login has lapsed while another screen was on top, this screen closes with the
			// logged-out result.
			if (TelsaNixClient.isLoggedIn() == false) {
				this.setResult(999);
				finish();
			}
			super.onResume();
		} // end of onResume
		
		/* populates the view with purchase orders fetched from the back-end server */
		public void updateResults() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (pageNumber > 1) {
						// On later pages the rows now in purchaseOrders are appended to allItems,
						// and the visible list is rebuilt from allItems. The placeholder row is
						// added only after these copies.
						copyItems(TelsaNixClient.purchaseOrders, allItems);
						TelsaNixClient.purchaseOrders.clear();
						copyItems(allItems, TelsaNixClient.purchaseOrders);
					} else {
						copyItems(TelsaNixClient.purchaseOrders, allItems);
					}
					resultsInfo.setText("Results 1 to " + TelsaNixClient.purchaseOrders.size() + " of " + state.totalCount);
					// add a placeholder row at the end of the list
					if (TelsaNixClient.purchaseOrders.size() == state.totalCount) {
						allResultsShown = true;
						DashboardItem dum = new DashboardItem("All Results Shown");
						dum.vendorRef = "Total " + state.totalCount + ", Showing " + TelsaNixClient.purchaseOrders.size();
						dum.loadMore = true;
						TelsaNixClient.purchaseOrders.add(dum);
					} else {
						allResultsShown = false;
						DashboardItem dum = new DashboardItem("Load More Purchase Orders...");
						dum.vendorRef = "Total " + state.totalCount + ", Showing " + TelsaNixClient.purchaseOrders.size();
						dum.loadMore = true;
						TelsaNixClient.purchaseOrders.add(dum);
					}
					adapter.notifyDataSetChanged(); // cause view to re-paint
					// loadDialog is shown in onCreate and in handleItemClick before every worker
					// starts, so it is set when this runs.
					loadDialog.dismiss();
				}
			});
		}
	}
