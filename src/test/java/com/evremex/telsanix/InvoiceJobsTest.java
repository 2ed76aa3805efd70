package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.buttonText;
import static com.evremex.telsanix.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.InvoiceDashboardFragment;
import app.ui.InvoiceStatus;

/** The invoice jobs, run from the menu's invoice dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceJobsTest {
	private AppDriver app;
	private MainMenuManagerActivity menu;
	private InvoiceDashboardFragment dash;

	@Before
	public void setUp() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	// ---- helpers ----

	private void signIn() {
		menu = app.signIn();
		dash = (InvoiceDashboardFragment) menu.getSupportFragmentManager().findFragmentById(R.id.taskFragment);
		waitUntil(() -> TelsaNixClient.invoiceList.size() > 0 && buttonText(menu, R.id.btnSummary).equals("Summary"));
	}

	/** "name count" of every status row the dashboard shows. */
	private String counts() {
		ListView list = dash.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(text(row, R.id.txtStatusName)).append(' ').append(text(row, R.id.txtStatusCount)).append(i + 1 < list.getAdapter().getCount() ? ", " : "");
		}
		return sb.toString();
	}

	/** Back on the dashboard: Filters, then Summary, which reloads the counts. */
	private void reloadSummary() {
		menu.findViewById(R.id.btnFilterList).performClick();
		menu.findViewById(R.id.btnSummary).performClick();
		waitUntil(() -> TelsaNixClient.invoiceList.size() > 0 && buttonText(menu, R.id.btnSummary).equals("Summary"));
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void waitForDialogs() {
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static AlertDialog waitForAlert() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * AppDriver.follow, but the screen is laid out only after the workers its onCreate started are done:
	 * they fill the lists behind live adapters off the UI thread (left as it is), which a layout pass
	 * meeting them halfway turns into an IllegalStateException.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("\\w+_worker\\d?")));
		return screen.start().postCreate(null).resume().visible().topActivityResumed(true).get();
	}

	/** Taps a status row of the dashboard and waits for the first page of its invoices. */
	private InvoiceListScreen openList(int statusRow) {
		tap(dash.getListView(), statusRow);
		InvoiceListScreen list = follow(menu, InvoiceListScreen.class);
		waitUntil(() -> TelsaNixClient.invoiceSummaries.size() > 0
				&& TelsaNixClient.invoiceSummaries.get(TelsaNixClient.invoiceSummaries.size() - 1).loadMore);
		waitForDialogs();
		return list;
	}

	/** Opens the invoice at a list position and waits for its status check. */
	private InvoiceEditScreen openInvoice(InvoiceListScreen list, int position) {
		tap(list.getListView(), position);
		InvoiceEditScreen edit = follow(list, InvoiceEditScreen.class);
		waitForDialogs();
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
		assertEquals("Pending Approval 53, On Hold 4, Approved 4, Rejected 2", counts());

		InvoiceListScreen list = openList(2);
		assertEquals("Approved", app.server.lastParams("GetInvoices").get("sStatus"));
		assertEquals(5, TelsaNixClient.invoiceSummaries.size());
		assertEquals("Results 1 to 4 of 4", text(list, R.id.txtResultsInfo));
	}

	/** The filter row as the dashboard list shows it. */
	private View filterRow(int position) {
		ListView rows = dash.getListView();
		rows.setSelection(position);
		waitUntil(() -> rows.getChildCount() > 0 && rows.getFirstVisiblePosition() <= position && position <= rows.getLastVisiblePosition());
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	private void pickDate(int row, int year, int month, int day) {
		tap(dash.getListView(), row);
		DateFilterScreen picker = follow(menu, DateFilterScreen.class);
		((DatePicker) picker.findViewById(R.id.dtPick1)).updateDate(year, month - 1, day);
		picker.findViewById(R.id.btnSave).performClick();
	}

	@Test
	public void filtersGoToTheServerAndChangeTheCountsAndTheList() {
		signIn();
		menu.findViewById(R.id.btnFilterList).performClick();
		ListView rows = dash.getListView();

		tap(rows, 0);
		InstanceFilterScreen instances = follow(menu, InstanceFilterScreen.class);
		waitUntil(() -> text(instances, R.id.txtInvList1).equals("Select Instance"));
		tap(instances.getListView(), 2);
		assertEquals("West Portfolio", text(filterRow(0), R.id.txtFilterValue));

		tap(rows, 1);
		ReferenceFilterScreen vendors = follow(menu, ReferenceFilterScreen.class);
		((EditText) vendors.findViewById(R.id.txtRefSearch)).setText("pipe");
		vendors.findViewById(R.id.btnRefSearch).performClick();
		waitUntil(() -> vendors.getListView().getAdapter().getCount() == 1);
		assertEquals("vendor ~ pipe", app.server.lastParams("GetReferenceList").get("filterCriteria"));
		tap(vendors.getListView(), 0);

		((EditText) filterRow(2).findViewById(R.id.txtEditFilter)).setText("riv");
		ReferenceFilterScreen buildings = follow(menu, ReferenceFilterScreen.class);
		waitUntil(() -> buildings.getListView().getAdapter().getCount() == 1);
		assertEquals("building ~ riv", app.server.lastParams("GetReferenceList").get("filterCriteria"));
		tap(buildings.getListView(), 0);
		assertEquals("Riverside Lofts (BLD300)", text(filterRow(2), R.id.txtEditFilter));
		assertEquals("Pipe Masters (PLMB04)", text(filterRow(1), R.id.txtEditFilter));

		pickDate(5, 2024, 2, 1);
		pickDate(6, 2024, 2, 29);
		assertEquals("2024-02-29", text(filterRow(6), R.id.txtFilterValue));
		assertNull(shadowOf(menu).peekNextStartedActivity());

		reloadSummary();
		assertEquals("2 ~ PLMB04 ~ BLD300 ~  ~  ~ 02/01/2024 ~ 02/29/2024 ~ ", app.server.lastParams("GetDashboardData").get("filterCriteria"));
		assertEquals("Pending Approval 0, On Hold 2, Approved 0, Rejected 0", counts());
		InvoiceListScreen list = openList(1);
		assertEquals(app.server.lastParams("GetDashboardData").get("filterCriteria"), app.server.lastParams("GetInvoices").get("filterCriteria"));
		assertEquals(3, TelsaNixClient.invoiceSummaries.size());
		assertEquals("PLMB04 BLD300", TelsaNixClient.invoiceSummaries.get(0).vendorRef + " " + TelsaNixClient.invoiceSummaries.get(0).buildingRef);
		list.finish();

		menu.findViewById(R.id.btnFilterList).performClick();
		menu.findViewById(R.id.btnLogout).performClick();
		((EditText) filterRow(7).findViewById(R.id.txtEditFilter)).setText("1002");
		assertNull(shadowOf(menu).peekNextStartedActivity());
		menu.findViewById(R.id.btnSummary).performClick();
		waitUntil(() -> TelsaNixClient.invoiceList.size() > 0 && buttonText(menu, R.id.btnSummary).equals("Summary"));
		assertEquals("All Instances Any", TelsaNixClient.filters.get(0).value + " " + TelsaNixClient.filters.get(1).value);
		assertEquals(" ~  ~  ~  ~  ~  ~  ~ 1002", app.server.lastParams("GetDashboardData").get("filterCriteria"));
		assertEquals("Pending Approval 0, On Hold 1, Approved 0, Rejected 0", counts());
	}

	@Test
	public void invoiceListPagesBy50SearchesTheLoadedInvoicesAndOpensOne() {
		signIn();
		InvoiceListScreen list = openList(0);
		assertEquals(51, TelsaNixClient.invoiceSummaries.size());
		assertEquals("Load More Invoices...", TelsaNixClient.invoiceSummaries.get(50).summary);
		assertEquals("50", app.server.lastParams("GetInvoices").get("countPerPage"));

		tap(list.getListView(), 50);
		waitUntil(() -> TelsaNixClient.invoiceSummaries.size() == 54);
		assertEquals("2", app.server.lastParams("GetInvoices").get("pageNumber"));
		assertEquals("All Results Shown", TelsaNixClient.invoiceSummaries.get(53).summary);
		tap(list.getListView(), 53);
		assertEquals(2, app.server.calls().stream().filter("GetInvoices"::equals).count());

		list.findViewById(R.id.txtSearch1).performClick();
		EditText search = (EditText) list.findViewById(R.id.txtSearch2);
		search.setText("plmb");
		assertEquals(13, TelsaNixClient.invoiceSummaries.size());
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

		search.setText("");
		InvoiceEditScreen edit = openInvoice(list, 52);
		assertEquals("53 of 53", text(edit, R.id.lblTitle));
		assertEquals(TelsaNixClient.invoiceSummaries.get(52).invoiceNum, text(edit, R.id.txtInvoiceNum));
	}

	@Test
	public void invoiceDetailShowsItsFieldsAndStepsToTheNextAndPrevious() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		assertEquals("1 of 50", text(edit, R.id.lblTitle));
		assertEquals("INV-88120 | Lobby and garage cleaning | Pending Approval | 1/5/24 | 2/4/24 | 1/1/24 | Acme Janitorial | Harbor Tower | 1001 | $1,808.00 | Images (3)",
				fields(edit));
		assertEquals("1001", app.server.lastParams("GetInvoiceStatus").get("payId"));

		edit.findViewById(R.id.btnInvDown).performClick();
		waitForDialogs();
		assertEquals("2 of 50", text(edit, R.id.lblTitle));
		assertEquals("INV-90001 | Service visit 1 | Pending Approval | 2/1/24 | 3/2/24 | 2/1/24 | Acme Janitorial | Harbor Tower | 3001 | $85.00 | Images (1)",
				fields(edit));
		assertEquals("3001", app.server.lastParams("GetInvoiceStatus").get("payId"));

		edit.findViewById(R.id.btnInvUp).performClick();
		waitForDialogs();
		assertEquals("INV-88120", text(edit, R.id.txtInvoiceNum));
		assertEquals("1001", app.server.lastParams("GetInvoiceStatus").get("payId"));
	}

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
		InvoiceStatusScreen picker = follow(edit, InvoiceStatusScreen.class);
		ListView choices = picker.getListView();
		int position = -1;
		for (int i = 0; i < TelsaNixClient.invoiceStatusItems.size(); i++)
			if (TelsaNixClient.invoiceStatusItems.get(i).name.equals(name)) position = i;
		tap(choices, position);
		picker.findViewById(R.id.btnSave).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(edit).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void savedStatusIsKeptByTheServerReloadedAndCountedOnTheDashboard() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		changeStatus(edit, "Approved");
		waitUntil(() -> text(edit, R.id.txtInvStatus).equals("Approved") && !ShadowDialog.getLatestDialog().isShowing());
		Map<String, String> saved = app.server.lastParams("SaveInvoice");
		assertEquals("APPR", saved.get("sstatus"));
		assertEquals("1001", saved.get("payId"));
		waitUntil(() -> TelsaNixClient.invoiceStatusItems.size() > 0 && TelsaNixClient.invoiceStatusItems.get(0).name.equals("Approved"));

		reloadSummary();
		assertEquals("Pending Approval 52, On Hold 4, Approved 5, Rejected 2", counts());
	}

	@Test
	public void allocationRowsExpandInTheDetailAndOneOpensInFull() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.allocBtnLayout).performClick();
		ViewGroup rows = (ViewGroup) edit.findViewById(R.id.allocItemsLayout);
		waitUntil(() -> rows.getChildCount() == 2 && rows.getChildAt(0).findViewById(R.id.icon) != null);
		View first = rows.getChildAt(0);
		assertEquals("BLD100 | LOBBY | account | Cleaning | Lobby cleaning | $1,200.00",
				text(first, R.id.lblBldgRefValue) + " | " + text(first, R.id.lblBldgUnitValue) + " | " + text(first, R.id.lblGL1) + " | "
						+ text(first, R.id.lblGL1Name) + " | " + text(first, R.id.lblDescriptionValue) + " | " + text(first, R.id.lblAmtValue));
		assertEquals("P1", text(rows.getChildAt(1), R.id.lblBldgUnitValue));

		first.findViewById(R.id.icon).performClick();
		InvoiceAllocDetailScreen detail = follow(edit, InvoiceAllocDetailScreen.class);
		assertEquals("Harbor Tower", text(detail, R.id.lblBldgNameValue));
		assertEquals("J-100 Lobby refit", text(detail, R.id.lblGL2Account) + " " + text(detail, R.id.lblGL2NameValue));
		assertEquals("7001 WO-311", text(detail, R.id.lblPOValue) + " " + text(detail, R.id.lblWOValue));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tax1Layout).getVisibility());
		assertTrue(text(detail, R.id.lblTax1Value).startsWith("$156.00"));
		assertEquals("$1,356.00", text(detail, R.id.lblTotalValue));
	}

	@Test
	public void historyListsTheStatusChangesAndOneEntryInDetail() {
		InvoiceEditScreen edit = signInAndOpen(1, 0);
		edit.findViewById(R.id.histLayout).performClick();
		InvoiceHistoryScreen history = follow(edit, InvoiceHistoryScreen.class);
		waitUntil(() -> text(history, R.id.txtInvHistory).equals("Invoice History"));
		assertEquals("1002", app.server.lastParams("GetInvoiceHistory").get("filterCriteria"));
		ListView rows = history.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		View second = rows.getAdapter().getView(1, null, rows);
		assertEquals("Pending Approval > On Hold", text(second, R.id.lblStatusFromValue) + " > " + text(second, R.id.lblStatusToValue));

		tap(rows, 1);
		InvoiceHistoryDetailScreen detail = follow(history, InvoiceHistoryDetailScreen.class);
		assertEquals("Morgan Lee | AP Review | 3 days", text(detail, R.id.lblUserValue) + " | " + text(detail, R.id.lblWorkflowValue) + " | " + text(detail, R.id.lblAgeValue));
		assertEquals("2024-01-15 16:45:00", text(detail, R.id.lblToDateValue));
	}

	@Test
	public void nextApproverListsWhoCanMoveTheInvoiceOn() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.nextApproverLayout).performClick();
		NextApproverScreen approvers = follow(edit, NextApproverScreen.class);
		waitForDialogs();
		assertEquals("1001", app.server.lastParams("GetInvoiceNextApprover").get("payId"));
		ListView rows = approvers.getListView();
		assertEquals(4, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("Approved AP Approval mlee", text(first, R.id.txtNextStat) + " " + text(first, R.id.txtGroupName) + " " + text(first, R.id.txtUsername));
	}

	@Test
	public void notesAreListedAddedEditedAndDeleted() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.notesLayout).performClick();
		NotesListScreen notes = follow(edit, NotesListScreen.class);
		waitForDialogs();
		ListView rows = notes.getListView();
		assertEquals(2, rows.getAdapter().getCount());

		notes.findViewById(R.id.btnAddNew).performClick();
		NotesEditScreen add = follow(notes, NotesEditScreen.class);
		add.findViewById(R.id.btnSave).performClick();
		assertEquals("Description cannot be blank", message(waitForAlert()));
		assertNull(app.server.lastParams("SaveInvoiceNote"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) add.findViewById(R.id.txtType)).setText("Credit");
		((EditText) add.findViewById(R.id.txtComments)).setText("Credit note expected.");
		add.findViewById(R.id.btnSave).performClick();
		waitForDialogs();
		assertEquals("add Credit 1001", app.server.lastParams("SaveInvoiceNote").get("action") + " "
				+ app.server.lastParams("SaveInvoiceNote").get("noteDesc") + " " + app.server.lastParams("SaveInvoiceNote").get("payId"));
		shadowOf(notes).receiveResult(add.getIntent(), Activity.RESULT_CANCELED, null);
		waitUntil(() -> rows.getAdapter().getCount() == 3);
		waitForDialogs();

		tap(rows, 1);
		NotesEditScreen change = follow(notes, NotesEditScreen.class);
		assertEquals("Follow-up", text(change, R.id.txtType));
		((EditText) change.findViewById(R.id.txtComments)).setText("Vendor confirmed one sweep in writing.");
		change.findViewById(R.id.btnSave).performClick();
		waitForDialogs();
		assertEquals("modify 2", app.server.lastParams("SaveInvoiceNote").get("action") + " " + app.server.lastParams("SaveInvoiceNote").get("noteId"));
		shadowOf(notes).receiveResult(change.getIntent(), Activity.RESULT_CANCELED, null);
		waitUntil(() -> TelsaNixClient.poNotes.size() == 3 && TelsaNixClient.poNotes.get(1).content.startsWith("Vendor confirmed one"));
		waitForDialogs();

		notes.findViewById(R.id.btnEdit).performClick();
		tap(rows, 0);
		tap(rows, 1);
		tap(rows, 2);
		assertEquals("Delete (2)", buttonText(notes, R.id.btnDelete));
		notes.findViewById(R.id.btnDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> TelsaNixClient.poNotes.size() == 1);
		assertEquals("2 ^ 12", app.server.lastParams("DeleteInvoiceNotes").get("noteIds"));
		assertEquals("Query", TelsaNixClient.poNotes.get(0).description);
	}

	@Test
	public void imagesLoadPageAfterPageWithProgress() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		edit.findViewById(R.id.imgLayout).performClick();
		InvoiceImageScreen images = AppDriver.follow(edit, InvoiceImageScreen.class);
		waitUntil(() -> ((ImageView) images.findViewById(R.id.imgPage)).getDrawable() != null);
		assertTrue(text(images, R.id.txtPageInfo).startsWith("Page 1 of 3"));
		waitUntil(() -> text(images, R.id.txtPageInfo).equals("Page 1 of 3"));
		assertEquals(View.GONE, images.findViewById(R.id.progressImage).getVisibility());
		assertEquals("3 1001", app.server.lastParams("GetInvoiceImageData").get("pageNo") + " " + app.server.lastParams("GetInvoiceImageData").get("payId"));

		images.findViewById(R.id.btnNextPage).performClick();
		images.findViewById(R.id.btnNextPage).performClick();
		assertEquals("Page 3 of 3", text(images, R.id.txtPageInfo));
		assertFalse(images.findViewById(R.id.btnNextPage).isEnabled());
	}

	// ---- error paths ----

	@Test
	public void listsReportAFailedLoadOnTheirScreen() {
		InvoiceEditScreen edit = signInAndOpen(0, 0);
		InvoiceListScreen list = (InvoiceListScreen) TelsaNixClient.invoiceListScreen;
		app.stop();

		edit.findViewById(R.id.allocBtnLayout).performClick();
		AlertDialog failed = waitForAlert();
		assertTrue(message(failed), message(failed).startsWith("Network error: "));
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(edit::isFinishing);

		tap(list.getListView(), 50);
		AlertDialog more = waitForAlert();
		assertTrue(message(more).startsWith("Network error: "));
		more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(list::isFinishing);
	}

	@Test
	public void aRefusedSaveShowsTheServersMessageAndKeepsTheStoredStatus() {
		InvoiceEditScreen edit = signInAndOpen(1, 0);
		assertEquals("On Hold", text(edit, R.id.txtInvStatus));
		changeStatus(edit, "Approved");
		AlertDialog refused = waitForAlert();
		assertEquals("The following error occurred: Invoice 1002 cannot move from On Hold to Approved.", message(refused));
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogs();
		assertEquals("On Hold", text(edit, R.id.txtInvStatus));
		assertEquals("On Hold", TelsaNixClient.invoiceStatusItems.get(0).name);

		app.stop();
		changeStatus(edit, "Rejected");
		AlertDialog failed = waitForAlert();
		assertTrue(message(failed), message(failed).startsWith("The following error occurred: Network error: "));
	}
}
