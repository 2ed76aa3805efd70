/*
 * Drives the signed-in main menu through its jobs: it lists features, swaps the fragment in the
 * task slot, logs out in several ways, times out when idle, handles back presses and closes with
 * result 999 when no session exists. The AppDriver rule supplies sign-in, waiting, and a server
 * whose received calls are recorded. Helpers store the current activity in the menu field, and
 * each new sign-in replaces it. As a result, assertions after a second sign-in refer to the new
 * menu. Analytics checks read the static tracker on TelsaNixClient.
 */
package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.rowText;
import static com.evremex.telsanix.AppDriver.task;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.InvoiceDashboardFragment;
import app.core.PoDashboardFragment;
import app.core.PoReceiveDashFragment;
import app.core.WebLinkFragment;
import app.ui.LocaleManager;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/**
	 * JUnit builds a new test instance, and so a new AppDriver, for every test method, so the
	 * recorded server calls start over per test.
	 */
	@Rule
	public final AppDriver app = new AppDriver();
	/**
	 * Set by both sign-in helpers and read by open and menuVisibility; later sign-ins in one test
	 * overwrite it.
	 */
	private MainMenuManagerActivity menu;

	// ---- helpers ----

	/** Signs in as apuser and waits for the first invoice dashboard to load. */
	private MainMenuManagerActivity signedIn() {
		menu = app.signIn();
		// Waits on whatever fragment fills the task slot right after sign-in, so the first
		// dashboard's server calls finish before the test continues.
		loaded(task(menu));
		return menu;
	}

	/** Waits for a dashboard's summary to load (web pages have no summary button). */
	private <T extends Fragment> T loaded(T f) {
		// The wait ends at once when the view has no summary button, as with web pages; otherwise
		// it ends when the button's text equals Summary.
		app.waitUntil(() -> {
			TextView summary = (TextView) f.getView().findViewById(R.id.btnSummary);
			return summary == null || summary.getText().toString().equals("Summary");
		});
		return f;
	}

	private <T extends Fragment> T open(String feature, Class<T> type) {
		// Waiting here means any server calls made by the opened fragment are finished before the
		// test reads calls() or the menu state.
		return loaded(app.openFeature(menu, feature, type));
	}

	private int menuVisibility() {
		return menu.findViewById(R.id.lstMenus).getVisibility();
	}

	private static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
	}

	/** The last analytics hit, its fields in name order. */
	private static String lastEvent() {
		// Needs at least one hit already sent, since an empty record gives index -1.
		Map<String, String> hit = TelsaNixClient.analyticsTracker.sent.get(TelsaNixClient.analyticsTracker.sent.size() - 1);
		// Copying into a TreeMap sorts the keys, so toString gives a fixed order such as
		// {action=menu, category=UX, label=logout} whatever map the hit uses.
		return new TreeMap<>(hit).toString();
	}

	/** Signs in as signedIn() does, keeping the menu's controller to pause and resume it. */
	private ActivityController<MainMenuManagerActivity> signedInWithLifecycle() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AppDriver.typeLogin(main, "apuser", "Welcome1", "VRE");
		// The controller is kept instead of only the activity, so the test can pause and resume
		// the menu itself.
		ActivityController<MainMenuManagerActivity> controller = app.followController(main, MainMenuManagerActivity.class);
		menu = controller.get();
		loaded(task(menu));
		return controller;
	}

	/** Pauses the menu, moves the pause time it took back by the idle minutes, and resumes it. */
	private void idle(ActivityController<MainMenuManagerActivity> controller, int minutes) throws Exception {
		// pause and resume within one minute of the code's clock, which counts minute boundaries
		while (Calendar.getInstance().getTimeInMillis() % 60000 > 58000) Thread.sleep(100);
		controller.pause();
		// pauseTime is private and read by reflection; the Calendar that pause stored is shifted
		// in place, so idle(controller, 20) makes the resume see a pause 20 minutes old.
		Field pauseTime = MainMenuManagerActivity.class.getDeclaredField("pauseTime");
		pauseTime.setAccessible(true);
		((Calendar) pauseTime.get(menu)).add(Calendar.MINUTE, -minutes);
		controller.resume();
	}

	// ---- jobs ----

	@Test
	public void menuListsTheServersFeaturesUnderTheirSectionsAndATapPutsItsTaskInTheSlot() {
		signedIn();
		ListView menus = (ListView) menu.findViewById(R.id.lstMenus);
		StringBuilder rows = new StringBuilder();
		// Every adapter row, section heading or feature, adds its txtSectionTitle text and a bar,
		// so the expected string fixes both the order and the grouping.
		for (int i = 0; i < menus.getAdapter().getCount(); i++) {
			rows.append(rowText(menus, i, R.id.txtSectionTitle)).append('|');
		}
		assertEquals("Accounts Payable|Invoices|Procurement|Purchase Orders|Receive Orders|Shopping|Marketplace|My Requests|"
				+ "Order Status|Reports|Spend Report|Account|Log Out|", rows.toString());
		// Right after sign-in a dashboard fills the task slot and the menu list starts hidden.
		assertEquals(View.GONE, menuVisibility());

		// A dashboard's back-tasks button shows the menu again; opening any feature hides it.
		click(task(menu), R.id.btnBackTasks);
		assertEquals(View.VISIBLE, menuVisibility());
		PoDashboardFragment po = open("POSummary", PoDashboardFragment.class);
		assertEquals(View.GONE, menuVisibility());
		click(po, R.id.btnBackTasks);
		assertEquals(View.VISIBLE, menuVisibility());
		PoReceiveDashFragment receive = open("POReceive", PoReceiveDashFragment.class);
		assertEquals(View.GONE, menuVisibility());
		click(receive, R.id.btnBackTasks);
		WebLinkFragment web = open("Shopping_Marketplace", WebLinkFragment.class);
		assertEquals(View.GONE, menuVisibility());
		click(web, R.id.btnBackTasks);
		InvoiceDashboardFragment invoices = open("InvoiceSummary", InvoiceDashboardFragment.class);
		assertEquals(View.GONE, menuVisibility());

		// Tapping the feature already on show keeps the same fragment instance and only reveals
		// the menu.
		app.tapFeature(menu, "InvoiceSummary");
		assertSame(invoices, task(menu));
		assertEquals(View.VISIBLE, menuVisibility());
		// The recorded calls show that the web page made no server call and that opening the
		// invoices a second time fetched nothing new.
		assertEquals("GetDashboardViews GetDashboardData GetPODashboardData GetPOReceiveList",
				String.join(" ", app.server.calls()));
	}

	@Test
	public void logoutItemAndTheDashboardsLogoutButtonsCloseTheMenu() {
		signedIn();
		app.tapFeature(menu, "Logout");
		// Menu logout records /logout without cd1 and cd2; the idle logout below adds both.
		assertEquals("/logout", TelsaNixClient.analyticsTracker.screenName);
		assertEquals("{action=menu, category=UX, label=logout}", lastEvent());
		assertFalse(TelsaNixClient.isLoggedIn());
		assertTrue(menu.isFinishing());

		// apuser has the PO summary, so the invoice dashboard's Logout closes with result 999, as the PO one does
		signedIn();
		click(task(menu), R.id.btnLogout);
		// The invoice dashboard's logout gives result 999 like the PO dashboard's.
		assertEquals(999, shadowOf(menu).getResultCode());
		assertTrue(menu.isFinishing());

		// A new sign-in is needed here because the previous menu is already finishing.
		signedIn();
		click(open("POSummary", PoDashboardFragment.class), R.id.btnLogout);
		assertEquals(999, shadowOf(menu).getResultCode());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void moreThanTwentyIdleMinutesLogTheUserOut() throws Exception {
		ActivityController<MainMenuManagerActivity> controller = signedInWithLifecycle();
		// Exactly 20 idle minutes is not past the limit, so the session and the menu stay.
		idle(controller, 20);
		assertTrue(TelsaNixClient.isLoggedIn());
		assertFalse(menu.isFinishing());

		// The menu is paused and resumed again, this time shifted 21 minutes; the logout hit then
		// carries the user and company as cd1 and cd2.
		idle(controller, 21);
		assertEquals("/auto_logout", TelsaNixClient.analyticsTracker.screenName);
		assertEquals("{action=menu, category=UX, cd1=apuser, cd2=VRE, label=logout}", lastEvent());
		assertFalse(TelsaNixClient.isLoggedIn());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void backGoesBackInTheWebPageAndOtherwiseLogsOut() {
		signedIn();
		WebLinkFragment web = open("Shopping_Marketplace", WebLinkFragment.class);
		WebView page = (WebView) web.getView().findViewById(R.id.webview);
		// the page moves on to a second page, as a user following a link in it does
		shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl());
		// With two entries in its history the page can go back, so the first back press goes to
		// the page instead of the menu.
		shadowOf(page).pushEntryToHistory(TelsaNixClient.getServerBase() + "marketplace/Item.do?id=7");

		menu.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(menu.isFinishing());
		assertTrue(TelsaNixClient.isLoggedIn());

		// A second back press logs out and closes the menu instead of calling goBack again.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		assertFalse(TelsaNixClient.isLoggedIn());

		signedIn();
		// On the invoice dashboard, which has no web history, the first back press logs out.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		assertFalse(TelsaNixClient.isLoggedIn());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void aMenuStartedWithoutASessionClosesWithResult999() {
		// Built directly with no login before it, the menu finds no session and closes itself
		// during setup.
		MainMenuManagerActivity stale = Robolectric.buildActivity(MainMenuManagerActivity.class).setup().get();
		assertEquals(999, shadowOf(stale).getResultCode());
		assertTrue(stale.isFinishing());
	}

	@Test
	public void aMenuRestoredAfterTheProcessEndedClosesWithResult999() throws Exception {
		Bundle saved = new Bundle();
		// The saved state comes from a real signed-in menu, so the restore gets a bundle the
		// activity itself wrote.
		signedInWithLifecycle().saveInstanceState(saved);
		// the process ends: a new one starts with none of the client's state and no login screen
		TelsaNixClient.reset();
		TelsaNixClient.activity = null;
		// Clearing LocaleManager's static instance by reflection, together with the client reset,
		// leaves no state from the earlier process.
		Field locales = LocaleManager.class.getDeclaredField("instance");
		locales.setAccessible(true);
		locales.set(null, null);

		// setup(saved) hands the bundle to the new activity; even with saved state, the missing
		// session leads to result 999 and finishing.
		MainMenuManagerActivity restored = Robolectric.buildActivity(MainMenuManagerActivity.class).setup(saved).get();
		assertEquals(999, shadowOf(restored).getResultCode());
		assertTrue(restored.isFinishing());
	}
}
