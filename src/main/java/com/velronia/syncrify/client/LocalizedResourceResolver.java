package com.velronia.syncrify.client;

import java.net.URL;

public class LocalizedResourceResolver {

	/**
	 * Given a resource filename, this method returns the language specific
	 * file name if such a file exists. Otherwise, the passed <code>htmlResourceFile</code> is returned
	 * back. 
	 * @param htmlResourceFile
	 * @return
	 */
	public String localizeResource(String htmlResourceFile) {
		// For example "help.html" with extension string "_de" gives "help_de.html".
		String extString = LocalizedManager.getInstance().getExtenstionString(false);
		if (extString == null || extString.trim().length() == 0) {
			return htmlResourceFile;
		}
		
		// Find the last dot
		int lastDot = htmlResourceFile.lastIndexOf('.');
		if (lastDot == -1) {
			return htmlResourceFile;
		}

		String candidateFile = htmlResourceFile.substring(0, lastDot) + extString + htmlResourceFile.substring(lastDot);
		
		// Does this file exist in the resource?
		URL url = getClass().getResource(candidateFile);
		if  (url == null) {
			return htmlResourceFile;
		}
		
		return candidateFile;
	}
}
