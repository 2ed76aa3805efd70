/*
 * Robolectric tests of signing in on Main, each driven through an AppDriver rule whose server
 * records every call and its parameters. A good sign-in is checked on what the menu activity then
 * shows: the feature list with its sections and the first row of the invoice dashboard. Failed
 * sign-ins are checked on the alert dialog or toast they leave and on the server's call record.
 * Saved logins and the single sign-on setting are checked across a second start of Main and a
 * pause and resume. Server replies arrive asynchronously, so tests wait with waitUntil or follow
 * before reading a dialog or the next screen.
 */
package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.rowText;
import static com.evremex.telsanix.AppDriver.task;
import static com.evremex.telsanix.AppDriver.text;
import static com.evremex.telsanix.AppDriver.typeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.InvoiceDashboardFragment;
import app.ui.MenuItem2;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * A JUnit rule on an instance field, so each test method gets a fresh AppDriver; app.server
	 * below belongs to it.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void signInOpensTheMenuWithTheServersFeaturesAndTheInvoiceCounts() {
		MainMenuManagerActivity menu = app.signIn();

		StringBuilder shown = new StringBuilder();
		// Headers are written as "[title] " and features as "id ", so one string comparison checks
		// both the order of the items and the section each falls under.
		for (MenuItem2 item : TelsaNixClient.viewList) {
			shown.append(item.isHeader ? "[" + item.sectionTitle + "] " : item.id + " ");
		}
		assertEquals("[Accounts Payable] InvoiceSummary [Procurement] POSummary POReceive [Shopping] Shopping_Marketplace "
				+ "Shopping_Requests Shopping_Orders [Reports] Reports_Spend [Account] Logout ", shown.toString());

		// The cast fails the test unless the fragment task(menu) returns is an
		// InvoiceDashboardFragment.
		InvoiceDashboardFragment dashboard = (InvoiceDashboardFragment) task(menu);
		// Row 0 is the first status row of the dashboard list; both its name and its count are
		// compared as shown text.
		assertEquals("Pending Approval", rowText(dashboard.getListView(), 0, R.id.txtStatusName));
		assertEquals("53", rowText(dashboard.getListView(), 0, R.id.txtStatusCount));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		typeLogin(main, "apuser", "wrong", "VRE");
		// The reply to the sign-in comes back asynchronously, so the test waits for a dialog to
		// exist; reading getLatestAlertDialog() at once could give null.
		app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Invalid username or password.", shadowOf(dialog).getMessage().toString());
		// After the refusal the button must read Sign In and be enabled, so the user can try
		// again.
		assertEquals("Sign In", text(main, R.id.btnLogin));
		assertTrue(main.findViewById(R.id.btnLogin).isEnabled());
	}

	@Test
	public void unknownCompanyAndEmptyFieldsAreRefusedBeforeSigningIn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		typeLogin(main, "apuser", "Welcome1", "NOSUCH");
		app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("valid company alias"));

		// These three attempts each leave one field empty and are answered by a toast with no
		// waiting, so the latest toast is read right after each one.
		typeLogin(main, "", "Welcome1", "VRE");
		assertEquals("Username is required.", ShadowToast.getTextOfLatestToast());
		typeLogin(main, "apuser", "", "VRE");
		assertEquals("Password is required.", ShadowToast.getTextOfLatestToast());
		typeLogin(main, "apuser", "Welcome1", "");
		assertEquals("Company name is required.", ShadowToast.getTextOfLatestToast());
		// The NOSUCH attempt had all fields filled, yet no call reached the server, so the company
		// alias was refused on the device.
		assertTrue(app.server.calls().isEmpty());
	}

	@Test
	public void savedLoginFillsTheFieldsOnTheNextStart() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((CheckBox) main.findViewById(R.id.chkSaveLogin)).setChecked(true);
		// The save box was checked just before this, so the login is stored when the sign-in goes
		// through.
		typeLogin(main, "apuser", "Welcome1", "VRE");
		app.follow(main, MainMenuManagerActivity.class);
		// The stored password must not equal the typed one, yet the next start must still show
		// "Welcome1", as checked below.
		assertNotEquals("Welcome1", AppDriver.prefs().getString("password", ""));

		// A second Main in the same test reads the same preferences, so its fields must come up
		// filled and the box checked.
		Main next = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("apuser", ((EditText) next.findViewById(R.id.txtUsername)).getText().toString());
		assertEquals("Welcome1", ((EditText) next.findViewById(R.id.txtPassword)).getText().toString());
		assertEquals("VRE", ((EditText) next.findViewById(R.id.txtCompany)).getText().toString());
		assertTrue(((CheckBox) next.findViewById(R.id.chkSaveLogin)).isChecked());
	}

	@Test
	public void singleSignOnTurnedOnInSettingsIsSentWithTheRequests() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// Until single sign-on is turned on in the settings, its check box on the sign-in screen
		// is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.chkSSO).getVisibility());

		shadowOf(main).clickMenuItem(R.id.itmSettings);
		SettingsScreen settings = app.follow(main, SettingsScreen.class);
		settings.findViewById(R.id.chkPrefSSO).performClick();
		// Pausing and resuming Main gives it the chance to pick up the changed setting; the
		// visibility check below depends on this.
		controller.pause().resume();

		assertEquals(View.VISIBLE, main.findViewById(R.id.chkSSO).getVisibility());
		assertTrue(((CheckBox) main.findViewById(R.id.chkSSO)).isChecked());
		typeLogin(main, "apuser", "Welcome1", "VRE");
		app.follow(main, MainMenuManagerActivity.class);
		// Both calls made by the sign-in must carry useSSO=Y, read from the server's record of the
		// last parameters of each method.
		assertEquals("Y", app.server.lastParams("GetDashboardViews").get("useSSO"));
		assertEquals("Y", app.server.lastParams("GetDashboardData").get("useSSO"));
	}

	@Test
	public void enterMovesOnToTheNextField() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View username = main.findViewById(R.id.txtUsername);
		username.requestFocus();
		// Enter pressed in the focused username field must move the focus to the password field.
		username.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(main.findViewById(R.id.txtPassword).isFocused());
	}
}
