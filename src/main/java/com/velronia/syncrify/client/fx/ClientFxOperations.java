package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.ClientOptions;

import java.io.File;

/*
 * This is what we expose the Foreground class to the background class...	 
 */
public interface ClientFxOperations {
	public ClientProfile2 getCurrentProfile();  // Get the current user profile
	public void runFileDiffReportMT();         // Run the file diff report
	public void displayError(String message);  // Display an error message
	
	public void openWebBrowser(String url);   // To open web browser
	public BackupSelectionEntry getSelectedTopLevelFolder();  
	/**
	 * Restores a single file using the given options. The boolean reports the outcome back to the
	 * caller.
	 */
	public boolean restoreOneFile(File theFile, ClientOptions options);
	
}
