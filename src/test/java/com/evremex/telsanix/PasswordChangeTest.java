/*
 * Covers the password change that a sign-in as newhire forces: the screen's prompt, local checks
 * shown as toasts, the mismatch and server-refusal dialogs, and a successful change that stores
 * the new password and goes on to the menu. signInAsNewHire starts each case from a fresh login
 * activity kept in main, so its username field can be checked after the change. The count of
 * recorded server calls shows which submissions reach the server.
 */
package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.message;
import static com.evremex.telsanix.AppDriver.text;
import static com.evremex.telsanix.AppDriver.typeLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.SecurePrefs;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
	@Rule
	public final AppDriver app = new AppDriver();
	private Main main;

	/** Signs in as the user who must change the password; the change screen opens instead of the menu. */
	private PasswordChangeScreen signInAsNewHire() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		typeLogin(main, "newhire", "Temp2024", "GLB");
		// The change screen is started in place of the menu, and this returns it.
		return app.follow(main, PasswordChangeScreen.class);
	}

	private static void submit(PasswordChangeScreen screen, String old, String next, String confirm) {
		((EditText) screen.findViewById(R.id.txtOldPwd)).setText(old);
		((EditText) screen.findViewById(R.id.txtNewPwd)).setText(next);
		((EditText) screen.findViewById(R.id.txtConfPwd)).setText(confirm);
		// All three fields are set before one click, so each submission replaces every earlier
		// entry.
		screen.findViewById(R.id.btnSubmit).performClick();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test unless the newest dialog carries the change-error title, so no other
		// dialog is taken by mistake.
		assertEquals("Change Password Error", shadowOf(dialog).getTitle().toString());
		return message(dialog);
	}

	@Test
	public void requiredChangeOpensAfterSignInAndTheNewPasswordIsKept() {
		PasswordChangeScreen screen = signInAsNewHire();
		assertEquals("User newhire, your system admin has requested you to change your password.", text(screen, R.id.txtErr));

		submit(screen, "Temp2024", "Spring2025", "Spring2025");
		app.follow(screen, MainMenuManagerActivity.class);
		assertTrue(screen.isFinishing());
		// The server received the new value under newPassword, and SecurePrefs now holds the same
		// value.
		assertEquals("Spring2025", app.server.lastParams("SaveChangePassword").get("newPassword"));
		assertEquals("Spring2025", SecurePrefs.getInstance(screen).getString("password"));
		// The login activity kept in main still shows the user name after the change.
		assertEquals("newhire", main.usernameField.getText().toString());

		// Signing in with the new password shows the server now accepts it; the old one then draws
		// the invalid-credentials dialog.
		app.signIn("newhire", "Spring2025", "GLB");
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		typeLogin(again, "newhire", "Temp2024", "GLB");
		// Login finishes asynchronously, so the test waits for the dialog before reading it.
		app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Invalid username or password.", message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void wrongEntriesAndARefusedChangeShowTheirMessagesAndKeepTheScreen() {
		PasswordChangeScreen screen = signInAsNewHire();
		// This baseline shows that none of the local checks below send anything to the server.
		int calls = app.server.calls().size();
		submit(screen, "", "Spring2025", "Spring2025");
		assertEquals("Old password cannot be empty.", ShadowToast.getTextOfLatestToast());
		submit(screen, "Temp2024", "", "Spring2025");
		assertEquals("New password cannot be empty.", ShadowToast.getTextOfLatestToast());
		submit(screen, "Temp2024", "Spring2025", "");
		assertEquals("Confirm password cannot be empty.", ShadowToast.getTextOfLatestToast());
		submit(screen, "Temp2024", "Temp2024", "Temp2024");
		assertEquals("New password cannot be the same as the old password.", ShadowToast.getTextOfLatestToast());
		// Empty fields and a reused password only show toasts; no dialog opens before the mismatch
		// case.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		submit(screen, "Temp2024", "Spring2025", "Spring2026");
		assertEquals("Your new and confirm passwords do not match.", dialogMessage());
		// A mismatch clears the entries, the old password included, without calling the server.
		assertEquals("", text(screen, R.id.txtOldPwd));
		assertEquals(calls, app.server.calls().size());

		// the server refuses a wrong current password; the screen clears and can be used again
		submit(screen, "Wrong2024", "Spring2025", "Spring2025");
		// The submit button's text returning to Submit marks that the server's reply was handled,
		// so the dialog can be read.
		app.waitUntil(() -> text(screen, R.id.btnSubmit).equals("Submit"));
		assertEquals("The current password is incorrect.", dialogMessage());
		assertTrue(screen.findViewById(R.id.btnSubmit).isEnabled());
		assertEquals("", text(screen, R.id.txtNewPwd));
		// A refusal starts no activity, while lastParams confirms the request was sent.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNotNull(app.server.lastParams("SaveChangePassword"));
	}
}
