/*
 * Runs the invoice jobs end to end: sign in, the status dashboard, its filters, the paged invoice
 * list with search, and the invoice detail. From the detail the tests reach status changes,
 * allocations, history, next approvers, notes and images, and two error paths. Each test gets its
 * own server from the app rule, whose data fixes the counts and texts asserted here, and reads
 * what the app sent through the server's lastParams and calls. The app's loaded data is read from
 * TelsaNixClient's static lists, and screens are reached by following the intents each tap starts.
 */
package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.message;
import static com.evremex.telsanix.AppDriver.returnResult;
import static com.evremex.telsanix.AppDriver.row;
import static com.evremex.telsanix.AppDriver.tapRow;
import static com.evremex.telsanix.AppDriver.task;
import static com.evremex.telsanix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.InvoiceDashboardFragment;

/** The invoice jobs, run from the menu's invoice dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();
	private MainMenuManagerActivity menu;
	/**
	 * The dashboard is the task the menu shows right after sign-in; several helpers read its list
	 * view.
	 */
	private InvoiceDashboardFragment dash;

	// ---- helpers ----

	private void signIn() {
		menu = app.signIn();
		dash = (InvoiceDashboardFragment) task(menu);
		// Waits for the status items and for the Summary button label, so the dashboard is back in
		// its summary view.
		app.waitUntil(() -> TelsaNixClient.invoiceDashboardItems.size() > 0 && text(menu, R.id.btnSummary).equals("Summary"));
	}

	/** "name count" of every status row the dashboard shows. */
	private String counts() {
		ListView list = dash.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// Rows come from the adapter, not the visible children, so every status is counted
			// even when the list scrolls.
			sb.append(text(row, R.id.txtStatusName)).append(' ').append(text(row, R.id.txtStatusCount)).append(i + 1 < list.getAdapter().getCount() ? ", " : "");
		}
		return sb.toString();
	}

	/** Back on the dashboard: Filters, then Summary, which reloads the counts. */
	private void reloadSummary() {
		// Switching to Filters and back to Summary is what makes the dashboard request its counts
		// again.
		menu.findViewById(R.id.btnFilterList).performClick();
		menu.findViewById(R.id.btnSummary).performClick();
		app.waitUntil(() -> TelsaNixClient.invoiceDashboardItems.size() > 0 && text(menu, R.id.btnSummary).equals("Summary"));
	}

	/** Taps a status row of the dashboard and waits for the first page of its invoices. */
	private InvoiceListScreen openList(int statusRow) {
		tapRow(dash.getListView(), statusRow);
		InvoiceListScreen list = app.follow(menu, InvoiceListScreen.class);
		// The first page is complete once its last entry is a loadMore marker.
		app.waitUntil(() -> TelsaNixClient.invoiceSummaries.size() > 0
				&& TelsaNixClient.invoiceSummaries.get(TelsaNixClient.invoiceSummaries.size() - 1).loadMore);
		app.awaitDialogClosed();
		return list;
	}

	/** Opens the invoice at a list position and waits for its status check. */
	private InvoiceEditScreen openInvoice(InvoiceListScreen list, int position) {
		tapRow(list.getListView(), position);
		InvoiceEditScreen edit = app.follow(list, InvoiceEditScreen.class);
		// Opening an invoice starts its status check behind a progress dialog; the test proceeds
		// only once that dialog is closed.
		app.awaitDialogClosed();
		return edit;
	}

	private InvoiceEditScreen signInAndOpen(int statusRow, int position) {
		signIn();
		return openInvoice(openList(statusRow), position);
	}

	// ---- the jobs ----

	@Test
	public void dashboardShowsTheStatusCountsAndATapOpensThatStatusesInvoices() {
		signIn();
		// The four statuses in the server's order with its counts; row 2 is Approved.
		assertEquals("Pending Approval 53, On Hold 4, Approved 4, Rejected 2", counts());

		InvoiceListScreen list = openList(2);
		assertEquals("Approved", app.server.lastParams("GetInvoices").get("sStatus"));
		// Four Approved invoices plus one trailing marker entry give 5.
		assertEquals(5, TelsaNixClient.invoiceSummaries.size());
		assertEquals("Results 1 to 4 of 4", text(list, R.id.txtResultsInfo));
	}

	/** The filter row as the dashboard list shows it. */
	private View filterRow(int position) {
		ListView rows = dash.getListView();
		// setSelection brings the row on screen; a ListView has child views only for visible rows,
		// so the child index is the position minus the first visible one.
		rows.setSelection(position);
		app.waitUntil(() -> rows.getChildCount() > 0 && rows.getFirstVisiblePosition() <= position && position <= rows.getLastVisiblePosition());
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	/**
	 * month is 1-based here, while DatePicker counts months from 0, hence month - 1.
	 */
	private void pickDate(int row, int year, int month, int day) {
		tapRow(dash.getListView(), row);
		DateFilterScreen picker = app.follow(menu, DateFilterScreen.class);
		((DatePicker) picker.findViewById(R.id.dtPick1)).updateDate(year, month - 1, day);
		picker.findViewById(R.id.btnSave).performClick();
	}

	@Test
	public void filtersGoToTheServerAndChangeTheCountsAndTheList() {
		signIn();
		menu.findViewById(R.id.btnFilterList).performClick();
		ListView rows = dash.getListView();

		tapRow(rows, 0);
		InstanceFilterScreen instances = app.follow(menu, InstanceFilterScreen.class);
		app.waitUntil(() -> text(instances, R.id.txtInvList1).equals("Select Instance"));
		// Row 2 of the instance list is West Portfolio, whose id shows up as 2 in the filter
		// criteria below.
		tapRow(instances.getListView(), 2);
		assertEquals("West Portfolio", text(filterRow(0), R.id.txtFilterValue));

		tapRow(rows, 1);
		ReferenceFilterScreen vendors = app.follow(menu, ReferenceFilterScreen.class);
		((EditText) vendors.findViewById(R.id.txtRefSearch)).setText("pipe");
		vendors.findViewById(R.id.btnRefSearch).performClick();
		app.waitUntil(() -> vendors.getListView().getAdapter().getCount() == 1);
		// The search criteria joins the search kind and the typed text with " ~ ".
		assertEquals("vendor ~ pipe", app.server.lastParams("GetReferenceList").get("filterCriteria"));
		tapRow(vendors.getListView(), 0);

		((EditText) filterRow(2).findViewById(R.id.txtEditFilter)).setText("riv");
		ReferenceFilterScreen buildings = app.follow(menu, ReferenceFilterScreen.class);
		app.waitUntil(() -> buildings.getListView().getAdapter().getCount() == 1);
		assertEquals("building ~ riv", app.server.lastParams("GetReferenceList").get("filterCriteria"));
		tapRow(buildings.getListView(), 0);
		// A picked reference is shown as name and code in brackets, and picking the building
		// leaves the vendor row intact.
		assertEquals("Riverside Lofts (BLD300)", text(filterRow(2), R.id.txtEditFilter));
		assertEquals("Pipe Masters (PLMB04)", text(filterRow(1), R.id.txtEditFilter));

		pickDate(5, 2024, 2, 1);
		pickDate(6, 2024, 2, 29);
		assertEquals("2024-02-29", text(filterRow(6), R.id.txtFilterValue));
		// Saving a date opens nothing further.
		assertNull(shadowOf(menu).peekNextStartedActivity());

		reloadSummary();
		// Eight slots joined by " ~ ": instance id, vendor code, building code, three empty slots,
		// the two dates as MM/dd/yyyy, and an empty last slot.
		assertEquals("2 ~ PLMB04 ~ BLD300 ~  ~  ~ 02/01/2024 ~ 02/29/2024 ~ ", app.server.lastParams("GetDashboardData").get("filterCriteria"));
		// Under these filters only two invoices remain, both On Hold.
		assertEquals("Pending Approval 0, On Hold 2, Approved 0, Rejected 0", counts());
		InvoiceListScreen list = openList(1);
		// The invoice list sends the same criteria the dashboard counted with.
		assertEquals(app.server.lastParams("GetDashboardData").get("filterCriteria"), app.server.lastParams("GetInvoices").get("filterCriteria"));
		assertEquals(3, TelsaNixClient.invoiceSummaries.size());
		assertEquals("PLMB04 BLD300", TelsaNixClient.invoiceSummaries.get(0).vendorRef + " " + TelsaNixClient.invoiceSummaries.get(0).buildingRef);
		list.finish();

		menu.findViewById(R.id.btnFilterList).performClick();
		// In the filter view this button resets the filters: instance and vendor read their
		// defaults again below, and only the text typed afterwards is sent.
		menu.findViewById(R.id.btnLogout).performClick();
		((EditText) filterRow(7).findViewById(R.id.txtEditFilter)).setText("1002");
		// Unlike the building row, typing into row 7 starts no search screen.
		assertNull(shadowOf(menu).peekNextStartedActivity());
		menu.findViewById(R.id.btnSummary).performClick();
		app.waitUntil(() -> TelsaNixClient.invoiceDashboardItems.size() > 0 && text(menu, R.id.btnSummary).equals("Summary"));
		assertEquals("All Instances Any", TelsaNixClient.filters.get(0).value + " " + TelsaNixClient.filters.get(1).value);
		// The typed 1002 fills the last of the eight slots, with all the others empty.
		assertEquals(" ~  ~  ~  ~  ~  ~  ~ 1002", app.server.lastParams("GetDashboardData").get("filterCriteria"));
		assertEquals("Pending Approval 0, On Hold 1, Approved 0, Rejected 0", counts());
	}

	@Test
	@Config(qualifiers = "land")
	public void filterRowsKeepTheirOwnKindWhileTheListScrolls() {
		signIn();
		menu.findViewById(R.id.btnFilterList).performClick();
		ListView rows = dash.getListView();
		app.waitUntil(() -> rows.getChildCount() > 1);
		// the user swipes the list up a row at a time, down to its last row
		while (rows.getLastVisiblePosition() < 7) {
			// Moving by one row height plus a pixel makes each step scroll past at least one row.
			rows.scrollListBy(rows.getChildAt(0).getHeight() + 1);
			app.idle();
			for (int position = rows.getFirstVisiblePosition(); position <= rows.getLastVisiblePosition(); position++) {
				View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
				// A row has the text field only when its filter type is non-zero; a reused view
				// must not keep the layout of the row it last showed.
				assertEquals("row " + position, TelsaNixClient.filters.get(position).type != 0, row.findViewById(R.id.txtEditFilter) != null);
			}
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void onlyThePickedReferenceKeepsItsCheckWhileTheListScrolls() {
		signIn();
		menu.findViewById(R.id.btnFilterList).performClick();
		((EditText) filterRow(2).findViewById(R.id.txtEditFilter)).setText("bld");
		ReferenceFilterScreen first = app.follow(menu, ReferenceFilterScreen.class);
		// The search for "bld" finds 8 buildings; the first is picked, then the search is opened
		// again.
		app.waitUntil(() -> first.getListView().getAdapter().getCount() == 8);
		tapRow(first.getListView(), 0);

		((EditText) filterRow(2).findViewById(R.id.txtEditFilter)).setText("bld");
		ListView rows = app.follow(menu, ReferenceFilterScreen.class).getListView();
		app.waitUntil(() -> rows.getAdapter().getCount() == 8 && rows.getChildCount() > 1);
		while (rows.getLastVisiblePosition() < 7) {
			rows.scrollListBy(rows.getChildAt(0).getHeight() + 1);
			app.idle();
			// Only the picked row, position 0, shows its check; every other row, reused views
			// included, has it INVISIBLE.
			for (int position = rows.getFirstVisiblePosition(); position <= rows.getLastVisiblePosition(); position++)
				assertEquals("row " + position, position == 0 ? View.VISIBLE : View.INVISIBLE,
						rows.getChildAt(position - rows.getFirstVisiblePosition()).findViewById(R.id.imgCheck).getVisibility());
		}
	}

	@Test
	public void invoiceListPagesBy50SearchesTheLoadedInvoicesAndOpensOne() {
		signIn();
		InvoiceListScreen list = openList(0);
		// A page holds 50 invoices, followed by the "Load More Invoices..." entry at index 50.
		assertEquals(51, TelsaNixClient.invoiceSummaries.size());
		assertEquals("Load More Invoices...", TelsaNixClient.invoiceSummaries.get(50).summary);
		assertEquals("50", app.server.lastParams("GetInvoices").get("countPerPage"));

		tapRow(list.getListView(), 50);
		// Page 2 adds the last 3 of 53 invoices and swaps the marker for "All Results Shown": 53 +
		// 1 = 54 entries.
		app.waitUntil(() -> TelsaNixClient.invoiceSummaries.size() == 54);
		assertEquals("2", app.server.lastParams("GetInvoices").get("pageNumber"));
		assertEquals("All Results Shown", TelsaNixClient.invoiceSummaries.get(53).summary);
		tapRow(list.getListView(), 53);
		// Tapping the final marker makes no request, so GetInvoices was called only for the two
		// pages.
		assertEquals(2, app.server.calls().stream().filter("GetInvoices"::equals).count());

		// Tapping the first search field shows the second, whose text filters the loaded entries
		// as it is typed.
		list.findViewById(R.id.txtSearch1).performClick();
		EditText search = (EditText) list.findViewById(R.id.txtSearch2);
		search.setText("plmb");
		assertEquals(13, TelsaNixClient.invoiceSummaries.size());
		// Each search button picks the field matched against: vendor name, building name, then
		// building ref.
		list.findViewById(R.id.btnSearchVenName).performClick();
		search.setText("bolt e");
		assertEquals(13, TelsaNixClient.invoiceSummaries.size());
		list.findViewById(R.id.btnSearchBuildingName).performClick();
		search.setText("riverside");
		assertEquals(10, TelsaNixClient.invoiceSummaries.size());
		list.findViewById(R.id.btnSearchBuildingRef).performClick();
		search.setText("bld300");
		assertEquals(10, TelsaNixClient.invoiceSummaries.size());
		assertEquals("BLD300", TelsaNixClient.invoiceSummaries.get(9).buildingRef);

		// Clearing the text brings back the full loaded list, marker included.
		search.setText("");
		assertEquals("All Results Shown", TelsaNixClient.invoiceSummaries.get(53).summary);
		InvoiceEditScreen edit = openInvoice(list, 52);
		// The position counts invoices only: index 52 is the 53rd invoice of 53, with the marker
		// left out.
		assertEquals("53 of 53", text(edit, R.id.lblTitle));
		assertEquals(TelsaNixClient.invoiceSummaries.get(52).invoiceNum, text(edit, R.id.txtInvoiceNum));
	}

	@Test
	public void invoiceDetailShowsItsFieldsAndStepsToTheNextAndPrevious() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		// Only the first page is loaded, so the title counts 50 and not the status's 53.
		assertEquals("1 of 50", text(edit, R.id.lblTitle));
		assertEquals("INV-88120 | Lobby and garage cleaning | Pending Approval | 1/5/24 | 2/4/24 | 1/1/24 | Acme Janitorial | Harbor Tower | 1001 | $1,808.00 | Images (3)",
				fields(edit));
		// Opening the detail checks that invoice's status with its payId.
		assertEquals("1001", app.server.lastParams("GetInvoiceStatus").get("payId"));

		// Stepping down shows the next invoice in the list and checks its status again with its
		// own payId.
		edit.findViewById(R.id.btnInvDown).performClick();
		app.awaitDialogClosed();
		assertEquals("2 of 50", text(edit, R.id.lblTitle));
		assertEquals("INV-90001 | Service visit 1 | Pending Approval | 2/1/24 | 3/2/24 | 2/1/24 | Acme Janitorial | Harbor Tower | 3001 | $85.00 | Images (1)",
				fields(edit));
		assertEquals("3001", app.server.lastParams("GetInvoiceStatus").get("payId"));

		edit.findViewById(R.id.btnInvUp).performClick();
		app.awaitDialogClosed();
		assertEquals("INV-88120", text(edit, R.id.txtInvoiceNum));
		assertEquals("1001", app.server.lastParams("GetInvoiceStatus").get("payId"));
	}

	/**
	 * Joins the detail's fields with " | " in screen order, so one assertion compares them all.
	 */
	private static String fields(Activity edit) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.txtInvoiceNum, R.id.txtDescription, R.id.txtInvStatus, R.id.txtInvDate, R.id.txtInvDueDate, R.id.txtInvPeriodDate,
				R.id.txtVendor, R.id.txtBuilding, R.id.txtPayID, R.id.txtAmount, R.id.lblImages })
			sb.append(sb.length() > 0 ? " | " : "").append(text(edit, id));
		return sb.toString();
	}

	/** Opens the status picker from the detail, picks a status, saves and hands the result back as Android does. */
	private void changeStatus(InvoiceEditScreen edit, String name) {
		edit.findViewById(R.id.statusLayout).performClick();
		InvoiceStatusScreen picker = app.follow(edit, InvoiceStatusScreen.class);
		ListView choices = picker.getListView();
		int position = -1;
		// Finds the choice by name in the app's loaded choices; a name not found leaves -1 and the
		// tap fails.
		for (int i = 0; i < TelsaNixClient.statusChoices.size(); i++)
			if (TelsaNixClient.statusChoices.get(i).name.equals(name)) position = i;
		tapRow(choices, position);
		picker.findViewById(R.id.btnSave).performClick();
		// Save finishes the picker; returnResult then hands its result to the detail, which sends
		// the save.
		assertTrue(picker.isFinishing());
		returnResult(edit, picker);
	}

	@Test
	public void savedStatusIsKeptByTheServerReloadedAndCountedOnTheDashboard() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		changeStatus(edit, "Approved");
		app.waitUntil(() -> text(edit, R.id.txtInvStatus).equals("Approved") && !ShadowDialog.getLatestDialog().isShowing());
		Map<String, String> saved = app.server.lastParams("SaveInvoice");
		// The save sends the code of the chosen status, not its display name.
		assertEquals("APPR", saved.get("sstatus"));
		assertEquals("1001", saved.get("payId"));
		// After the save, the reloaded choices list the new status first.
		app.waitUntil(() -> TelsaNixClient.statusChoices.size() > 0 && TelsaNixClient.statusChoices.get(0).name.equals("Approved"));

		reloadSummary();
		// The invoice moved from Pending Approval to Approved: 53 becomes 52 and 4 becomes 5.
		assertEquals("Pending Approval 52, On Hold 4, Approved 5, Rejected 2", counts());
	}

	@Test
	public void allocationRowsExpandInTheDetailAndOneOpensInFull() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.allocBtnLayout).performClick();
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.allocItemsLayout);
		// Expanding loads the allocation rows; the icon appears once a row is filled.
		app.waitUntil(() -> rows.getChildCount() == 2 && rows.getChildAt(0).findViewById(R.id.icon) != null);
		View first = rows.getChildAt(0);
		assertEquals("BLD100 | LOBBY | account | Cleaning | Lobby cleaning | $1,200.00",
				text(first, R.id.lblBldgRefValue) + " | " + text(first, R.id.lblBldgUnitValue) + " | " + text(first, R.id.lblGL1) + " | "
						+ text(first, R.id.lblGL1Name) + " | " + text(first, R.id.lblDescriptionValue) + " | " + text(first, R.id.lblAmtValue));
		assertEquals("P1", text(rows.getChildAt(1), R.id.lblBldgUnitValue));

		first.findViewById(R.id.icon).performClick();
		InvoiceAllocDetailScreen detail = app.follow(edit, InvoiceAllocDetailScreen.class);
		assertEquals("Harbor Tower", text(detail, R.id.lblBldgNameValue));
		assertEquals("J-100 Lobby refit", text(detail, R.id.lblGL2Account) + " " + text(detail, R.id.lblGL2NameValue));
		assertEquals("7001 WO-311", text(detail, R.id.lblPOValue) + " " + text(detail, R.id.lblWOValue));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tax1Layout).getVisibility());
		assertTrue(text(detail, R.id.lblTax1Value).startsWith("$156.00"));
		// The total is the amount plus the tax: 1,200.00 + 156.00 = 1,356.00.
		assertEquals("$1,356.00", text(detail, R.id.lblTotalValue));
	}

	@Test
	public void anAllocationsTaxRateWithThreeDecimalsIsShownInFull() {
		signIn();
		InvoiceListScreen list = openList(2);
		int position = 0;
		while (!TelsaNixClient.invoiceSummaries.get(position).invoiceNum.equals("CC-2207")) position++;
		InvoiceEditScreen edit = openInvoice(list, position);
		edit.findViewById(R.id.allocBtnLayout).performClick();
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.allocItemsLayout);
		app.waitUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0).findViewById(R.id.icon) != null);
		rows.getChildAt(0).findViewById(R.id.icon).performClick();
		InvoiceAllocDetailScreen detail = app.follow(edit, InvoiceAllocDetailScreen.class);
		// The rate is shown with all three decimals after the tax amount.
		assertEquals("$208.56 @ 8.875", text(detail, R.id.lblTax1Value));
	}

	@Test
	public void allocationsThatComeAfterTheSectionClosedAreNotShown() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.allocItemsLayout);
		int shown = rows.getChildCount();
		edit.findViewById(R.id.allocBtnLayout).performClick();
		// The second tap closes the section before its rows arrive; the count must stay as it was
		// after the reply is processed.
		edit.findViewById(R.id.allocBtnLayout).performClick();
		app.idle();
		assertEquals(shown, rows.getChildCount());
	}

	@Test
	public void historyListsTheStatusChangesAndOneEntryInDetail() {
		InvoiceEditScreen edit = signInAndOpen(1, 0);
		edit.findViewById(R.id.histLayout).performClick();
		InvoiceHistoryScreen history = app.follow(edit, InvoiceHistoryScreen.class);
		app.waitUntil(() -> text(history, R.id.txtInvHistory).equals("Invoice History"));
		// History is requested with the invoice's payId as the criteria, 1002 being the first On
		// Hold invoice.
		assertEquals("1002", app.server.lastParams("GetInvoiceHistory").get("filterCriteria"));
		ListView rows = history.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		View second = row(rows, 1);
		assertEquals("Pending Approval > On Hold", text(second, R.id.lblStatusFromValue) + " > " + text(second, R.id.lblStatusToValue));

		tapRow(rows, 1);
		InvoiceHistoryDetailScreen detail = app.follow(history, InvoiceHistoryDetailScreen.class);
		assertEquals("Morgan Lee | AP Review | 3 days", text(detail, R.id.lblUserValue) + " | " + text(detail, R.id.lblWorkflowValue) + " | " + text(detail, R.id.lblAgeValue));
		// The detail shows the date text with seconds, as the server sent it.
		assertEquals("2024-01-15 16:45:00", text(detail, R.id.lblToDateValue));
	}

	@Test
	public void nextApproverListsWhoCanMoveTheInvoiceOn() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.nextApproverLayout).performClick();
		NextApproverScreen approvers = app.follow(edit, NextApproverScreen.class);
		app.awaitDialogClosed();
		assertEquals("1001", app.server.lastParams("GetInvoiceNextApprover").get("payId"));
		ListView rows = approvers.getListView();
		// The server lists four approvers for invoice 1001.
		assertEquals(4, rows.getAdapter().getCount());
		View first = row(rows, 0);
		assertEquals("Approved AP Approval mlee", text(first, R.id.txtNextStat) + " " + text(first, R.id.txtGroupName) + " " + text(first, R.id.txtUsername));
	}

	@Test
	public void notesAreListedAddedEditedAndDeleted() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.notesLayout).performClick();
		NotesListScreen notes = app.follow(edit, NotesListScreen.class);
		app.awaitDialogClosed();
		ListView rows = notes.getListView();
		assertEquals(2, rows.getAdapter().getCount());

		notes.findViewById(R.id.btnAddNew).performClick();
		NotesEditScreen add = app.follow(notes, NotesEditScreen.class);
		add.findViewById(R.id.btnSave).performClick();
		// An empty description is refused on the device; no save request is sent.
		assertEquals("Description cannot be blank", message(app.awaitAlert()));
		assertNull(app.server.lastParams("SaveInvoiceNote"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) add.findViewById(R.id.txtType)).setText("Credit");
		((EditText) add.findViewById(R.id.txtComments)).setText("Credit note expected.");
		add.findViewById(R.id.btnSave).performClick();
		app.awaitDialogClosed();
		assertEquals("add Credit 1001", app.server.lastParams("SaveInvoiceNote").get("action") + " "
				+ app.server.lastParams("SaveInvoiceNote").get("noteDesc") + " " + app.server.lastParams("SaveInvoiceNote").get("payId"));
		// The list reloads on return whatever the result code, so a cancelled result is enough
		// here.
		shadowOf(notes).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
		app.waitUntil(() -> rows.getAdapter().getCount() == 3);
		app.awaitDialogClosed();

		tapRow(rows, 1);
		NotesEditScreen change = app.follow(notes, NotesEditScreen.class);
		assertEquals("Follow-up", text(change, R.id.txtType));
		((EditText) change.findViewById(R.id.txtComments)).setText("Vendor confirmed one sweep in writing.");
		change.findViewById(R.id.btnSave).performClick();
		app.awaitDialogClosed();
		// Editing sends a modify action with the id of the note it was opened from.
		assertEquals("modify 2", app.server.lastParams("SaveInvoiceNote").get("action") + " " + app.server.lastParams("SaveInvoiceNote").get("noteId"));
		shadowOf(notes).receiveResult(change.getIntent(), Activity.RESULT_CANCELED, null);
		app.waitUntil(() -> TelsaNixClient.notes.size() == 3 && TelsaNixClient.notes.get(1).content.startsWith("Vendor confirmed one"));
		app.awaitDialogClosed();

		// Edit mode turns row taps into selection for delete.
		notes.findViewById(R.id.btnEdit).performClick();
		tapRow(rows, 0);
		tapRow(rows, 1);
		tapRow(rows, 2);
		// Three rows are tapped but the button counts two, and the delete request names two ids
		// joined by " ^ ".
		assertEquals("Delete (2)", text(notes, R.id.btnDelete));
		notes.findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitUntil(() -> TelsaNixClient.notes.size() == 1);
		assertEquals("2 ^ 12", app.server.lastParams("DeleteInvoiceNotes").get("noteIds"));
		assertEquals("Query", TelsaNixClient.notes.get(0).description);
	}

	/** Adds a note to the first invoice and returns it as the server lists it back. */
	private app.ui.NoteItem addNote(String description, String comments) {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.notesLayout).performClick();
		NotesListScreen notes = app.follow(edit, NotesListScreen.class);
		app.awaitDialogClosed();
		notes.findViewById(R.id.btnAddNew).performClick();
		NotesEditScreen add = app.follow(notes, NotesEditScreen.class);
		((EditText) add.findViewById(R.id.txtType)).setText(description);
		((EditText) add.findViewById(R.id.txtComments)).setText(comments);
		add.findViewById(R.id.btnSave).performClick();
		app.awaitDialogClosed();
		shadowOf(notes).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
		app.waitUntil(() -> TelsaNixClient.notes.size() == 3);
		// The new note is read back as the third entry after the list reloads from the server.
		return TelsaNixClient.notes.get(2);
	}

	@Test
	public void noteWithMarkupCharactersIsSavedAsTyped() {
		// XML markup characters must survive the round trip through the request and the escaped
		// reply.
		app.ui.NoteItem note = addNote("Q&A <draft>", "Check \"net 30\" & <terms>.");
		assertEquals("Q&A <draft> | Check \"net 30\" & <terms>.", note.description + " | " + note.content);
	}

	@Test
	public void noteBeyondLatin1IsSavedAsTyped() {
		// Characters outside Latin-1 must survive the round trip unchanged.
		app.ui.NoteItem note = addNote("Łukasz", "Paid €120 — 請求書");
		assertEquals("Łukasz | Paid €120 — 請求書", note.description + " | " + note.content);
	}

	@Test
	public void imagesLoadPageAfterPageWithProgress() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.imgLayout).performClick();
		InvoiceImageScreen images = app.follow(edit, InvoiceImageScreen.class);
		app.waitUntil(() -> ((ImageView) images.findViewById(R.id.imgPage)).getDrawable() != null);
		// While later pages are still loading, the page text carries more after "Page 1 of 3"; it
		// is exact only once all are done.
		assertTrue(text(images, R.id.txtPageInfo).startsWith("Page 1 of 3"));
		app.waitUntil(() -> text(images, R.id.txtPageInfo).equals("Page 1 of 3"));
		assertEquals(View.GONE, images.findViewById(R.id.progressImage).getVisibility());
		// The last image request asked for page 3 of invoice 1001, so every page was fetched.
		assertEquals("3 1001", app.server.lastParams("GetInvoiceImageData").get("pageNo") + " " + app.server.lastParams("GetInvoiceImageData").get("payId"));

		images.findViewById(R.id.btnNextPage).performClick();
		images.findViewById(R.id.btnNextPage).performClick();
		assertEquals("Page 3 of 3", text(images, R.id.txtPageInfo));
		// On the last page the next button is disabled.
		assertFalse(images.findViewById(R.id.btnNextPage).isEnabled());
	}

	// ---- error paths ----

	@Test
	public void listsReportAFailedLoadOnTheirScreen() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		// The list screen is reached through TelsaNixClient's static reference, since the test has
		// no other hold on it.
		InvoiceListScreen list = (InvoiceListScreen) TelsaNixClient.invoiceListScreen;
		// Stopping the server here makes every later request fail while the screens stay open.
		app.stop();

		edit.findViewById(R.id.allocBtnLayout).performClick();
		AlertDialog failed = app.awaitAlert();
		assertTrue(message(failed), message(failed).startsWith("Network error: "));
		// Confirming the network error closes the screen that failed.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitUntil(edit::isFinishing);

		// Index 50 is the list's load-more row, whose request fails the same way.
		tapRow(list.getListView(), 50);
		AlertDialog more = app.awaitAlert();
		assertTrue(message(more).startsWith("Network error: "));
		more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitUntil(list::isFinishing);
	}

	@Test
	public void aRefusedSaveShowsTheServersMessageAndKeepsTheStoredStatus() {
		InvoiceEditScreen edit = signInAndOpen(1, 0);
		assertEquals("On Hold", text(edit, R.id.txtInvStatus));
		changeStatus(edit, "Approved");
		AlertDialog refused = app.awaitAlert();
		// The server's refusal is shown after a fixed prefix, and the status on screen stays On
		// Hold.
		assertEquals("The following error occurred: Invoice 1002 cannot move from On Hold to Approved.", message(refused));
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.awaitDialogClosed();
		assertEquals("On Hold", text(edit, R.id.txtInvStatus));
		// The choices are reloaded as well and still lead with the stored status.
		assertEquals("On Hold", TelsaNixClient.statusChoices.get(0).name);

		app.stop();
		changeStatus(edit, "Rejected");
		AlertDialog failed = app.awaitAlert();
		// A network failure during a save gets the same prefix before its own text.
		assertTrue(message(failed), message(failed).startsWith("The following error occurred: Network error: "));
	}
}
