/*
 * Shows a purchase-order dashboard that switches between a status summary list, filled by a
 * background thread, and a list of six filters kept in static state on TelsaNixClient.
 * onCreateView must run first. It rebuilds the filters in a fixed order, inflates the layout,
 * wires the buttons and starts summaryLoader. summaryLoader calls getPoDashboardData and then
 * either calls refreshSummary or shows an error dialog on the UI thread. The summaryShown flag
 * decides which adapter the list holds and whether a tapped row opens a PO list for that status or
 * the filter screen for that row index.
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
import com.evremex.telsanix.POListScreen;
import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;
import com.evremex.telsanix.ReferenceFilterScreen;

import app.ui.FilterAdapter;
import app.ui.FilterItem;
import app.ui.LocaleManager;
import app.ui.StatusAdapter;

public class PoDashboardFragment extends ListFragment {
    public TelsaNixClient session;
    /**
     * True while the status summary adapter is attached; it starts true because onCreateView
     * attaches the summary adapter first.
     */
    private boolean summaryShown;
    private LocaleManager labels;
    private ListView listView;
    private Button summaryButton;
    private Button filterListButton;
    private Button logoutResetButton;
    private Button backTasksButton;
    /**
     * Built in onCreateView and reused by showSummary, so showSummary relies on the view having
     * been created; it always runs on a new worker thread, never on the UI thread.
     */
    private Runnable summaryLoader;

    public PoDashboardFragment() {
        this.summaryShown = true;
    }

    /**
     * Hands control back to the menu activity's side panel instead of closing this fragment.
     */
    private void backToTasks() {
        TelsaNixClient.menuActivity.toggleMenuPanel();
    }

    private void onListTouch(final View v, final MotionEvent m) {
    }

    /**
     * One button does two jobs, chosen by its current text: it logs out only when the text is
     * exactly Logout, and otherwise resets the filters; showFilters sets the text to Reset.
     */
    private void resetOrLogout() {
        if (this.logoutResetButton.getText().equals("Logout")) {
            // Uses the same result code, 999, that onCreateView sets when no login exists.
            TelsaNixClient.menuActivity.setResult(999);
            TelsaNixClient.menuActivity.finish();
        } else {
            // Indexes follow the order onCreateView adds the filters: 0 instance, 1 vendor, 2
            // building, 3 and 4 order dates, 5 PO number. Vendor and building reset to Any here,
            // not to the localized defaults they get at creation.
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
            // The adapter stored by showFilters wraps this same filters list, so notifying it
            // redraws the reset values.
            TelsaNixClient.filterAdapter.notifyDataSetChanged();
            TelsaNixClient.selectedNoteIndex = -1;
        }
    }

    /**
     * Routes a tap by the current mode; the item listener set in onCreateView routes taps the same
     * way.
     */
    @Override
    public void onListItemClick(final ListView l, final View v, final int pos, final long id) {
        super.onListItemClick(l, v, pos, id);
        if (this.summaryShown) {
            this.openPurchaseOrder(pos);
        } else {
            this.openFilter(pos);
        }
    }

    /**
     * pos indexes poDashboardItems, so it must match a loaded row. The status name and count are
     * stored in static fields before POListScreen is started with request code 15.
     */
    private void openPurchaseOrder(final int pos) {
        TelsaNixClient.poStatusFilter = TelsaNixClient.poDashboardItems.get(pos).name;
        TelsaNixClient.totalCount = TelsaNixClient.poDashboardItems.get(pos).count;
        final Intent intent = new Intent(TelsaNixClient.menuActivity, POListScreen.class);
        this.startActivityForResult(intent, 15);
    }

    /**
     * Row index picks the screen: 0 opens instances; 1 and 2 open reference pickers, told the slot
     * and the reference type; 3 and 4 open a date picker for order from or order to. Row 5 (PO
     * number) and any other index open nothing.
     */
    private void openFilter(final int pos) {
        Intent intent;
        switch (pos) {
            case 0: {
                intent = new Intent(TelsaNixClient.menuActivity, InstanceFilterScreen.class);
                break;
            }
            case 1: {
                intent = new Intent(TelsaNixClient.menuActivity, ReferenceFilterScreen.class);
                intent.putExtra("refIndex", pos);
                intent.putExtra("refType", "vendor");
                break;
            }
            case 2: {
                intent = new Intent(TelsaNixClient.menuActivity, ReferenceFilterScreen.class);
                intent.putExtra("refIndex", pos);
                intent.putExtra("refType", "building");
                break;
            }
            case 3:
            case 4: {
                intent = new Intent(TelsaNixClient.menuActivity, DateFilterScreen.class);
                intent.putExtra("filterIndex", pos);
                break;
            }
            default: {
                return;
            }
        }
        // Unlike the PO list, filter screens are started without asking for a result.
        this.startActivity(intent);
    }

    /**
     * Returns early when already in filter mode, so a repeated tap does not rebuild the adapter.
     */
    private void showFilters() {
        if (!this.summaryShown) {
            return;
        }
        this.summaryShown = false;
        this.summaryButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.navtab_left_normal_bg));
        this.filterListButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.navtab_right_pressed_bg));
        this.logoutResetButton.setText("Reset");
        this.logoutResetButton.setVisibility(View.VISIBLE);
        this.listView.setClickable(false);
        this.setListAdapter(new FilterAdapter(TelsaNixClient.menuActivity, R.layout.filter_item, TelsaNixClient.filters));
        // Reads the adapter back from the list, so the static reference is the same instance that
        // resetOrLogout notifies later.
        TelsaNixClient.filterAdapter = (FilterAdapter) this.listView.getAdapter();
    }

    /**
     * Clears the old rows before attaching a fresh adapter, so the list shows empty with the
     * button reading Loading until the new load finishes.
     */
    private void showSummary() {
        if (this.summaryShown) {
            return;
        }
        TelsaNixClient.poDashboardItems.clear();
        this.summaryShown = true;
        this.summaryButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.navtab_left_pressed_bg));
        this.filterListButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.navtab_right_normal_bg));
        this.logoutResetButton.setVisibility(View.GONE);
        this.summaryButton.setText("Loading");
        // Hides any open soft keyboard when leaving the filter view.
        final InputMethodManager imm = (InputMethodManager) TelsaNixClient.menuActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.hideSoftInputFromWindow(this.summaryButton.getWindowToken(), 0);
        this.setListAdapter(new StatusAdapter(TelsaNixClient.menuActivity, R.layout.status_item, TelsaNixClient.poDashboardItems));
        // Each switch back starts a new load; its result reaches the list through refreshSummary
        // or the loader's error dialog.
        new Thread(null, this.summaryLoader, "load_alloc_worker2").start();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.labels = LocaleManager.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without a login, the hosting activity is finished with result 999 and no view is
        // returned.
        this.session = TelsaNixClient.getInstance();
        if (!TelsaNixClient.isLoggedIn()) {
            TelsaNixClient.menuActivity.setResult(999);
            TelsaNixClient.menuActivity.finish();
            return null;
        }
        // Both shared lists are rebuilt every time the view is created, so earlier filter choices
        // do not survive recreating the view.
        TelsaNixClient.poDashboardItems.clear();
        TelsaNixClient.filters.clear();
        // The six filters are added in the order that openFilter and resetOrLogout index them by;
        // reordering them breaks both methods.
        FilterItem f = new FilterItem();
        f.label = "instance";
        f.value = "All Instances";
        TelsaNixClient.filters.add(f);
        f = new FilterItem();
        f.label = this.labels.getString("SelectVendorRefLabel");
        f.value = this.labels.getString("SelectVendorRefDefault");
        f.refType = "vendor";
        TelsaNixClient.filters.add(f);
        f = new FilterItem();
        f.label = this.labels.getString("SelectBuildingRefLabel");
        f.value = this.labels.getString("SelectBuildingRefDefault");
        f.refType = "building";
        TelsaNixClient.filters.add(f);
        f = new FilterItem();
        f.label = "order from";
        f.value = "Any";
        TelsaNixClient.filters.add(f);
        f = new FilterItem();
        f.label = "order to";
        f.value = "Any";
        TelsaNixClient.filters.add(f);
        f = new FilterItem();
        f.label = "po num";
        f.value = "";
        // Type 2 marks the PO number entry; the other filters keep FilterItem's default type.
        f.type = 2;
        TelsaNixClient.filters.add(f);
        // Exposes this fragment through a static field, alongside the shared lists it fills.
        TelsaNixClient.poDashboardScreen = this;
        TelsaNixClient.selectedNoteIndex = -1;
        final View ret = inflater.inflate(R.layout.inv_dash_screen, container, false);
        // The summary adapter goes in first, which matches summaryShown starting as true.
        this.setListAdapter(new StatusAdapter(TelsaNixClient.menuActivity, R.layout.status_item, TelsaNixClient.poDashboardItems));
        this.summaryButton = (Button) ret.findViewById(R.id.btnSummary);
        this.filterListButton = (Button) ret.findViewById(R.id.btnFilterList);
        this.logoutResetButton = (Button) ret.findViewById(R.id.btnLogout);
        this.backTasksButton = (Button) ret.findViewById(R.id.btnBackTasks);
        this.listView = (ListView) ret.findViewById(android.R.id.list);
        this.summaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PoDashboardFragment.this.showSummary();
            }
        });
        this.filterListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PoDashboardFragment.this.showFilters();
            }
        });
        this.logoutResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PoDashboardFragment.this.resetOrLogout();
            }
        });
        this.backTasksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                PoDashboardFragment.this.backToTasks();
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
                if (PoDashboardFragment.this.summaryShown) {
                    PoDashboardFragment.this.openPurchaseOrder(pos);
                } else {
                    PoDashboardFragment.this.openFilter(pos);
                }
            }
        });
        // The touch handler does nothing and returns false, so touches still reach the list's
        // normal click handling.
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent m) {
                PoDashboardFragment.this.onListTouch(v, m);
                return false;
            }
        });
        // Any status other than OK, including null, restores the button label and becomes the
        // dialog's message; dismissing that dialog does nothing more.
        this.summaryLoader = new Runnable() {
            public void run() {
                final String status = TelsaNixClient.getPoDashboardData();
                if (status != null && status.equals("OK")) {
                    PoDashboardFragment.this.refreshSummary();
                } else {
                    TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            PoDashboardFragment.this.summaryButton.setText("Summary");
                            final AlertDialog alertDialog = new AlertDialog.Builder(TelsaNixClient.menuActivity).create();
                            alertDialog.setTitle("Error");
                            alertDialog.setMessage(status);
                            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                }
                            });
                            alertDialog.show();
                        }
                    });
                }
            }
        };
        this.summaryButton.setText("Loading");
        new Thread(null, this.summaryLoader, "load_alloc_worker1").start();
        return ret;
    }

    /**
     * Posts to the UI thread because it is called from the loader thread. It notifies only while
     * the summary is shown, because in filter mode the list holds a FilterAdapter and the
     * StatusAdapter cast would fail.
     */
    public void refreshSummary() {
        TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
                PoDashboardFragment.this.summaryButton.setText("Summary");
                if (PoDashboardFragment.this.summaryShown) {
                    final StatusAdapter sa = (StatusAdapter) PoDashboardFragment.this.listView.getAdapter();
                    sa.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Unlike the loader's own error dialog, dismissing this one finishes the hosting activity.
     */
    public void showError(final String errMessage) {
        TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(TelsaNixClient.menuActivity).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(errMessage);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        TelsaNixClient.menuActivity.finish();
                    }
                });
                alertDialog.show();
            }
        });
    }
}
