/*
 * Drives a purchase-order receiving screen whose one ListView shows either paged order rows or
 * seven filter rows. Worker threads run loaderTask, which fetches page pageNumber and then
 * increments it; on success showSummary, posted to the UI thread, copies the shown rows into the
 * private allItems master list and rebuilds the shared poReceiveItems list the adapter is bound
 * to. Search filters allItems by a case-insensitive prefix on one of four fields, and clearing it
 * restores the full list plus a trailing marker row. Edit mode turns on multi-select, and
 * confirmed rows are handed to the client on a worker thread.
 */
package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evremex.telsanix.DateFilterScreen;
import com.evremex.telsanix.InstanceFilterScreen;
import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.POReceiveDetailScreen;
import com.evremex.telsanix.R;
import com.evremex.telsanix.ReferenceFilterScreen;

import java.util.ArrayList;

import app.ui.FilterAdapter;
import app.ui.FilterItem;
import app.ui.InvoiceDetail;
import app.ui.LocaleManager;
import app.ui.ReceiveListAdapter;

/**
 * Depends on static state in the client class: menuActivity for contexts, dialogs and activity
 * launches, plus filters, poReceiveItems, totalCount and filterAdapter. onCreateView stores this
 * instance in poReceiveScreen, so the most recently created instance is the one reachable there.
 */
public class PoReceiveDashFragment extends ListFragment {

	public TelsaNixClient appState;
	private Button summaryButton, filterListButton, editButton, receiveAllButton;
	private Button backTasksButton;
	Button searchPoNumButton, searchPoDescButton, searchBuildingRefButton, searchBuildingNameButton;
	Button upButton, downButton;
	EditText searchInput, searchField;
	LinearLayout topLayout, searchShadeLayout;
	/**
	 * True while the list shows orders through a ReceiveListAdapter, false while it shows filter
	 * rows through a FilterAdapter. Click handling and the Edit button branch on it, and the
	 * adapter casts throughout assume the matching adapter type.
	 */
	private boolean dashboardMode = true;
	private LinearLayout receiveAllLayout;
	
	private ListView listView;
	/**
	 * Created in onCreateView. Each run fetches page pageNumber and then increments it, so between
	 * runs pageNumber names the next page to fetch.
	 */
	private Runnable loaderTask;
	/**
	 * Static, so only the most recently shown dialog is held. showSummary, finishReceiveAll and
	 * showError each dismiss it when it is non-null.
	 */
	private static ProgressDialog progressDialog;
	
	private LocaleManager strings;
	
	TextView resultsInfoText;
	Button searchCancelButton;
	ImageButton searchClearButton;

	/**
	 * True while searchInput holds text. A change of search tab reapplies the filter only when
	 * this is set.
	 */
	private boolean searchActive = false;
	/**
	 * Field the search matches: 0 PO number, 1 description, 2 building reference, 3 building name.
	 * It starts at 0, which matches the numeric input type set in onCreateView.
	 */
	private int searchMode = 0;
	/**
	 * Every loaded order row, kept without the trailing marker row. Searches filter from it, and
	 * clearing a search copies it back into the shown list.
	 */
	private ArrayList<InvoiceDetail> allItems = new ArrayList<InvoiceDetail>();
	/**
	 * Next page to request. It is reset to 1 before each full reload.
	 */
	private int pageNumber = 1;
	LinearLayout searchOverlays;
	RelativeLayout resultsInfoLayout;

	public PoReceiveDashFragment() {
	}


	
	
	////////////////// LOAD /////////////////////
	
	private void goBackToTasks() {
		// Only toggles the host activity's menu panel; this screen's lists and any running load
		// are left as they are.
		TelsaNixClient.menuActivity.toggleMenuPanel();
	}
	
	
	private void selectBuildingNameSearch() {
		// Returns at once when this tab is already selected, so repeated taps cause no restyling
		// and no refiltering.
		if (searchMode != 3) {
			searchMode = 3;
			// The first tab uses a left drawable, the inner two middle drawables and the last a
			// right drawable. Only the chosen tab gets its pressed drawable and white text; the
			// others go back to their normal drawable and the shared unselected text color.
			searchPoNumButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
			searchPoDescButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_rightend_pressed));
			
			searchPoNumButton.setTextColor(0xff3f5c84);
			searchPoDescButton.setTextColor(0xff3f5c84);
			searchBuildingRefButton.setTextColor(0xff3f5c84);
			searchBuildingNameButton.setTextColor(Color.WHITE);
			
			// Building names are free text, so the keyboard switches to text input. Only the PO
			// number tab uses a numeric keyboard.
			searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
			
			// When text is already typed, the shown list is refiltered at once against the newly
			// chosen field.
			if (searchActive) {
				applySearchFilter();
			}
			
		}
	}
	
	private void selectBuildingRefSearch() {
		// Same pattern as the other tab selectors, here for search mode 2, the building reference.
		if (searchMode != 2) {
			searchMode = 2;
			searchPoNumButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
			searchPoDescButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_middle_pressed));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));

			searchPoNumButton.setTextColor(0xff3f5c84);
			searchPoDescButton.setTextColor(0xff3f5c84);
			searchBuildingRefButton.setTextColor(Color.WHITE);
			searchBuildingNameButton.setTextColor(0xff3f5c84);
			
			searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
			
			if (searchActive) {
				applySearchFilter();
			}
			
		}
	}
	

	
	///////////////// FILTERS ////////////
	
	private void openFilterScreen(int filterIndex) {
		((FilterAdapter)listView.getAdapter()).selectedPosition = filterIndex;
		// Only valid while the filter list is shown, because the adapter is cast to FilterAdapter.
		// The row layout is null-checked before it is given focus.
		if (((FilterAdapter)listView.getAdapter()).rowLayout != null) {
			((FilterAdapter)listView.getAdapter()).rowLayout.requestFocus();
		}

		Intent i;
		
		// Rows follow the order in which onCreateView adds the filters: 0 instance, 1 supplier, 2
		// building reference, 3 order-from date, 4 order-to date. Rows 5 and 6 (PO number and
		// description) open no screen.
		switch (filterIndex) {
		case 0:
			i = new Intent(TelsaNixClient.menuActivity, InstanceFilterScreen.class);
			startActivity(i);
			break;
		case 1:
			i = new Intent(TelsaNixClient.menuActivity, ReferenceFilterScreen.class);
			// The reference screen gets the row index and a refType string equal to the refType
			// that onCreateView set on that FilterItem.
			i.putExtra("refIndex", filterIndex);
			i.putExtra("refType", "supplier");  
			startActivity(i);
			break;
		case 2:
			i = new Intent(TelsaNixClient.menuActivity, ReferenceFilterScreen.class);
			i.putExtra("refIndex", filterIndex);
			i.putExtra("refType", "building");  
			startActivity(i);
			break;
		case 3:
			i = new Intent(TelsaNixClient.menuActivity, DateFilterScreen.class);
			// Both date rows open the same screen, which receives filterIndex 3 or 4 to tell them
			// apart.
			i.putExtra("filterIndex", filterIndex);
			startActivity(i);
			break;
		case 4:
			i = new Intent(TelsaNixClient.menuActivity, DateFilterScreen.class);
			i.putExtra("filterIndex", filterIndex);
			startActivity(i);
			break;
		case 5:   // po num
		case 6:   // po desc
			break;
		}
	}
	
	private void showFilterList() {

		// Already on the filter list, so the adapter is not rebuilt.
		if (!dashboardMode) {
			return;
		}
		
		dashboardMode = false;
		
		// The search bar and the results line only apply to the order list.
		setSearchBarVisible(false);
		
		summaryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.navtab_left_normal_bg));
		filterListButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.navtab_right_pressed_bg));
		
		// In filter mode this same button resets every filter through toggleEditMode.
		editButton.setText("Reset");
		
		// The multi-select bottom bar is hidden and the list's bottom margin set to zero, since
		// the filter list has no buttons below it.
		receiveAllLayout.setVisibility(View.GONE);
		
		((RelativeLayout.LayoutParams)listView.getLayoutParams()).setMargins(0, 0, 0, 0);    // no buttons
		
		resultsInfoText.setText("Loading...");

		listView.setClickable(false);
		// The filter adapter wraps the shared filters list and is also stored statically as
		// filterAdapter. toggleEditMode's reset branch uses that stored copy to refresh the rows.
		setListAdapter(new FilterAdapter(TelsaNixClient.menuActivity, R.layout.filter_item, TelsaNixClient.filters));
		TelsaNixClient.filterAdapter = (FilterAdapter)listView.getAdapter();
		
	}

	
	///////////////// USER INTERFACE /////////////

	private void applySearchFilter() {
		// The shown list is rebuilt from allItems on every call, so earlier matches never narrow
		// later ones. No marker row is added while a search is active.
		TelsaNixClient.poReceiveItems.clear();
		
		// Each case compares the query with the first query-length characters of one field,
		// ignoring case. The four cases differ only in which field they read.
		switch (searchMode) {
		
		case 0:   // po num
			for (InvoiceDetail item : allItems) {
				// Fields shorter than the query are skipped, which also keeps the substring call
				// within range. Example: query "12" keeps PO 1234, whose prefix is "12", but skips
				// PO 5, whose text "5" has only one character.
				if (searchInput.getText().length() > (new Integer(item.poNum)).toString().length()) {
					continue;
				}
				if ((new Integer(item.poNum)).toString().substring(0, searchInput.getText().length())
                    .equalsIgnoreCase(searchInput.getText().toString())) {
					TelsaNixClient.poReceiveItems.add(item);
				}
			}
			
			break;
			
		case 1:   // po desc
			for (InvoiceDetail item : allItems) {
				if (searchInput.getText().length() > item.label.length()) {
					continue;
				}
				if (item.label.substring(0, searchInput.getText().length())
	                .equalsIgnoreCase(searchInput.getText().toString())) {
					TelsaNixClient.poReceiveItems.add(item);
				}
			}
			
			break;
			
		case 2:   // building ref
			for (InvoiceDetail item : allItems) {
				if (searchInput.getText().length() > item.buildingRef.length()) {
					continue;
				}
				if (item.buildingRef.substring(0, searchInput.getText().length())
                    .equalsIgnoreCase(searchInput.getText().toString())) {
					TelsaNixClient.poReceiveItems.add(item);
				}
			}
			
			break;
			

		case 3:   // building name
			for (InvoiceDetail item : allItems) {
				if (searchInput.getText().length() > item.building.length()) {
					continue;
				}
				if (item.building.substring(0, searchInput.getText().length())
                    .equalsIgnoreCase(searchInput.getText().toString())) {
					TelsaNixClient.poReceiveItems.add(item);
				}
			}
			
			break;

		}
		
		// An empty result still gets one row, so the list shows a message instead of going blank.
		// Its nonzero flags keep it out of multi-select toggling and away from the detail screen.
		if (TelsaNixClient.poReceiveItems.size() == 0) {
			InvoiceDetail ItemNoResults = new InvoiceDetail("No Results");
			ItemNoResults.flags = 1;
			TelsaNixClient.poReceiveItems.add(ItemNoResults);
		}
		((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}


	private void onListTouch(View v, MotionEvent event) {
	}
	
	private void toggleEditMode() {
		
		// Display density turns dp sizes into rounded pixels. At density 1.5, 65 dp gives
		// (int)(97.5 + 0.5) = 98 px and 42 dp gives (int)(63 + 0.5) = 63 px.
		float scale = getResources().getDisplayMetrics().density;

		// On the order list the button toggles multi-select; on the filter list it acts as Reset.
		if (dashboardMode) {
			((ReceiveListAdapter)listView.getAdapter()).setMultiSelect(!((ReceiveListAdapter)listView.getAdapter()).isMultiSelect());
			((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
			
			// The Receive button starts in its disabled look at the narrow width, and
			// handleItemClick widens it and adds the count once rows are chosen. The list's bottom
			// margin is set to the bar's height so its last rows are not covered.
			if (((ReceiveListAdapter)listView.getAdapter()).isMultiSelect()) {
				editButton.setText("Cancel");
				receiveAllButton.setText("Receive");
			    receiveAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_disabled));
			    receiveAllButton.getLayoutParams().width = (int) (65 * scale + 0.5f);   // 65
			    
                receiveAllLayout.setVisibility(View.VISIBLE);
                
    			((RelativeLayout.LayoutParams)listView.getLayoutParams()).setMargins(0, 0, 0, (int) (42 * scale + 0.5f));    // button height
			} else {
				editButton.setText("Edit");
				receiveAllLayout.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)listView.getLayoutParams()).setMargins(0, 0, 0, 0);
			}
		} else {
			// Requires at least seven filters in the order onCreateView builds them. Each value
			// goes back to a fixed default and each displayName to empty.
			TelsaNixClient.filters.get(0).value = "All Instances";
			TelsaNixClient.filters.get(0).displayName = "";
			TelsaNixClient.filters.get(1).value = "Any";
			TelsaNixClient.filters.get(1).displayName = "";
			TelsaNixClient.filters.get(2).value = "Any";
			TelsaNixClient.filters.get(2).displayName = "";
			TelsaNixClient.filters.get(3).value = "Any";
			TelsaNixClient.filters.get(3).displayName = "";
			TelsaNixClient.filters.get(4).value = "Any";
			TelsaNixClient.filters.get(4).displayName = "";
			TelsaNixClient.filters.get(5).value = "";
			TelsaNixClient.filters.get(5).displayName = "";
			TelsaNixClient.filters.get(6).value = "";
			TelsaNixClient.filters.get(6).displayName = "";

			// filterAdapter is the copy stored by showFilterList. Only showFilterList sets
			// dashboardMode to false, so that adapter is the one on screen whenever this branch
			// runs.
			TelsaNixClient.filterAdapter.notifyDataSetChanged();				
			
            TelsaNixClient.selectedNoteIndex = -1;
		}
	}
	
	/**
	 * Appends every element of fromList to the end of toList without clearing toList first. The
	 * same object references end up in both lists.
	 */
	private void copyItems(ArrayList<InvoiceDetail> fromList, ArrayList<InvoiceDetail> toList) {
		int count = fromList.size();
		for (int i = 0; i < count; i++) {
			toList.add(fromList.get(i));
		}
	}
	
	private void setSearchBarVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden bar and results line give up their space in
		// the layout.
		searchField.setVisibility(visible ? View.VISIBLE : View.GONE);
		resultsInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	
	///////////// LISTENERS //////////////////
	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// This override and the listener set in onCreateView route clicks the same way: dashboard
		// clicks go to handleItemClick and filter-row clicks go to openFilterScreen.
		super.onListItemClick(l, v, position, id);
		
		if (dashboardMode) {
			handleItemClick(position);
		} else {
			openFilterScreen(position);
		}
	}
	
	private void confirmReceiveAll() {
		// Taps made with no row selected end here, and no dialog is shown.
		int selectedCount = ((ReceiveListAdapter)listView.getAdapter()).getSelectedCount();
		if (selectedCount > 0) {
			AlertDialog myAlert = new AlertDialog.Builder(TelsaNixClient.menuActivity).create();
			myAlert.setTitle("Receive");
			myAlert.setMessage((selectedCount > 1) ? "Are you sure you want to receive these items?" : "Are you sure you want to receive this item?");
			myAlert.setButton("OK", new DialogInterface.OnClickListener() {
			   	public void onClick(DialogInterface dialog, int which) { 
						final ArrayList<InvoiceDetail> selected = new ArrayList<InvoiceDetail>();
						
						boolean[] checkState = ((ReceiveListAdapter)listView.getAdapter()).getSelected();
						
						// Walks every position the ListView reports, which counts any marker row
						// as well, and gathers the adapter items whose check flag is set. The
						// array from getSelected is indexed by those same positions.
						for (int i = 0; i < listView.getCount(); i++) {
							if (checkState[i]) {
								selected.add( ((ReceiveListAdapter)listView.getAdapter()).getItem(i) );
							}
						}

						// The dialog stays up until a callback such as finishReceiveAll or
						// showError dismisses it; nothing in this method closes it.
						progressDialog = ProgressDialog.show(TelsaNixClient.menuActivity, "Please wait", "Receiving selected items...", true);
						
						Runnable saveTask = new Runnable() {
							public void run() {
								// Runs off the UI thread. selected is a separate list, so later
								// clears of the shown list do not change what gets sent.
								TelsaNixClient.savePoReceiveList(selected);
							}

						};
						Thread thread = new Thread(null, saveTask, "load_rcv_all_worker1");
						thread.start();
				} 
			});
			myAlert.setButton2("Cancel", new DialogInterface.OnClickListener() { 
			   	public void onClick(DialogInterface dialog, int which) { 
					// do nothing
				} 
			});
			myAlert.show();
					
		}
	}
	
	private void scrollToBottom() {
		// Index getCount() - 1 is the last row, which is the marker row whenever one is shown.
		listView.setSelection(listView.getCount() - 1);
	}

	private void scrollToTop() {
		listView.setSelection(0);
	}
	
	/**
	 * Opens the full search overlay. The collapsed search field becomes INVISIBLE, so it keeps its
	 * space, and the top bar is removed. Any multi-select is cancelled along with its bottom bar
	 * and margin, so the overlay starts from the plain list.
	 */
	private void showSearchOverlay() {
		searchField.setVisibility(View.INVISIBLE);
		searchOverlays.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.GONE);
		((ReceiveListAdapter)listView.getAdapter()).setMultiSelect(false);
		((RelativeLayout.LayoutParams)listView.getLayoutParams()).setMargins(0, 0, 0, 0);
		((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
		editButton.setText("Edit");
		receiveAllLayout.setVisibility(View.GONE);
		searchInput.requestFocus();
	}


	private void selectPoNumSearch() {
		// Only this tab uses a numeric keyboard, because PO numbers are matched against the digits
		// of an integer.
		if (searchMode != 0) {
			searchMode = 0;
			searchPoNumButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_leftend_pressed));
			searchPoDescButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));

			searchPoNumButton.setTextColor(Color.WHITE);
			searchPoDescButton.setTextColor(0xff3f5c84);
			searchBuildingRefButton.setTextColor(0xff3f5c84);
			searchBuildingNameButton.setTextColor(0xff3f5c84);
			
			searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			if (searchActive) {
				applySearchFilter();
			}
			
		}
	}
	
	private void clearSearch() {
		// Setting empty text also runs the text watcher's empty-text branch. The steps below
		// repeat that reset and additionally close the overlay and restore the top bar.
		searchInput.setText("");	
		searchActive = false;
		
		searchClearButton.setVisibility(View.GONE);
		searchField.setVisibility(View.VISIBLE);
		searchOverlays.setVisibility(View.GONE);
		topLayout.setVisibility(View.VISIBLE);
		searchShadeLayout.setVisibility(View.VISIBLE);
		
		TelsaNixClient.poReceiveItems.clear();
		copyItems(allItems, TelsaNixClient.poReceiveItems);
    	
    	if ((TelsaNixClient.poReceiveItems.size() > 0) && (TelsaNixClient.totalCount > 0)) {
    		// pageNumber is one past the last page requested, because every load post-increments
    		// it, so (pageNumber-1)*50 rows are loaded. Example: pageNumber 3 and totalCount 120 give
    		// 100, which is below 120, so the row reads "Load More Orders..." with flags 1. With
    		// totalCount 100 it would read "All Results Shown" with flags 2.
    		InvoiceDetail loadMoreOrdersItem = new InvoiceDetail((((pageNumber-1)*50) < TelsaNixClient.totalCount) ? "Load More Orders..." : "All Results Shown");
    		loadMoreOrdersItem.flags = (((pageNumber-1)*50) < TelsaNixClient.totalCount) ? 1 : 2;    // 2 means last page - go to end list
    		// The marker row carries the total count in poNum rather than an order number.
    		loadMoreOrdersItem.poNum = TelsaNixClient.totalCount;
    		TelsaNixClient.poReceiveItems.add(loadMoreOrdersItem);
    	}
    	
    	((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	
	private void selectPoDescSearch() {
		if (searchMode != 1) {
			searchMode = 1;
			searchPoNumButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_left_normal_bg));
			searchPoDescButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_tab_middle_pressed));
			searchBuildingRefButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_middle_normal_bg));
			searchBuildingNameButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchtab_right_normal_bg));

			searchPoNumButton.setTextColor(0xff3f5c84);
			searchPoDescButton.setTextColor(Color.WHITE);
			searchBuildingRefButton.setTextColor(0xff3f5c84);
			searchBuildingNameButton.setTextColor(0xff3f5c84);
			
			// Descriptions are free text, so the keyboard returns to text input.
			searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
			
			if (searchActive) {
				applySearchFilter();
			}
		}
	}

	
	private void clearSearchText() {
		// searchMode and the overlay are left as they are, so a new query can be typed into the
		// same field right away.
		searchInput.setText("");
		
		searchActive = false;
		searchClearButton.setVisibility(View.GONE);
		searchShadeLayout.setVisibility(View.VISIBLE);
		
		// Unlike clearSearch, this leaves the search overlay open.
		TelsaNixClient.poReceiveItems.clear();
		copyItems(allItems, TelsaNixClient.poReceiveItems);
		addLoadMoreRow();
    	((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
		
	}
	
	/** Ends the restored full list with its marker row, as clearSearch does. */
	private void addLoadMoreRow() {
		// No marker is added when nothing is loaded or the total is zero. Example: pageNumber 2
		// and totalCount 50 give (2 - 1) * 50 = 50, which is not below 50, so the row reads "All
		// Results Shown" with flags 2.
		if ((TelsaNixClient.poReceiveItems.size() > 0) && (TelsaNixClient.totalCount > 0)) {
			InvoiceDetail loadMoreOrdersItem = new InvoiceDetail((((pageNumber-1)*50) < TelsaNixClient.totalCount) ? "Load More Orders..." : "All Results Shown");
			loadMoreOrdersItem.flags = (((pageNumber-1)*50) < TelsaNixClient.totalCount) ? 1 : 2;
			loadMoreOrdersItem.poNum = TelsaNixClient.totalCount;
			TelsaNixClient.poReceiveItems.add(loadMoreOrdersItem);
		}
	}
	
	
	private void handleItemClick(int position) {
		// Used for the Receive button's pixel width, computed the same way as in toggleEditMode.
		float scale = getResources().getDisplayMetrics().density;

		// In multi-select, only ordinary rows (flags 0) toggle; marker and message rows are
		// ignored.
		if (((ReceiveListAdapter)listView.getAdapter()).isMultiSelect()) {
			
			if (TelsaNixClient.poReceiveItems.get(position).flags == 0) {
			
				((ReceiveListAdapter)listView.getAdapter()).toggleSelected(position);
	
				int selectedCount = ((ReceiveListAdapter)listView.getAdapter()).getSelectedCount();
				// The button text and width follow the count. With none selected it reads
				// "Receive" at 65 dp with the disabled drawable; with three selected it reads
				// "Receive (3)" at 90 dp with the normal drawable.
				if (selectedCount == 0) {
					receiveAllButton.setText("Receive");
				    receiveAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_disabled));
				    receiveAllButton.getLayoutParams().width = (int) (65 * scale + 0.5f);   // 65
				} else {
					receiveAllButton.setText("Receive (" + (new Integer(selectedCount)).toString() + ")");
				    receiveAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_normal_bg));
				    receiveAllButton.getLayoutParams().width = (int) (90 * scale + 0.5f);   // 90
				}
				((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
			
			}
				
		} else {   // not multi
		
			// Outside multi-select, a flags 0 row opens the detail screen with request code 12,
			// which onActivityResult checks. A flags 1 row starts loading the next page, and a
			// flags 2 row does nothing.
			if (TelsaNixClient.poReceiveItems.get(position).flags == 0) {
				Intent i = new Intent(TelsaNixClient.menuActivity, POReceiveDetailScreen.class);
				// Passes the row's index in the shared poReceiveItems list rather than the row
				// itself.
				i.putExtra("rcvIndex", position);
				TelsaNixClient.menuActivity.startActivityForResult(i, 12);
			} else if (TelsaNixClient.poReceiveItems.get(position).flags == 1) {
				// The marker row's label is changed in place so the row shows progress while the
				// page loads.
				TelsaNixClient.poReceiveItems.get(position).label = "Loading More Items...";
	    		((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
	    		
	    		progressDialog = ProgressDialog.show(TelsaNixClient.menuActivity, "Please wait", "Loading more items...", true);
		        // Reuses loaderTask, which fetches page pageNumber and advances the counter.
		        Thread thread = new Thread(null, loaderTask, "load_alloc_worker1");
		        thread.start();
			}
		}

	}
	
	private void switchToDashboard() {
		
		if (dashboardMode) {     // check if actually switching
			return;
		}

		// Starts over from page 1: the shown list, the master list and the page counter are all
		// reset before the new adapter is attached.
		TelsaNixClient.poReceiveItems.clear();
		
    	allItems.clear();
    	pageNumber = 1;
		
		dashboardMode = true;
		
		setSearchBarVisible(true);
		
		summaryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.navtab_left_pressed_bg));
		filterListButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.navtab_right_normal_bg));
    	
		editButton.setText("Edit");
		summaryButton.setText("Loading");
		
		// Hides the soft keyboard, which may still be open from the search box.
		InputMethodManager mgr = (InputMethodManager) TelsaNixClient.menuActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		mgr.hideSoftInputFromWindow(summaryButton.getWindowToken(), 0);
		
		// A new ReceiveListAdapter replaces the FilterAdapter. It is bound to the shared
		// poReceiveItems list that showSummary rebuilds.
		setListAdapter(new ReceiveListAdapter(TelsaNixClient.menuActivity, R.layout.po_receive_dash_list_item, TelsaNixClient.poReceiveItems));
		
    	// The load runs off the UI thread. showSummary restores the Summary label when the load
    	// succeeds.
    	Thread thread = new Thread(null, loaderTask, "load_alloc_worker2");
        thread.start();
	}

	
	////////////////// CALL BACKS ///////////////////
	
	// after summary and page numbers come back . . .
	public void showSummary() {
		// Called from load threads, so all list and view work is posted to the UI thread.
		TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
			public void run() {
				summaryButton.setText("Summary");
				
	        	// When a result arrives after a switch to the filter list, only the button label
	        	// is reset and the lists are left alone.
	        	if (dashboardMode) {
	        		
	        		// Appends the rows now shown to allItems, then makes the shown list an exact
	        		// copy of allItems.
	        		copyItems(TelsaNixClient.poReceiveItems, allItems);
	        		
	        		TelsaNixClient.poReceiveItems.clear();
	        		copyItems(allItems, TelsaNixClient.poReceiveItems);
	        		
	        		// Removing a nonzero-flag last row keeps allItems free of the marker, while
	        		// poReceiveItems keeps it at its end.
	        		if ((allItems.size() > 0) && (allItems.get(allItems.size()-1).flags != 0)) {    // remove dummy load more bar
	        			allItems.remove(allItems.size()-1);
	        		}
	        		
	        		// size() - 1 leaves the marker row out of the count. Example: 50 orders plus
	        		// the marker, with totalCount 120, give "Results 1 to 50 of 120".
	        		resultsInfoText.setText("Results 1 to " + (new Integer(TelsaNixClient.poReceiveItems.size()-1)).toString() + " of " + TelsaNixClient.totalCount);

	        		((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
	        		if (progressDialog != null) {
	        			progressDialog.dismiss();
	        		}
	        	}
			}
		});
	}
	
	/**
	 * Fetches page 1 in the calling thread and waits for the result there; all UI work is posted
	 * with runOnUiThread.
	 */
	public void finishReceiveAll() {
		
		// clear previous items
		TelsaNixClient.poReceiveItems.clear();
		allItems.clear();
		
    	TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			// In dashboard mode this turns multi-select off again, since the Receive bar that
    			// starts a receive is only shown while multi-select is on.
    			toggleEditMode();
    		}
    	});

		// The post-increment requests page 1 and leaves pageNumber at 2, the same as a loaderTask
		// run.
		pageNumber = 1;
		String result = TelsaNixClient.getPoReceiveList(pageNumber++);
		if ((result != null) && result.equals("OK")) {
			showSummary();
		}
    
    	// Posted after the earlier runnables. When this method is called from a worker thread, the
    	// posts run in order, so the success dialog appears after the list refresh.
    	TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
    		public void run() {
        		summaryButton.setText("Summary");
        		if (dashboardMode) {
        			((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
        		}
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    			}
    			AlertDialog myAlert = new AlertDialog.Builder(TelsaNixClient.menuActivity).create();
    			myAlert.setTitle("Success");
    			myAlert.setMessage("The selected items have been marked as received.");
    			
    			myAlert.setButton("OK", new DialogInterface.OnClickListener() {
    			   	public void onClick(DialogInterface dialog, int which) { 
    					// do nothing
    				} 
    			});
    			myAlert.show();
    		}
    	});
    	

	}
	
	/**
	 * Can be called from a worker thread because the dialog work is posted to the UI thread. Any
	 * progress dialog is closed first so the error message is not hidden behind it.
	 */
	public void showError(final String msg) {
    	TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    			}
    			AlertDialog myAlert = new AlertDialog.Builder(TelsaNixClient.menuActivity).create();
    			myAlert.setTitle("Error");
    			myAlert.setMessage(msg);
    			myAlert.setButton("OK", new DialogInterface.OnClickListener() {
    			   	public void onClick(DialogInterface dialog, int which) { 
    					// do nothing
    				} 
    			});
    			myAlert.show();
    		}
    	});
	}
	
	
	////////////////// ORIGIN //////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView runs, because onCreateView reads the supplier and
		// building labels and defaults from it.
		strings = LocaleManager.getInstance();
	}

	
	/**
	 * Seeds the seven filters, binds views and listeners, then starts loading page 1 on a worker
	 * thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appState = TelsaNixClient.getInstance();
		
		// Without a login, the host activity is finished with result 999 and no view is returned.
		// onActivityResult uses the same code for the same exit.
		if (!TelsaNixClient.isLoggedIn()) {
			TelsaNixClient.menuActivity.setResult(999);
			TelsaNixClient.menuActivity.finish();
			return null;
		}
		// Stored statically so that code holding the client class can reach this instance's public
		// callbacks.
		TelsaNixClient.poReceiveScreen = this;
		
		// The shared list and the filters are cleared before the seven filters are added again, so
		// creating the view again does not duplicate them.
		TelsaNixClient.poReceiveItems.clear();
		TelsaNixClient.filters.clear();
        TelsaNixClient.selectedNoteIndex = -1;

        // This index order is relied on by openFilterScreen's switch and by the reset in
        // toggleEditMode.
        FilterItem instanceItem = new FilterItem();
        instanceItem.label = "instance";
		instanceItem.value = "All Instances";
		TelsaNixClient.filters.add(instanceItem);

		FilterItem vendorItem = new FilterItem();
		vendorItem.label = strings.getString("SelectSupplierLabel");
		vendorItem.value = strings.getString("SelectSupplierDefault");
		vendorItem.refType = "supplier";  
		TelsaNixClient.filters.add(vendorItem);

		FilterItem buildingItem = new FilterItem();
		buildingItem.label = strings.getString("SelectBuildingRefLabel");
		buildingItem.value = strings.getString("SelectBuildingRefDefault");
		buildingItem.refType = "building";  
		TelsaNixClient.filters.add(buildingItem);

		FilterItem fromDateItem = new FilterItem();
		fromDateItem.label = "order from";
		fromDateItem.value = "Any";
		TelsaNixClient.filters.add(fromDateItem);

		FilterItem toDateItem = new FilterItem();
		toDateItem.label = "order to";
		toDateItem.value = "Any";
		TelsaNixClient.filters.add(toDateItem);

		FilterItem poNumItem = new FilterItem();
		poNumItem.label = "po num";
		poNumItem.value = "";  
		poNumItem.type = 2;
		TelsaNixClient.filters.add(poNumItem);

		FilterItem descItem = new FilterItem();
		descItem.label = "desc";
		descItem.value = "";  
		descItem.type = 1;
		TelsaNixClient.filters.add(descItem);

		
		View v = inflater.inflate(R.layout.po_rcv_dash_screen, container, false);
		
		setListAdapter(new ReceiveListAdapter(TelsaNixClient.menuActivity, R.layout.po_receive_dash_list_item, TelsaNixClient.poReceiveItems));
		
		summaryButton = (Button)v.findViewById(R.id.btnSummary);
		filterListButton = (Button) v.findViewById(R.id.btnFilterList);
		editButton = (Button) v.findViewById(R.id.btnLogout);
		
		backTasksButton = (Button) v.findViewById(R.id.btnBackTasks);
		receiveAllButton = (Button) v.findViewById(R.id.btnRcvAll);
		// android.R.id.list is the id ListFragment expects for its list view.
		listView = (ListView)v.findViewById(android.R.id.list);
		
		receiveAllLayout = (LinearLayout)v.findViewById(R.id.rcvAllLayout);
		
		upButton = (Button)v.findViewById(R.id.btnUp);
		downButton = (Button)v.findViewById(R.id.btnDown);
		
		searchPoNumButton = (Button) v.findViewById(R.id.btnSearchPONum);
		searchPoDescButton = (Button) v.findViewById(R.id.btnSearchPODesc);
		searchBuildingRefButton = (Button) v.findViewById(R.id.btnSearchBuildingRef);
		searchBuildingNameButton = (Button) v.findViewById(R.id.btnSearchBuildingName);
		searchCancelButton = (Button) v.findViewById(R.id.btnSearch_Cancel);
		
		searchClearButton = (ImageButton) v.findViewById(R.id.btnSearch_x);
		
		resultsInfoText = (TextView) v.findViewById(R.id.txtResultsInfo);
		searchField = (EditText) v.findViewById(R.id.txtSearch1);
		searchInput = (EditText) v.findViewById(R.id.txtSearch2);
		
		searchOverlays = (LinearLayout) v.findViewById(R.id.searchOverlays);
		topLayout = (LinearLayout) v.findViewById(R.id.topLayout);
		searchShadeLayout = (LinearLayout) v.findViewById(R.id.searchShadeLayout);
		resultsInfoLayout = (RelativeLayout) v.findViewById(R.id.main_resultsinfoLayout);
		
		
		// EVENTS
		
		summaryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchToDashboard();
			}
		});
		
		filterListButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showFilterList();
			}
		});
		
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleEditMode();
			}
		});

		backTasksButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBackToTasks();
			}
		});
		
		receiveAllButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				confirmReceiveAll();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  
		{  
		    public void onItemClick(AdapterView a, View v, int position, long id) {
		    	if (dashboardMode) {
		    		handleItemClick(position);
		    	} else {
		    		openFilterScreen(position);
		    	}
		    }  
		});  
		 
		
		// Returning false leaves the touch to the list's own scrolling and click handling.
		listView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				onListTouch(v, event);
				return false;
			}
		});
		
		upButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollToTop();
			}
		});
		
		downButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				scrollToBottom();
			}
		});
		
		searchPoNumButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectPoNumSearch();
			}
		});
		
		searchPoDescButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectPoDescSearch();
			}
		});

		searchBuildingRefButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectBuildingRefSearch();
			}
		});

		searchBuildingNameButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectBuildingNameSearch();
			}
		});

		searchCancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearSearch();
			}
		});

		searchClearButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearSearchText();
			}
		});
		
		searchField.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSearchOverlay();
			}
		});
		
		searchShadeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearSearch();
			}
		});
		
		searchInput.addTextChangedListener(new TextWatcher()
        {
        	public void afterTextChanged (Editable text) {
        		// Clearing the text restores the full list from allItems and its marker row.
        		if (searchInput.getText().toString().equals("")) {
        			searchActive = false;
        			searchClearButton.setVisibility(View.GONE);
        			searchShadeLayout.setVisibility(View.VISIBLE);
        			TelsaNixClient.poReceiveItems.clear();
        			copyItems(allItems, TelsaNixClient.poReceiveItems);
        			addLoadMoreRow();
                	((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
        		} else {
        			// The clear button is shown and the shade hidden only on the first typed
        			// character, not on every keystroke.
        			searchActive = true;
        			if (searchClearButton.getVisibility() == View.GONE) {
        				searchClearButton.setVisibility(View.VISIBLE);
                		searchShadeLayout.setVisibility(View.GONE);
        			}
        			// Every keystroke refilters the whole of allItems.
        			applySearchFilter();
        		}
        	}
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

		
		searchInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets every key reach the EditText's normal handling.
                return false;
            }
            
        });
		
		// Matches the initial searchMode 0, the PO number search.
		searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// Must exist before any load thread starts. The initial load below and all later loads run
		// this one Runnable.
		loaderTask = new Runnable() {
	        public void run() {
	    		// The post-increment requests the current page and leaves the counter on the next
	    		// one.
	    		String result = TelsaNixClient.getPoReceiveList(pageNumber++);
	    		if ((result != null) && result.equals("OK")) {
	    			showSummary();
	    		}
	        }
		};
		
		resultsInfoText.setText("Loading...");
		summaryButton.setText("Loading");
		editButton.setText("Edit");
		Thread thread = new Thread(null, loaderTask, "load_alloc_worker1");
	    thread.start();
	    
		return v;
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 12 is the one handleItemClick uses to open the detail screen.
		if (requestCode == 12) {
        	// Result 1 reloads from page 1. Both lists are emptied and shown empty before the
        	// fetch, so no old rows stay visible.
        	if (resultCode == 1) {
        		TelsaNixClient.poReceiveItems.clear();
        		
        		allItems.clear();
        		
        		((ReceiveListAdapter)listView.getAdapter()).notifyDataSetChanged();
        		
    			summaryButton.setText("Loading");

        		pageNumber = 1;
        		
        		Thread thread = new Thread(null, loaderTask, "load_alloc_worker1");
			    thread.start();
        		
        	} else if (resultCode == 999) {
        		// Result 999 exits the same way as the logged-out path in onCreateView.
        		TelsaNixClient.menuActivity.setResult(999);
        		TelsaNixClient.menuActivity.finish();
        	}
		}

	}
	
	
}
