/*
 * Hosts a WebView that opens a server link after rewriting it with the session's server base and
 * credentials, with header buttons for tasks, back page, cart and reload. onCreateView must run
 * first: it checks the login, rewrites linkUrl, finds the views and posts the first load. The
 * rewrite mode comes from TelsaNixClient.useSso. Plain links are either wrapped in an SSOAction.do
 * request with the link as RelayState, or get the base put in front and credentials added after.
 * javascript: links instead have $BaseURL$ and $UserCredentials$ placeholders filled in. loadLink
 * repeats the rewrite for later links, and every page load is posted to the WebView.
 */
package app.core;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.telsanix.TelsaNixClient;
import com.evremex.telsanix.R;
import com.evremex.telsanix.web.MarketplaceJSInterface;

import java.net.URLEncoder;

import app.ui.LocaleManager;
import app.web.AppWebViewClient;

public class WebLinkFragment extends Fragment {
    private LocaleManager labels;
    public TelsaNixClient session;
    private Button backTasksButton;
    private Button backPageButton;
    private Button cartButton;
    private WebView webView;
    private TextView cartCountText;
    private ImageView headerLogo;
    private ImageView loadingDot1;
    private ImageView loadingDot2;
    private ImageView loadingDot3;
    /**
     * Must hold the raw link before onCreateView runs; onCreateView replaces it with the rewritten
     * form, which reloadWithLoading reuses.
     */
    public String linkUrl;
    private boolean ready;
    /**
     * Empty means openCart calls the page's goToCartMobile script instead of loading a URL.
     */
    public String cartUrl;
    /**
     * Target of the back-page button; while it is empty the button does nothing.
     */
    private String pendingUrl;
    public boolean enabled;
    public LinearLayout loadingLayout;
    public LinearLayout browserLayout;

    public WebLinkFragment() {
        this.ready = true;
        this.cartUrl = "";
        this.pendingUrl = "";
        this.enabled = true;
        this.linkUrl = "";
    }

    private void backToTasks() {
        TelsaNixClient.menuActivity.toggleMenuPanel();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.labels = LocaleManager.getInstance();
    }

    /**
     * This and the two button toggles below post to the UI thread, so callers on other threads can
     * use them.
     */
    public void setCartCount(final String cartCount) {
        TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebLinkFragment.this.cartCountText.setText(cartCount);
            }
        });
    }

    public void hideBackButton() {
        TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebLinkFragment.this.backPageButton.setVisibility(View.GONE);
            }
        });
    }

    public void showBackButton() {
        TelsaNixClient.menuActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebLinkFragment.this.backPageButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.session = TelsaNixClient.getInstance();
        if (!TelsaNixClient.isLoggedIn()) {
            TelsaNixClient.menuActivity.setResult(999);
            TelsaNixClient.menuActivity.finish();
            return null;
        }
        // Inject the server base and user credentials into the link, through SSO when enabled
        if (TelsaNixClient.useSso) {
            // A plain link is URL-encoded whole into RelayState: a relative link a/b?x=1 ends up
            // after RelayState= as a%2Fb%3Fx%3D1.
            if (!this.linkUrl.startsWith("javascript")) {
                this.linkUrl = String.valueOf(TelsaNixClient.getServerBase()) + "SSOAction.do?user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias()) + "&RelayState=" + URLEncoder.encode(this.linkUrl);
            } else if (this.linkUrl.indexOf("$BaseURL$") > -1 && this.linkUrl.indexOf("$UserCredentials$") > -1) {
                final int base = this.linkUrl.indexOf("$BaseURL$") + "$BaseURL$".length();
                final int credStart = this.linkUrl.indexOf("$UserCredentials$");
                final String baseUrl = this.linkUrl.substring(base, credStart);
                this.linkUrl = this.linkUrl.replace(baseUrl, "' + encodeURIComponent('" + URLEncoder.encode(baseUrl) + "') + '");
                this.linkUrl = this.linkUrl.replace("$BaseURL$", String.valueOf(TelsaNixClient.getServerBase()) + "SSOAction.do?user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias()) + "&RelayState=");
                this.linkUrl = this.linkUrl.replace("$UserCredentials$", "");
            }
        } else {
            if (!this.linkUrl.startsWith("javascript")) {
                // Credentials are added starting with &, right after the link text.
                this.linkUrl = String.valueOf(TelsaNixClient.getServerBase()) + this.linkUrl + "&user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias());
            }
            // Runs for every link in this mode, so placeholders are filled whether or not the
            // prefix was added.
            this.linkUrl = this.linkUrl.replace("$UserCredentials$", "&user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias()));
            this.linkUrl = this.linkUrl.replace("$BaseURL$", TelsaNixClient.getServerBase());
        }
        // Clears the dashboard's shared lists, so the dashboard must rebuild them when it creates
        // its view again.
        TelsaNixClient.poDashboardItems.clear();
        TelsaNixClient.filters.clear();
        TelsaNixClient.selectedNoteIndex = -1;
        final View ret = inflater.inflate(R.layout.web_link_screen, container, false);
        this.backTasksButton = (Button) ret.findViewById(R.id.btnBackTasks);
        this.backPageButton = (Button) ret.findViewById(R.id.btnBackPage);
        this.cartButton = (Button) ret.findViewById(R.id.btnCart);
        this.webView = (WebView) ret.findViewById(R.id.webview);
        this.loadingLayout = (LinearLayout) ret.findViewById(R.id.loadingLayout);
        this.browserLayout = (LinearLayout) ret.findViewById(R.id.browserLayout);
        this.cartCountText = (TextView) ret.findViewById(R.id.txtCartCount);
        this.headerLogo = (ImageView) ret.findViewById(R.id.imgHeaderLogo);
        this.loadingDot1 = (ImageView) ret.findViewById(R.id.loading_1);
        this.loadingDot2 = (ImageView) ret.findViewById(R.id.loading_2);
        this.loadingDot3 = (ImageView) ret.findViewById(R.id.loading_3);
        // Every new view starts the WebView with an empty cookie store; the rewritten link carries
        // the login instead.
        CookieSyncManager.createInstance(TelsaNixClient.menuActivity.getApplicationContext());
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        this.webView.setWebViewClient(new AppWebViewClient(TelsaNixClient.menuActivity));
        // Page scripts reach the bridge, bound to this fragment, under the name apphandler1.
        this.webView.addJavascriptInterface(new MarketplaceJSInterface(this), "apphandler1");
        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        final WebView web = this.webView;
        this.backTasksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WebLinkFragment.this.backToTasks();
            }
        });
        this.backPageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WebLinkFragment.this.reloadUrl();
            }
        });
        this.cartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WebLinkFragment.this.openCart();
            }
        });
        this.cartCountText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WebLinkFragment.this.openCart();
            }
        });
        this.headerLogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                WebLinkFragment.this.reloadWithLoading();
            }
        });
        // Company aliases with one particular prefix get a different header logo. It is sized 100
        // by 20 dp with a 10 dp top margin, converted to pixels for the screen density.
        if (TelsaNixClient.getCompanyAlias().toUpperCase().startsWith("ACME")) {
            this.headerLogo.setBackground(this.getResources().getDrawable(R.drawable.cbre_logo));
            final ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) this.headerLogo.getLayoutParams();
            mp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources().getDisplayMetrics());
            mp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
            mp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics()), 0, 0);
            this.headerLogo.setLayoutParams(mp);
        }
        // Alpha 1 of 255 makes the background nearly transparent, so the loading layout behind it
        // shows until the page paints.
        this.webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        try {
            // Remote content debugging exists only from KitKat on; any exception in this block is
            // ignored and setup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final ApplicationInfo appInfo = TelsaNixClient.menuActivity.getApplicationInfo();
                final int appFlags = appInfo.flags;
                TelsaNixClient.menuActivity.getPackageManager().getApplicationInfo("com.evremex.telsanix", 0);
                // Debuggable builds allow remote WebView debugging
                if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                if (TelsaNixClient.getUserId().equals("demo_user")) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }
        } catch (Exception ex) {}
        ((Animatable) this.loadingDot1.getDrawable()).start();
        ((Animatable) this.loadingDot2.getDrawable()).start();
        ((Animatable) this.loadingDot3.getDrawable()).start();
        // Posted so it runs once the view is attached. JavaScript is enabled before the first load
        // because javascript: links and the scripts called by openCart and reloadWithLoading need
        // it.
        this.webView.post(new Runnable() {
            public void run() {
                final WebSettings webSettings = web.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSavePassword(true);
                webSettings.setSaveFormData(true);
                web.loadUrl(WebLinkFragment.this.linkUrl);
            }
        });
        return ret;
    }

    public void setPendingUrl(final String url) {
        this.pendingUrl = url;
    }

    /**
     * Loads the stored pending URL exactly as given, without the credential rewrite that loadLink
     * applies.
     */
    private void reloadUrl() {
        if (this.pendingUrl != null & !this.pendingUrl.equals("")) {
            final WebView web = this.webView;
            final String pendingUrl = this.pendingUrl;
            Runnable runOut;
            runOut = new Runnable() {
                public void run() {
                    web.loadUrl(pendingUrl);
                }
            };
            this.webView.post(runOut);
        }
    }

    /**
     * Both loads go in one posted task, so the page's loadingScreen script is requested before the
     * original rewritten link is loaded again.
     */
    private void reloadWithLoading() {
        final WebView web = this.webView;
        Runnable runOut;
        runOut = new Runnable() {
            public void run() {
                web.loadUrl("javascript:loadingScreen();");
                web.loadUrl(WebLinkFragment.this.linkUrl);
            }
        };
        this.webView.post(runOut);
    }

    /**
     * cartUrl is read when the task runs, not when it is posted.
     */
    private void openCart() {
        final WebView web = this.webView;
        Runnable runOut;
        if (this.cartUrl.equals("")) {
            runOut = new Runnable() {
                public void run() {
                    web.loadUrl("javascript:goToCartMobile();");
                }
            };
        } else {
            runOut = new Runnable() {
                public void run() {
                    web.loadUrl(WebLinkFragment.this.cartUrl);
                }
            };
        }
        this.webView.post(runOut);
    }

    /**
     * Returns 0 after stepping back in the WebView history, and -1 when there is no history, so
     * callers can tell whether the back press was used.
     */
    public int goBackInPage() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return 0;
        }
        return -1;
    }

    /**
     * Applies the onCreateView rewrite to a new link but leaves linkUrl alone, so
     * reloadWithLoading still returns to the first page.
     */
    public void loadLink(final String link) {
        String finalUrl = link;
        if (TelsaNixClient.useSso) {
            if (!link.startsWith("javascript")) {
                finalUrl = String.valueOf(TelsaNixClient.getServerBase()) + "SSOAction.do?user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias()) + "&RelayState=" + URLEncoder.encode(link);
            } else {
                // Unlike onCreateView, a javascript link missing one placeholder still has
                // $BaseURL$ replaced with the SSO prefix and $UserCredentials$ removed; only the
                // relay-target substitution needs both.
                String baseUrl = "";
                if (link.indexOf("$BaseURL$") > -1 && link.indexOf("$UserCredentials$") > -1) {
                    baseUrl = link.substring(link.indexOf("$BaseURL$") + "$BaseURL$".length(), link.indexOf("$UserCredentials$"));
                    finalUrl = link.replace(baseUrl, "' + encodeURIComponent('" + URLEncoder.encode(baseUrl) + "') + '");
                }
                finalUrl = finalUrl.replace("$BaseURL$", String.valueOf(TelsaNixClient.getServerBase()) + "SSOAction.do?user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias()) + "&RelayState=");
                finalUrl = finalUrl.replace("$UserCredentials$", "");
            }
        } else {
            if (!link.startsWith("javascript")) {
                finalUrl = String.valueOf(TelsaNixClient.getServerBase()) + link + "&user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias());
            }
            // As in onCreateView, placeholders are filled for plain and javascript links alike.
            finalUrl = finalUrl.replace("$UserCredentials$", "&user=" + URLEncoder.encode(TelsaNixClient.getUserId()) + "&j_password=" + URLEncoder.encode(TelsaNixClient.getPassword()) + "&company=" + URLEncoder.encode(TelsaNixClient.getCompanyAlias()));
            finalUrl = finalUrl.replace("$BaseURL$", TelsaNixClient.getServerBase());
        }
        // The load is posted to the WebView, so this method may be called from any thread.
        final WebView web = this.webView;
        final String currentUrl = finalUrl;
        Runnable runOut;
        runOut = new Runnable() {
            public void run() {
                web.loadUrl(currentUrl);
            }
        };
        this.webView.post(runOut);
    }
}
