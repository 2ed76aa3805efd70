package app.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evremex.telsanix.MainMenuManagerActivity;

/**
 * Keeps link navigation inside the menu activity's WebView.
 */
public class AppWebViewClient extends WebViewClient {
    private MainMenuManagerActivity activity;

    public AppWebViewClient(MainMenuManagerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
