/*
 * A WebViewClient whose constructor keeps nothing from the activity it is given.
 */
package app.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evremex.telsanix.MainMenuManagerActivity;

/**
 * Keeps link navigation inside the menu activity's WebView.
 */
public class AppWebViewClient extends WebViewClient {
    public AppWebViewClient(MainMenuManagerActivity activity) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself rather than handing it to another
        // app.
        return false;
    }
}
