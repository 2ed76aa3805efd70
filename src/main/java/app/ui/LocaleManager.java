/*
 * Keeps one shared instance that resolves named string resources with a chosen locale applied only
 * for the lookup. getString switches the activity's resources to currentLocale, reads stringCache
 * or the app's string resources, then switches back to defaultLocale. All state is static, so
 * every caller shares one cache and one locale. Any resource read needs TelsaNixClient's activity
 * to be set.
 */
package app.ui;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.evremex.telsanix.TelsaNixClient;

import java.util.HashMap;
import java.util.Locale;

public final class LocaleManager {
	/**
	 * Maps a name to its resolved text. A cached entry is returned without another resource
	 * lookup, so clearCache is needed for text in a newly set locale to appear.
	 */
	public static HashMap stringCache;
	private static LocaleManager instance;
	private static Locale currentLocale;
	private static Locale defaultLocale;
	private static TelsaNixClient appState;
	
	private LocaleManager() {
		stringCache = new HashMap();
		appState = TelsaNixClient.getInstance();
		// With no activity set yet (a process started on a later screen), the default locale
		// comes from the system resources.
		if (appState.activity == null)
		{
			this.defaultLocale = Resources.getSystem().getConfiguration().locale;
		}
		else
			this.defaultLocale = appState.activity.getResources().getConfiguration().locale; 
	}
	
	public static LocaleManager getInstance() {
		if (instance == null) {
			instance = new LocaleManager ();
		}		
		return (instance );
	}
	
	public void clearCache() {
		stringCache.clear();
	}
	
	public String getCountry (String s) {
		s = s.replaceAll("_", "-");
		// "pt_BR" becomes "pt-BR" and returns "BR"; "pt" alone returns "US".
		if (s.split("-").length > 1) {
			return(s.split("-")[1]);
		}
		else {
			return "US";
		}
	}

	public String getLanguage (String s) {
		s = s.replaceAll("_", "-");
		return(s.split("-")[0]);
	}
	
	public String getString (String s) {
		 Configuration config = new Configuration(appState.activity.getResources().getConfiguration());
		 config.locale = currentLocale;
		 appState.activity.getResources().updateConfiguration(config, appState.activity.getResources().getDisplayMetrics());
		
	     String s1 = (String)stringCache.get(s);
	     if(s1 == null)
	     {
	         int i = appState.activity.getResources().getIdentifier(s, "string", appState.activity.getPackageName());
	         // getIdentifier returns 0 when no string resource has this name. The empty result is
	         // cached too, so the miss is not looked up again.
	         if(i != 0)
	         {
	        	 s1 = appState.activity.getResources().getString(i);
	         }
	         else
	         {
	        	 s1 = "";
	         }
	         stringCache.put(s, s1);
	     }
	   
		 config = new Configuration(appState.activity.getResources().getConfiguration());
		 config.locale = defaultLocale;
		 appState.activity.getResources().updateConfiguration (config, appState.activity.getResources().getDisplayMetrics());
	     
		 return(s1);
	}
	
	public void setLocale (String s) {
		if (defaultLocale == null) {
			defaultLocale = appState.activity.getResources().getConfiguration().locale;
		}
		
		Locale newLocale = new Locale (s);
		// The equality check keeps the existing Locale object when the same tag is set again.
		if (!newLocale.equals(currentLocale)) {
			currentLocale = new Locale (s);
	    }
	}

	/**
	 * Values put here override resource lookups in getString for the same name; "locale" also
	 * changes currentLocale.
	 */
	public void putValue (String s, String v) {
		if (s.equals("locale")) {
			setLocale (v);
		}
		
		stringCache.put (s, v);
	}

}
