/*
 * Bridges calls from the web page to its WebLinkFragment. Most methods pass straight through to
 * the fragment. Only showPage changes views, so it posts its work to the menu activity's UI
 * thread.
 */
package com.evremex.telsanix.web;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.evremex.telsanix.TelsaNixClient;

import app.core.WebLinkFragment;

/**
 * Exposed to the web page as "apphandler1"; forwards the page's calls to its WebLinkFragment.
 */
public class MarketplaceJSInterface {
    /**
     * Fixed at construction; every bridge call acts on this one fragment.
     */
    private WebLinkFragment fragment;

    public MarketplaceJSInterface(WebLinkFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Bridge methods are invoked from a thread the WebView owns, not from the UI thread; these
     * pass-through calls do not switch threads.
     */
    @JavascriptInterface
    public void setCartCount(String cartCount) {
        fragment.setCartCount(cartCount);
    }

    @JavascriptInterface
    public void showBackButton() {
        fragment.showBackButton();
    }

    @JavascriptInterface
    public void hideBackButton() {
        fragment.hideBackButton();
    }

    @JavascriptInterface
    public void setPendingUrl(String url) {
        fragment.setPendingUrl(url);
    }

    @JavascriptInterface
    public void setCartUrl(String url) {
        // Stored straight into the fragment's field instead of going through a method.
        fragment.cartUrl = url;
    }

    @JavascriptInterface
    public void showPage() {
        // The layout changes must run on the UI thread, so they are posted through
        // TelsaNixClient.menuActivity.
        TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
                fragment.loadingLayout.setVisibility(View.GONE);
                fragment.browserLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
