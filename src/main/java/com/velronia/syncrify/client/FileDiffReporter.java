/*
 * Builds an HTML file-diff report that compares local folders with the server's copy, then hands
 * the finished file to a FileDiffReporter2 view. generateReport opens a temp file and writes a
 * templated header. It then walks one starting folder, or every included profile folder and plugin
 * source folder, depth-first through writeFolderTree and writeFolderRows, and ends with a
 * templated footer of ReportSummary counts and errors. Per-file server status comes from the
 * profile's fetchTopLevelFiles. The view supplies abort checks, progress text, the preferred host
 * index and the server selection filter; the profile-name constructor supplies its own view that
 * emails the finished report.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.ProfileException;
import com.velronia.syncrify.client.ProfileFetchException;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.TempFiles;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.IgnoredFiles;
import com.velronia.syncrify.util.ReportSummary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.List;

public class FileDiffReporter {
	private ClientProfile2 profile;
	private FileDiffReporter2 view;
	/**
	 * When true, matched files are counted in the summary but get no table row.
	 */
	private boolean skipMatched;
	/**
	 * When set to an existing folder, only this folder's tree is reported, under
	 * topLevelFolderName; otherwise the profile's included folders are reported.
	 */
	private File startingPath;
	private String topLevelFolderName;
	
	public FileDiffReporter(ClientProfile2 theProfile, File startingPath, String topLevelFolderName, FileDiffReporter2 theView, boolean skipMatchedFiles){
		view 			= theView;
		profile 		= theProfile;
		skipMatched 	= skipMatchedFiles;
		this.startingPath = startingPath;
		this.topLevelFolderName = topLevelFolderName;		
	}
	
	/**
	 * Loads the named profile and fails with ProfileException if it is invalid; matched files are
	 * always skipped in this mode.
	 */
	public FileDiffReporter(final String profileName) throws ProfileException {
		profile = new ClientProfile2(profileName);
		if (profile.isValid() == false)
			throw new ProfileException("Profile name "+ profileName +" is not valid");
		skipMatched = true;
		// The quota response is fetched once, from host index 0, and only its selection filter is
		// used by the view below.
		final FileStats holder = (new SyncriServerClient()).fetchQuota(profile.resolveServerHost( 0, false), profile.getUserEmail(), profile.getPassword(), profile.getProfileName());

		// View for running without a user interface: progress text is dropped, host 0 is always
		// used, the run is never aborted, and the finished report is emailed.
		view = new FileDiffReporter2(){
			@Override
			public void displayStatus4FileDiffReport(String status) {
			}
			@Override
			public void finishingFileDiffReport(File reportFile) {
				emailReport(reportFile);
			}
			@Override
			public String getLangSpecificResource(String resName) {
				return new LocalizedResourceResolver().localizeResource(resName);
			}
			@Override
			public int getPreferredHostIndex() { return 0; }
			@Override
			public String getSelFilterFromServer() {
				// If the quota fetch returned nothing, an empty selection filter is passed to the
				// profile's filtering.
				return (holder == null ? "" : holder.selectionFilter);
			}
			@Override
			public boolean isAborted() { return false; }
		};
	}
	
	
	/**
	 * Emails specified <code>reportFile</code>  to the administrator
	 * @param reportFile
	 */
	protected void emailReport(File reportFile) {
		// On success the body is the Base64 encoding of the whole report file and isContentEncoded
		// is true. If reading fails, the body becomes a plain-text error message and the flag
		// stays false, so the mail is still sent.
		String body = null;

		String subj = "File-diff report. Profile: " + profile.getProfileName() + ", host: " + HostInfo.getHostName2();
		boolean isContentEncoded = false;
		
		try {
			byte[] buf = CommonUtils.readBytes(reportFile);
			body = new String(Base64Codec.encode(buf));
			isContentEncoded = true;
			
		} catch (FileNotFoundException fe){
			body = "Error - report file not found. " + reportFile;
			
			
		} catch (IOException ie){
			body = "Unable to read file for file-diff report. File name: " + reportFile + ". Error: " + ie.getMessage();
		} catch (Throwable t){
			body = "Unable to compose file-diff report. File name: " + reportFile + ". Error: " + t.getMessage();
		} 
		
		// The send URL is built for the "usps" operation against the host resolved with index -1.
		String url = new SyncriServerClient().buildOperationUrl(profile.resolveServerHost( -1, false), "usps");

		(new SyncriServerClient()).sendEmailSimple(url, profile.getUserEmail(), profile.getPassword(), "the_admin", subj, body, true, isContentEncoded);
	}

	/**
	 * Opens the report file for writing and writes the header template, with ReportDate replaced
	 * by the current date and time. If the language-specific header resource is not found, the
	 * file starts without a header.
	 */
	private PrintWriter createReportWriter(File reportFile) throws IOException{
		PrintWriter output = new PrintWriter(reportFile); 

		InputStream inputS = this.getClass().getResourceAsStream( view.getLangSpecificResource("/resources/FileDiffReportHeader.htm"));
		if (inputS != null){
			String header = CommonUtils.readString(inputS);
			Hashtable<String, String> keywords = new Hashtable<String, String>();
			keywords.put("ReportDate", CommonUtils.currentDateTimeString());
			header = CommonUtils.replaceKeywords(header, keywords, "##");
			output.println(header);
		}
		return output;

	}

	/**
	 * Generates a diff report based on the values specified in <code>profile</code>. A profile contains Folders/files to be included in/excluded from the backup.
	 * 
	 * @throws IOException
	 */
	public void generateReport() throws IOException{
		// The report goes to a temp file with an .htm suffix, created through TempFiles.
		File reportFile = TempFiles.getInstance().createTempFile( "fRpt", true, ".htm");
		PrintWriter output = createReportWriter(reportFile);

		ReportSummary summaryHolder = new ReportSummary();
		// Starting-folder mode reports one tree and labels it with the given top-level folder
		// name.
		if (startingPath != null && startingPath.exists()){
			try {
				writeFolderTree(output, summaryHolder, profile, startingPath, this.topLevelFolderName, skipMatched);		

			} catch (ProfileFetchException e) {
				// A ProfileFetchException or IOException stops the walk but is recorded in the
				// summary, so the footer is still written and the view still receives the file.
				summaryHolder.addError( e.getMessage());

			} catch (IOException e){
				if (e instanceof UnknownHostException){
					summaryHolder.addError( 
							e.getMessage() + " is an unknown host.");
				}
				else
					summaryHolder.addError( e.getMessage());
			}

			writeFooter(output, summaryHolder);

			output.close();
			view.finishingFileDiffReport(reportFile);

		} else {
			try {
				// Profile mode reports each included entry as its own tree, using the folder's
				// absolute path as the top-level name.
				List<BackupSelectionEntry> includedObjects = profile.getIncludedObjects();

				for (BackupSelectionEntry oneIncludedObject: includedObjects){
					// Entries that the profile also excludes are left out of the report.
					if (profile.isIncludedExcluded( oneIncludedObject))
						continue;;

					File selectedFolder = new File(oneIncludedObject.getIncludedFileName());
					writeFolderTree(output, summaryHolder, profile, selectedFolder, selectedFolder.getAbsolutePath(), skipMatched);
				}


				// Now, process the folder of each plugin
				List<RestorePlugin> plugins = profile.getPlugins();
				for (RestorePlugin onePlugin: plugins){
					File selectedFolder = onePlugin.getSourceFolder();
					// Plugins with no holder or no source folder are skipped.
					BackupSelectionEntry tempHolder = onePlugin.createHolder();
					if (tempHolder == null)
						continue;
					if (selectedFolder == null)
						continue;

					// The plugin's holder is added to the included objects only while its folder
					// is walked, so the profile's filtering treats that folder as included; it is
					// removed right after.
					profile.getIncludedObjects().add( tempHolder);
					writeFolderTree(output, summaryHolder, profile, selectedFolder, selectedFolder.getAbsolutePath(), skipMatched);
					profile.getIncludedObjects().remove( tempHolder);
				}


			} catch (ProfileFetchException e) {
				// An error here ends processing of all remaining folders and plugins, but the
				// message goes into the footer.
				summaryHolder.addError( e.getMessage());

			} catch (IOException e){
				if (e instanceof UnknownHostException){
					summaryHolder.addError( 
							e.getMessage() + " is an unknown host.");
				}
				else
					summaryHolder.addError( e.getMessage());
			}
			
			writeFooter(output, summaryHolder);

			output.close();
			view.finishingFileDiffReport(reportFile);
		
		}
	}
	
	/**
	 * Reports files in the <code>selectedFolder</code> only
	 * @param output
	 * @param summaryHolder
	 * @param aProfile
	 * @param selectedFolder
	 * @param topLevelFolderName
	 * @param skipMatchedEntries
	 * @throws ProfileFetchException
	 * @throws IOException 
	 */
	private void writeFolderRows(PrintWriter output, ReportSummary summaryHolder, ClientProfile2 aProfile, File selectedFolder, String topLevelFolderName, boolean skipMatchedEntries) throws ProfileFetchException, IOException {
		
		// Checking the abort flag per folder lets a cancelled run end quickly without writing
		// further rows.
		if (view.isAborted()){
			return;
		}

		// A folder filtered out by the profile and server selection filter is skipped with all its
		// files, though writeFolderTree still descends into its subfolders.
		if (aProfile.isFilteredOut( topLevelFolderName, selectedFolder, view.getSelFilterFromServer())){
			LoggingFW.log( 10000, "FileDiffReporter", "Skipping " + selectedFolder.toString());
			return;
		}

		view.displayStatus4FileDiffReport(LocalizedManager.getInstance().getPatternMessage("STS_PROCESSING", selectedFolder.getAbsolutePath()));
		// Asks the server, through the profile, for the status of the files directly in this
		// folder.
		List<FileStatusHolder> statusList = aProfile.fetchTopLevelFiles( topLevelFolderName, selectedFolder, view.getPreferredHostIndex());

		//---- Check if the server returned a status list
		if (statusList == null){
			LoggingFW.log( 40000, this, "Unable to run file-diff report.");
			summaryHolder.addError( "Unable to get an appropriate response from the server. Folder: "  + selectedFolder.getAbsolutePath());

		} else {

			for (int i=0; i < statusList.size(); i++){
				// Directories are skipped here because writeFolderTree reports them separately.
				if (statusList.get(i).getLocalFile().isDirectory())
					continue;
				
				if (aProfile.isFilteredOut( topLevelFolderName, statusList.get(i).getLocalFile(), view.getSelFilterFromServer())){
					LoggingFW.log( 10000, "FileDiffReporter", "Skipping " + selectedFolder.toString());
					continue;
				}
				
				if (IgnoredFiles.isIgnoredFile(statusList.get(i).getLocalFile()))
					continue;

				// Status 6 is matched; with skipping on it only increments the matched count and
				// writes no row.
				if (skipMatchedEntries && statusList.get(i).getStatus() == 6){
					summaryHolder.incrementMatched();
				} else {
					// Status 1 counts as new on client, 4 as newer on client, 3 as newer on
					// server, 2 as not found on client, 5 as not found on server and 6 as matched.
					// A status outside 1 to 6 still gets a row but no count.
					if (statusList.get(i).getStatus() == 1)
						summaryHolder.incrementNewOnClient();
					if (statusList.get(i).getStatus() == 4)
						summaryHolder.incrementNewerOnClient();
					if (statusList.get(i).getStatus() == 3)
						summaryHolder.incrementNewerOnServer();
					if (statusList.get(i).getStatus() == 2)
						summaryHolder.incrementNotFoundOnClient();
					if (statusList.get(i).getStatus() == 5)
						summaryHolder.incrementNotFoundOnServer();
					if (statusList.get(i).getStatus() == 6)
						summaryHolder.incrementMatched();

					// The absolute path is URL-encoded before it is written into the HTML table
					// cell.
					String fileName = statusList.get(i).getLocalFile().getAbsolutePath();
					fileName = CommonUtils.urlEncode(fileName, null);
					
					output.println("<tr>");
					output.println("\t<td>" + fileName	  								   + "</td>");
					output.println("\t<td>" + statusList.get(i).getStatusString4Html() 	   + "</td>");
					output.println("\t<td>" + statusList.get(i).getLocalFileSize() 	    	   + "</td>");
					output.println("\t<td>" + statusList.get(i).getRemoteFileSize()		   + "</td>");
					output.println("\t<td>" + statusList.get(i).getLocalFileLMD()  	   + "</td>");
					output.println("\t<td>" + statusList.get(i).getRemoteFileLMD() 	   + "</td>");
					output.println("</tr>");
				}
			}

		}
	}

	

	/**
	 * Writes the content (folder with all sub-folders) under the <code>selectedFolder</code> only
	 * @param output
	 * @param summaryHolder
	 * @param aProfile
	 * @param selectedFolder
	 * @param topLevelFolderName
	 * @param skipMatchedEntries
	 * @throws ProfileFetchException
	 * @throws IOException 
	 */
	private void writeFolderTree(PrintWriter output, ReportSummary summaryHolder, ClientProfile2 aProfile, File selectedFolder, String topLevelFolderName, boolean skipMatchedEntries) throws ProfileFetchException, IOException {
		
		// Recursion stops at every level once the view reports an abort.
		if (view.isAborted()){
			return;
		}

		// Add all the files in the top level folder to the output
		writeFolderRows(output, summaryHolder, aProfile, selectedFolder, topLevelFolderName, skipMatchedEntries);

		
		// Now, add all sub-folders to the output
		File[] subFolders = selectedFolder.listFiles();
		// listFiles returns null when the folder cannot be read, which is recorded as an error
		// rather than stopping the report. Each subfolder is walked with the same top-level name,
		// so filtering stays relative to the original root.
		if (subFolders != null) {
			for (int i = 0; i < subFolders.length; i++){
				if (subFolders[i].isDirectory())
					writeFolderTree( output, summaryHolder, aProfile, subFolders[i], topLevelFolderName, skipMatchedEntries);
			}
		} else {
			summaryHolder.addError( "Unable to access files/folders in " + selectedFolder.getAbsolutePath());
		}
		
	}
	
	/**
	 * Writes footer information for the given <code>summary</code>
	 * @param output
	 * @param summary
	 * @throws IOException 
	 */
	private void writeFooter(PrintWriter output, ReportSummary summary) throws IOException{

		// If the footer template is missing, the report ends after the last table row with no
		// summary.
		InputStream inputS = this.getClass().getResourceAsStream( view.getLangSpecificResource("/resources/FileDiffReportFooter.htm"));
		
		// Groups digits in threes; for example, 1234567 is written as 1,234,567 in an English
		// locale.
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###,###");
		
		if (inputS != null){

			String footer = CommonUtils.readString(inputS);
			Hashtable<String, String> keywords = new Hashtable<String, String>();
			keywords.put("NewOnClient", 		formatter.format( summary.getNewOnClient()));
			keywords.put("NotFoundOnClient", 	formatter.format( summary.getNotFoundOnClient()));
			keywords.put("NewerOnClient", 		formatter.format( summary.getNewerOnClient()));
			keywords.put("NewerOnServer", 		formatter.format( summary.getNewerOnServer()));
			keywords.put("MatchedFiles", 		formatter.format( summary.getMatched()));
			keywords.put("GrandTotal", 			formatter.format( summary.getGrandTotal()));
			// With no errors, the ErrorMessage keyword becomes a single space; otherwise the
			// collected messages are wrapped in an error block.
			if (summary.getErrorMessage()== null || summary.getErrorMessage().length() <= 0)
				keywords.put("ErrorMessage", 	" ");
				else keywords.put("ErrorMessage",	"<div class='errorMessage'><b>ERROR(S):</b><ul> " +  summary.getErrorMessage() + "</ul></div>");

			// Keywords marked with the ## delimiter in the template are replaced by the counts and
			// error text.
			footer = CommonUtils.replaceKeywords(footer, keywords, "##");
			output.println(footer);
		}


	}
	
}
