/*
 * Holds one process-wide list of extra HTTP headers read from CustomHttpHeaders.txt in the config
 * directory, and adds them to each response passed to applyHeaders. The file is parsed when the
 * single instance is created. After that, applyHeaders reloads it whenever its modification time
 * is newer than the last successful load, so edits take effect without a restart.
 */
package com.velronia.sradef.servlet.helper;

import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import http.HeaderEntry;

import app.util.CommonUtils;

/**
 * Loads headers (if any) stored in CustomHttpHeaders.txt file and add them to the
 * response when serving http requests. 
 */
public class CustomResponseHeaders {
	private static CustomResponseHeaders singleton=null;
	private long lastLoadedOn=0;
	private List<HeaderEntry> headers;
	
	private CustomResponseHeaders() {
		headers=new ArrayList<HeaderEntry>();
		loadHeaders();		
	}
	
	private File getCustomHeadersFile() {
		return new File(AppConfig.getInstance().getConfigPath(),"CustomHttpHeaders.txt");
	}
	
	private void loadHeaders() {
		File customHeaderFile = getCustomHeadersFile();
		if (customHeaderFile.exists()) {
			try {
				List<String> fileEntries = CommonUtils.readLines(customHeaderFile);

				for (String oneLine : fileEntries) {
					// Blank lines and lines whose trimmed text starts with # are skipped; lines
					// that HeaderEntry cannot parse on a colon are dropped without logging.
					if (oneLine==null || oneLine.isEmpty() || oneLine.trim().startsWith("#")) continue;
					HeaderEntry oneHeader = new HeaderEntry();
					if (oneHeader.parse(oneLine, ":")) {
						headers.add(oneHeader);
					}
				}		
				
				// Only a successful read records the load time, so after an IOException the next
				// applyHeaders call sees the file as newer and retries.
				lastLoadedOn = System.currentTimeMillis();
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to load data from CustomHttpHeaders.txt - " + e.getMessage());
			}
		}
	}
	
	public static CustomResponseHeaders getInstance() {
		if (singleton==null) {
			singleton = new CustomResponseHeaders();
		}
		return singleton;
	}
	
	/**
	 * Synchronized so that a reload, which clears and refills the shared list, does not run while
	 * another call iterates over it.
	 */
	public synchronized void applyHeaders(HttpServletResponse response) {
		File theFile = getCustomHeadersFile();
		if (theFile.exists() && theFile.lastModified()>lastLoadedOn) {
			headers.clear();   // Clear existing headers because they were modified
			loadHeaders();
		}
	
		for (HeaderEntry oneHeader: headers) {
			response.addHeader(oneHeader.getName(), oneHeader.getValue());
		}
	}
}
