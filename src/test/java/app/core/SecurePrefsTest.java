/*
 * Checks that SecurePrefs writes the password to shared preferences in a changed form and the
 * username as typed. It also checks that a fresh singleton, built after the old one is discarded,
 * reads the password back in plain form.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

	@Test
	public void passwordIsStoredEncryptedAndReadBackByANewInstance() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Points the static prefs field at the activity's preference file, so the raw stored
		// values can be read straight from it below.
		SecurePrefs.prefs = activity.getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE);
		SecurePrefs.getInstance(activity).putString("password", "s3cret!");
		SecurePrefs.getInstance(activity).putString("username", "alice");

		// The stored password must differ from what was typed, while the username below is kept as
		// typed.
		assertNotEquals("s3cret!", SecurePrefs.prefs.getString("password", ""));
		assertEquals("alice", SecurePrefs.prefs.getString("username", ""));

		// Clearing the private singleton through reflection forces getInstance to build a new
		// object, so the read below cannot rely on anything the first instance held in memory.
		Field instance = SecurePrefs.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertEquals("s3cret!", SecurePrefs.getInstance(activity).getString("password"));
	}
}
