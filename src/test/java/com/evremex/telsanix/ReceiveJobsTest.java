/*
 * Robolectric tests for the receiving jobs. They open the receive dashboard fragment from the
 * menu, page and search its lines, set filters, receive several lines in edit mode, and receive
 * one line through its detail screen; one test opens the same lines from a purchase order. signIn
 * runs before every test and stores the menu activity, which the dashboard's screens are followed
 * from. Checks compare on-screen text with the parameters and call counts the server recorded.
 * dialog() returns whichever alert was shown last, so tests that wait use awaitDialog, which also
 * matches the title.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.PoDashboardFragment;
import app.core.PoReceiveDashFragment;

/** The purchase-order receiving jobs, run from the main menu (and from a PO) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();
	/**
	 * Set by signIn before each test. Screens opened from dashboard rows are started by this
	 * activity, so they are followed from it.
	 */
	private MainMenuManagerActivity menu;

	@Before
	public void signIn() {
		menu = app.signIn();
	}

	// ---- helpers ----

	private PoReceiveDashFragment receiveDashboard() {
		return app.openFeature(menu, "POReceive", PoReceiveDashFragment.class);
	}

	private static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	private static AlertDialog dialog() {
		// The latest alert may be left over from an earlier step, and it is null before any alert
		// has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a dialog with that title and returns it. */
	private AlertDialog awaitDialog(String title) {
		// Requiring the dialog to be showing and to have this title keeps an earlier, dismissed
		// dialog from ending the wait.
		app.waitUntil(() -> dialog() != null && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle().toString()));
		return dialog();
	}

	private int count(String method) {
		// Counts every recorded call with this method name. For example, a reload after a save
		// gives 2 GetPOReceiveList calls.
		return Collections.frequency(app.server.calls(), method);
	}

	// ---- jobs ----

	@Test
	public void dashboardPagesSearchesAndSendsTheFilters() {
		PoReceiveDashFragment dash = receiveDashboard();
		View v = dash.getView();
		assertEquals("Results 1 to 50 of 54", text(v, R.id.txtResultsInfo));
		// 50 lines plus the marker row. The total of 54 leaves 4 lines for page 2.
		assertEquals(51, dash.getListAdapter().getCount());
		View first = row(dash.getListView(), 0);
		assertEquals("7001", text(first, R.id.txtPONum));
		assertEquals("Shipped: 4", text(first, R.id.txtShipData));
		assertEquals("Lobby furniture", text(first, R.id.txtDescription));
		assertEquals("Harbor Tower", text(first, R.id.txtBuildingName));
		assertEquals("BLD100", text(first, R.id.txtBuildingRef));
		assertEquals("Furnish Pro", text(first, R.id.txtVendorName));
		assertEquals("FURN05", text(first, R.id.txtVendorRef));
		assertEquals("Load More Orders...", rowText(dash.getListView(), 50, R.id.txtLoadMoreOverview));

		tapRow(dash.getListView(), 50);
		app.idle();
		// After page 2, all 54 lines are loaded and the marker at row 54 reads "All Results
		// Shown", 55 rows in all.
		assertEquals("Results 1 to 54 of 54", text(v, R.id.txtResultsInfo));
		assertEquals("All Results Shown", rowText(dash.getListView(), 54, R.id.txtLoadMoreOverview));
		assertEquals("2", app.server.lastParams("GetPOReceiveList").get("pageNumber"));

		// Search the loaded lines: PO number, then the other tabs re-filter the typed text.
		v.findViewById(R.id.txtSearch1).performClick();
		type(v, R.id.txtSearch2, "7001");
		assertEquals(2, dash.getListAdapter().getCount());
		v.findViewById(R.id.btnSearchPODesc).performClick();
		assertEquals("No Results", rowText(dash.getListView(), 0, R.id.txtLoadMoreOverview));
		type(v, R.id.txtSearch2, "maintenance supplies 5");
		assertEquals(4, dash.getListAdapter().getCount()); // 5 and 50 to 52
		v.findViewById(R.id.btnSearchBuildingRef).performClick();
		type(v, R.id.txtSearch2, "bld3");
		assertEquals(13, dash.getListAdapter().getCount());
		v.findViewById(R.id.btnSearchBuildingName).performClick();
		type(v, R.id.txtSearch2, "harbor");
		assertEquals(15, dash.getListAdapter().getCount());
		v.findViewById(R.id.btnSearch_Cancel).performClick();
		// Cancelling the search brings back all 54 lines plus the marker.
		assertEquals(55, dash.getListAdapter().getCount());

		// Filters: instance, supplier (reference search), order from (date picker), PO number and description.
		v.findViewById(R.id.btnFilterList).performClick();
		tapRow(dash.getListView(), 0);
		InstanceFilterScreen instances = app.follow(menu, InstanceFilterScreen.class);
		app.waitUntil(() -> instances.getListAdapter().getCount() == 3);
		// The second instance shows as "East Portfolio" and goes out as "1" in the first criteria
		// field.
		tapRow(instances.getListView(), 1);
		tapRow(dash.getListView(), 1);
		ReferenceFilterScreen refs = app.follow(menu, ReferenceFilterScreen.class);
		type(refs.getWindow().getDecorView(), R.id.txtRefSearch, "fur");
		refs.findViewById(R.id.btnRefSearch).performClick();
		app.waitUntil(() -> refs.getListAdapter().getCount() == 1);
		tapRow(refs.getListView(), 0);
		tapRow(dash.getListView(), 3);
		DateFilterScreen from = app.follow(menu, DateFilterScreen.class);
		((DatePicker) from.findViewById(R.id.dtPick1)).updateDate(2024, 2, 1);
		from.findViewById(R.id.btnSave).performClick();
		type(row(dash.getListView(), 5), R.id.txtEditFilter, "7134");
		type(row(dash.getListView(), 6), R.id.txtEditFilter, "supplies");
		assertEquals("East Portfolio", rowText(dash.getListView(), 0, R.id.txtFilterValue));
		assertEquals("Furnish Pro (FURN05)", rowText(dash.getListView(), 1, R.id.txtFilterValue));

		v.findViewById(R.id.btnSummary).performClick();
		app.idle();
		// Seven fields joined by " ~ " with no trailing separator. Rows 2 and 4 were left alone,
		// so their fields are empty.
		assertEquals("1 ~ FURN05 ~  ~ 03/01/2024 ~  ~ 7134 ~ supplies", app.server.lastParams("GetPOReceiveList").get("filterCriteria"));
		assertEquals("Results 1 to 1 of 1", text(v, R.id.txtResultsInfo));
		assertEquals("7134", rowText(dash.getListView(), 0, R.id.txtPONum));
	}

	@Test
	public void receiveAllSavesTheSelectedLinesInOneCallAndReloadsWithoutThem() {
		PoReceiveDashFragment dash = receiveDashboard();
		View v = dash.getView();
		// btnLogout switches the dashboard into edit mode. Its label turns to "Cancel" and row
		// taps then select lines.
		v.findViewById(R.id.btnLogout).performClick();
		assertEquals("Cancel", text(v, R.id.btnLogout));
		tapRow(dash.getListView(), 0);
		tapRow(dash.getListView(), 2);
		// The button label carries the number of selected lines.
		assertEquals("Receive (2)", text(v, R.id.btnRcvAll));

		v.findViewById(R.id.btnRcvAll).performClick();
		assertEquals("Are you sure you want to receive these items?", message(dialog()));
		app.press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("The selected items have been marked as received.", message(awaitDialog("Success")));

		assertEquals(1, count("SavePOReceiveList"));
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		// Both lines go out in one call, joined by "^". Each line's fields are joined by " ~ " and
		// include today's date in MM/dd/yyyy.
		assertEquals("9001 ~ 4410 ~ 4 ~ " + today + " ~  ~ ^9101 ~ 0 ~ 2 ~ " + today + " ~  ~ ",
				app.server.lastParams("SavePOReceiveList").get("receiveItems"));
		// The reload drops the two received lines, so 54 becomes 52. Edit mode also ends, and the
		// label is back to "Edit".
		assertEquals("Results 1 to 50 of 52", text(v, R.id.txtResultsInfo));
		assertEquals("Edit", text(v, R.id.btnLogout));
		assertEquals("7001", rowText(dash.getListView(), 0, R.id.txtPONum));
		assertEquals("Pending: 2", rowText(dash.getListView(), 0, R.id.txtShipData)); // 9003, the line not received
		assertEquals("7102", rowText(dash.getListView(), 1, R.id.txtPONum));
	}

	@Test
	public void onePurchaseOrdersReceiveLinesOpenFromThePurchaseOrder() {
		PoDashboardFragment pos = app.openFeature(menu, "POSummary", PoDashboardFragment.class);
		tapRow(pos.getListView(), 1); // Approved
		POListScreen list = app.follow(menu, POListScreen.class);
		app.waitUntil(() -> list.getListAdapter().getCount() > 1);
		tapRow(list.getListView(), 0);
		POEditScreen edit = app.follow(list, POEditScreen.class);
		AlertDialog checking = dialog(); // the PO's own loads finish before the next screen's start
		app.waitUntil(() -> !checking.isShowing());
		assertEquals("Partially Received", text(edit, R.id.txtReceive));

		edit.findViewById(R.id.receiveLayout).performClick(); // its controller kept to close it
		ActivityController<POReceiveListScreen> screen = app.followController(edit, POReceiveListScreen.class);
		POReceiveListScreen lines = screen.get();
		app.waitUntil(() -> text(lines, R.id.txtInvHistory).equals("PO Receive"));
		// From a purchase order, the criteria are just that order's number.
		assertEquals("7001", app.server.lastParams("GetPOReceiveList").get("filterCriteria"));
		assertEquals(3, lines.getListAdapter().getCount());
		View last = row(lines.getListView(), 2);
		assertEquals("Harbor Tower", text(last, R.id.lblBldgValue));
		assertEquals("Lobby furniture", text(last, R.id.lblDescriptionValue));

		tapRow(lines.getListView(), 2);
		POReceiveDetailScreen detail = app.follow(lines, POReceiveDetailScreen.class);
		assertEquals("3 of 3", text(detail, R.id.lblTitle));
		assertEquals("2", text(detail, R.id.lblQtyPendingValue));
		assertEquals("1", text(detail, R.id.txtRecQty));
		// Here the quantity is shown but cannot be edited.
		assertFalse(detail.findViewById(R.id.txtRecQty).isEnabled());
		assertEquals("01/26/2024", text(detail, R.id.lblReceiveDtValue));
		assertEquals("Defective/Damaged", ((Spinner) detail.findViewById(R.id.spinIssue)).getSelectedItem());
		assertEquals("One lamp arrived broken.", text(detail, R.id.lblCommentsValue));

		screen.pause().stop().destroy();
		// Destroying the screen clears the static reference TelsaNixClient holds to it. This needs
		// the screen's controller, which is why followController was used.
		assertNull(TelsaNixClient.poReceiveListScreen);
	}

	@Test
	public void receiveOneLineKeepsQuantityDateIssueAndComments() {
		PoReceiveDashFragment dash = receiveDashboard();
		tapRow(dash.getListView(), 3); // 9102 of PO 7102: ship notice 5102, 2 shipped of 5 pending
		POReceiveDetailScreen detail = app.follow(menu, POReceiveDetailScreen.class);
		assertEquals("Bolt Electric", text(detail, R.id.lblVenValue));
		assertEquals("Maintenance supplies 2", text(detail, R.id.lblDescriptionValue));
		assertEquals("2", text(detail, R.id.lblQtyShippedValue));
		// The receive quantity starts at the shipped quantity.
		assertEquals("2", text(detail, R.id.txtRecQty));
		type(detail.getWindow().getDecorView(), R.id.txtRecQty, "3");

		detail.findViewById(R.id.dateLayout).performClick();
		DateFilterScreen date = app.follow(detail, DateFilterScreen.class);
		((DatePicker) date.findViewById(R.id.dtPick1)).updateDate(2024, 2, 5);
		date.findViewById(R.id.btnSave).performClick();
		// The chosen date reaches the detail screen only when the date screen's result is
		// delivered.
		returnResult(detail, date);
		assertEquals("03/05/2024", text(detail, R.id.lblReceiveDtValue));
		((Spinner) detail.findViewById(R.id.spinIssue)).setSelection(1);
		detail.findViewById(R.id.commentsLayout).performClick();
		TextFilterScreen comments = app.follow(detail, TextFilterScreen.class);
		assertEquals("Update Comments", text(comments, R.id.txtTitle));
		type(comments.getWindow().getDecorView(), R.id.txtFilterText, "Two boxes dented.");
		comments.findViewById(R.id.btnSave).performClick();
		returnResult(detail, comments);
		assertEquals("Two boxes dented.", text(detail, R.id.lblCommentsValue));

		detail.findViewById(R.id.btnSave).performClick();
		app.press(awaitDialog("Success"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("{rcvId=9102, shipId=5102, qty=3, rDate=03/05/2024, issue=Defective/Damaged, comments=Two boxes dented.}",
				app.server.lastParams("SavePOReceive").toString().replaceAll(", userId=.*", "}"));
		// Delivering the detail's result to the menu triggers the dashboard reload counted below.
		returnResult(menu, detail);
		app.idle();
		assertEquals(2, count("GetPOReceiveList"));
		assertEquals("7102", rowText(dash.getListView(), 3, R.id.txtPONum));
		// 3 of the 5 pending were received, so 2 remain pending.
		assertEquals("Pending: 2", rowText(dash.getListView(), 3, R.id.txtShipData));

		tapRow(dash.getListView(), 3);
		POReceiveDetailScreen again = app.follow(menu, POReceiveDetailScreen.class);
		assertEquals("03/05/2024", text(again, R.id.lblReceiveDtValue));
		assertEquals("Defective/Damaged", ((Spinner) again.findViewById(R.id.spinIssue)).getSelectedItem());
		assertEquals("Two boxes dented.", text(again, R.id.lblCommentsValue));
	}

	// ---- rules and error paths the jobs rest on ----

	@Test
	public void detailRefusesQuantitiesNotAboveZeroOrAbovePendingAndReportsAFailedSave() {
		PoReceiveDashFragment dash = receiveDashboard();
		tapRow(dash.getListView(), 3); // 5 pending
		POReceiveDetailScreen detail = app.follow(menu, POReceiveDetailScreen.class);
		View v = detail.getWindow().getDecorView();
		// An empty entry and zero are both refused with the same message.
		for (String qty : new String[] { "", "0" }) {
			type(v, R.id.txtRecQty, qty);
			v.findViewById(R.id.btnSave).performClick();
			assertEquals("Quantity received must be a valid numeric value greater than zero.", message(dialog()));
		}
		// 6 is above the 5 pending. No save is sent for any refused entry.
		type(v, R.id.txtRecQty, "6");
		v.findViewById(R.id.btnSave).performClick();
		assertEquals("Quantity received cannot be larger than quantity pending.", message(dialog()));
		assertEquals(0, count("SavePOReceive"));

		app.stop();
		// 5 equals the pending quantity, so it passes the check and reaches the stopped server.
		type(v, R.id.txtRecQty, "5");
		v.findViewById(R.id.btnSave).performClick();
		AlertDialog failed = awaitDialog("Error Saving Entry");
		assertTrue(message(failed), message(failed).contains("refused"));
		app.press(failed, DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		// After the failed save, the detail closes with a cancelled result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
	}

	@Test
	public void editModeSelectsOnlyLinesAsksFirstAndReportsAFailedReceive() {
		PoReceiveDashFragment dash = receiveDashboard();
		View v = dash.getView();
		AlertDialog before = dialog();
		v.findViewById(R.id.btnLogout).performClick();
		v.findViewById(R.id.btnRcvAll).performClick();
		// With nothing selected, Receive shows no confirmation, so the latest dialog is still the
		// one from before.
		assertEquals(before, dialog()); // nothing selected, nothing asked
		tapRow(dash.getListView(), 50); // the marker row is neither selected nor loads
		assertEquals("Receive", text(v, R.id.btnRcvAll));
		assertEquals(1, count("GetPOReceiveList"));

		tapRow(dash.getListView(), 1);
		assertEquals("Receive (1)", text(v, R.id.btnRcvAll));
		v.findViewById(R.id.btnRcvAll).performClick();
		// The question is worded for one item when exactly one line is selected.
		assertEquals("Are you sure you want to receive this item?", message(dialog()));
		// Declining sends nothing.
		app.press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, count("SavePOReceiveList"));

		app.stop();
		v.findViewById(R.id.btnRcvAll).performClick();
		app.press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(message(awaitDialog("Error")).startsWith("Network error: "));
		// The selection survives the failed receive.
		assertEquals("Receive (1)", text(v, R.id.btnRcvAll));
	}

	@Test
	public void loadMoreStaysReachableAfterAClearedOrCancelledSearchAndResetClearsTheFilters() {
		PoReceiveDashFragment dash = receiveDashboard();
		View v = dash.getView();
		v.findViewById(R.id.txtSearch1).performClick();
		type(v, R.id.txtSearch2, "7001");
		type(v, R.id.txtSearch2, "");
		// Clearing the text, clearing with the x button and cancelling the search must each leave
		// the marker at row 50.
		assertEquals("Load More Orders...", rowText(dash.getListView(), 50, R.id.txtLoadMoreOverview));
		type(v, R.id.txtSearch2, "7001");
		v.findViewById(R.id.btnSearch_x).performClick();
		assertEquals("Load More Orders...", rowText(dash.getListView(), 50, R.id.txtLoadMoreOverview));
		type(v, R.id.txtSearch2, "7001");
		v.findViewById(R.id.btnSearch_Cancel).performClick();
		// 50 lines plus the marker, unchanged by the search.
		assertEquals(51, dash.getListAdapter().getCount());
		assertEquals("Load More Orders...", rowText(dash.getListView(), 50, R.id.txtLoadMoreOverview));
		tapRow(dash.getListView(), 50);
		app.idle();
		assertEquals("Results 1 to 54 of 54", text(v, R.id.txtResultsInfo));

		v.findViewById(R.id.btnFilterList).performClick();
		type(row(dash.getListView(), 5), R.id.txtEditFilter, "7001");
		v.findViewById(R.id.btnLogout).performClick(); // Reset
		v.findViewById(R.id.btnSummary).performClick();
		app.idle();
		// The reset empties the typed PO number, so all seven fields go out empty. The reload
		// shows only the first page again, 50 of 54.
		assertEquals(" ~  ~  ~  ~  ~  ~ ", app.server.lastParams("GetPOReceiveList").get("filterCriteria"));
		assertEquals("Results 1 to 50 of 54", text(v, R.id.txtResultsInfo));
	}
}
