/*
 * Robolectric tests of the fragment that shows the server's web pages for menu features in a
 * WebView. Each test signs in through signIn, which sets the pref_SSO preference first and waits
 * for the first dashboard, then opens features with tap and reads the last URL the WebView loaded
 * from its shadow. base is taken from the server's URL after sign-in, so expected URLs follow
 * whatever port it runs on. The tests cover plain and single sign-on URLs, javascript: items
 * loaded into a page already shown, and the calls the page makes back through the javascript
 * bridge.
 */
package com.evremex.telsanix;

import static com.evremex.telsanix.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.WebLinkFragment;
import com.evremex.telsanix.web.MarketplaceJSInterface;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {
	/**
	 * Appended after mobile=Y on plain links; these are the credentials app.signIn() is expected
	 * to use (apuser, company VRE).
	 */
	private static final String CREDENTIALS = "&user=apuser&j_password=Welcome1&company=VRE";
	/**
	 * Prefix of single sign-on URLs; the page path follows RelayState, percent-encoded, so
	 * "marketplace/Shop.do?mobile=Y" becomes "marketplace%2FShop.do%3Fmobile%3DY".
	 */
	private static final String SSO = "SSOAction.do?user=apuser&j_password=Welcome1&company=VRE&RelayState=";

	@Rule
	public final AppDriver app = new AppDriver();
	private MainMenuManagerActivity menu;
	private String base;

	/** Signs in (with single sign-on turned on in the settings or not) and waits for the first dashboard. */
	private void signIn(boolean sso) {
		// Written with commit before app.signIn(), so the setting is in place when the sign-in
		// runs.
		AppDriver.prefs().edit().putBoolean("pref_SSO", sso).commit();
		menu = app.signIn();
		// The Summary text marks the first dashboard as loaded; only then are features tapped.
		app.waitUntil(() -> text(menu, R.id.btnSummary).equals("Summary"));
		base = app.server.url() + "/telsanix/";
	}

	private WebLinkFragment tap(String feature) {
		return app.openFeature(menu, feature, WebLinkFragment.class);
	}

	private static WebView page(WebLinkFragment web) {
		return (WebView) web.getView().findViewById(R.id.webview);
	}

	private static String loaded(WebLinkFragment web) {
		// This includes javascript: URLs, which is how loading into a page already shown is
		// checked.
		return shadowOf(page(web)).getLastLoadedUrl();
	}

	private void click(WebLinkFragment web, int id) {
		web.getView().findViewById(id).performClick();
		// app.idle() is called so the work the click posted has run before the test reads the
		// loaded URL.
		app.idle();
	}

	@Test
	public void webItemsOpenTheServersPageWithTheUsersCredentials() {
		signIn(false);
		WebLinkFragment marketplace = tap("Shopping_Marketplace");
		assertEquals(base + "marketplace/Shop.do?mobile=Y" + CREDENTIALS, loaded(marketplace));

		// a javascript item loads into the page already shown
		assertSame(marketplace, tap("Shopping_Requests"));
		assertEquals("javascript:window.location.href='" + base + "marketplace/Requests.do?mobile=Y" + CREDENTIALS + "';",
				loaded(marketplace));

		WebLinkFragment report = tap("Reports_Spend");
		assertEquals(base + "reports/Spend.do?mobile=Y" + CREDENTIALS, loaded(report));
	}

	@Test
	public void thePagesCallsThroughTheBridgeReachTheScreen() throws Exception {
		signIn(false);
		WebLinkFragment web = tap("Shopping_Marketplace");
		String shop = loaded(web);
		// The cast fails the test unless the object the WebView holds under "apphandler1" is a
		// MarketplaceJSInterface.
		MarketplaceJSInterface bridge = (MarketplaceJSInterface) shadowOf(page(web)).getJavascriptInterface("apphandler1");
		// the page calls the bridge on the WebView's own thread, not the UI thread
		Thread js = new Thread(() -> {
			bridge.setCartCount("3");
			bridge.showBackButton();
			bridge.setPendingUrl(base + "marketplace/Item.do?id=7");
			bridge.showPage();
		});
		js.start();
		js.join();
		// The bridge calls from the other thread only change the views once their posted work
		// runs, so idle comes before the checks.
		app.idle();
		assertEquals("3", text(web.getView(), R.id.txtCartCount));
		assertEquals(View.VISIBLE, web.getView().findViewById(R.id.btnBackPage).getVisibility());
		assertEquals(View.VISIBLE, web.browserLayout.getVisibility());
		assertEquals(View.GONE, web.loadingLayout.getVisibility());

		click(web, R.id.btnBackPage);
		// The back button loads the URL the page handed over through setPendingUrl.
		assertEquals(base + "marketplace/Item.do?id=7", loaded(web));
		click(web, R.id.btnCart);
		// Before any cart URL is set, the cart button asks the page itself to go to the cart.
		assertEquals("javascript:goToCartMobile();", loaded(web));
		bridge.setCartUrl(base + "marketplace/Cart.do");
		click(web, R.id.txtCartCount);
		assertEquals(base + "marketplace/Cart.do", loaded(web));
		click(web, R.id.imgHeaderLogo);
		// The header logo returns to the first marketplace URL, kept in shop above.
		assertEquals(shop, loaded(web));

		// Called on the test thread this time, but it still needs idle before its effect shows.
		bridge.hideBackButton();
		app.idle();
		assertEquals(View.GONE, web.getView().findViewById(R.id.btnBackPage).getVisibility());
	}

	@Test
	public void withSingleSignOnLinksGoThroughTheSsoFormAndJavascriptWithoutMarkersIsLeftAsIs() {
		signIn(true);
		// In a javascript link the encoded path is wrapped again in encodeURIComponent and
		// followed by an empty string, and the credentials move into the SSO prefix.
		String requests = "javascript:window.location.href='" + base + SSO
				+ "' + encodeURIComponent('marketplace%2FRequests.do%3Fmobile%3DY') + '';";
		WebLinkFragment web = tap("Shopping_Requests");
		assertEquals(requests, loaded(web));
		tap("Shopping_Orders");
		// goToOrdersMobile() holds no link to rewrite, so it is loaded exactly as given.
		assertEquals("javascript:goToOrdersMobile();", loaded(web));
		assertEquals(base + SSO + "marketplace%2FShop.do%3Fmobile%3DY", loaded(tap("Shopping_Marketplace")));
		assertEquals(base + SSO + "reports%2FSpend.do%3Fmobile%3DY", loaded(tap("Reports_Spend")));

		// the other way round: without the markers as the first page, with them loaded into it
		app.tapFeature(menu, "InvoiceSummary");
		web = tap("Shopping_Orders");
		assertEquals("javascript:goToOrdersMobile();", loaded(web));
		tap("Shopping_Requests");
		assertEquals(requests, loaded(web));
	}
}
