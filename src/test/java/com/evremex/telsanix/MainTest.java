/*
 * Checks with Robolectric that the sign-in activity, once fully set up, shows the login form, the
 * version name and an analytics hit already sent.
 */
package com.evremex.telsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startsWithTheLoginFormAndTheVersionName() {
		// setup() runs the whole create, start and resume sequence, so anything sent while the
		// screen starts is recorded before the checks run.
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals("Sign In", ((Button) main.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtUsername).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtPassword).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtCompany).getVisibility());
		assertEquals("1.0", ((TextView) main.findViewById(R.id.txtVersionName)).getText().toString());
		// Only a count above zero is checked, so any hit sent during setup satisfies it; the
		// tracker is reached through a static field of TelsaNixClient.
		assertTrue(TelsaNixClient.analyticsTracker.sent.size() > 0);
	}
}
