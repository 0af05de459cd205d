package com.velronia.syncrify.client.web;

import app.file.FileMover;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientEnvironment;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.TempFiles;
import app.util.ZipArchiver;

/**
 * Prepares the files needed by the web interface. Extracts the contents of WebDocs.zip into a temporary folder and
 * copies the web documents and configuration files into the config folder.
 */
public class WebPreparer {
	
	// If the sub-folder name is changed in WebDocs.zip, make sure to reflect in this constant
	private static final String HTDOCS_CLIENT = "htdocs-client";
	private static final String CONFIG_CLIENT= "config-c-stock";
	
	private static final String HTDOCS= "htdocs";
	private static final String CONFIG= "config";

	/**
	 * Returns true when the refresh is skipped or done; returns false only when the bundled zip is
	 * missing or extraction throws.
	 */
	public boolean prepare() {
		
		File htdocActual = new File(ClientEnvironment.getInstance().getConfigFolderPath(), HTDOCS);
		File configActual = new File(ClientEnvironment.getInstance().getConfigFolderPath(), CONFIG);
		
		// The mere presence of this marker file skips the whole refresh and leaves installed web
		// files untouched.
		File dontSyncFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), "DontSyncWebDocs.txt");

		if ( dontSyncFile.exists())
			return true;
		
		
		InputStream input = getClass().getResourceAsStream("/WebDocs.zip");
		
		if ( input == null ) {
			LoggingFW.log(40000, this, "Unable to prepare Web files. WebDocs.zip not found");
			return false;
		}
		
		File theFile = TempFiles.getInstance().getTempFile();
		CommonUtils.writeStream(theFile, input);
		if ( !theFile.exists()) {
			LoggingFW.log(40000, this, "Unable to extract WebDocs.zip - file not found after extraction.");
			return false;
		}
		
		// A folder of its own: it is deleted when done (the temp root itself must stay)
		File tempFolderName = TempFiles.getInstance().getTempFile();
		tempFolderName.mkdirs();
		
		try {
			int count = ZipArchiver.extractAll(theFile.getAbsolutePath(), tempFolderName.getAbsolutePath());
			if ( count == 0 ) 
				LoggingFW.log(30000, this, "No files were extracted while preparing for web interface");
			
			String olderContent, newContent;
			File fileSource = new File(tempFolderName + CommonUtils.fileSeparator + CONFIG_CLIENT, "ul.txt");
			File fileActual = new File(configActual, "ul.txt");
			
			// Read version number from ul.txt and skip copying when the installed one is not older
			if (fileActual.exists() && fileSource.exists() ) 
				try {
					olderContent = CommonUtils.readFileToString(fileActual);
					newContent = CommonUtils.readFileToString(fileSource);
					
					// A blank or unparseable ul.txt counts as 0, and equal numbers also skip
					// copying. Example: installed "12", bundled "12" returns true with nothing
					// copied; installed "" and bundled "12" goes on to copy.
					if ( CommonUtils.parseLongOrDefault(olderContent.trim(), 0) >= CommonUtils.parseLongOrDefault(newContent.trim(), 0) ) {
						FileUtils.deleteRecursively(tempFolderName);
						return true;
					}
				} catch (IOException e) {
					// When either ul.txt cannot be read, the version check is dropped and
					// everything below is copied.
					LoggingFW.log(30000, this, "Unable to check ul.txt. Error: " + e.getMessage());
				}
				
			File htdocsSource = new File(tempFolderName, HTDOCS_CLIENT);
			
			// Copy HTDOCS
			FileUtils.copyDirectory(htdocsSource, htdocActual, null);
			
			if ( !configActual.exists())
				configActual.mkdirs();
			
			// Copy AppConfig.xml if not there already
			fileSource = new File(tempFolderName + CommonUtils.fileSeparator + CONFIG_CLIENT, "AppConfig.xml");
			fileActual = new File(configActual, "AppConfig.xml");
			
			// AppConfig.xml and StaticConfig.xml are copied only when absent, so local edits
			// survive a refresh.
			if ( !fileActual.exists()) 
				FileMover.getInstance().copyFile(fileSource, fileActual);			
			
			fileSource = new File(tempFolderName + CommonUtils.fileSeparator + CONFIG_CLIENT, "StaticConfig.xml");
			fileActual = new File(configActual, "StaticConfig.xml");
			
			if ( !fileActual.exists()) 
				FileMover.getInstance().copyFile(fileSource, fileActual);			

			fileSource = new File(tempFolderName + CommonUtils.fileSeparator + CONFIG_CLIENT, "WorkerMappings.xml");
			fileActual = new File(configActual, "WorkerMappings.xml");
			
			// WorkerMappings.xml is copied on every refresh, with no existence check.
			FileMover.getInstance().copyFile(fileSource, fileActual);
			
			// ul.txt is copied last, so a run that stops earlier leaves the old number in place
			// and the next run copies again.
			fileSource = new File(tempFolderName + CommonUtils.fileSeparator + CONFIG_CLIENT, "ul.txt");
			fileActual = new File(configActual, "ul.txt");
			FileMover.getInstance().copyFile(fileSource, fileActual);
			
			FileUtils.deleteRecursively(tempFolderName);
		} catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to extract WebDocs.zip from " + theFile + " to " + tempFolderName);
			return false;
		}
		// This reflects only whether the temporary zip still exists; it is not deleted here.
		return theFile.exists();
	}
}
