/*
 * Runs an invoice dashboard with two tabs on one list: a status summary filled by a background
 * thread, and eight editable filter rows. Most state lives in static fields of TelsaNixClient,
 * which this fragment reads and writes, and it registers itself there as invoiceDashboardScreen.
 * Tapping a summary row copies that row's name and count into static fields and opens
 * InvoiceListScreen. Tapping a filter row opens an editor screen chosen by the row's position, so
 * openFilter and onLogoutOrReset depend on the fixed row order built in onCreateView.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evremex.telsanix.DateFilterScreen;
import com.evremex.telsanix.InstanceFilterScreen;
import com.evremex.telsanix.InvoiceListScreen;
import com.evremex.telsanix.ReferenceFilterScreen;

import app.ui.FilterAdapter;
import app.ui.FilterItem;
import app.ui.LocaleManager;
import app.ui.StatusAdapter;

public class InvoiceDashboardFragment extends ListFragment {

    /**
     * Set in onCreate, which runs before onCreateView reads the vendor and building labels from
     * it.
     */
    private LocaleManager labels;

    private Button summaryButton;
    private Button filterButton;
    private Button logoutButton;
	private Button backButton;
    /**
     * The list with id android.R.id.list. Its adapter is a StatusAdapter on the summary tab and a
     * FilterAdapter on the filter tab, and the casts on getAdapter() rely on summaryMode to tell
     * which.
     */
    ListView listView;
	public com.evremex.telsanix.TelsaNixClient manager;
    
    /**
     * Created in onCreateView and shared by the first load and every later reload from
     * showSummary; it runs off the UI thread.
     */
    private Runnable loadTask;
    
	/**
	 * True while the summary tab is shown. Both click paths and onSummaryLoaded branch on it, and
	 * the two tab methods act only when it actually changes.
	 */
	private boolean summaryMode = true;

	/**
	 * The position indexes invoiceDashboardItems directly. The selected status and its count are
	 * handed over through static fields rather than Intent extras, with request code 15.
	 */
	private void openInvoice(int index){
		com.evremex.telsanix.TelsaNixClient.statusFilter = com.evremex.telsanix.TelsaNixClient.invoiceDashboardItems.get(index).name;
		com.evremex.telsanix.TelsaNixClient.totalCount = com.evremex.telsanix.TelsaNixClient.invoiceDashboardItems.get(index).count;
		startActivityForResult(new Intent(com.evremex.telsanix.TelsaNixClient.menuActivity,
                InvoiceListScreen.class), 15);
	}

	/**
	 * Only acts when coming back from the filter tab. It empties the shared item list, sets a
	 * StatusAdapter over that empty list and starts a fresh load, so the list stays blank and the
	 * button reads Loading until onSummaryLoaded runs.
	 */
	private void showSummary() {
		if(!summaryMode) {
			com.evremex.telsanix.TelsaNixClient.invoiceDashboardItems.clear();
			summaryMode = true;
			summaryButton.setBackgroundDrawable(getResources().getDrawable(com.evremex.telsanix.R.drawable.navtab_left_pressed_bg));
			filterButton.setBackgroundDrawable(getResources().getDrawable(com.evremex.telsanix.R.drawable.navtab_right_normal_bg));
			logoutButton.setVisibility(View.GONE);
			summaryButton.setText("Loading");
			InputMethodManager inputManager = (InputMethodManager) com.evremex.telsanix.TelsaNixClient.menuActivity.getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,InputMethodManager.HIDE_IMPLICIT_ONLY);
	        inputManager.hideSoftInputFromWindow(summaryButton.getWindowToken(), 0);

			setListAdapter(new StatusAdapter(com.evremex.telsanix.TelsaNixClient.menuActivity, com.evremex.telsanix.R.layout.status_item, com.evremex.telsanix.TelsaNixClient.invoiceDashboardItems));

            (new Thread(null, loadTask, "load_alloc_worker2")).start();
		}
	}
	private void onBackTasks() {
		com.evremex.telsanix.TelsaNixClient.menuActivity.toggleMenuPanel();
	}
	/**
	 * Position follows the row order built in onCreateView: 0 opens InstanceFilterScreen, 1 and 2
	 * open ReferenceFilterScreen with refType vendor or building, and 3 to 6 open
	 * DateFilterScreen. For example, position 5 sends filterIndex 5 with the title Due Date From.
	 * Position 7, the pay id row, matches no case and only marks the row as selected.
	 */
	private void openFilter(int index) {
		((FilterAdapter)listView.getAdapter()).selectedPosition = index;
		if(((FilterAdapter)listView.getAdapter()).rowLayout != null){
			((FilterAdapter)listView.getAdapter()).rowLayout.requestFocus();
		}
		Intent intent;
		String refType;
		
		switch (index) {
		case 0:
			intent = new Intent(com.evremex.telsanix.TelsaNixClient.menuActivity, InstanceFilterScreen.class);
			this.startActivity(intent);
			break;
		case 1:
			intent = new Intent(com.evremex.telsanix.TelsaNixClient.menuActivity, ReferenceFilterScreen.class);
            intent.putExtra("refIndex", index);
			refType = "vendor";
            intent.putExtra("refType", refType);
            this.startActivity(intent);
			break;
		case 2:
			intent = new Intent(com.evremex.telsanix.TelsaNixClient.menuActivity, ReferenceFilterScreen.class);
            intent.putExtra("refIndex", index);
			refType = "building";
            intent.putExtra("refType", refType);
            this.startActivity(intent);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			String filterTitle = index == 3 ? "Invoice Date From" : index == 4 ? "Invoice Date To" : index == 5 ? "Due Date From" : "Due Date To";
            intent = new Intent(com.evremex.telsanix.TelsaNixClient.menuActivity, DateFilterScreen.class);
            intent.putExtra("filterIndex", index);
			intent.putExtra("filterTitle", filterTitle);
			this.startActivity(intent);
			break;
		}
	}
	/**
	 * Only acts when leaving the summary tab. It shows the Reset button and publishes the new
	 * FilterAdapter in TelsaNixClient.filterAdapter, which onLogoutOrReset later notifies.
	 */
	private void showFilters() {
		if(summaryMode) {
			summaryMode = false;
			summaryButton.setBackgroundDrawable(getResources().getDrawable(com.evremex.telsanix.R.drawable.navtab_left_normal_bg));
			filterButton.setBackgroundDrawable(getResources().getDrawable(com.evremex.telsanix.R.drawable.navtab_right_pressed_bg));
			// This is the only text this code gives the button. Once the filter tab has been
			// opened, the Logout branch of onLogoutOrReset is never taken again, and before that
			// the branch depends on the text set by the layout.
			logoutButton.setText("Reset");
			logoutButton.setVisibility(View.VISIBLE);
			listView.setClickable(false);

			setListAdapter(new FilterAdapter(com.evremex.telsanix.TelsaNixClient.menuActivity, com.evremex.telsanix.R.layout.filter_item, com.evremex.telsanix.TelsaNixClient.filters));
			com.evremex.telsanix.TelsaNixClient.filterAdapter = (FilterAdapter)listView.getAdapter();
		}
	}
	private void onListTouch(View v, MotionEvent event) {
	}
    /**
     * Chooses its action by the button's current text. Reset restores each filter row by position:
     * index 0 to All Instances, 1 to 6 to Any, and 7 to empty. It also clears every displayName
     * and refreshes the list.
     */
    private void onLogoutOrReset() {
    	if(logoutButton.getText().equals("Logout")) {
			// With hasPoSummary set, the host gets result 999 and the client state is kept;
			// otherwise TelsaNixClient.reset() runs and no result is set. The host finishes in
			// both cases.
			if(com.evremex.telsanix.TelsaNixClient.hasPoSummary)
				com.evremex.telsanix.TelsaNixClient.menuActivity.setResult(999);
			else
            	com.evremex.telsanix.TelsaNixClient.reset();
            com.evremex.telsanix.TelsaNixClient.menuActivity.finish();
    	} else {
			com.evremex.telsanix.TelsaNixClient.filters.get(0).value = "All Instances";
			com.evremex.telsanix.TelsaNixClient.filters.get(0).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(1).value = "Any";
			com.evremex.telsanix.TelsaNixClient.filters.get(1).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(2).value = "Any";
			com.evremex.telsanix.TelsaNixClient.filters.get(2).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(3).value = "Any";
			com.evremex.telsanix.TelsaNixClient.filters.get(3).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(4).value = "Any";
			com.evremex.telsanix.TelsaNixClient.filters.get(4).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(5).value = "Any";
			com.evremex.telsanix.TelsaNixClient.filters.get(5).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(6).value = "Any";
			com.evremex.telsanix.TelsaNixClient.filters.get(6).displayName = "";

			com.evremex.telsanix.TelsaNixClient.filters.get(7).value = "";
			com.evremex.telsanix.TelsaNixClient.filters.get(7).displayName = "";

			// filterAdapter is set only once showFilters has run, which is also the only way the
			// button comes to read Reset.
			com.evremex.telsanix.TelsaNixClient.filterAdapter.notifyDataSetChanged();
			com.evremex.telsanix.TelsaNixClient.selectedNoteIndex = -1;
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.labels = LocaleManager.getInstance();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(summaryMode)
			openInvoice(position);
		else
			openFilter(position);
	}

	/**
	 * If TelsaNixClient reports no login, the host is finished with result 999 and no view is
	 * returned. Otherwise the fragment registers itself, wires the buttons and list, rebuilds the
	 * filter rows and starts a summary load unless items are already held.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		manager = com.evremex.telsanix.TelsaNixClient.getInstance();
		if(!com.evremex.telsanix.TelsaNixClient.isLoggedIn()){
			com.evremex.telsanix.TelsaNixClient.menuActivity.setResult(999);
            com.evremex.telsanix.TelsaNixClient.menuActivity.finish();
			return null;
		}
			
		com.evremex.telsanix.TelsaNixClient.invoiceDashboardScreen = this;
		View v = inflater.inflate(com.evremex.telsanix.R.layout.inv_dash_screen, container, false);

		setListAdapter(new StatusAdapter(com.evremex.telsanix.TelsaNixClient.menuActivity, com.evremex.telsanix.R.layout.status_item, com.evremex.telsanix.TelsaNixClient.invoiceDashboardItems));

		summaryButton = (Button)v.findViewById(com.evremex.telsanix.R.id.btnSummary);
	    filterButton = (Button)v.findViewById(com.evremex.telsanix.R.id.btnFilterList);
	    logoutButton = (Button)v.findViewById(com.evremex.telsanix.R.id.btnLogout);
		backButton = (Button)v.findViewById(com.evremex.telsanix.R.id.btnBackTasks);
		listView = (ListView)v.findViewById(android.R.id.list);

        // The filter list is rebuilt on every view creation, so earlier filter choices are dropped
        // and selectedNoteIndex is reset with them.
        com.evremex.telsanix.TelsaNixClient.filters.clear();
		com.evremex.telsanix.TelsaNixClient.selectedNoteIndex = -1;

		FilterItem filterItem = new FilterItem();
		filterItem.label = "instance";
		filterItem.value = "All Instances";
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		// The vendor and building rows take their label and starting value from LocaleManager and
		// have type 1. The pay id row at index 7 is the only one with type 2.
		filterItem.label = labels.getString("SelectVendorRefLabel");
		filterItem.value = labels.getString("SelectVendorRefDefault");
		filterItem.refType = "vendor";
		filterItem.type = 1;
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		filterItem.label = labels.getString("SelectBuildingRefLabel");
		filterItem.value = labels.getString("SelectBuildingRefDefault");
		filterItem.refType = "building";
		filterItem.type = 1;
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		filterItem.label = "inv from";
		filterItem.value = "Any";
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		filterItem.label = "inv to";
		filterItem.value = "Any";
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		filterItem.label = "due from";
		filterItem.value = "Any";
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		filterItem.label = "due to";
		filterItem.value = "Any";
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

		filterItem = new FilterItem();
		filterItem.label = "pay id";
		filterItem.value = "";
		filterItem.type = 2;
		com.evremex.telsanix.TelsaNixClient.filters.add(filterItem);

	    summaryButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(final View v) {
	        	showSummary();
	        }

	    });
	    filterButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(final View v) {
	        	showFilters();
	        }

	    });
	    logoutButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(final View v) {
	        	onLogoutOrReset();
	        }

	    });
		backButton.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(final View v) {
	        	onBackTasks();
	        }

	    });
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(summaryMode)
					openInvoice(position);
				else
					openFilter(position);
			}
		});
	    listView.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		onListTouch(v, event);
	            // Return false so that the touch is not consumed here
	            return false;
	        }
		});			
	    
	    //Worker initialization
        loadTask = new Runnable() {
            @Override
            public void run() {
            	String status = com.evremex.telsanix.TelsaNixClient.getDashboardData();
				if (status != null && status.equals("OK"))
					onSummaryLoaded();
            }
        };
        if(com.evremex.telsanix.TelsaNixClient.invoiceDashboardItems.size() == 0) {
        	summaryButton.setText("Loading");
        	(new Thread(null, loadTask, "load_alloc_worker1")).start();
        }

	    return v;
	}
    
    /**
     * Called from the worker thread, so the view work is posted to the UI thread. The adapter is
     * notified only on the summary tab, where getAdapter() returns a StatusAdapter; a later
     * showSummary clears and reloads the list anyway.
     */
    public void onSummaryLoaded() {
        com.evremex.telsanix.TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
            	summaryButton.setText("Summary");
				if(summaryMode)
					((StatusAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

	/**
	 * Posts an error dialog to the UI thread. Its OK button finishes the host activity, so the
	 * dashboard closes after any reported error.
	 */
	public void showError(final String message) {
		com.evremex.telsanix.TelsaNixClient.menuActivity.runOnUiThread(new Runnable(){
			public void run(){
				AlertDialog alertDialog = new AlertDialog.Builder(com.evremex.telsanix.TelsaNixClient.menuActivity).create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage(message);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        com.evremex.telsanix.TelsaNixClient.menuActivity.finish();
					} });
				alertDialog.show();
    	   }
	    });
	}
}
