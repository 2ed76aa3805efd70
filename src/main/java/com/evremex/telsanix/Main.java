/*
 * Runs the login screen. It collects username, password and company, optionally stores them in
 * SecurePrefs, and shows or hides a single sign-on checkbox based on a stored flag. The sign in
 * button calls attemptLogin, which validates the fields on the UI thread and then runs the shared
 * TelsaNixClient's login calls on a worker thread. showLoginError brings both outcomes back to the
 * UI thread. When the client reports a login, it groups the client's viewList under section
 * headers and opens the next screen. Otherwise it shows the error in a dialog. onCreate must run
 * first, because it creates the preferences and appState used by every handler.
 */
package com.evremex.telsanix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import analytics.EventBuilder;

import app.core.SecurePrefs;

import app.ui.LocaleManager;
import app.ui.MenuItem2;

public class Main extends Activity {

    /**
     * Static, so a loaded typeface survives recreation of this activity within the process; it
     * holds up to 12 entries, though only the "LATO" key is used here.
     */
    private static LruCache<String, Typeface> fontCache=new LruCache<String, Typeface>(12);

    
    public EditText usernameField;
    public EditText passwordField;
    private EditText companyField;
    private TextView  versionText;
    private CheckBox  saveLoginBox;
    private Button loginButton;
    private Button overflowButton;
    private CheckBox ssoBox;
    private ImageView backgroundImage;

    private TableRow topRow;
    private TableRow usernameRow;
    private TableRow passwordRow;
    private TableRow companyRow;
    private TableRow bottomRow;
    private TableRow footerRow;
    
    /**
     * Filled in by onCreate from the package manager, and stays null if that lookup throws.
     */
    private PackageInfo packageInfo = null;
    
    public SecurePrefs preferences;
    
    private LocaleManager localeManager;
    
    public TelsaNixClient appState;
    
	/**
	 * Handles success as well as failure: the branch depends on TelsaNixClient.isLoggedIn() at the
	 * moment the posted Runnable runs, not on the error text.
	 */
	public void showLoginError(final String error) 
	{
    	Main.this.runOnUiThread(new Runnable() {
            public void run() 
            {
            	if(TelsaNixClient.isLoggedIn()) 
            	{
            		// Inserts section headers in place. A header inserted at i pushes the current
            		// item to i+1, and the next pass sees that item with the same-titled header
            		// before it, so it adds nothing. Example: sections [A, A, B] become [hA, A, A,
            		// hB, B] after two insertions, and the loop ends because the list grows only
            		// once per new section.
            		for(int i=0; i<appState.viewList.size(); i++) 
            		{
            			MenuItem2 item = appState.viewList.get(i);
            			// Records on the client whether viewList holds an invoice or PO summary
            			// entry; a "POReceive" id matches but sets nothing.
            			if(item.id.equals("InvoiceSummary"))
            				appState.hasInvoiceSummary = true;
            			else if(item.id.equals("POSummary"))
            				appState.hasPoSummary = true;
            			else if(item.id.equals("POReceive"))
            				;
            			
            			if(i != 0 && appState.viewList.get(i-1).sectionTitle.equals(appState.viewList.get(i).sectionTitle)) {
            				//keep going
            			} else {
            				//add the header
            				MenuItem2 header = new MenuItem2();
            				header.sectionTitle = appState.viewList.get(i).sectionTitle;
            				header.isHeader = true;
            				appState.viewList.add(i, header);
            			}
            		}
            		
            		Intent intent;
            		// A required password change takes priority over the main menu.
            		if(TelsaNixClient.mustChangePassword)
            			intent = new Intent(Main.this, PasswordChangeScreen.class);
            		else
            			intent = new Intent(Main.this, MainMenuManagerActivity.class);
					
	                Main.this.startActivity(intent);
            		
            		// The button is restored here because attemptLogin disabled it before starting
            		// the worker.
            		loginButton.setText("Sign In");
                    loginButton.setEnabled(true);
            		
            		// The password stays in the field only when the user asked to remember the
            		// login.
            		if(!saveLoginBox.isChecked())
            			passwordField.setText("");
            	
            		return;
            	}
            	
            	loginButton.setText("Sign In");
                loginButton.setEnabled(true);
            	// On failure the field is always cleared, even when save login is checked; the
            	// stored preferences are left as written by attemptLogin.
            	passwordField.setText("");
            	
    	        AlertDialog d = new AlertDialog.Builder(Main.this).create();
    	        d.setTitle("Login Error");
    	        d.setMessage(error);
    	        d.setButton("OK", new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            }
    	        });
    	        d.show();
    		}
    	}
     );
	}
	
	/**
	 * Preferences are written before validation, so unchecking save login blanks the stored values
	 * even when validation then fails.
	 */
	public void attemptLogin() 
	{
		String message = "";

		if(saveLoginBox.isChecked()) 
		{
			preferences.putString("saveLogin", "yes");
			preferences.putString("username", usernameField.getText().toString());
			preferences.putString("password", passwordField.getText().toString());
			preferences.putString("company",  companyField.getText().toString());
		}
		else {
			preferences.putString("saveLogin", "no");
			preferences.putString("username", "");
			preferences.putString("password", "");
			preferences.putString("company",  "");
		}
		
    	// Checks run in field order, and the toast reports only the first empty field. They test
    	// the raw text while the worker sends trimmed text, so a username made only of spaces
    	// passes here and reaches the client as an empty string.
    	if(usernameField.getText().toString().equals(""))
    		message = "Username is required.";
    	else if(passwordField.getText().toString().equals(""))
    		message = "Password is required.";
    	else if(companyField.getText().toString().equals(""))
    		message = "Company name is required.";
    	else {
    	
        	Runnable invokeLogin = new Runnable() {
    			public void run() 
    			{
    	        	// Any result other than exactly "Login successful" ends the worker here
    	        	// without calling showLoginError.
    	        	if(!appState.loginWithViews(usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), companyField.getText().toString().trim(), "").equals("Login successful"))
    	        		return;
    	        	
    	        	// A successful login that yields no permitted views is reported through the
    	        	// error path.
    	        	if(appState.viewList.size() == 0)
    	        	{
    	        		showLoginError("You do not have sufficient permissions to login. Please contact the administrator.");
    	        		return;
    	        	}
    	        	
    	        	// The second login call runs only after loginWithViews succeeded and returned
    	        	// at least one view.
    	        	appState.login(usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), companyField.getText().toString().trim());
    			}
    		};
    		// Set before the worker starts so the client holds this activity while the login calls
    		// run.
    		appState.activity = this;
    		loginButton.setText("Authenticating...");
    		loginButton.setEnabled(false);
    		
    		//start login worker thread....
            final Thread thread = new Thread(null, invokeLogin, "login_worker");
            thread.start();
            
            localeManager = LocaleManager.getInstance();
    		
            String version = "";
            
            try {
    		    // Reads a system property through the getprop shell command; only the first line
    		    // of its output is used.
    		    Process process = Runtime.getRuntime().exec("getprop ro.htc.common.version");
    		    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		    try {
    		        version = reader.readLine();
    		    } finally {
    		        reader.close();
    		        process.destroy();
    		    }
    		    
    		} catch (IOException e) {
    		    e.printStackTrace();
    		}
            
            // Any dot in that line, as in a value like 2.5, marks the device as HTC; an empty line
            // does not.
            if(version.trim().contains("."))
            	appState.htcDevice = true;
            else
            	appState.htcDevice = false;
            
            // Returns early so the toast below shows only when a field was empty.
            return;
    	}

    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Looks up every view, attaches the listeners, restores the saved login and SSO state, then
	 * sends a launch event.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    	
    	loginButton = (Button)findViewById(R.id.btnLogin);
    	overflowButton = (Button)findViewById(R.id.btnOverflow);
        usernameField = (EditText)findViewById(R.id.txtUsername);
        passwordField = (EditText)findViewById(R.id.txtPassword);
        companyField = (EditText)findViewById(R.id.txtCompany);
        versionText = (TextView)findViewById(R.id.txtVersionName);
        saveLoginBox = (CheckBox)findViewById(R.id.chkSaveLogin);
        ssoBox = (CheckBox)findViewById(R.id.chkSSO);
        
        topRow = (TableRow) findViewById(R.id.tableRow1);
        usernameRow = (TableRow) findViewById(R.id.tableRow2);
        passwordRow = (TableRow) findViewById(R.id.tableRow3);
        companyRow = (TableRow) findViewById(R.id.tableRow4);
        bottomRow = (TableRow) findViewById(R.id.tableRow5);
        footerRow = (TableRow) findViewById(R.id.tableRow7);
        
        backgroundImage = (ImageView)findViewById(R.id.bg_txt1);

        loginButton.setClickable(true);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	attemptLogin();
            }});

        ViewConfiguration vc = ViewConfiguration.get(this);
        // Devices with a hardware menu key reach the settings through onCreateOptionsMenu, so the
        // on-screen overflow button is hidden.
        if(vc.hasPermanentMenuKey())
        	overflowButton.setVisibility(View.GONE);
        else {
	        overflowButton.setClickable(true);
	        overflowButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	onOverflowButtonClick(v);
	            }});
        }
        
        // Enter moves focus from username to password to company to the sign in button; only the
        // key-down is consumed, and the matching key-up returns false.
        usernameField.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                	passwordField.requestFocus();
                	return true;
                }

                return false;
            }    
        });
        
        passwordField.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                	companyField.requestFocus();
                	return true;
                }

                return false;
            }    
        });
        
        companyField.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                	loginButton.requestFocus();
                	return true;
                }

                return false;
            }    
        });
        
        // Tapping anywhere in a row focuses its field and puts the cursor after the last
        // character.
        usernameRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	usernameField.requestFocus();
            	usernameField.setSelection(usernameField.length(), usernameField.length());
            }});
        
        passwordRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	passwordField.requestFocus();
            	passwordField.setSelection(passwordField.length(), passwordField.length());
            }});
        
       companyRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	companyField.requestFocus();
            	companyField.setSelection(companyField.length(), companyField.length());
            }});
       
       // Stores the new checkbox state and mirrors it on the client immediately, without waiting
       // for a login attempt.
       ssoBox.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   boolean ssoChecked = ssoBox.isChecked();
        	   if(ssoChecked)
        		   preferences.putBoolean("pref_SSO", true);
        	   else
        		   preferences.putBoolean("pref_SSO", false);
        	   
        	   appState.useSso = ssoChecked;
           }});

        String CUSTOM_FONT="LATO";
        // The font is read from assets only on the first creation in the process; later creations
        // reuse the cached typeface.
        Typeface myFont=fontCache.get(CUSTOM_FONT);
        
        
        if (myFont==null) {
        	myFont=Typeface.createFromAsset(usernameField.getContext().getAssets(), "Lato-Regular.ttf");
        	fontCache.put(CUSTOM_FONT, myFont);
        }
        
        usernameField.setTypeface(myFont);
        passwordField.setTypeface(myFont);
        companyField.setTypeface(myFont);
        saveLoginBox.setTypeface(myFont);
        
        // preferences must exist before the saved login and SSO checks below, and appState before
        // useSso is assigned.
        preferences = SecurePrefs.getInstance(this);
        appState = TelsaNixClient.initWithActivity(this);
        // Assigned after getInstance, so from here on the static field points at this app's
        // private preferences file.
        SecurePrefs.prefs = getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE);
        
        // Only the exact value "yes" restores the saved fields, and focus then goes to password
        // because the username is already filled.
        if(preferences.getString("saveLogin").equals("yes")) {
        	usernameField.setText(preferences.getString("username"));
        	passwordField.setText(preferences.getString("password"));
        	passwordField.requestFocus();
        	companyField.setText(preferences.getString("company"));
        	
        } else {
        	saveLoginBox.setChecked(false);
        	usernameField.requestFocus();
        }
        
        // With SSO off in preferences the box is hidden and unchecked, so useSso becomes false
        // below.
        if(!preferences.getBoolean("pref_SSO")) {
        	ssoBox.setChecked(false);
        	ssoBox.setVisibility(View.GONE);
        }
        
        if(ssoBox.isChecked())
        	appState.useSso = true;
        else
        	appState.useSso = false;
        
	    try {
	      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
        
        // Sets the tracker's screen name, app name, version and id, then sends a UX "launch" event
        // labelled "login".
        TelsaNixClient.analyticsTracker.setScreenName("/app_launched");
        TelsaNixClient.analyticsTracker.setAppName("Marketplace");
        TelsaNixClient.analyticsTracker.setAppVersion(packageInfo.versionName);
        TelsaNixClient.analyticsTracker.setAppId("com.evremex.marketplace");
        TelsaNixClient.analyticsTracker.send(new EventBuilder()
		.setCategory("UX")
		.setAction("launch")
		.setLabel("login")
		.build());
        
        versionText.setText(packageInfo.versionName);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float newDensity =  metrics.density;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same settings menu resource also fills the overflow popup.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return true;
    }

  
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Only the settings item is handled here; any other item falls back to the default
        // handling.
        case R.id.itmSettings:
            Intent intent = new Intent(this, SettingsScreen.class);
            this.startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Shows the settings menu as a popup anchored to the tapped view; every item in it opens
     * SettingsScreen without checking which one was chosen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    public void onOverflowButtonClick(View view) 
    {
		 PopupMenu popup = new PopupMenu(this, view);
		 MenuInflater inflater = popup.getMenuInflater();
		 inflater.inflate(R.menu.settings, popup.getMenu());
		 
		 popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
		        Intent intent = new Intent(Main.this, SettingsScreen.class);
	            Main.this.startActivity(intent);
		        return true;
		    }
		 });
		 
		 popup.show();
    }
	
	@Override
	protected void onRestart(){
		super.onRestart();
		// Refreshes the client reference from its singleton when the activity comes back after
		// being stopped.
		appState = TelsaNixClient.getInstance();
	}

	@Override
	protected void onResume(){
		
        // Focus goes to password when a username is already present, for example one restored from
        // saved login.
        if(usernameField.getText().toString().equals(""))
        	usernameField.requestFocus();
        else
        	passwordField.requestFocus();
        
        // Re-reads SSO from preferences on every resume, so a change made while this screen was
        // stopped is picked up. A true value shows and checks the box; a false value unchecks it
        // but leaves its visibility as it was.
        if(preferences.getBoolean("pref_SSO")) {
        	ssoBox.setChecked(true);
        	ssoBox.setVisibility(View.VISIBLE);
        	appState.useSso = true;
        } else {
        	ssoBox.setChecked(false);
        	appState.useSso = false;
        }
		
		super.onResume();
	}
	
}
