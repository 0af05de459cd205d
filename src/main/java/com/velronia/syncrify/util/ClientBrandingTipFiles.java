package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.util.Properties;

import app.util.CommonUtils;

/**
 * Singleton. Reads the property file that maps tip names to the URLs of the tip files.
 */
public class ClientBrandingTipFiles {

	private static ClientBrandingTipFiles singleton = null;
	
	Properties tipNames = null;
	
	private ClientBrandingTipFiles() {
		loadProps();
	}
	
	/**
	 * The first call reads site.tip.url and fetches the tip map; the result is kept for the life
	 * of the singleton and a failed fetch is not retried.
	 */
	public static ClientBrandingTipFiles getInstance() {
		if ( singleton == null )
			singleton = new ClientBrandingTipFiles();
		return singleton;
	}
	
	/**
	 * Loads the properties for the tip files. If not found, set the instance reference to null.
	 */
	private void loadProps() {
		
		// tipNames stays null when no URL is configured or the fetch or parse fails; getTipUrl
		// then builds links from getLinksUrl.
		String tipFileUrl = ClientBranding.getInstance().getTipFileUrl();
		
		if ( tipFileUrl == null ) 
			return;
		
		try {
			String propStr = CommonUtils.fetchUrl(tipFileUrl);
			
			tipNames = new Properties();
			tipNames.load( CommonUtils.stringStream(propStr) );
			
		} catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to fetch data for tip file names. Will not be able to apply branding to tips.");
			tipNames = null;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to load tip file name properties from " + tipFileUrl + ". Error: " + e.getMessage());
			tipNames = null;
		}
	}
	
	/**
	 * Returns the proper URL for the given document. If the tip file URLs are not specified, returns the
	 * base URL followed by the defaultFilename. 
	 *   
	 * @param name link name
	 * @param defaultFilename link to return if name is not found in the tip file properties
	 */
	public String getTipUrl (String name, String defaultFilename) {
		
		if ( tipNames == null )
			return ClientBranding.getInstance().getLinksUrl() + defaultFilename;

		String answer = tipNames.getProperty(name, defaultFilename);
		// Absolute http or https values are used as is, matched case-insensitively. Anything else
		// is appended to getLinksUrl, which always ends in "/".
		if ( answer.toLowerCase().startsWith("http://") || answer.toLowerCase().startsWith("https://"))
			return answer;
		else 
			return ClientBranding.getInstance().getLinksUrl() + answer;
	}
}
