package com.evremex.telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.TelsaNixServer;

/**
 * Drives the app as a user does, against the stand-in web service on this machine: the server
 * address goes into the app's own setting, and started activities are followed by their intents.
 */
public final class AppDriver {
	public final TelsaNixServer server;

	private AppDriver(TelsaNixServer server) {
		this.server = server;
	}

	/** Starts a fresh stand-in server and points the app's server setting at it. */
	public static AppDriver start() throws Exception {
		if (TelsaNixClient.activity != null) {
			// reset() reads strings through the last Main; before the first one the state is new.
			TelsaNixClient.reset();
		}
		TelsaNixServer server = TelsaNixServer.start(0);
		prefs().edit().clear().putString("pref_server", server.url()).commit();
		return new AppDriver(server);
	}

	public static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE);
	}

	public void stop() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; the app's workers are real threads. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity to start another one, checks its class and starts it from its intent. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types the credentials into Main and taps Sign In. */
	public static void typeLogin(Main main, String user, String password, String company) {
		((EditText) main.findViewById(R.id.txtUsername)).setText(user);
		((EditText) main.findViewById(R.id.txtPassword)).setText(password);
		((EditText) main.findViewById(R.id.txtCompany)).setText(company);
		main.findViewById(R.id.btnLogin).performClick();
	}

	/** Signs in from a new Main and returns the main menu it opens. */
	public MainMenuManagerActivity signIn(String user, String password, String company) {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		typeLogin(main, user, password, company);
		MainMenuManagerActivity menu = follow(main, MainMenuManagerActivity.class);
		assertNotNull(menu);
		return menu;
	}

	public MainMenuManagerActivity signIn() {
		return signIn("apuser", "Welcome1", "VRE");
	}

	public static String buttonText(Activity activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}
}
