/*
 * Talks to a SOAP web service for invoice and purchase-order approval. Each public call sets the
 * operation name, builds an envelope in one shared static string, posts it with a shared
 * HttpClient, and passes the reply body to a ResponseParser that fills shared static lists.
 * Problems are reported through static screen references. Login picks the server from the company
 * alias and stores the credentials that every later request carries. Calls expect initWithActivity
 * first, then login or loginWithViews, then data calls; reset ends the session. Parser results use
 * one convention: 0 success, -10 server failure, -12 server unavailable, -9 unreadable reply.
 */
package com.evremex.telsanix;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import analytics.Analytics;
import analytics.AnalyticsExceptionEvent;
import analytics.AnalyticsTracker;
import analytics.EventBuilder;

import app.core.InvoiceDashboardFragment;
import app.core.PoDashboardFragment;
import app.core.PoReceiveDashFragment;


import app.ui.AccountEntry;
import app.ui.Approver;
import app.ui.AttachmentItem;
import app.ui.Balance;
import app.ui.DashboardItem;
import app.ui.FilterAdapter;
import app.ui.FilterItem;
import app.ui.InstanceOption;
import app.ui.InvoiceDetail;
import app.ui.InvoiceItem;
import app.ui.InvoiceStatus;
import app.ui.LocaleManager;
import app.ui.MenuItem2;
import app.ui.NoteItem;
import app.ui.PoDetail;
import app.ui.ReferenceEntry;
import app.ui.SelectOption;
import app.ui.StatusLogItem;
import app.ui.StringResponseHandler;

import app.telsanix.response.ResponseParser;

/**
 * All state is static, so every screen shares the same lists, credentials and request buffers. The
 * private constructor runs only through getInstance. The single instance matters for its
 * constructor's side effects and for getInvoiceImage, which is the only instance-level service
 * call. requestXml, httpPost, soapMethod and lastResponse are single shared fields, so two service
 * calls must never run at the same time, or the parameters and reply of one request would mix into
 * the other.
 */
public final class TelsaNixClient {
    /**
     * Shared adapter for whichever screen edits the filters list; the request code here reads only
     * filters itself, not this adapter.
     */
    public static FilterAdapter filterAdapter;

    /**
     * Screen references used to report errors and to trigger redraws after a load. Each service
     * method calls its own screen without a null check, so the matching screen must be assigned
     * before that method can reach an error or refresh branch. For example, getPoList needs
     * poListScreen and getInvoiceImage needs invoiceImageScreen.
     */
    public static InvoiceDashboardFragment invoiceDashboardScreen;
    public static PoDashboardFragment poDashboardScreen;
    public static PoReceiveDashFragment poReceiveScreen;

    /**
     * The main activity. addRequestHeaders reads the package info from it on every request, and
     * both login methods report every outcome through its showLoginError. It must therefore be
     * set, normally through initWithActivity, before any request is built.
     */
    public static Main activity;
    public static InvoiceListScreen invoiceListScreen;
    public static InvoiceEditScreen invoiceEditScreen;
    public static InvoiceImageScreen invoiceImageScreen;

    public static InvoiceHistoryScreen invoiceHistoryScreen;
    public static InvoiceAllocListScreen invoiceAllocScreen;

    public static POReceiveListScreen poReceiveListScreen;
    public static POListScreen poListScreen;
    public static POEditScreen poEditScreen;
    public static POHistoryScreen poHistoryScreen;

    /**
     * Fetched in reset, where its cache is cleared together with the rest of the session state.
     */
    private static LocaleManager localeManager;

    /**
     * Set by resolveEndpoint during login. Every request posts to this address and also sends it
     * as the SOAPAction header. getServerBase derives the service root from it, so it is null
     * until the first login resolves an alias.
     */
    private static String endpointUrl;
    /**
     * Sent as plain envelope parameters on every request. The login methods set them,
     * changePassword replaces password after a successful change, and reset blanks all three to
     * empty strings.
     */
    private static String userId, password, compAlias;

    /**
     * Created in the constructor only if activity was already set. The login methods send an event
     * through it for every parsed outcome except a successful loginWithViews, so it must exist
     * before a login reply is parsed.
     */
    public static AnalyticsTracker analyticsTracker;

    /**
     * Cleared at the start of each login and by reset. It is set to true by most successful
     * parses; callers read it through isLoggedIn.
     */
    private static boolean loggedIn;

    public static MainMenuManagerActivity menuActivity;
    /**
     * dashboardViews and viewList are filled by loginWithViews from one reply. reset replaces both
     * with new empty lists.
     */
    public static ArrayList<SelectOption> dashboardViews;
    public static ArrayList<MenuItem2> viewList;
    /**
     * Result lists shared with the screens. Service methods clear these in place rather than
     * replacing them, except when a list is null. An adapter that holds the same list object
     * therefore sees the new rows after a reload, without being handed a new reference.
     */
    public static ArrayList<InvoiceStatus> invoiceDashboardItems = new ArrayList<InvoiceStatus>();
    public static ArrayList<InvoiceStatus> poDashboardItems = new  ArrayList<InvoiceStatus>();
    public static ArrayList<InstanceOption> instanceList = new ArrayList<InstanceOption>();
    public static ArrayList<InvoiceItem> invoiceSummaries = new ArrayList<InvoiceItem>();
    public static ArrayList<DashboardItem> purchaseOrders = new ArrayList<DashboardItem>();
    public static ArrayList<FilterItem> filters = new ArrayList<FilterItem>();
    public static ArrayList<InvoiceStatus> statusChoices = new ArrayList<InvoiceStatus>();
    public static ArrayList<AttachmentItem> invoiceImages = new ArrayList<AttachmentItem>();
    public static ArrayList<Balance> invoiceHistory = new ArrayList<Balance>();
    public static ArrayList<StatusLogItem> poHistory = new ArrayList<StatusLogItem>();
    public static ArrayList<AccountEntry> invoiceAcctEntries = new ArrayList<>();
    public static ArrayList<PoDetail> poDetails = new ArrayList<PoDetail>();
    public static ArrayList<InvoiceDetail> poReceiveItems = new ArrayList<InvoiceDetail>();
    public static ArrayList<Approver> nextApprovers = new ArrayList<Approver>();
    public static ArrayList<NoteItem> notes = new ArrayList<NoteItem>();

    /**
     * Selection indexes into the lists above, where -1 means nothing is selected and reset returns
     * them all to -1. saveInvoice and savePurchaseOrder reset pendingSaveIndex to -1 after any
     * parsed reply.
     */
    public static int selectedInvoiceIndex = -1;
    public static int selectedPoIndex = -1;
    public static int selectedReceiveIndex = -1;
    public static int selectedNoteIndex = -1;
    public static int pendingSaveIndex = -1;
    /**
     * pageIndex and totalCount are zeroed by reset; the request methods take page numbers as
     * arguments instead of reading pageIndex.
     */
    public static int pageIndex = 0;
    public static int selectedApproverIndex = -1;
    public static int totalCount;

    public static boolean htcDevice = false;
    public static boolean hasInvoiceSummary = false;
    public static boolean hasPoSummary = false;
    /**
     * Set by loginWithViews when a returned view is labelled ChangePassword. Every loginWithViews
     * call clears it first, and so does reset.
     */
    public static boolean mustChangePassword = false;
    /**
     * When true, every request appends a useSSO element with value Y after the credentials. reset
     * leaves this flag unchanged.
     */
    public static boolean useSso = false;

    /**
     * getInvoices sends statusFilter as sStatus with its spaces removed, and getPoList sends
     * poStatusFilter unchanged. reset sets both to empty strings, and they must not be null when
     * those methods run.
     */
    public static String statusFilter;
    public static String poStatusFilter;
    /**
     * The envelope under construction. openSoapEnvelope overwrites it, addParam appends to it, and
     * closeSoapEnvelope finishes it with a closing tag built from soapMethod. soapMethod must
     * therefore stay the same from open to close.
     */
    private static String requestXml;
    private static String soapMethod;

    /**
     * Replaced by initHttpClient, which uses 120 s timeouts and a thread-safe pool, and by reset,
     * which uses 15 s timeouts. lastResponse holds the reply of the most recent execute;
     * readStream consumes its entity stream once.
     */
    private static HttpClient httpClient;
    private static HttpResponse lastResponse;
    private static HttpPost httpPost;
    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static TelsaNixClient instance;
    /**
     * One parser shared by all calls. Each parse method takes the reply text plus a target list or
     * item, fills the target, and returns an int result code.
     */
    private static ResponseParser xmlParser = new ResponseParser();
    private static boolean useQaServers = false;

    private boolean busy;
        
    /**
     * Builds the HTTP client first through initDefaults. The tracker can only be created if
     * activity was set before the first getInstance call, which is why initWithActivity assigns
     * activity before it calls getInstance.
     */
    private TelsaNixClient() {
        initDefaults();
        loggedIn = false;
        busy = false;

        if (activity != null) {
            analyticsTracker = Analytics.getInstance(activity).newTracker("UA-XXXXXXXX-X");
        }
    }

    /**
     * Reports the flag left by the last login or parse; the request methods here do not check it
     * before sending.
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Reads the whole stream into a string, 50 characters at a time. InputStreamReader is built
     * without a charset, so the bytes are decoded with the platform default charset. An
     * IOException is printed and the text read so far is returned, so a broken transfer passes
     * truncated text to the parser.
     */
    private static String readStream(InputStream is) {
        Reader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder response = new StringBuilder();
        char[] buf = new char[50];
        try {
            int rlen;
            // read returns -1 at end of stream and may return fewer than 50 characters, for
            // example on the last chunk. Only the first rlen characters of the buffer are
            // appended, so stale characters from an earlier chunk never leak into the result.
            while ((rlen = reader.read(buf)) != -1) {
                response.append(new String(buf, 0, rlen));
            }
            // The stream is closed only after a complete read; an IOException skips this line.
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return response.toString();
    }

    /**
     * Ends the session. It replaces the shared lists with new empty ones, so adapters still
     * holding the old objects keep their old rows. It also blanks credentials, filters and
     * selections, and swaps in a plain DefaultHttpClient. invoiceHistory, poHistory,
     * invoiceAcctEntries, poDetails, endpointUrl, useSso, activity and several screen references
     * are left as they were.
     */
    public static void reset() {
        dashboardViews = new ArrayList<SelectOption>();
        viewList = new ArrayList<MenuItem2>();
        invoiceDashboardItems = new ArrayList<InvoiceStatus>();
        poDashboardItems = new  ArrayList<InvoiceStatus>();
        instanceList = new ArrayList<InstanceOption>();
        invoiceSummaries = new ArrayList<InvoiceItem>();
        purchaseOrders = new ArrayList<DashboardItem>();
        filters = new ArrayList<FilterItem>();
        statusChoices = new ArrayList<InvoiceStatus>();
        invoiceImages = new ArrayList<AttachmentItem>();
        poReceiveItems = new ArrayList<InvoiceDetail>();
        nextApprovers = new ArrayList<Approver>();
        notes = new ArrayList<NoteItem>();
        httpPost = null;
        lastResponse = null;
        // 15000 ms, that is 15 s, for both connecting and reading. This client uses
        // DefaultHttpClient's own connection manager rather than the thread-safe pool that
        // initHttpClient sets up, and it stays in use until initHttpClient runs again.
        httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
        requestXml = "";
        soapMethod = "";
        invoiceListScreen = null;
        invoiceEditScreen = null;
        invoiceImageScreen = null;
        poListScreen = null;
        poEditScreen = null;
        poHistoryScreen = null;
        poDashboardScreen = null;
        poReceiveScreen = null;
        statusFilter = "";
        poStatusFilter = "";
        totalCount = 0;
        userId = "";
        password = "";
        compAlias = "";
        loggedIn = false;
        selectedNoteIndex = -1;
        selectedInvoiceIndex = -1;
        selectedPoIndex = -1;
        selectedReceiveIndex = -1;
        pendingSaveIndex = -1;
        pageIndex = 0;
        selectedApproverIndex = -1;
        htcDevice = false;
        hasInvoiceSummary = false;
        hasPoSummary = false;
        mustChangePassword = false;

        // LocaleManager's cache is cleared together with the session. System.gc only asks the
        // runtime for a collection and gives no guarantee that one runs.
        localeManager = LocaleManager.getInstance();
        localeManager.clearCache();
        System.gc();
    }

    /**
     * Builds the client used by every request: http on port 80, https on 443 with the default SSL
     * socket factory, a ThreadSafeClientConnManager, and 120000 ms (120 s) connect and read
     * timeouts. If a client already exists, its expired connections are closed on a separate
     * thread, so this call does not wait for that cleanup.
     */
    public static void initHttpClient(boolean trustAny) {
        if (httpClient != null) {
            Runnable closeRunnable = new Runnable() {
                @Override
                public void run() {
                    httpClient.getConnectionManager().closeExpiredConnections();
                }
            };
            // A named thread lets the caller go straight on to building the new client while the
            // old pool is cleaned up.
            Thread closeThread = new Thread(null, closeRunnable, "net_reset_worker1");
            closeThread.start();
        }
        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslfactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslfactory, 443));
        // The same params object goes to both the connection manager and the client. The two
        // timeouts below are set through the client's params after construction.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(connectionManager, params);
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);
    }

    /**
     * Appends the closing element for the current soapMethod, then the Body and Envelope closers.
     * It must follow an openSoapEnvelope call made with the same soapMethod, or the opening and
     * closing element names will not match.
     */
    private static void closeSoapEnvelope() {
        requestXml += "</pay:" + soapMethod + ">" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";
    }

    /**
     * Starts a fresh envelope and discards any previous requestXml. It declares the soapenv and
     * pay prefixes, adds an empty Header, and opens a pay element named after soapMethod, so
     * soapMethod must be set first. Example: soapMethod GetPOStatus plus addParam of poNum with
     * A&B gives a body holding pay:GetPOStatus, which wraps a pay:poNum element with text A&amp;B.
     */
    private static void openSoapEnvelope() {
        requestXml = "<soapenv:Envelope " +
                "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:pay=\"http://tempuri.org/ysi.TelsaNix.Webservices/TelsaNixWebService\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<pay:" + soapMethod + ">";
    }

    /**
     * Sets endpointUrl from the alias and returns 0, or sets the default URL and returns -1 when
     * the alias is in no group. The static userId must already be set, because two particular user
     * ids, like the useQaServers flag, switch every URL to the QA set. The parameter shadows the
     * static compAlias, so the match uses whatever case the caller passes. It also clears
     * hasPoSummary on every call.
     */
    private static int resolveEndpoint(String compAlias) {
        hasPoSummary = false;
        String defaultUrl;
        String secondaryUrl;
        String sharedUrl;
        String tenantAUrl;
        String tenantBUrl;
        String tenantCUrl;
        String cloudUrl;
        // The production set is used unless the user id matches one of the two listed ids
        // (compared ignoring case) or useQaServers is on. Both sets have the same seven roles, so
        // the alias mapping below works the same way against either one.
        if (!userId.equalsIgnoreCase("radminx") && !userId.equalsIgnoreCase("rsprtx") && !useQaServers) {
            defaultUrl = "https://www.ap-prod.example/telsanix/services/TelsaNix";
            secondaryUrl = "https://www.ap-prod2.example/telsanix2/services/TelsaNix";
            sharedUrl = "https://www.ap-prod.example/shared/services/TelsaNix";
            tenantAUrl = "https://www.ap-prod.example/tenant-a/services/TelsaNix";
            tenantBUrl = "https://www.ap-prod.example/tenant-b/services/TelsaNix";
            tenantCUrl = "https://www.ap-prod.example/tenant-c/services/TelsaNix";
            cloudUrl = "https://eu.ap-cloud.example/telsanix3/services/TelsaNix";
        } else {
            defaultUrl = "https://www.ap-qa.example/telsanix/services/TelsaNix";
            secondaryUrl = "https://www.ap-qa.example/telsanix2/services/TelsaNix";
            sharedUrl = "https://www.ap-qa.example/shared/services/TelsaNix";
            tenantAUrl = "https://www.ap-qa.example/tenant-a/services/TelsaNix";
            tenantBUrl = "https://www.ap-qa.example/tenant-b/services/TelsaNix";
            tenantCUrl = "https://www.ap-qa.example/tenant-c/services/TelsaNix";
            cloudUrl = "https://www.ap-qa.example/telsanix3uk/services/TelsaNix";
        }

        userId.equalsIgnoreCase("ext\\testuser");

        // Each alias is paired with its TRN-suffixed variant, so both reach the same server.
        // equals is case-sensitive, which is why the login methods upper-case the alias before
        // calling. An alias matched by none of these groups falls through to the final else.
        if (compAlias.equals("RRF") || compAlias.equals("RRFTRN")) {
            endpointUrl = secondaryUrl;
        } else if (compAlias.equals("KIM") || compAlias.equals("KIMTRN")) {
            endpointUrl = tenantAUrl;
        } else if (compAlias.equals("JLL") || compAlias.equals("JLLTRN")) {
            endpointUrl = tenantBUrl;
        } else if (compAlias.equals("CBR") || compAlias.equals("CBRTRN")) {
            endpointUrl = tenantCUrl;
        } else if (compAlias.equals("GLB")
                || compAlias.equals("GLBTRN")
                || compAlias.equals("COP")
                || compAlias.equals("COPTRN")
                || compAlias.equals("COPTST")
                || compAlias.equals("UBS")
                || compAlias.equals("UBSTRN")
                || compAlias.equals("AMB")
                || compAlias.equals("AMBTRN")
                || compAlias.equals("TLC")
                || compAlias.equals("TLCTRN")
                || compAlias.equals("NKF")
                || compAlias.equals("NKFTRN")
                || compAlias.equals("WCP")
                || compAlias.equals("WCPTRN")
                || compAlias.equals("JCC")
                || compAlias.equals("JCCTRN")
                || compAlias.equals("NRE")
                || compAlias.equals("NRETRN")
                || compAlias.equals("BRX")
                || compAlias.equals("BRXTRN")
                ) {
            endpointUrl = sharedUrl;
        } else if (compAlias.equals("VRE")
                || compAlias.equals("WRI")
                || compAlias.equals("WRITRN")
                || compAlias.equals("TRL")
                || compAlias.equals("TRLTRN")
                || compAlias.equals("CREE")
                || compAlias.equals("CREETRN")
                || compAlias.equals("JBG")
                || compAlias.equals("JBGTRN")
                || compAlias.equals("AREP")
                || compAlias.equals("AREPTRN")
                || compAlias.equals("CBL")
                || compAlias.equals("CBLTRN")
                || compAlias.equals("TCS")
                || compAlias.equals("TCSTRN")
                || compAlias.equals("MDA")
                || compAlias.equals("MDATRN")
                || compAlias.equals("CRE")
                || compAlias.equals("CRETRN")
                || compAlias.equals("UCR")
                || compAlias.equals("UCRTRN")
                || compAlias.equals("LMA")
                || compAlias.equals("LMATRN")
                || compAlias.equals("GREY")
                || compAlias.equals("GREYTRN")
                || compAlias.equals("SCG")
                || compAlias.equals("SCGTRN")
                || compAlias.equals("CUZ")
                || compAlias.equals("CUZTRN")
                ) {
            // This group gets the same defaultUrl as the fallback, but it returns 0 and goes on to
            // the override check. Only aliases listed somewhere count as valid.
            endpointUrl = defaultUrl;
        } else if (compAlias.equals("CUSHMAN")
                || compAlias.equals("CWTEST")
                || compAlias.equals("CWTRN")) {
            endpointUrl = cloudUrl;
        } else {
            // An unknown alias still leaves endpointUrl set to the default. The -1 return makes
            // the login methods stop before sending anything, and the settings override below is
            // never applied in this case.
            endpointUrl = defaultUrl;
            return -1;
        }

        // A server address set in Settings takes the place of the scheme and host picked above.
        String server = app.core.SecurePrefs.prefs.getString("pref_server", "");
        if (!server.equals("")) {
            endpointUrl = server + endpointUrl.replaceFirst("^https?://[^/]+", "");
        }

        return 0;
    }

    /**
     * Reloads the invoice dashboard counts for the current filters into invoiceDashboardItems. It
     * returns OK on success and the raw exception message on a transport failure, with no dialog
     * in that case. A parser code gives a short status text; if reading the body throws, the
     * result is an empty string.
     */
    public static String getDashboardData() {
        soapMethod = "GetDashboardData";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        // Needs at least eight entries in filters, or get throws IndexOutOfBoundsException before
        // anything is sent; getInvoices pads the list to eight, this method does not. The names
        // are joined as eight fields with seven " ~ " separators. A null displayName is
        // concatenated as the text null.
        String criteria =
                filters.get(0).displayName + " ~ " +
                filters.get(1).displayName + " ~ " +
                filters.get(2).displayName + " ~ " +
                filters.get(3).displayName + " ~ " +
                filters.get(4).displayName + " ~ " +
                filters.get(5).displayName + " ~ " +
                filters.get(6).displayName + " ~ " +
                filters.get(7).displayName;
        addParam("filterCriteria", criteria);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        // UTF-8 is a charset every Java runtime must support, so this catch is not reached in
        // practice; the StringEntity constructor only declares the exception.
        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // Stays empty when reading or parsing the body throws, so callers get an empty string
        // rather than a status text.
        String retValue = new String();
        try {
            // Blocks until the reply arrives or a timeout expires, so these methods must run off
            // the Android main thread. ClientProtocolException is a subclass of IOException and is
            // caught first. The last catch takes any other runtime exception thrown by execute.
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }

        // After a successful execute this holds the new reply, whose entity content is read once
        // by readStream below.
        if (lastResponse != null) {
            try {
                if (invoiceDashboardItems == null) {
                    invoiceDashboardItems = new ArrayList<InvoiceStatus>();
                } else {
                    invoiceDashboardItems.clear();
                }
                // The list is cleared just above, so the parser starts from an empty list and the
                // screen never mixes rows from two replies.
                int result = xmlParser.parseDashboard(readStream(lastResponse.getEntity().getContent()), invoiceDashboardItems);
                // Only 0 counts as success. loggedIn is set because an accepted dashboard reply
                // shows the stored credentials still work.
                if (result == 0) {
                    loggedIn = true;
                    retValue = "OK";
                } else if (result == -10) {
                    // invoiceDashboardScreen must be set, or this dialog call throws. The returned
                    // text tells server-side failures (-10, -12) apart from unreadable replies (-9
                    // and any other code).
                    invoiceDashboardScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    invoiceDashboardScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    invoiceDashboardScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    invoiceDashboardScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                // getContent on Apache HttpEntity can throw IllegalStateException, for example
                // when the content was already consumed. Both catches here show a dialog and leave
                // the return value empty.
                ex.printStackTrace();
                invoiceDashboardScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceDashboardScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads the statuses for invoice id into statusChoices and then calls applySavedStatus on
     * invoiceEditScreen. That call runs before the result check, so the screen is updated even
     * after a failed parse has left the list empty. Transport failures are shown on the same
     * screen and their message is returned.
     */
    public static String getInvoiceStatus(int id) {
        soapMethod = "GetInvoiceStatus";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        // The id is sent as decimal text, so 1234 becomes 1234 with no padding or grouping.
        addParam("payId", new Integer(id).toString());
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            invoiceEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            invoiceEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            invoiceEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (statusChoices == null) {
                    statusChoices = new ArrayList<InvoiceStatus>();
                } else {
                    statusChoices.clear();
                }
                // The last argument names the reply element to read, which lets the same parser
                // method serve getPoStatus with GetPOStatusReturn.
                int result = xmlParser.parseStatus(readStream(lastResponse.getEntity().getContent()), statusChoices, "GetInvoiceStatusReturn");
                invoiceEditScreen.applySavedStatus();
                if (result == 0) {
                    loggedIn = true;
                    retValue = "Login successful";
                } else if (result == -10) {
                    invoiceEditScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    invoiceEditScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    invoiceEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    invoiceEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                invoiceEditScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceEditScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads one page of up to 50 invoice summaries into invoiceSummaries, matching the filters and
     * statusFilter. pageNo is sent exactly as given, with no range check here. Errors are shown on
     * invoiceListScreen, which must be set.
     */
    public static String getInvoices(int pageNo) {
        soapMethod = "GetInvoices";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        // Pads the filter list. An empty list first gets an instance entry labelled instance with
        // value All Instances, then blank FilterItems are added until there are eight. Example: an
        // empty list ends as that entry plus seven blanks, and a list of three gains five blanks.
        // Afterwards this criteria string, and later getDashboardData calls, always find eight
        // entries.
        if (filters.size() == 0) {
            FilterItem item = new FilterItem();
            item.label = "instance";
            item.value = "All Instances";
            filters.add(item);
        }
        while (filters.size() < 8) {
            filters.add(new FilterItem());
        }
        String criteria =
                filters.get(0).displayName + " ~ " +
                filters.get(1).displayName + " ~ " +
                filters.get(2).displayName + " ~ " +
                filters.get(3).displayName + " ~ " +
                filters.get(4).displayName + " ~ " +
                filters.get(5).displayName + " ~ " +
                filters.get(6).displayName + " ~ " +
                filters.get(7).displayName;
        addParam("filterCriteria", criteria);
        // Spaces are stripped from the status filter, so Pending Approval is sent as
        // PendingApproval.
        addParam("sStatus", statusFilter.replaceAll(" ", ""));
        addParam("pageNumber", new Integer(pageNo).toString());
        // Fixed page size of 50 rows; getPoList and getPoReceiveList use the same value.
        addParam("countPerPage", "50");
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            invoiceListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            invoiceListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            invoiceListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (invoiceSummaries == null) {
                    invoiceSummaries = new ArrayList<InvoiceItem>();
                } else {
                    invoiceSummaries.clear();
                }
                int result = xmlParser.parseInvoices(readStream(lastResponse.getEntity().getContent()), invoiceSummaries);
                // The redraw runs before the result check, so the list screen redraws even when
                // the parse failed and invoiceSummaries is empty.
                invoiceListScreen.onInvoicesLoaded();
                if (result == 0) {
                    loggedIn = true;
                    retValue = "Login successful";
                } else if (result == -10) {
                    invoiceListScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    invoiceListScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    invoiceListScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    invoiceListScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                invoiceListScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceListScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Sends a new status for invoice payId. Only ClientProtocolException and IOException are
     * caught around execute, so other runtime exceptions reach the caller. On code 0 the edit
     * screen reloads the invoice and OK is returned. Every other code becomes a message that is
     * both shown through showSaveError and returned.
     */
    public static String saveInvoice(int payId, String sstatus) {
        soapMethod = "SaveInvoice";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("sstatus", sstatus);
        addParam("payId", new Integer(payId).toString());
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            invoiceEditScreen.showSaveError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            invoiceEditScreen.showSaveError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                ArrayList<String> arrResult = new ArrayList<String>();
                int result = xmlParser.parseSaveResult(readStream(lastResponse.getEntity().getContent()), "SaveInvoiceReturn", arrResult);
                // Cleared after any parsed reply, success or failure, so the pending marker never
                // outlives a server answer.
                pendingSaveIndex = -1;
                if (result == 0) {
                    invoiceEditScreen.reloadInvoice();
                    return "OK";
                } else if (result == -2) {
                    // The save parser uses -2 for a refused save, which is shown as permission
                    // denied.
                    retValue = "Save failed:\nPermission denied.";
                } else if (result == -10) {
                    // For -10 the parser's first output string carries the server's own message as
                    // HTML, which Html.fromHtml turns into plain text; for example, an ampersand
                    // entity becomes a plain ampersand. The parser must add at least one string on
                    // a -10 reply, or get(0) throws IndexOutOfBoundsException. An empty string
                    // falls back to the generic text.
                    if (!arrResult.get(0).equals("")) {
                        retValue = Html.fromHtml(arrResult.get(0)).toString();
                    } else {
                        retValue = "XML error: " + result + "\nThe server had an error processing your request.";
                    }
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
                invoiceEditScreen.showSaveError(retValue);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                invoiceEditScreen.showSaveError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceEditScreen.showSaveError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Same flow as saveInvoice, for purchase order poNum. On code 0 poEditScreen.refreshStatus
     * runs and OK is returned. Other codes are shown through poEditScreen.showSaveError and
     * returned. A transport exception stores its message in retValue.
     */
    public static String savePurchaseOrder(String poNum, String sstatus) {
        soapMethod = "SavePurchaseOrder";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("sstatus", sstatus);
        addParam("poNum", poNum);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            retValue = ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            retValue = ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                ArrayList<String> arrResult = new ArrayList<String>();
                // Reads the SavePurchaseOrderReturn element. arrResult is local to this call and
                // is used only for the -10 server message.
                int result = xmlParser.parseSaveResult(readStream(lastResponse.getEntity().getContent()), "SavePurchaseOrderReturn", arrResult);
                pendingSaveIndex = -1;
                if (result == 0) {
                    poEditScreen.refreshStatus();
                    return "OK";
                } else if (result == -2) {
                    retValue = "Save failed:\nPermission denied.";
                } else if (result == -10) {
                    if (!arrResult.get(0).equals("")) {
                        retValue = Html.fromHtml(arrResult.get(0)).toString();
                    } else {
                        retValue = "XML error: " + result + "\nThe server had an error processing your request.";
                    }
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
                poEditScreen.showSaveError(retValue);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poEditScreen.showSaveError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poEditScreen.showSaveError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Fetches the full data for the purchase order at index in purchaseOrders, sending its poNum.
     * index must be inside the list, or get throws before a request is built. The reply is parsed
     * into that same DashboardItem, so screens holding it see the new values. refreshDisplay runs
     * before the result check.
     */
    public static String getPoData(int index) {
        soapMethod = "GetPOData";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("poNum", purchaseOrders.get(index).poNum);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                // A null slot is replaced with a new DashboardItem, so the parser always has an
                // object to fill in place.
                if (purchaseOrders.get(index) == null) {
                    purchaseOrders.set(index, new DashboardItem());
                }
                int result = xmlParser.parsePoData(readStream(lastResponse.getEntity().getContent()), purchaseOrders.get(index));
                poEditScreen.refreshDisplay();
                if (result == 0) {
                    retValue =  "OK";
                } else if (result == -10) {
                    poEditScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poEditScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poEditScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poEditScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads the purchase-order dashboard counts into poDashboardItems. It needs at least six
     * filters. Transport failures return the raw message with no dialog, while parser failures are
     * shown on poDashboardScreen.
     */
    public static String getPoDashboardData() {
        soapMethod = "GetPODashboardData";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        // Builds nine slots from six filters. Example: display names A to F give "A ~ B ~ C ~ D ~
        // E ~   ~  ~ F ~ ", with two blank slots after E and an empty slot after the trailing
        // separator. getPoList sends the same shape, so a change here must be made in both places.
        String criteria =
                filters.get(0).displayName + " ~ " +
                filters.get(1).displayName + " ~ " +
                filters.get(2).displayName + " ~ " +
                filters.get(3).displayName + " ~ " +
                filters.get(4).displayName + " ~   ~  ~ " +
                filters.get(5).displayName + " ~ ";
        addParam("filterCriteria", criteria);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (poDashboardItems == null) {
                    poDashboardItems = new ArrayList<InvoiceStatus>();
                } else {
                    poDashboardItems.clear();
                }
                int result = xmlParser.parsePoDashboard(readStream(lastResponse.getEntity().getContent()), poDashboardItems);
                if (result == 0) {
                    loggedIn = true;
                    retValue = "OK";
                } else if (result == -10) {
                    poDashboardScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poDashboardScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poDashboardScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poDashboardScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poDashboardScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poDashboardScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads one page of up to 50 purchase orders into purchaseOrders, using the same nine-slot
     * criteria as the PO dashboard. poStatusFilter is sent unchanged, spaces included, unlike the
     * invoice status filter. updateResults on poListScreen runs before the result check.
     */
    public static String getPoList(int pageNo) {
        soapMethod = "GetPOList";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        String criteria =
                filters.get(0).displayName + " ~ " +
                filters.get(1).displayName + " ~ " +
                filters.get(2).displayName + " ~ " +
                filters.get(3).displayName + " ~ " +
                filters.get(4).displayName + " ~   ~  ~ " +
                filters.get(5).displayName + " ~ ";
        addParam("filterCriteria", criteria);
        addParam("sStatus", poStatusFilter);
        addParam("pageNumber", new Integer(pageNo).toString());
        addParam("countPerPage", "50");
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (purchaseOrders == null) {
                    purchaseOrders = new ArrayList<DashboardItem>();
                } else {
                    purchaseOrders.clear();
                }
                // purchaseOrders is cleared here. Afterwards, indexes held by screens, such as
                // selectedPoIndex or the argument later passed to getPoData, point into the new
                // page's rows.
                int result = xmlParser.parsePoList(readStream(lastResponse.getEntity().getContent()), purchaseOrders);
                poListScreen.updateResults();
                if (result == 0) {
                    loggedIn = true;
                    retValue = "Login successful";
                } else if (result == -10) {
                    poListScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poListScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poListScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poListScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poListScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poListScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads one page of receivable purchase-order lines into poReceiveItems. The criteria uses the
     * first seven filters with six separators and no trailing slot, so filters must hold at least
     * seven entries. No redraw is triggered here; success just returns OK.
     */
    public static String getPoReceiveList(int pageNo) {
        soapMethod = "GetPOReceiveList";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        String criteria =
                filters.get(0).displayName + " ~ " +
                filters.get(1).displayName + " ~ " +
                filters.get(2).displayName + " ~ " +
                filters.get(3).displayName + " ~ " +
                filters.get(4).displayName + " ~ " +
                filters.get(5).displayName + " ~ " +
                filters.get(6).displayName;
        addParam("filterCriteria", criteria);
        addParam("pageNumber", new Integer(pageNo).toString());
        addParam("countPerPage", "50");
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poReceiveScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poReceiveScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poReceiveScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (poReceiveItems == null) {
                    poReceiveItems = new ArrayList<InvoiceDetail>();
                } else {
                    poReceiveItems.clear();
                }
                // The parser also gets the page number that was sent, alongside the reply and the
                // cleared target list.
                int result = xmlParser.parsePoReceiveList(readStream(lastResponse.getEntity().getContent()), poReceiveItems, pageNo);
                if (result == 0) {
                    loggedIn = true;
                    retValue = "OK";
                } else if (result == -10) {
                    poReceiveScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poReceiveScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poReceiveScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poReceiveScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poReceiveScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poReceiveScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Saves one receipt line and returns lowercase ok on success, or a short text for other codes.
     * No screen is called. Transport failures return the raw exception message, and exceptions
     * while reading the reply leave an empty string.
     */
    public static String savePoReceive(int id, int shipId, String qty, String rDate, String issue, String comments) {
        soapMethod = "SavePOReceive";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("rcvId", new Integer(id).toString());
        // A shipId of 0 is sent as an empty element, and any other value as decimal text; for
        // example, 17 is sent as 17.
        addParam("shipId", shipId == 0 ? "": new Integer(shipId).toString());
        addParam("qty", qty);
        addParam("rDate", rDate);
        addParam("issue", issue);
        addParam("comments", comments);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                int result = xmlParser.parsePoReceiveSave(readStream(lastResponse.getEntity().getContent()));
                if (result == 0) {
                    loggedIn = true;
                    retValue = "ok";
                } else if (result == -2) {
                    retValue = "Save error";
                } else if (result == -10) {
                    retValue = "Server error";
                } else if (result == -12) {
                    retValue = "Server error";
                } else {
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return retValue;
    }

    /**
     * Saves many receipt lines in one request. Each item becomes six " ~ "-separated fields and
     * items are joined with ^. Every line is dated today in MM/dd/yyyy, in the device's default
     * time zone. On code 0 finishReceiveAll runs on poReceiveScreen; other codes show a dialog
     * there and return a short text.
     */
    public static String savePoReceiveList(ArrayList<InvoiceDetail> items) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
        soapMethod = "SavePOReceiveList";
        httpPost = new HttpPost(endpointUrl);

        String itemList = "";
        for (InvoiceDetail i : items) {
            // The separator goes before every item except the first. An empty list sends an empty
            // receiveItems element.
            if (!itemList.equals("")) {
                itemList += "^";
            }
            // The quantity sent is qtyShipped when it is positive, otherwise qtyPending. Example:
            // rowId 12, shipId 3, qtyShipped 0, qtyPending 5, issue none and comments ok give 12 ~
            // 3 ~ 5 ~ then today's date, then ~ none ~ ok. shipId 0 is sent here as 0, unlike in
            // savePoReceive, and a null issue or comment becomes the text null.
            itemList += new Integer(i.rowId).toString() + " ~ " +
                    new Integer(i.shipId).toString() + " ~ " +
                    (i.qtyShipped > 0 ? new Integer(i.qtyShipped).toString() : new Integer(i.qtyPending).toString()) + " ~ " +
                    df.format(new Date()) + " ~ " +
                    i.issue + " ~ " +
                    i.comments;
        }

        addRequestHeaders();
        openSoapEnvelope();
        addParam("receiveItems", itemList);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poReceiveScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poReceiveScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poReceiveScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                int result = xmlParser.parsePoReceiveSave(readStream(lastResponse.getEntity().getContent()));
                if (result == 0) {
                    loggedIn = true;
                    retValue = "ok";
                    poReceiveScreen.finishReceiveAll();
                } else if (result == -2) {
                    retValue = "Save error";
                    poReceiveScreen.showError("Save failed: " + result + "\nThe server denied your request to save this item.");
                } else if (result == -10) {
                    retValue = "Server error";
                    poReceiveScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                } else if (result == -12) {
                    retValue = "Server error";
                    poReceiveScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                } else if (result == -9) {
                    retValue = "Unknown error";
                    poReceiveScreen.showError("XML error: " + result + "\nClient did not understand response.");
                } else {
                    retValue = "Unknown error";
                    poReceiveScreen.showError("XML error: " + result + "\nClient did not understand response.");
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poReceiveScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poReceiveScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads the status choices for purchase order poNum into statusChoices, the same list that
     * getInvoiceStatus fills. updateStatusView runs on poEditScreen before the result check, so
     * the view is refreshed even after a failed parse.
     */
    public static String getPoStatus(String poNum) {
        soapMethod = "GetPOStatus";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("poNum", poNum);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (statusChoices == null) {
                    statusChoices = new ArrayList<InvoiceStatus>();
                } else {
                    statusChoices.clear();
                }
                int result = xmlParser.parseStatus(readStream(lastResponse.getEntity().getContent()), statusChoices, "GetPOStatusReturn");
                poEditScreen.updateStatusView();
                if (result == 0) {
                    loggedIn = true;
                    retValue = "Login successful";
                } else if (result == -10) {
                    poEditScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poEditScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poEditScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poEditScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Asks the server to change the password. It sends the current, new and confirmation values,
     * plus the stored credentials used to authenticate the call. Transport failures return a
     * complete user-facing message. For -10, -12 and -9 the text the parser wrote into message is
     * returned; any other non-zero code returns an empty string.
     */
    public static String changePassword(String oldPass, String newPass, String confNewPass) {
        StringBuffer message = new StringBuffer();
        soapMethod = "SaveChangePassword";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("currentPassword", oldPass);
        addParam("newPassword", newPass);
        addParam("confirmPassword", confNewPass);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                // invoiceDashboardItems is cleared here as well, even though the parser writes
                // only to message.
                if (invoiceDashboardItems == null) {
                    invoiceDashboardItems = new ArrayList<InvoiceStatus>();
                } else {
                    invoiceDashboardItems.clear();
                }
                int result = xmlParser.parseChangePassword(readStream(lastResponse.getEntity().getContent()), message);
                if (result == 0) {
                    loggedIn = true;
                    // The stored password must follow the change, because every later request
                    // sends it and would otherwise authenticate with the old value.
                    password = newPass;
                    retValue = "OK";
                } else if (result == -10) {
                    retValue = message.toString();
                } else if (result == -12) {
                    retValue = message.toString();
                } else if (result == -9) {
                    retValue = message.toString();
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return retValue;
    }

    /**
     * Adds two headers: SOAPAction, set to the endpoint URL, and a User-Agent describing the
     * device and app. It needs httpPost to be created first and activity to be set, since the
     * package info comes from the activity. The User-Agent reads as Android/, the SDK, rel, the
     * release, the brand, the model, v with the versionName, and the versionCode, each separated
     * by spaces.
     */
    private static void addRequestHeaders() {
        httpPost.addHeader("SOAPAction", endpointUrl);
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        httpPost.addHeader("User-Agent","Android/" + android.os.Build.VERSION.SDK + " rel " +
            android.os.Build.VERSION.RELEASE + " " + Build.BRAND + " " + android.os.Build.MODEL + " v" +
            info.versionName + " " + info.versionCode);
    }

    /**
     * Appends one pay-prefixed element whose text is escaped by escapeXml, so a null value gives
     * an empty element. It must be called between openSoapEnvelope and closeSoapEnvelope. Example:
     * name qty with value 3<4 appends a pay:qty element containing 3&lt;4.
     */
    private static void addParam(String name, String value) {
        requestXml += "<pay:" + name + ">" + escapeXml(value) + "</pay:" + name + ">";
    }

    /**
     * Replaces &amp;, &lt;, &gt; and &quot; with XML entities; null gives an empty string.
     */
    public static String escapeXml(String input) {
        StringBuffer buffer = new StringBuffer();
        int length = (input != null) ? input.length() : 0;
        // Single quotes and every other character pass through unchanged. Example: Tom & "Jerry"
        // becomes Tom &amp; &quot;Jerry&quot;, while an apostrophe stays as it is.
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            default:
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Sends one invoice note, with mode as the action, the note's id, description and content, and
     * id as payId. The reply is read from SaveInvoiceNoteReturn. It returns OK or a message and
     * shows nothing itself, so the caller must display any error text.
     */
    public static String saveInvoiceNote(String mode, String id, NoteItem note) {
        soapMethod = "SaveInvoiceNote";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("action", mode);
        addParam("noteId", note.id);
        addParam("noteDesc", note.description);
        addParam("noteComments", note.content);
        addParam("payId", id);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                ArrayList<String> arrResult = new ArrayList<String>();
                int result = xmlParser.parseSaveResult(readStream(lastResponse.getEntity().getContent()), "SaveInvoiceNoteReturn", arrResult);
                if (result == 0) {
                    retValue = "OK";
                } else if (result == -10) {
                    // Same -10 handling as the saves: a non-empty first string from the server is
                    // converted from HTML, and an empty one falls back to the generic text. The
                    // parser must supply at least one string here.
                    retValue = !arrResult.get(0).equals("") ? Html.fromHtml(arrResult.get(0)).toString() :
                            "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * PO counterpart of saveInvoiceNote. It sends note.subject as noteType instead of the
     * description, sends id as poNum, and reads SavePONoteReturn.
     */
    public static String savePoNote(String mode, String id, NoteItem note) {
        soapMethod = "SavePONote";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("action", mode);
        addParam("noteId", note.id);
        addParam("noteType", note.subject);
        addParam("noteComments", note.content);
        addParam("poNum", id);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                ArrayList<String> arrResult = new ArrayList<String>();
                int result = xmlParser.parseSaveResult(readStream(lastResponse.getEntity().getContent()), "SavePONoteReturn", arrResult);
                if (result == 0) {
                    retValue = "OK";
                } else if (result == -10) {
                    retValue = !arrResult.get(0).equals("") ? Html.fromHtml(arrResult.get(0)).toString() :
                            "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * Checks the credentials by requesting the dashboard with an empty filter. The credentials are
     * stored before resolveEndpoint because that method reads the static userId. compAlias must
     * not be null, since it is upper-cased. The stored alias keeps the caller's case, while the
     * endpoint is matched on the upper-cased form.
     */
    public static String login(String userName, String password, String compAlias) {
        loggedIn = false;
        TelsaNixClient.userId = userName;
        TelsaNixClient.password = password;
        TelsaNixClient.compAlias = compAlias;
        int result = resolveEndpoint(compAlias.toUpperCase());
        // -1 means the alias matched no server group. A message is shown and Company error is
        // returned without any request being made.
        if (result == -1) {
            activity.showLoginError("Please enter a valid company alias.\nPlease contact the administrator (support@ap-help.example) if you have a valid company alias and are not able to login.");
            return "Company error";
        }
        soapMethod = "GetDashboardData";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("filterCriteria", "");
        addParam("userId", TelsaNixClient.userId);
        addParam("password", TelsaNixClient.password);
        addParam("compAlias", TelsaNixClient.compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            activity.showLoginError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            activity.showLoginError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.showLoginError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (invoiceDashboardItems == null) {
                    invoiceDashboardItems = new ArrayList<InvoiceStatus>();
                } else {
                    invoiceDashboardItems.clear();
                }
                // The same result variable now holds the parser code rather than the
                // resolveEndpoint result.
                result = xmlParser.parseDashboard(readStream(lastResponse.getEntity().getContent()), invoiceDashboardItems);
                if (result == 0) {
                    loggedIn = true;
                    // Success is reported through the same showLoginError callback with the text
                    // OK, so the activity must tell OK apart from real error texts.
                    activity.showLoginError("OK");
                    // Logs a UX click event labelled login, with custom dimension 1 set to the
                    // user id and 2 to the company alias. analyticsTracker must be non-null here,
                    // which needs activity to have been set before the first getInstance.
                    analyticsTracker.setScreenName("/web_link");
                    analyticsTracker.send(new EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("login")
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Login successful";
                } else if (result == -10) {
                    // On -10 the parser puts the server's message into the name of the first
                    // dashboard item, so the list must be non-empty in that case.
                    activity.showLoginError(invoiceDashboardItems.get(0).name);
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Login failed";
                } else if (result == -12) {
                    activity.showLoginError("Server error");
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Server error";
                } else {
                    activity.showLoginError("Unknown error");
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                activity.showLoginError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                activity.showLoginError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Deletes several invoice notes in one request. Note ids are joined with space, caret, space;
     * for example, ids 5, 9 and 12 are sent as 5 ^ 9 ^ 12. An empty list sends an empty noteIds
     * element. The reply comes from DeleteInvoiceNotesReturn and the result is returned as text,
     * not shown.
     */
    public static String deleteInvoiceNotes(String id, ArrayList<NoteItem> notes) {
        soapMethod = "DeleteInvoiceNotes";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        String allNotes = "";
        for (NoteItem item : notes) {
            if (allNotes.equals("")) {
                allNotes = item.id;
            } else {
                allNotes += " " + "^" + " " + item.id;
            }
        }
        addParam("noteIds", allNotes);
        addParam("payId", id);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                ArrayList<String> arrResult = new ArrayList<String>();
                int result = xmlParser.parseSaveResult(readStream(lastResponse.getEntity().getContent()), "DeleteInvoiceNotesReturn", arrResult);
                if (result == 0) {
                    retValue = "OK";
                } else if (result == -10) {
                    retValue = !arrResult.get(0).equals("") ? Html.fromHtml(arrResult.get(0)).toString() :
                            "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * PO counterpart of deleteInvoiceNotes. It uses the same id joining, sends id as poNum, and
     * reads DeletePONotesReturn.
     */
    public static String deletePoNotes(String id, ArrayList<NoteItem> notes) {
        soapMethod = "DeletePONotes";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        String allNotes = "";
        for (NoteItem item : notes) {
            if (allNotes.equals("")) {
                allNotes = item.id;
            } else {
                allNotes += " " + "^" + " " + item.id;
            }
        }
        addParam("noteIds", allNotes);
        addParam("poNum", id);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                ArrayList<String> arrResult = new ArrayList<String>();
                int result = xmlParser.parseSaveResult(readStream(lastResponse.getEntity().getContent()), "DeletePONotesReturn", arrResult);
                if (result == 0) {
                    retValue = "OK";
                } else if (result == -10) {
                    retValue = !arrResult.get(0).equals("") ? Html.fromHtml(arrResult.get(0)).toString() :
                            "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * Returns the alias as stored by the last login, in the case the caller typed it.
     */
    public static String getCompanyAlias() {
        return compAlias;
    }

    /**
     * Login variant that fetches the dashboard views and menu entries, filling dashboardViews and
     * viewList from one reply. It clears mustChangePassword and loggedIn first, and resolves the
     * endpoint the same way login does. On success it returns Login successful without changing
     * loggedIn and without sending an analytics event.
     */
    public static String loginWithViews(String userName, String password, String compAlias, String endpUrl) {
        loggedIn = false;
        mustChangePassword = false;
        TelsaNixClient.userId = userName;
        TelsaNixClient.password = password;
        TelsaNixClient.compAlias = compAlias;
        int result = resolveEndpoint(compAlias.toUpperCase());
        if (result == -1) {
            activity.showLoginError("Please enter a valid company alias.\nPlease contact the administrator (support@ap-help.example) if you have a valid company alias and are not able to login.");
            return "Company error";
        }

        soapMethod = "GetDashboardViews";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("filterCriteria", "");
        addParam("userId", userId);
        addParam("password", TelsaNixClient.password);
        addParam("compAlias", TelsaNixClient.compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            activity.showLoginError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            activity.showLoginError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.showLoginError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (viewList == null) {
                    TelsaNixClient.viewList = new ArrayList<MenuItem2>();
                } else {
                    TelsaNixClient.viewList.clear();
                }

                if (dashboardViews == null) {
                    dashboardViews = new ArrayList<SelectOption>();
                } else {
                    dashboardViews.clear();
                }

                // Both lists are cleared just above and filled by one parse, so views and menu
                // entries always come from the same reply.
                result = xmlParser.parseDashboardViews(readStream(lastResponse.getEntity().getContent()), dashboardViews, viewList);
                if (result == 0) {
                    // A view named "ChangePassword" means the server requires a password change first.
                    for (SelectOption view : dashboardViews)
                        mustChangePassword |= view.label.equals("ChangePassword");
                    retValue = "Login successful";
                } else if (result == -10) {
                    // On -10 the parser puts the server's message into the label of the first
                    // view, so dashboardViews must be non-empty in that case.
                    activity.showLoginError(dashboardViews.get(0).label);
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Login failed";
                } else if (result == -12 || result == -1) {
                    // A -1 from this parser is grouped with -12 as a server error. It is separate
                    // from the -1 that resolveEndpoint returns, which was handled before the
                    // request.
                    activity.showLoginError("Server error");
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Server error";
                } else if (result == -9) {
                    activity.showLoginError("Unknown error");
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Unknown error";
                } else {
                    activity.showLoginError("Unknown error");
                    analyticsTracker.setScreenName("/login");
                    analyticsTracker.send(new AnalyticsExceptionEvent()
                            .setDescription("Login Error:" + new Integer(result).toString())
                            .setFatal(false)
                            .setCustomDimension(1, userId)
                            .setCustomDimension(2, TelsaNixClient.compAlias)
                            .build()
                    );
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                activity.showLoginError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                activity.showLoginError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * The first call constructs the instance, which also builds the HTTP client. There is no
     * locking, so the first call must not be made from two threads at once.
     */
    public static TelsaNixClient getInstance() {
        if (instance == null) {
            instance = new TelsaNixClient();
        }
        return instance;
    }

    /**
     * activity is set before getInstance so that a first construction can create the analytics
     * tracker. If the instance already exists, only the activity reference changes and the tracker
     * stays as it was.
     */
    public static TelsaNixClient initWithActivity(Main mainActivity) {
        activity = mainActivity;
        return getInstance();
    }

    /**
     * Loads the instance options into instanceList. It returns lowercase ok or a message text and
     * calls no screen, so the caller decides how to show errors.
     */
    public static String getInstanceList() {
        soapMethod = "GetInstanceList";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                if (instanceList == null) {
                    instanceList = new ArrayList<InstanceOption>();
                } else {
                    instanceList.clear();
                }
                int result = xmlParser.parseInstanceList(readStream(lastResponse.getEntity().getContent()), instanceList);
                if (result == 0) {
                    retValue = "ok";
                } else if (result == -10) {
                    retValue = "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * Loads the account entries for invoice id into invoiceAcctEntries. populateAllocations runs
     * only when the parse succeeds, unlike the loaders that redraw before checking the code.
     * Errors are shown on invoiceEditScreen.
     */
    public static String getInvoiceAcctEntry(int id) {
        soapMethod = "GetInvoiceAcctEntry";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("payId", new Integer(id).toString());
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            invoiceEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            invoiceEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            invoiceEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (invoiceAcctEntries == null) {
                    invoiceAcctEntries = new ArrayList<>();
                } else {
                    invoiceAcctEntries.clear();
                }
                int result = xmlParser.parseAcctEntries(readStream(lastResponse.getEntity().getContent()), invoiceAcctEntries);
                if (result == 0) {
                    loggedIn = true;
                    invoiceEditScreen.populateAllocations();
                    retValue = "Login successful";
                } else if (result == -10) {
                    invoiceEditScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    invoiceEditScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    invoiceEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    invoiceEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                invoiceEditScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceEditScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;

    }

    /**
     * Loads the history for invoice id into invoiceHistory. The id is sent as decimal text under
     * filterCriteria rather than payId. Errors are shown on invoiceHistoryScreen, which must be
     * set.
     */
    public static String getInvoiceHistory(int id) {
        soapMethod = "GetInvoiceHistory";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("filterCriteria", new Integer(id).toString());
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            invoiceHistoryScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            invoiceHistoryScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            invoiceHistoryScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (invoiceHistory == null) {
                    invoiceHistory = new ArrayList<Balance>();
                } else {
                    invoiceHistory.clear();
                }
                int result = xmlParser.parseInvoiceHistory(readStream(lastResponse.getEntity().getContent()), invoiceHistory);
                if (result == 0) {
                    loggedIn = true;
                    retValue = "Login successful";
                } else if (result == -10) {
                    invoiceHistoryScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    invoiceHistoryScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    invoiceHistoryScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    invoiceHistoryScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                invoiceHistoryScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceHistoryScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * A null id selects the PO request, which sends poNum. Otherwise the invoice request sends id
     * as payId and ignores poNum. soapMethod is set inside each branch before openSoapEnvelope,
     * because the opening element takes its name from it. Both variants fill the same
     * nextApprovers list.
     */
    public static String getNextApprover(String id, String poNum) {
        httpPost = new HttpPost(endpointUrl);
        if (id == null) {
            soapMethod = "GetPONextApprover";
            addRequestHeaders();
            openSoapEnvelope();
            addParam("poNum", poNum);
        } else {
            soapMethod = "GetInvoiceNextApprover";
            addRequestHeaders();
            openSoapEnvelope();
            addParam("payId", id);
        }
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                if (nextApprovers == null) {
                    nextApprovers = new ArrayList<Approver>();
                } else {
                    nextApprovers.clear();
                }
                int result = xmlParser.parseNextApprovers(readStream(lastResponse.getEntity().getContent()), nextApprovers);
                if (result == 0) {
                    retValue = "OK";
                } else if (result == -10) {
                    retValue = "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * Same id/poNum selection as getNextApprover. Invoice and PO notes both land in the one shared
     * notes list, so the list holds whichever kind was loaded last. It returns OK or a message
     * text and shows nothing itself.
     */
    public static String getNotes(String id, String poNum) {
        httpPost = new HttpPost(endpointUrl);
        if (id == null) {
            soapMethod = "GetPONotes";
            addRequestHeaders();
            openSoapEnvelope();
            addParam("poNum", poNum);
        } else {
            soapMethod = "GetInvoiceNotes";
            addRequestHeaders();
            openSoapEnvelope();
            addParam("payId", id);
        }
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (IOException ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.";
        }

        if (lastResponse != null) {
            try {
                if (notes == null) {
                    notes = new ArrayList<NoteItem>();
                } else {
                    notes.clear();
                }
                int result = xmlParser.parseNotes(readStream(lastResponse.getEntity().getContent()), notes);
                if (result == 0) {
                    retValue = "OK";
                } else if (result == -10) {
                    retValue = "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    public static String getPoDetails(String id) {
        soapMethod = "GetPODetails";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        // The id is parsed to an int and written back, so 0042 is sent as 42. Non-numeric text
        // throws NumberFormatException here, before the request and outside every catch in this
        // method.
        addParam("poNum", new Integer(id).toString());
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poEditScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (poDetails == null) {
                    poDetails = new ArrayList<PoDetail>();
                } else {
                    poDetails.clear();
                }
                // poDetails is cleared just above. On success buildAllocationRows runs on
                // poEditScreen to show the new rows.
                int result = xmlParser.parsePoDetails(readStream(lastResponse.getEntity().getContent()), poDetails);
                if (result == 0) {
                    loggedIn = true;
                    poEditScreen.buildAllocationRows();
                    retValue = "Login successful";
                } else if (result == -10) {
                    poEditScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poEditScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poEditScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poEditScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poEditScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Loads the status history for purchase order id into poHistory. Errors are shown on
     * poHistoryScreen, which must be set before any non-zero code or transport failure.
     */
    public static String getPoHistory(String id) {
        soapMethod = "GetPOHistory";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("poNum", id);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poHistoryScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poHistoryScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poHistoryScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (invoiceHistory == null) {
                    poHistory = new ArrayList<StatusLogItem>();
                } else {
                    poHistory.clear();
                }
                int result = xmlParser.parsePoHistory(readStream(lastResponse.getEntity().getContent()), poHistory);
                if (result == 0) {
                    loggedIn = true;
                    retValue = "Login successful";
                } else if (result == -10) {
                    poHistoryScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poHistoryScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poHistoryScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poHistoryScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poHistoryScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poHistoryScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Reuses the GetPOReceiveList operation for a single purchase order. poNum is the whole filter
     * criteria and one row is requested on page 1. The reply replaces poReceiveItems, and
     * refreshList on poReceiveListScreen runs only on success.
     */
    public static String getPoReceiveSummary(String poNum) {
        soapMethod = "GetPOReceiveList";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("filterCriteria", poNum);
        addParam("pageNumber", "1");
        addParam("countPerPage", "1");
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            poReceiveListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            poReceiveListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            poReceiveListScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                if (poReceiveItems == null) {
                    poReceiveItems = new ArrayList<InvoiceDetail>();
                } else {
                    poReceiveItems.clear();
                }
                // Page 1 is passed to the parser, matching the pageNumber sent above.
                int result = xmlParser.parsePoReceiveList(readStream(lastResponse.getEntity().getContent()), poReceiveItems, 1);
                if (result == 0) {
                    loggedIn = true;
                    poReceiveListScreen.refreshList();
                    retValue = "Login successful";
                } else if (result == -10) {
                    poReceiveListScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    retValue = "Server error";
                } else if (result == -12) {
                    poReceiveListScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    retValue = "Server error";
                } else if (result == -9) {
                    poReceiveListScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                } else {
                    poReceiveListScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    retValue = "Unknown error";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                poReceiveListScreen.showError("XML parser state error: " + ex.getMessage());
            } catch (IOException ex) {
                ex.printStackTrace();
                poReceiveListScreen.showError("Server connection error: " + ex.getMessage());
            }
        }
        return retValue;
    }

    /**
     * Returns the stored password, which changePassword updates after a successful change and
     * reset blanks.
     */
    public static String getPassword() {
        return password;
    }

    /**
     * Fills the caller's list with reference entries for id. The list is handed to the parser as
     * is, with no clearing here, so the caller controls what it holds beforehand. Returns
     * lowercase ok or a message text.
     */
    public static String getReferenceList(String id, ArrayList<ReferenceEntry> list) {
        soapMethod = "GetReferenceList";
        httpPost = new HttpPost(endpointUrl);
        addRequestHeaders();
        openSoapEnvelope();
        addParam("filterCriteria", id);
        addParam("userId", userId);
        addParam("password", password);
        addParam("compAlias", compAlias);
        if (useSso) {
            addParam("useSSO", "Y");
        }
        closeSoapEnvelope();

        try {
            httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        String retValue = new String();
        try {
            // Closes expired pooled connections, and idle ones past a very short idle time, so
            // this request does not reuse a connection from the pool.
            httpClient.getConnectionManager().closeExpiredConnections();
            httpClient.getConnectionManager().closeIdleConnections(10, TimeUnit.MICROSECONDS);
            lastResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }

        if (lastResponse != null) {
            try {
                int result = xmlParser.parseReferenceList(readStream(lastResponse.getEntity().getContent()), list);
                if (result == 0) {
                    loggedIn = true;
                    retValue = "ok";
                } else if (result == -10) {
                    retValue = "XML error: " + result + "\nThe server had an error processing your request.";
                } else if (result == -12) {
                    retValue = "Server error: Servers may need maintenance.\nPlease try again later.";
                } else if (result == -9) {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                } else {
                    retValue = "XML error: " + result + "\nClient did not understand response.";
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return "XML parser state error: " + ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                return "Server connection error: " + ex.getMessage();
            }
        }
        return retValue;
    }

    /**
     * Returns the endpoint text before services/TelsaNix. For example, an endpoint whose path is
     * /shared/services/TelsaNix gives the address up to and including /shared/. If the marker is
     * absent, split returns the whole URL. endpointUrl must already have been set by a login.
     */
    public static String getServerBase() {
        String[] parts = endpointUrl.split("services/TelsaNix");
        return parts[0];
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * Called from the constructor, so the first getInstance call builds the shared HTTP client.
     */
    public void initDefaults() {
        initHttpClient(false);
    }

    /**
     * Fetches one page of an invoice image and caches it in invoiceImages at index page minus 1.
     * It returns the parser's code, 300 when the page is already cached, or the exception's
     * hashCode on a transport failure. Any failure clears the whole cache, including earlier
     * pages.
     */
    public int getInvoiceImage(int id, int page) {
        int result = 0;
        if (invoiceImages == null) {
            invoiceImages = new ArrayList<AttachmentItem>();
        } else {
            // A cache holding another invoice's pages is dropped and page is forced to 1.
            // Switching invoices therefore always starts from the first page, whatever page was
            // asked for.
            if (invoiceImages.size() > 0 && id != invoiceImages.get(0).id) {
                invoiceImages.clear();
                page = 1;
            }
        }
        // Only one placeholder is added per call, so pages must be requested in order, each one
        // just past the cached count. Example: with two pages cached, page 3 adds a third item and
        // parses into index 2, while page 2 returns 300 with no request.
        if (invoiceImages.size() < page) {
            // The placeholder is added before the request so the parse below can fill it in place;
            // any failure clears the list and removes it again.
            invoiceImages.add(new AttachmentItem(id));
            soapMethod = "GetInvoiceImageData";
            httpPost = new HttpPost(endpointUrl);
            addRequestHeaders();
            openSoapEnvelope();
            addParam("payId", new Integer(id).toString());
            addParam("pageNo", new Integer(page).toString());
            addParam("imgType", "gif");
            addParam("userId", userId);
            addParam("password", password);
            addParam("compAlias", compAlias);
            if (useSso) {
                addParam("useSSO", "Y");
            }
            closeSoapEnvelope();
            try {
                httpPost.setEntity(new StringEntity(requestXml, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            String responseXml;
            try {
                // execute with a response handler returns the handler's String result directly, so
                // lastResponse is not updated by this call.
                responseXml = httpClient.execute(httpPost, new StringResponseHandler());
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                invoiceImages.clear();
                invoiceImageScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
                // The exception's hashCode is returned as the result, after the cache is cleared
                // and a dialog is shown.
                return ex.hashCode();
            } catch (IOException ex) {
                ex.printStackTrace();
                invoiceImages.clear();
                invoiceImageScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
                return ex.hashCode();
            } catch (Exception ex) {
                ex.printStackTrace();
                invoiceImages.clear();
                invoiceImageScreen.showError("Network error: " + ex.getMessage() + "\nPlease try again when the connection improves.");
                return ex.hashCode();
            }
            if (responseXml != null) {
                try {
                    // Fills the placeholder for this page, which sits at index page minus 1.
                    result = xmlParser.parseInvoiceImage(responseXml, invoiceImages.get(page - 1));
                    if (result == 0) {
                        // Only success keeps the newly filled page; every other code clears the
                        // cache and shows a dialog on invoiceImageScreen.
                        loggedIn = true;
                    } else if (result == -10) {
                        invoiceImages.clear();
                        invoiceImageScreen.showError("XML error: " + result + "\nThe server had an error processing your request.");
                    } else if (result == -12) {
                        invoiceImages.clear();
                        invoiceImageScreen.showError("Server error: Servers may need maintenance.\nPlease try again later.");
                    } else if (result == -9) {
                        invoiceImages.clear();
                        invoiceImageScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    } else {
                        invoiceImages.clear();
                        invoiceImageScreen.showError("XML error: " + result + "\nClient did not understand response.");
                    }
                } catch (IllegalStateException ex) {
                    invoiceImages.clear();
                    invoiceImageScreen.showError("XML parser state error: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        } else {
            // Requested page is already loaded.
            result = 300;
        }
        return result;
    }
}
