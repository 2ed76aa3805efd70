/*
 * Robolectric tests that drive the purchase-order screens the way a user would. Each test signs
 * in, opens the PO summary dashboard from the menu, then taps through to the status list, one
 * order and that order's sub-screens. Along the way it checks the text on screen and the
 * parameters the server recorded for each call. openPoDashboard must run first because it stores
 * the menu activity in the `menu` field, and openList, pickDate and the filter steps start from
 * that activity. Loads finish off the UI thread, so every step waits with awaitDialogClosed,
 * waitUntil or idle before reading rows. Some assertions read the shared static lists in
 * TelsaNixClient directly.
 */
package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.message;
import static com.evremex.telsanix.AppDriver.returnResult;
import static com.evremex.telsanix.AppDriver.row;
import static com.evremex.telsanix.AppDriver.rowText;
import static com.evremex.telsanix.AppDriver.tapRow;
import static com.evremex.telsanix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.PoDashboardFragment;

@RunWith(RobolectricTestRunner.class)
public class PoJobsTest {
	/**
	 * JUnit builds a new test instance for every test method, so each test gets its own AppDriver
	 * and its own server record.
	 */
	@Rule
	public final AppDriver app = new AppDriver();
	/**
	 * Stays null until openPoDashboard runs. The dashboard is a fragment inside this activity, so
	 * screens opened from dashboard rows are followed from it.
	 */
	private MainMenuManagerActivity menu;

	/** The status rows of the PO dashboard as "name count" pairs. */
	private static String counts(PoDashboardFragment dash) {
		// Every pair ends with ", ", so the expected strings keep a trailing separator. An empty
		// adapter yields "".
		StringBuilder shown = new StringBuilder();
		// Counts adapter entries rather than laid-out children, so rows scrolled out of view are
		// still read.
		for (int i = 0; i < dash.getListAdapter().getCount(); i++) {
			View row = row(dash.getListView(), i);
			shown.append(text(row, R.id.txtStatusName)).append(' ').append(text(row, R.id.txtStatusCount)).append(", ");
		}
		return shown.toString();
	}

	/** Taps the dialog's OK button. */
	private void ok(AlertDialog dialog) {
		app.press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Signs in, shows the menu with the first toggle and taps its PO summary item. */
	private PoDashboardFragment openPoDashboard() {
		menu = app.signIn();
		menu.findViewById(R.id.btnBackTasks).performClick();
		// Checks that the menu list is visible before openFeature looks for the item by its key.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lstMenus).getVisibility());
		PoDashboardFragment dash = app.openFeature(menu, "POSummary", PoDashboardFragment.class);
		// The counts are read only once the button reads "Summary" again. The filter test waits on
		// the same condition after each re-query.
		app.waitUntil(() -> "Summary".equals(text(menu, R.id.btnSummary)));
		return dash;
	}

	/** Taps the status row and follows to the PO list once its first page is shown. */
	private POListScreen openList(PoDashboardFragment dash, int statusRow) {
		tapRow(dash.getListView(), statusRow);
		// Followed from the menu, not the fragment, because the list screen is started by the menu
		// activity.
		POListScreen list = app.follow(menu, POListScreen.class);
		app.awaitDialogClosed();
		return list;
	}

	private POEditScreen openPo(POListScreen list, int row) {
		tapRow(list.getListView(), row);
		// The detail screen is started by the list activity, so that is the one followed.
		POEditScreen edit = app.follow(list, POEditScreen.class);
		app.awaitDialogClosed();
		return edit;
	}

	@Test
	public void dashboardShowsEachStatusWithItsCountAndOpensItsList() {
		PoDashboardFragment dash = openPoDashboard();
		// Status rows in order: 0 Pending Approval, 1 Approved, 2 On Hold, 3 Closed. Later tests
		// pick rows by these indexes.
		assertEquals("Pending Approval 1, Approved 53, On Hold 1, Closed 1, ", counts(dash));

		POListScreen list = openList(dash, 1);
		assertEquals("Approved", app.server.lastParams("GetPOList").get("sStatus"));
		// 51 is the 50 orders of the first page plus one trailing marker row. The total of 53
		// leaves 3 orders for page two.
		assertEquals(51, list.getListAdapter().getCount());
		// A second openList on the same dashboard starts a fresh list screen, here for the one
		// Closed order.
		assertEquals("Acme Janitorial", rowText(openList(dash, 3).getListView(), 0, R.id.txtVendorName));
	}

	@Test
	public void filtersReachTheServerAndResetClearsThem() {
		PoDashboardFragment dash = openPoDashboard();
		// While filters are shown, the dashboard list holds filter rows. Their order, from this
		// test, is: 0 instance, 1 vendor, 2 building, 3 from date, 4 to date, 5 PO number.
		menu.findViewById(R.id.btnFilterList).performClick();
		ListView rows = dash.getListView();

		tapRow(rows, 0);
		InstanceFilterScreen instances = app.follow(menu, InstanceFilterScreen.class);
		// Waits for the shared instance list to be filled before tapping its third entry. That
		// choice goes out as "2" in the first criteria field.
		app.waitUntil(() -> TelsaNixClient.instanceList.size() == 3);
		tapRow(instances.getListView(), 2);

		tapRow(rows, 1);
		ReferenceFilterScreen vendors = app.follow(menu, ReferenceFilterScreen.class);
		((EditText) vendors.findViewById(R.id.txtRefSearch)).setText("pipe");
		vendors.findViewById(R.id.btnRefSearch).performClick();
		app.waitUntil(() -> vendors.getListAdapter().getCount() == 1);
		tapRow(vendors.getListView(), 0);

		tapRow(rows, 2);
		ReferenceFilterScreen buildings = app.follow(menu, ReferenceFilterScreen.class);
		((EditText) buildings.findViewById(R.id.txtRefSearch)).setText("BLD3");
		buildings.findViewById(R.id.btnRefSearch).performClick();
		app.waitUntil(() -> buildings.getListAdapter().getCount() == 1);
		tapRow(buildings.getListView(), 0);

		// DatePicker months are zero-based, so month 0 is January. These dates go out as
		// 01/01/2024 and 01/31/2024.
		pickDate(rows, 3, 2024, 0, 1);
		pickDate(rows, 4, 2024, 0, 31);
		// getChildAt only returns rows that are laid out. Idling lets the list redraw after the
		// picks before row 5 is reached.
		app.idle();
		((EditText) rows.getChildAt(5).findViewById(R.id.txtEditFilter)).setText("7003");
		assertEquals("Pipe Masters (PLMB04)", text(rows.getChildAt(1), R.id.txtFilterValue));

		menu.findViewById(R.id.btnSummary).performClick();
		app.waitUntil(() -> "Summary".equals(text(menu, R.id.btnSummary)));
		// Fields are joined by " ~ " in row order, with a trailing separator. Between the to date
		// and the PO number come a two-space field and an empty field; both stay unchanged after
		// the reset.
		assertEquals("2 ~ PLMB04 ~ BLD300 ~ 01/01/2024 ~ 01/31/2024 ~   ~  ~ 7003 ~ ",
				app.server.lastParams("GetPODashboardData").get("filterCriteria"));
		assertEquals("Pending Approval 0, Approved 0, On Hold 1, Closed 0, ", counts(dash));
		// Row 2 is On Hold, the only status left with a count after filtering.
		POListScreen list = openList(dash, 2);
		assertEquals("7003", TelsaNixClient.purchaseOrders.get(0).poNum);
		// One filtered order plus the marker row gives 2.
		assertEquals(2, list.getListAdapter().getCount());

		menu.findViewById(R.id.btnFilterList).performClick();
		// While the filters are shown, btnLogout acts as the reset.
		menu.findViewById(R.id.btnLogout).performClick();
		app.idle();
		assertEquals("All Instances", text(rows.getChildAt(0), R.id.txtFilterValue));
		menu.findViewById(R.id.btnSummary).performClick();
		app.waitUntil(() -> "Summary".equals(text(menu, R.id.btnSummary)));
		// After the reset, all eight fields go out empty with the same separators, and the counts
		// return to the unfiltered values.
		assertEquals(" ~  ~  ~  ~  ~   ~  ~  ~ ", app.server.lastParams("GetPODashboardData").get("filterCriteria"));
		assertEquals("Pending Approval 1, Approved 53, On Hold 1, Closed 1, ", counts(dash));
	}

	/**
	 * Saves the date without waiting. The caller idles after both picks, before reading any rows.
	 */
	private void pickDate(ListView rows, int row, int year, int month, int day) {
		tapRow(rows, row);
		DateFilterScreen date = app.follow(menu, DateFilterScreen.class);
		((DatePicker) date.findViewById(R.id.dtPick1)).updateDate(year, month, day);
		date.findViewById(R.id.btnSave).performClick();
	}

	@Test
	public void poListPagesSearchesAndOpensAnOrder() {
		POListScreen list = openList(openPoDashboard(), 1);
		assertEquals("Results 1 to 50 of 53", text(list, R.id.txtResultsInfo));
		assertEquals("Load More Purchase Orders...", rowText(list.getListView(), 50, R.id.txtLoadMoreOverview));
		// Tapping the marker row requests page 2 of the same status. Its 3 orders are appended: 53
		// orders plus the marker gives 54, and the marker moves to row 53.
		tapRow(list.getListView(), 50);
		app.awaitDialogClosed();
		assertEquals(54, list.getListAdapter().getCount());
		assertEquals("2", app.server.lastParams("GetPOList").get("pageNumber"));
		assertEquals("All Results Shown", rowText(list.getListView(), 53, R.id.txtLoadMoreOverview));

		list.findViewById(R.id.txtSearch1).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.searchOverlays).getVisibility());
		EditText search = (EditText) list.findViewById(R.id.txtSearch2);
		search.setText("pipe");
		// The typed text is applied to the default search field at once. It matches nothing, so
		// the first entry of the shared order list becomes a "No Results" placeholder.
		assertEquals("No Results", TelsaNixClient.purchaseOrders.get(0).description);
		// Choosing a search tab re-applies the text already typed, against that field.
		list.findViewById(R.id.btnSearchVenName).performClick();
		assertEquals(17, list.getListAdapter().getCount());
		assertEquals("PLMB04", rowText(list.getListView(), 0, R.id.txtVendorRef));
		search.setText("bld2");
		// "bld2" matches 26 orders by building reference but, on the next line, only 1 by building
		// name.
		list.findViewById(R.id.btnSearchBuildingRef).performClick();
		assertEquals(26, list.getListAdapter().getCount());
		list.findViewById(R.id.btnSearchBuildingName).performClick();
		assertEquals(1, list.getListAdapter().getCount());
		search.setText("maple");
		assertEquals(26, list.getListAdapter().getCount());
		assertEquals("Maple Plaza", rowText(list.getListView(), 0, R.id.txtBuildingName));

		POEditScreen edit = openPo(list, 1);
		assertEquals("7104", text(edit, R.id.txtPONum));
		// The position counts against the filtered rows, so row 1 of 26 is "2 of 26" and not out
		// of the 53 loaded.
		assertEquals("2 of 26", text(edit, R.id.lblTitle));
	}

	@Test
	public void clearingTheSearchKeepsLoadMoreAndTheOrderCount() {
		POListScreen list = openList(openPoDashboard(), 1);
		list.findViewById(R.id.txtSearch1).performClick();
		EditText search = (EditText) list.findViewById(R.id.txtSearch2);
		search.setText("pipe");
		// Clearing the text must bring back all loaded rows, with the marker still at row 50 so
		// more pages stay reachable.
		search.setText("");
		assertEquals("Load More Purchase Orders...", rowText(list.getListView(), 50, R.id.txtLoadMoreOverview));
		search.setText("pipe");
		list.findViewById(R.id.btnSearch_x).performClick();
		tapRow(list.getListView(), 50);
		app.awaitDialogClosed();
		assertEquals(54, list.getListAdapter().getCount());
		// After the cleared search, page 2 loads normally, so the detail counts all 53 loaded
		// orders.
		assertEquals("1 of 53", text(openPo(list, 0), R.id.lblTitle));
	}

	@Test
	public void poDetailShowsEachFieldUnderItsLabelAndStepsThroughTheList() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		// With only page 1 loaded, the detail counts 50 orders.
		assertEquals("1 of 50", text(edit, R.id.lblTitle));
		assertEquals("7001", text(edit, R.id.txtPONum));
		assertEquals("Lobby furniture", text(edit, R.id.txtDescription));
		assertEquals("Approved", text(edit, R.id.txtPOStatus));
		assertEquals("Partially Received", text(edit, R.id.txtReceive));
		assertEquals("1/10/24", text(edit, R.id.txtOrderDate));
		assertEquals("Furnish Pro", text(edit, R.id.txtVendor));
		assertEquals("Harbor Tower", text(edit, R.id.txtBuilding));
		assertEquals("$1,823.30", text(edit, R.id.txtAmount));

		// Stepping down fetches the next order with GetPOData. The screen reloads, hence the wait
		// before reading its fields.
		edit.findViewById(R.id.btnInvDown).performClick();
		app.awaitDialogClosed();
		assertEquals("7101", app.server.lastParams("GetPOData").get("poNum"));
		assertEquals("2 of 50", text(edit, R.id.lblTitle));
		assertEquals("7101", text(edit, R.id.txtPONum));
		assertEquals("Maintenance supplies 1", text(edit, R.id.txtDescription));
		assertEquals("Furnish Pro", text(edit, R.id.txtVendor));
		edit.findViewById(R.id.btnInvUp).performClick();
		app.awaitDialogClosed();
		assertEquals("7001", text(edit, R.id.txtPONum));
		assertEquals("Lobby furniture", text(edit, R.id.txtDescription));
	}

	/** Opens the status screen from the PO, taps the status named and saves. */
	private void saveStatus(POEditScreen edit, String name) {
		edit.findViewById(R.id.statusLayout).performClick();
		InvoiceStatusScreen statuses = app.follow(edit, InvoiceStatusScreen.class);
		int pos = 0;
		while (!name.equals(TelsaNixClient.statusChoices.get(pos).name)) pos++;
		tapRow(statuses.getListView(), pos);
		statuses.findViewById(R.id.btnSave).performClick();
		// Hands the status screen's result back to the PO screen; the save request follows from
		// it.
		returnResult(edit, statuses);
	}

	@Test
	public void changingTheStatusIsKeptByTheServer() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		saveStatus(edit, "Closed");
		app.awaitDialogClosed();
		assertEquals("7001", app.server.lastParams("SavePurchaseOrder").get("poNum"));
		// The status is sent by its code: "Closed" goes out as "CLSD".
		assertEquals("CLSD", app.server.lastParams("SavePurchaseOrder").get("sstatus"));
		assertEquals("Closed", text(edit, R.id.txtPOStatus));
		// After the save, the shared choices list starts with the new status.
		assertEquals("Closed", TelsaNixClient.statusChoices.get(0).name);
	}

	@Test
	public void lineItemsShowInTheDetailAndOneOpensInFull() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		edit.findViewById(R.id.allocBtnLayout).performClick();
		LinearLayout items = (LinearLayout) edit.findViewById(R.id.allocItemsLayout);
		// The section fills after GetPODetails returns, so the test waits for three line rows
		// before reading them.
		app.waitUntil(() -> lineRows(items).size() == 3);
		List<View> lines = lineRows(items);
		assertEquals("7001", app.server.lastParams("GetPODetails").get("poNum"));
		assertEquals("Armchair", text(lines.get(0), R.id.lblDescriptionValue));
		assertEquals("$1,000.00", text(lines.get(0), R.id.lblAmtValue));
		assertEquals("Floor lamp", text(lines.get(2), R.id.lblDescriptionValue));

		lines.get(0).findViewById(R.id.icon).performClick();
		POAllocDetailScreen line = app.follow(edit, POAllocDetailScreen.class);
		assertEquals("BLD100", text(line, R.id.lblBldgRefValue));
		assertEquals("Harbor Tower", text(line, R.id.lblBldgNameValue));
		assertEquals("Armchair", text(line, R.id.lblItmDescValue));
		assertEquals("6200", text(line, R.id.lblGL1Account));
		assertEquals("Furniture", text(line, R.id.lblGL1NameValue));
		assertEquals("Lobby refit", text(line, R.id.lblGL2NameValue));
		// A line with no third GL entry hides that block.
		assertEquals(View.GONE, line.findViewById(R.id.gl3Layout).getVisibility());
		// Figures: 4 units at $250.00 make $1,000.00. Tax at 13.00 percent adds $130.00, for a
		// total of $1,130.00.
		assertEquals("$250.00", text(line, R.id.lblUnitPriceValue));
		assertEquals("4", text(line, R.id.lblQTYValue));
		assertEquals("EA", text(line, R.id.lblUOMValue));
		assertEquals("$1,000.00", text(line, R.id.lblAmountValue));
		assertEquals("$130.00 @ 13.00", text(line, R.id.lblTax1Value));
		assertEquals("$1,130.00", text(line, R.id.lblTotalAmtValue));
		assertEquals("apuser", text(line, R.id.lblCreatedByValue));
	}

	@Test
	public void lineItemsThatComeAfterTheSectionClosedAreNotShown() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		LinearLayout items = (LinearLayout) edit.findViewById(R.id.allocItemsLayout);
		int shown = items.getChildCount();
		edit.findViewById(R.id.allocBtnLayout).performClick();
		// The second tap closes the section before the load returns. After idling, the child count
		// must be unchanged, so lines that arrive late are dropped.
		edit.findViewById(R.id.allocBtnLayout).performClick();
		app.idle();
		assertEquals(shown, items.getChildCount());
	}

	private static List<View> lineRows(LinearLayout items) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++)
			if (items.getChildAt(i).findViewById(R.id.lblDescriptionValue) != null) rows.add(items.getChildAt(i));
		return rows;
	}

	@Test
	public void historyListsTheStatusChangesAndOpensOne() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		edit.findViewById(R.id.histLayout).performClick();
		POHistoryScreen history = app.follow(edit, POHistoryScreen.class);
		// The history title is set when the load completes, so it marks the rows as ready.
		app.waitUntil(() -> "PO History".equals(text(history, R.id.txtInvHistory)));
		assertEquals("7001", app.server.lastParams("GetPOHistory").get("poNum"));
		assertEquals(2, history.getListAdapter().getCount());
		View second = row(history.getListView(), 1);
		assertEquals("Pending Approval", text(second, R.id.lblStatusFromValue));
		assertEquals("Approved", text(second, R.id.lblStatusToValue));

		tapRow(history.getListView(), 1);
		POHistoryDetailScreen entry = app.follow(history, POHistoryDetailScreen.class);
		assertEquals("2024-01-11 09:40:00", text(entry, R.id.lblStatusDateValue));
		assertEquals("rkhan", text(entry, R.id.lblStatusByValue));
		assertEquals("Purchasing", text(entry, R.id.lblWFFromValue));
		assertEquals("Receiving", text(entry, R.id.lblWFToValue));
		assertEquals("Pending Approval", text(entry, R.id.lblStatusFromValue));
		assertEquals("Approved", text(entry, R.id.lblStatusToValue));
	}

	@Test
	public void nextApproverListsWhoActsNext() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		edit.findViewById(R.id.nextApproverLayout).performClick();
		NextApproverScreen approvers = app.follow(edit, NextApproverScreen.class);
		app.waitUntil(() -> approvers.getListAdapter().getCount() == 2);
		assertEquals("7001", app.server.lastParams("GetPONextApprover").get("poNum"));
		View first = row(approvers.getListView(), 0);
		assertEquals("Closed", text(first, R.id.txtNextStat));
		assertEquals("Receiving", text(first, R.id.txtGroupName));
		assertEquals("apuser", text(first, R.id.txtUsername));
		assertEquals("tsato", rowText(approvers.getListView(), 1, R.id.txtUsername));
	}

	/** Starts the screen the last tap asked for and lets its load end while the UI thread stands still. */
	private <T extends Activity> ActivityController<T> startLoading(Activity from, Class<T> type) {
		// Builds the activity from the intent recorded by the last click and runs it through
		// create, start and resume. awaitWorkers then lets the background load finish without
		// running the main looper, so its results are only posted.
		ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
		app.awaitWorkers();
		return screen;
	}

	/** The list view's rows change only with its refresh on the UI thread, which then shows them all. */
	private void assertRowsComeOnTheUiThread(ListActivity screen, int rows) {
		ListView list = screen.getListView();
		// The list view's cached count must still match its adapter. If the adapter's data changed
		// before the posted refresh ran, the two would differ.
		assertEquals("rows changed behind the list view", list.getCount(), list.getAdapter().getCount());
		// Running the posted work applies the rows, and the adapter then shows all of them.
		app.idle();
		assertEquals(rows, list.getAdapter().getCount());
	}

	@Test
	public void loadedListsChangeOnlyOnTheUiThreadAndApproversStayAfterAShortLeave() {
		PoDashboardFragment dash = openPoDashboard();
		POEditScreen edit = openPo(openList(dash, 1), 0);
		edit.findViewById(R.id.histLayout).performClick();
		assertRowsComeOnTheUiThread(startLoading(edit, POHistoryScreen.class).get(), 2);

		edit.findViewById(R.id.nextApproverLayout).performClick();
		ActivityController<NextApproverScreen> approvers = startLoading(edit, NextApproverScreen.class);
		assertRowsComeOnTheUiThread(approvers.get(), 2);
		// A full leave and return, with no new load awaited. The rows must still be there
		// afterwards.
		approvers.pause().stop().restart().start().resume();
		app.idle();
		assertEquals("tsato", rowText(approvers.get().getListView(), 1, R.id.txtUsername));

		menu.findViewById(R.id.btnFilterList).performClick();
		tapRow(dash.getListView(), 0);
		assertRowsComeOnTheUiThread(startLoading(menu, InstanceFilterScreen.class).get(), 3);
	}

	@Test
	public void notesAreListedAddedAndDeleted() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		edit.findViewById(R.id.notesLayout).performClick();
		NotesListScreen notes = app.follow(edit, NotesListScreen.class);
		// The notes list loads after the screen opens, so the test waits for its one existing
		// note.
		app.waitUntil(() -> notes.getListAdapter().getCount() == 1);
		assertEquals("Deliver after 6 pm.", rowText(notes.getListView(), 0, R.id.txtNoteContent));

		notes.findViewById(R.id.btnAddNew).performClick();
		NotesEditScreen add = app.follow(notes, NotesEditScreen.class);
		assertEquals("PO Notes", text(add, R.id.txtType));
		((EditText) add.findViewById(R.id.txtComments)).setText("Call before delivery.");
		add.findViewById(R.id.btnSave).performClick();
		app.awaitDialogClosed();
		assertEquals("add", app.server.lastParams("SavePONote").get("action"));
		assertEquals("7001", app.server.lastParams("SavePONote").get("poNum"));
		assertEquals("PO Notes", app.server.lastParams("SavePONote").get("noteType"));
		add.findViewById(R.id.btnBackNotes).performClick();
		// Delivering the add screen's result makes the notes list reload, which is why it grows to
		// 2.
		returnResult(notes, add);
		app.waitUntil(() -> notes.getListAdapter().getCount() == 2);
		assertEquals("Call before delivery.", rowText(notes.getListView(), 1, R.id.txtNoteContent));

		// btnEdit switches the list to selection mode, so the tap selects the row instead of
		// opening it.
		notes.findViewById(R.id.btnEdit).performClick();
		tapRow(notes.getListView(), 1);
		notes.findViewById(R.id.btnDelete).performClick();
		ok(app.awaitAlert());
		// Waits for both the delete call and the reload, since the count alone would already be 1
		// before anything is deleted.
		app.waitUntil(() -> app.server.lastParams("DeletePONotes") != null && notes.getListAdapter().getCount() == 1);
		// noteIds carries the id of the selected note.
		assertEquals("12", app.server.lastParams("DeletePONotes").get("noteIds"));
		assertEquals("7001", app.server.lastParams("DeletePONotes").get("poNum"));
		assertEquals("Deliver after 6 pm.", rowText(notes.getListView(), 0, R.id.txtNoteContent));
	}

	@Test
	public void refusalsShowTheServersMessageAndKeepTheScreen() {
		POEditScreen edit = openPo(openList(openPoDashboard(), 1), 0);
		saveStatus(edit, "Pending Approval");
		AlertDialog refused = app.awaitAlert();
		// The title comes from the app, while the message is the server's refusal text.
		assertEquals("Save Error", shadowOf(refused).getTitle().toString());
		assertEquals("Purchase order 7001 cannot move from Approved to Pending Approval.", message(refused));
		ok(refused);
		app.awaitDialogClosed();
		// The shown status stays Approved, and the screen stays open for another try.
		assertEquals("Approved", text(edit, R.id.txtPOStatus));
		assertFalse(edit.isFinishing());

		edit.findViewById(R.id.notesLayout).performClick();
		NotesListScreen notes = app.follow(edit, NotesListScreen.class);
		notes.findViewById(R.id.btnAddNew).performClick();
		NotesEditScreen add = app.follow(notes, NotesEditScreen.class);
		// Saving with no text is refused with its own title and message.
		add.findViewById(R.id.btnSave).performClick();
		AlertDialog blank = app.awaitAlert();
		assertEquals("Error Saving Note", shadowOf(blank).getTitle().toString());
		assertEquals("The note text is required.", message(blank));
	}

	@Test
	public void aLostServerIsReportedAndTheScreenThatNeededItCloses() {
		PoDashboardFragment dash = openPoDashboard();
		POListScreen list = openList(dash, 1);
		POEditScreen edit = openPo(list, 0);
		// From here on, every server call fails. Each screen whose load fails closes once its
		// alert is acknowledged.
		app.stop();

		edit.findViewById(R.id.histLayout).performClick();
		POHistoryScreen history = app.follow(edit, POHistoryScreen.class);
		AlertDialog lost = app.awaitAlert();
		assertTrue(message(lost).startsWith("Network error"));
		ok(lost);
		assertTrue(history.isFinishing());

		edit.findViewById(R.id.allocBtnLayout).performClick();
		lost = app.awaitAlert();
		assertTrue(message(lost).startsWith("Network error"));
		ok(lost);
		// The failed line-item load closes the PO screen itself, not just a sub-screen.
		assertTrue(edit.isFinishing());

		// The list screen is still open behind the closed PO screen, so its marker row can still
		// be tapped.
		tapRow(list.getListView(), 50);
		lost = app.awaitAlert();
		assertTrue(message(lost).startsWith("Network error"));
		ok(lost);
		assertTrue(list.isFinishing());

		menu.findViewById(R.id.btnFilterList).performClick();
		menu.findViewById(R.id.btnSummary).performClick();
		lost = app.awaitAlert();
		assertTrue(message(lost).contains("refused"));
		// The failed dashboard load only reports. The menu stays open, and the button gets back
		// its "Summary" label.
		assertEquals("Summary", text(menu, R.id.btnSummary));
	}
}
