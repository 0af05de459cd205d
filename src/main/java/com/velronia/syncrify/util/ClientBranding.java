package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import app.util.CommonUtils;
import app.util.TextCodec;

/**
 * Read the defaults.dat and keep track of organization specific branding. 
 * Primarily reads branding elements such title, support URL and similar elements and overrides
 * the internal application resources. 
 */
public class ClientBranding {

	/**
	 * Classpath resource read only when no defaults.dat exists in the working directory.
	 */
	public static final String RESOURCES_DEFAULTS_DAT = "resources/defaults.dat";
	private static final String TEXP_TAREEKH = "texp.tareekh";
	
	private static final String LOG_STR = "ClientBranding";
	
	/**
	 * Built on first call; every later call returns the same instance.
	 */
	public static ClientBranding getInstance() {
		if ( singleton == null )
			singleton = new ClientBranding();
		return singleton;
	}

	private Properties defaultValues = null;
	
	private static ClientBranding singleton = null;

	/**
	 * Loading must come first because the expiry check reads the loaded values.
	 */
	private ClientBranding() {
		loadDefaultsIfAvailable();
		disableBrandingIfTrialIsExpired();
	}
	
	/**
	 * Returns a flag indicating whether user is allowed to add more profiles.
	 */
	public boolean allowAddingProfiles() {
		if ( defaultValues == null )
			return true;
		// Flag comparisons here are case-insensitive; "TRUE" and "true" both allow adding
		// profiles.
		return defaultValues.getProperty("allow.profile.creation", "true").equalsIgnoreCase("true");
	}

	/**
	 * Returns a flag indicating whether the advanced options may be shown.
	 */
	public boolean allowAdvancedOptions() {
		if ( defaultValues == null )
			return true;
		return defaultValues.getProperty("hide.advanced.options", "false").equalsIgnoreCase("false");
	}

	/**
	 * Returns a flag indicating whether the encryption options may be shown.
	 */
	public boolean allowEncryptionOptions() {
		if ( defaultValues == null )
			return true;
		return defaultValues.getProperty("hide.encryption.options", "false").equalsIgnoreCase("false");
	}

	/**
	 * Returns a flag indicating whether the server URL may be modified.
	 */
	public boolean allowModifyingServerUrl() {
		if ( defaultValues == null )
			return true;
		// Unlike the other flags, this one uses an exact match: only lowercase "false" keeps the
		// URL editable, so "False" makes it read-only.
		return defaultValues.getProperty("server.url.readonly", "false").equals("false");
	}
	
	/**
	 * Returns a flag indicating whether the scheduler options may be shown.
	 */
	public boolean allowSchedulerOptions() {
		if ( defaultValues == null )
			return true;
		return defaultValues.getProperty("hide.scheduler.options", "false").equalsIgnoreCase("false");
	}
	
	/**
	 * Returns whether shared profiles are allowed.
	 */
	public boolean areSharedProfilesAllowed() {
		if ( defaultValues == null )
			return true;
		return defaultValues.getProperty("allow.shared.profiles", "true").equalsIgnoreCase("true");
	}
	
	/**
	 * An expired trial drops all branding but keeps the expiry date, so getTrialExpDate and
	 * isExpired still see it. A date of 0 (unset or unparseable) never counts as expired.
	 */
	private void disableBrandingIfTrialIsExpired() {
		if ( defaultValues == null ) return;
		
		long expDate = getTrialExpDate();
		if ( expDate > 0 && expDate < System.currentTimeMillis() ) {
			defaultValues = new Properties();
			// Afterwards size() is 1, so getters that test for an empty map return their built-in
			// defaults, not system properties.
			defaultValues.put(TEXP_TAREEKH, "" + expDate);
		}
	}

	public boolean isStatusViewerDisabled() {
		if ( defaultValues == null ) return false;
		return defaultValues.getProperty("disable.status.viewer", "false").equals("true");
	}
	
	/**
	 * Returns the URL where user can find "about" info on the branded product 
	 */
	public String getAboutUrl() {
		// The system property is consulted only when no branding values were loaded.
		if ( defaultValues == null || defaultValues.size() == 0)
			return System.getProperty("syncrify.brand.aboutUrl", "http://web.vendor.example/Syncrify.htm");

		return defaultValues.getProperty("site.about.url", "http://web.vendor.example/Syncrify.htm");
	}
	
	/**
	 * Get the video url
	 */
	public String getIntroVideoUrl() {
		String synVideo = "https://web.vendor.example/files/SyncrifyWebGUI.mp4";
		
		if ( defaultValues == null || defaultValues.size() == 0)
			return System.getProperty("intro.video.url", synVideo);

		return defaultValues.getProperty("intro.video.url", synVideo);		
	}

	
	/**
	 * Get the application logo for the given size. If the requested logo is not available, sends 
	 * the default logo. 
	 * @param size Logo size. Available sizes are 16, 32, 64, 128 and 256 pixels
	 */
	public String getAppLogo(int size) {
		String propName = "app.logo." + size + "pix";
		
		// A missing or blank property also falls back. Unlisted sizes get the 32 pixel image, e.g.
		// 48 returns "/images/logo32.png".
		if ( defaultValues == null || defaultValues.size() == 0
				|| defaultValues.getProperty(propName) == null || defaultValues.getProperty(propName).trim().isEmpty())
			if ( size == 16 ) 
				return "/images/logo16.png";
			else if ( size == 32 ) 
				return "/images/logo32.png";
			else if ( size == 64 ) 
				return "/images/logo64.png";
			else if ( size == 128 ) 
				return "/images/logo128.png";
			else if ( size == 256 ) 
				return "/images/logo256.png";
			else 
				return "/images/logo32.png";
		else
			return defaultValues.getProperty(propName);		
	}

	/**
	 * Returns the Application title 
	 */
	public String getAppTitle(String defValueIfMissing) {
	    if ( defaultValues == null || defaultValues.size() == 0) 
	        return System.getProperty("syncrify.brand.appName", defValueIfMissing);
	    
	    return defaultValues.getProperty("client.branding.appName", defValueIfMissing);
	}
	
	/**
	 * Returns the Application title 
	 */
	public String getAppTitleForSyncriBox(String defValueIfMissing) {
	    if ( defaultValues == null || defaultValues.size() == 0) 
	        return System.getProperty("syncribox.brand.appName", defValueIfMissing);
	    
	    return defaultValues.getProperty("syncribox.branding.appName", defValueIfMissing);
	}

	/**
	 * Returns the top level title image
	 */
	public String getTitleImage() {
		// Reads through the singleton rather than this instance, and calls getProperty on the map
		// without a null check.
		return ClientBranding.getInstance().getDefaultValues().getProperty("client.branding.image", "");
	}
	
	/**
	 * Returns the master password from the branding defaults. 
	 */
	public String getMasterPassword() {
		if ( (defaultValues == null) || (defaultValues.size() == 0) )
			return "";
		return defaultValues.getProperty("client.branding.masterpwd", "");
	}
	
	
	/**
	 * Returns the master URL used for setting up the server URL
	 */
	public String getServerUrl(String answerIfNotFound) {
	    if ((defaultValues == null) || (defaultValues.size() == 0))
	        return answerIfNotFound;
	    String possibleAnswer = defaultValues.getProperty("server.url", answerIfNotFound);
	    
	    // Let's see if we need to substitute any variables
	    String variable = CommonUtils.extractBetween(possibleAnswer, '%', '%', true);
	    String varValue = System.getenv(variable);
	    if (varValue == null)
	        return possibleAnswer;
	    
	    return CommonUtils.replaceFirst(possibleAnswer, "%" + variable + "%", varValue);        
	}	
	
	/**
	 * Returns the default country
	 */
	public String getCountry() {
	    
	    // Falls back to "US" when the host locale has no country.
	    String hostCountry = Locale.getDefault().getCountry(); 
	    if (hostCountry == null || hostCountry.trim().length() == 0)
	        hostCountry = "US";
	    
	    if (defaultValues == null || defaultValues.size() == 0)
	        return System.getProperty("syncrify.country", hostCountry);
	    
	    return defaultValues.getProperty("client.branding.country", hostCountry);
	}

	/**
	 * Returns the map of default values 
	 */
	public Properties getDefaultValues() {
		return defaultValues;
	}
	
	/**
	 * Returns the help URL. Check defaults.dat for the exact key name
	 */
	public String getHelpUrl() {
		if ( defaultValues == null )
			return System.getProperty("syncrify.brand.helpUrl", "http://web.vendor.example/SyncrifyClient.htm");

		return defaultValues.getProperty("site.help.url", "http://web.vendor.example/SyncrifyClient.htm");
	}

	/**
	 * Returns the URL where the tip file names are mapped to proper URLs. If not set in defaults.dat, method returns NULL. 
	 */
	public String getTipFileUrl() {
		if ( defaultValues == null )
			return null;

		return defaultValues.getProperty("site.tip.url");
	}
		
	public String getLanguage() {
	    String hostLanguage = Locale.getDefault().getLanguage();
	    if (hostLanguage == null || hostLanguage.trim().length() == 0)
	        hostLanguage = "en";
	    
        if (defaultValues == null || defaultValues.size() == 0)
            return System.getProperty("syncrify.default.language", hostLanguage);
        
        // The sentinel tells a missing key apart from a present one. The system property therefore
        // still applies when defaults.dat holds other keys but no language.
        if (defaultValues.getProperty("client.branding.language", "NOTFOUND").equals("NOTFOUND"))
            return System.getProperty("syncrify.default.language", hostLanguage);
        
        return defaultValues.getProperty("client.branding.language", hostLanguage);
	}
	
	/**
	 * Returns the master links URL 
	 */
	public String getLinksUrl() {
		if ( defaultValues == null )
			return System.getProperty("syncrify.brand.linksUrl", "https://web.vendor.example/");
		
		String answer = defaultValues.getProperty("site.root.url", "https://web.vendor.example/");
		// The result always ends in "/", so callers can append file names directly; "x" becomes
		// "x/".
		if ( answer.endsWith("/") )
			return answer;
		return answer + "/";
	}

	/**
	 * Returns -1 when nothing was loaded and 0 when the key is missing or unparseable; otherwise
	 * the value is compared against System.currentTimeMillis().
	 */
	public long getTrialExpDate() {
		if ( defaultValues == null ) return -1;
		try {
			return Long.parseLong((String)defaultValues.getProperty(TEXP_TAREEKH, "0"));
		} catch ( Exception e) {
			return 0;
		}
	}
	
	/**
	 * Is the platform expired?
	 * @return true if the current time is after the expiration time in defaults.dat
	 */
	public boolean isExpired(boolean addLog) {
		long expDate = getTrialExpDate();
		// Values up to one day after the epoch (86,400,000 ms) are treated as unset here, whereas
		// disableBrandingIfTrialIsExpired accepts any value above 0.
		boolean answer = ( expDate > 24*60*60*1000 ) && (expDate < System.currentTimeMillis() );
		if ( addLog && answer ) {
			String msg = "cdhkoo` da kkhv fmhcm`qa nM .cdqhowd k`hqS";
			TextCodec codec = new TextCodec();
			msg = codec.shiftUp(msg);
			LoggingFW.log(20000, this, msg);
		}
		return answer;
	}
	
	public boolean isHideIntroVideo() {
		if ( defaultValues == null ) return false;
		return defaultValues.getProperty("hide.intro.video", "false").equals("true");
	}
	
	public boolean isHideSysInfo() {
		if ( defaultValues == null ) return false;
		return defaultValues.getProperty("hide.sysinfo", "false").equals("true");
	}
	
	/**
	 * A defaults.dat in the working directory takes precedence. skip.defaults.dat suppresses only
	 * the classpath lookup. defaultValues is never left null; when nothing loads it stays empty.
	 */
	private void loadDefaultsIfAvailable() {
		File defaultConnAttrFile = new File ("defaults.dat");
		defaultValues = new Properties();
		
		if ( defaultConnAttrFile.exists() ) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(defaultConnAttrFile));
				defaultValues.load(is);
				is.close(); 
				LoggingFW.log(20000, this, "Inflating default values.");
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to read defaults.");
			}
		} else {
			URL url = null;
		    if ("true".equals(System.getProperty("skip.defaults.dat", "false"))) {
		        return;
		    }
			try {
				LoggingFW.log(20000, LOG_STR, "Class name: " + getClass().getName());
				url = getClass().getResource("/"+ RESOURCES_DEFAULTS_DAT);
			} catch (Throwable t) {
				LoggingFW.log(40000, this, t.getMessage(), t);
			}

			if (url == null) {
				LoggingFW.log(10000, LOG_STR, "No defaults.dat found.");
				return;
			}
			LoggingFW.log(10000, LOG_STR, "Defaults.dat found");
			try {
				InputStream is = url.openStream();
				defaultValues.load(is);
				is.close();
				LoggingFW.log(20000, this, "Inflating default values from resources.");
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to read defaults.");
			}
		}
	}
}
