/*
 * Test helper and JUnit rule that runs the app's screens in Robolectric against a TelsaNixServer
 * started for each test. evaluate resets the client's static state, starts the server, writes its
 * url into the app's preferences, and runs the test while holding the server's monitor.
 * awaitWorkers, idle and waitUntil build on each other: the UI looper is drained, then the test
 * waits, giving up the monitor, until no thread named like a worker is alive. This repeats until
 * nothing new starts. follow, signIn and the tap helpers build on waitUntil to act on screens the
 * way a user would.
 */
package com.evremex.telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.TelsaNixServer;

/**
 * Drives the app as a user does, against the stand-in web service on this machine: the server
 * address goes into the app's own setting, and started activities are followed by their intents.
 * A rule: {@code @Rule public final AppDriver app = new AppDriver();} gives each test a fresh server.
 * <p>
 * Replies come as on a device, after the screen is laid out: the test runs holding the stand-in's lock
 * (its answer() is synchronized) and lets go of it only while it waits for the app's workers to end.
 * Some workers still fill the lists behind live adapters off the UI thread and then post the refresh; a
 * layout pass in between would fail in the adapter or the ListView.
 */
public final class AppDriver implements TestRule {
	/** The names the app gives its worker threads. */
	private static final Pattern WORKER = Pattern.compile("\\w+_worker\\d?|save_note\\d");

	/**
	 * Assigned anew in each evaluate; tests read it to inspect the requests the app made.
	 */
	public TelsaNixServer server;

	@Override
	public Statement apply(Statement test, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// TelsaNixClient keeps its state in statics that outlive a test, so a test run
				// after another must clear what the earlier one left behind.
				if (TelsaNixClient.activity != null) {
					// reset() reads strings through the last Main; before the first one the state is new.
					TelsaNixClient.reset();
				}
				server = TelsaNixServer.start(0);
				// Clearing first drops anything a previous test stored; commit writes
				// synchronously, so the server url is in place before the first screen reads it.
				prefs().edit().clear().putString("pref_server", server.url()).commit();
				try {
					// The test body holds the server's monitor throughout, so the server answers
					// only while pause waits on it.
					synchronized (server) {
						test.evaluate();
					}
				} finally {
					// Runs even when the test fails, so the server is stopped only after the
					// workers it was answering have ended.
					stop();
				}
			}
		};
	}

	public static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE);
	}

	/** Stops the stand-in once the requests the app has made are answered. */
	public void stop() {
		awaitWorkers();
		server.stop();
	}

	/** Lets the stand-in answer until the app's workers have ended, the UI thread standing still; tells whether any was running. */
	public boolean awaitWorkers() {
		// A 20-second limit, so a worker that never ends fails the test rather than hanging it.
		long end = System.currentTimeMillis() + 20000;
		boolean any = false;
		// Looks at the name of every live thread in the JVM; any match with WORKER counts as the
		// app still working.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> WORKER.matcher(t.getName()).matches())) {
			any = true;
			assertTrue("the app's workers did not end", System.currentTimeMillis() < end);
			// Waiting releases the monitor, which lets the server answer the worker's request.
			pause();
		}
		return any;
	}

	/** Waits a moment, letting the stand-in answer meanwhile. */
	private void pause() {
		synchronized (server) {
			try {
				// wait gives up the monitor for at most 10 ms and takes it back before returning,
				// so the test still holds it on return.
				server.wait(10);
			} catch (InterruptedException e) {
				// pause cannot throw a checked exception, so an interrupt becomes a test failure.
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the UI thread, lets the workers it started finish, and so on until no worker was started. */
	public void idle() {
		// A finished worker posts its result to the UI thread, which may start more workers, so
		// looper and workers alternate until a round starts none.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (awaitWorkers());
	}

	/** Runs the app (see idle) until the condition holds. */
	public void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// idle runs before the first check and again after each pause, so the condition is always
		// tested on a fully settled app.
		for (idle(); !condition.getAsBoolean(); idle()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			pause();
		}
	}

	/** Waits for the activity to start another one, checks its class, and builds and loads it from its intent. */
	public <T extends Activity> ActivityController<T> followController(Activity from, Class<T> type) {
		// peek leaves the intent in place; it is taken only once the wait is over.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The started intent must name exactly the expected class, not only one assignable to it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup takes the new activity through creation to a resumed, visible state, as if the
		// system had launched it from that intent.
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		idle();
		return started;
	}

	public <T extends Activity> T follow(Activity from, Class<T> type) {
		return followController(from, type).get();
	}

	/** Hands the started screen's result back to the screen that started it, as Android does. */
	public static void returnResult(Activity caller, Activity started) {
		// Passing the started activity's own intent lets the caller match the result to the
		// request that started it.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/** Types the credentials into Main and taps Sign In. */
	public static void typeLogin(Main main, String user, String password, String company) {
		((EditText) main.findViewById(R.id.txtUsername)).setText(user);
		((EditText) main.findViewById(R.id.txtPassword)).setText(password);
		((EditText) main.findViewById(R.id.txtCompany)).setText(company);
		// The login request runs on a worker; follow then waits for the menu it leads to.
		main.findViewById(R.id.btnLogin).performClick();
	}

	/** Signs in from a new Main and returns the main menu it opens. */
	public MainMenuManagerActivity signIn(String user, String password, String company) {
		// Each sign-in builds a new Main, so no earlier login screen's state is reused.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		typeLogin(main, user, password, company);
		MainMenuManagerActivity menu = follow(main, MainMenuManagerActivity.class);
		assertNotNull(menu);
		return menu;
	}

	public MainMenuManagerActivity signIn() {
		// The default credentials the server accepts in these tests.
		return signIn("apuser", "Welcome1", "VRE");
	}

	/** The task the menu shows in its slot. */
	public static Fragment task(MainMenuManagerActivity menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.taskFragment);
	}

	/** Taps the feature's row in the menu's list as the user does. */
	public void tapFeature(MainMenuManagerActivity menu, String feature) {
		// The row position is found by matching the feature id in TelsaNixClient.viewList, in list
		// order; an id not found runs past the end and fails with an exception.
		int pos = 0;
		while (!TelsaNixClient.viewList.get(pos).id.equals(feature)) pos++;
		tapRow((ListView) menu.findViewById(R.id.lstMenus), pos);
		idle();
	}

	/** Taps the feature's row in the menu and returns the task it shows, of the class given. */
	public <T extends Fragment> T openFeature(MainMenuManagerActivity menu, String feature, Class<T> type) {
		tapFeature(menu, feature);
		assertTrue(type.isInstance(task(menu)));
		return type.cast(task(menu));
	}

	/** Row pos of the list as its adapter makes it. */
	public static View row(ListView list, int pos) {
		// With a null convertView the adapter builds a fresh row, so this works for rows scrolled
		// out of sight as well.
		return list.getAdapter().getView(pos, null, list);
	}

	public static String rowText(ListView list, int pos, int id) {
		return text(row(list, pos), id);
	}

	/** Taps row pos of the list as the user does. */
	public static void tapRow(ListView list, int pos) {
		// Clicks through the list with the row's view, position and id, so the app's item click
		// listener gets what a real tap gives.
		list.performItemClick(row(list, pos), pos, list.getAdapter().getItemId(pos));
	}

	/** The text of the text view (or button) with that id. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for a message dialog (not a progress dialog) to show and returns it. */
	public AlertDialog awaitAlert() {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is also an AlertDialog, so it is ruled out here to wait only for a
			// message dialog.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until the latest dialog (a screen's progress dialog while it loads) is closed. */
	public void awaitDialogClosed() {
		// Also true when no dialog was ever shown.
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Taps a dialog's button; the dialog hands the click on to the UI thread. */
	public void press(AlertDialog dialog, int button) {
		// idle then runs the click handler and any work it starts.
		dialog.getButton(button).performClick();
		idle();
	}
}
