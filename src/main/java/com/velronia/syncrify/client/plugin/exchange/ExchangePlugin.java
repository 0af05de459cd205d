/*
 * Backs up the .pst files that a configured pre-script exports into a shared folder, and runs a
 * restore script once a restore finishes. The shared folder path in exchangeParams serves as
 * source folder, database file and the folder counted for the quick-info page. The friendly name
 * and the host tag "*.pst" go into the selection entry built by createHolder. setupPlugin, for
 * direction 0, runs the configured script and then requires a freshly written .pst.
 * tearDownPlugin, for direction 2 with a restore filter set, runs RestoreExchange.cmd between two
 * renamePsts calls.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.util.CommonUtils;
import app.util.ExtensionFileFilter;

/**
 * Plugin that backs up Microsoft Exchange mailboxes which are exported as
 * PST files into a shared folder.
 */

public class ExchangePlugin extends PrePostPlugin implements RestorePlugin {

	/**
	 * Exchange-specific settings (shared folder name and path, install dir, script dir); filled by
	 * readConfig and replaced wholesale by setExchangeParams.
	 */
	private ExchangePluginParams exchangeParams;
	/**
	 * Returned by getFileFilter; stays null until setRestoreFilter is called, and tearDownPlugin
	 * skips the restore script while it is null.
	 */
	private PstFileFilter restoreFilter = null;
	
	public ExchangePlugin() {
		exchangeParams = new ExchangePluginParams();
	}
	
	@Override
	public BackupSelectionEntry createHolder() {
		File candidate = getSourceFolder();
		BackupSelectionEntry oneHolder = new BackupSelectionEntry(candidate.getAbsolutePath(), getSubfolderName(), getHostTag());
		oneHolder.setForPlugins(true);
		return oneHolder;
	}
	
	@Override
	public File getDatabaseFile(String aServerHostName) {
		// The host name is ignored: every server gets the same shared folder path.
		return new File(exchangeParams.getSharedFolderPath());
	}

	public ExchangePluginParams getExchangeParams() {
		return exchangeParams;
	}
	
	@Override
	public FilenameFilter getFileFilter() {
		return restoreFilter;
	}
	
	/**
	 * Returns the folder which is expected to contain the backup files
	 * @return
	 */
	@Override
	public File getSourceFolder() {
		return new File(exchangeParams.getSharedFolderPath());
	}
	
	/**
	 * Returns the name of the sub folder under the backup media
	 * From where the backup file(s) will be picked up
	 * 
	 * @return
	 */
	@Override
	public String getSubfolderName() {
		// The friendly name from the inherited params doubles as the remote subfolder, so
		// getAllFileNames asks the server for files under this same name.
		return params.getFriendlyName();
	}
	
	@Override
	public int getPluginType() {
		return 4;
	}

	@Override
	public String getPluginTypeName() {
		return "MSExchange";
	}
	
	@Override
	public String getRestoreMenuText() {
		return null;
	}

	@Override
	public String getVersionLabel(boolean aHeader) {
		// aHeader picks one of two HTML templates loaded beside this class; a missing resource
		// yields an empty string rather than an exception.
		InputStream input = getClass().getResourceAsStream(aHeader ? "QuickInfoExchange.htm" : "QuickInfoExchangeNH.htm");
		if ( input == null ) {
			LoggingFW.log(40000, this, "Unable to read QuickInfoExchange.htm from JAR" );
			return "";
		}
		
		// Counts only .pst files directly in the shared folder; stays 0 when the folder is absent
		// or listFiles returns null (not a directory, or an I/O error).
		int totalFiles = 0;
		File ePath = new File( getExchangeParams().getSharedFolderPath() );
		if ( ePath.exists()) {
			ExtensionFileFilter filter = new ExtensionFileFilter();
			filter.addAcceptedExtension(".pst");
			File [] pstFiles = ePath.listFiles(filter );
			if ( pstFiles != null ) {
				totalFiles = pstFiles.length;
			}
		}
		
		String template = CommonUtils.readString(input );
		// Each key is replaced in the template by CommonUtils.replaceKeywords, which is given "##"
		// as the marker.
		Hashtable<String, String> keywords = new Hashtable<String, String>();
		keywords.put("PluginType", getPluginTypeName());
		keywords.put("lblFriendlyName", LocalizedManager.getInstance().getMessage("LBL_FRIENDLY_NAME"));
		keywords.put("lblSharedFolderName", LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFN"));
		keywords.put("lblSharedFolderPath", LocalizedManager.getInstance().getMessage("LBL_EXCHANGE_SFP"));
		keywords.put("lblTotalFiles", LocalizedManager.getInstance().getMessage("FDR_TOTAL_FILES"));
		keywords.put("txtFriendlyName", getParams().getFriendlyName() );
		keywords.put("txtSharedFolderName", getExchangeParams().getSharedFolderName());
		// Concatenating with "" turns a null path into the text "null", because Hashtable throws
		// NullPointerException on a null value.
		keywords.put("txtSharedFolderPath", getExchangeParams().getSharedFolderPath() + "" );
		keywords.put("txtTotalFiles", totalFiles + "");
		
		return CommonUtils.replaceKeywords(template, keywords, "##");
	}

	/**
	 * Returns the location of restoration script. 
	 * 
	 * @return path to restore script or null if we did't find one
	 */
	private String getRestoreScriptPath() {
		// RestoreExchange.cmd is expected in the same resolveScriptDir() folder where
		// fillScriptParams looks for CreateExchangeExport.cmd.
		File restoreBatchFile = new File(exchangeParams.resolveScriptDir(), "RestoreExchange.cmd");
		if ( restoreBatchFile.exists() ) {
			return restoreBatchFile.getAbsolutePath();
		} else {
			return null;
		}
	}

	@Override
	public String getHostTag() {
		return "*.pst";
	}

	@Override
	public boolean isServerSupported(String aBuildNumber ) {
		return true;
	}
	
	@Override
	public boolean isAvailable() {
		return params.isEnabled();
	}
	
	/**
	 * Merges local and server names: every .pst in the shared folder, then each server name under
	 * the subfolder that is not already present, sorted at the end. For example, local a.pst,
	 * b.pst and server b.pst, c.pst give [a.pst, b.pst, c.pst]. An IOException from the server is
	 * logged and the local names are still returned.
	 */
	public List<String> getAllFileNames(ClientProfile2 profile) {
		List<String> fileNames = new ArrayList<String>();
		
		File localFiles = new File(getExchangeParams().getSharedFolderPath());
		
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".pst");
		File[] pstFiles = localFiles.listFiles(filter);
		
		Set<String> addedFiles = new HashSet<String>();
		if ( pstFiles != null ) {
			for ( File onePstFile : pstFiles ) {
				addedFiles.add(onePstFile.getName());
				fileNames.add(onePstFile.getName());
			}
		}
		
		SyncriServerClient cUtils = new SyncriServerClient();
		String fileList;
		try {
			fileList = cUtils.fetchFileListShort(
					profile.resolveServerHost(-1, false),
					profile.getProfileName(),
					profile.getUserEmail(),
					profile.getPassword(), 
					profile.getEncryptionKey(),
					getSubfolderName(),
					false, false, false, false, 0 );
			
			List<FileInfo> serverFileArray = cUtils.parseFileEntries(fileList);
			for ( FileInfo oneFileFromServer: serverFileArray ) {
				// Matching is case-sensitive, so A.PST on the server and a.pst locally both end up
				// in the list.
				if(!addedFiles.contains(oneFileFromServer.getFileName())) {
					fileNames.add(oneFileFromServer.getFileName());
				}
			}
			
		} catch (IOException e ) {
			LoggingFW.log(40000, this, "Unable to fetch file lists from the server. " + e.getMessage() );
		}
		
		Collections.sort(fileNames );
		return fileNames;
	}

	@Override
	public boolean readConfig(Document document, Node parent) {
		ExchangeXmlAdapter adapter = new ExchangeXmlAdapter();
		// One adapter call fills both the plugin-specific and the inherited generic params from
		// the same node; true is returned whatever the adapter finds.
		adapter.readParams(document, parent, exchangeParams, params );
		return true;
		
	}


	@Override
	public boolean writeConfig(Document document, Node parent) {
		ExchangeXmlAdapter adapter = new ExchangeXmlAdapter();
		adapter.writeParams(document, parent, exchangeParams, params );
		return true;
	}

	@Override
	public void setRestoreMode(boolean restoreMode) {
		// Restore mode is kept as the enabled flag, so isAvailable reports it.
		params.setEnabled(restoreMode);
	}
	
	public void setExchangeParams(ExchangePluginParams exchParams) {
		this.exchangeParams = exchParams;
	}
	
	public void setRestoreFilter(FilenameFilter filter ) {
		// Only PstFileFilter instances are accepted; any other filter makes this cast throw
		// ClassCastException.
		restoreFilter = (PstFileFilter)filter;
	}


	@Override
	public boolean setupPlugin(ClientProfile2 aProfile, int direction, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber  ) {
		LoggingFW.log(20000, this, "setupPlugin called for Exchange. Direction = " + direction);
		// Only direction 0 does work; any other direction succeeds at once. startTime is taken
		// before the script runs, so checkBackupCreated only accepts files written during or after
		// this run.
		if ( direction == 0) {
			long startTime = System.currentTimeMillis();
			boolean exitCodeWasSuccessfull = runConfiguredScript(errorMessage, viewer);
			if ( !exitCodeWasSuccessfull ) {
				return false;
			}
			return checkBackupCreated(startTime, errorMessage);
		}
		
		return true;
	}
	
	@Override
	public boolean tearDownPlugin(int direction, RestorePlugin.RestoreStatus tds, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber) {
		LoggingFW.log(20000, this, "tearPlugin called for Exchange. Direction = " + direction + " - " + tds.name() );
		// Acts only for direction 2 once a restore filter is set; every other case reports
		// success.
		if ( direction == 2 && restoreFilter != null ) {
			
			// The restore filter is flagged while the restore script runs
			restoreFilter.renamePsts(true);
			boolean exitCodeWasSuccessfull = runScript(errorMessage, viewer, getRestoreScriptPath());
			// The filter is reset before the exit code is checked, so it ends unflagged whether
			// the script succeeded or not.
			restoreFilter.renamePsts(false);
			
			if ( !exitCodeWasSuccessfull ) {
				return false;
			}
			
			return true;
		} else {
			return true;
		}
	}
	
	@Override
	public String toString() {
		return params.getFriendlyName();
	}
	
	/**
	 * Succeeds when at least one .pst in the shared folder has a modification time strictly after
	 * startTime. With a start of 1000 ms and files modified at 900 and 1200, the second file
	 * passes. An empty or unreadable folder, or only older files, appends the localized error to
	 * errorMessage and fails.
	 */
	private boolean checkBackupCreated( long startTime, StringBuffer errorMessage ) {
		
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addAcceptedExtension(".pst");
		File [] pstFiles = new File(exchangeParams.getSharedFolderPath()).listFiles( filter );
		
		String exchangeError = LocalizedManager.getInstance().getMessage("ERROR_EXCHANGE_BACKUP");
		if ( pstFiles == null || pstFiles.length == 0 ) {
			errorMessage.append(exchangeError );
			return false;
		} else {
			for ( int i=0; i<pstFiles.length; i++ ) {
				if ( pstFiles[i].lastModified() > startTime ) {
					return true;
				}
			}
		}

		errorMessage.append(exchangeError );
		return false;
	}
	
	/**
	 * Writes a boundary line to the output log
	 */
	@Override
	protected void attachOutput(OutputStream stdout) {
		// The marker uses CRLF line endings and is encoded with the platform default charset by
		// getBytes(); a write failure is only logged.
		String buffer = "\r\n\r\n-------- New exchange backup started on: " + CommonUtils.currentDateTimeString() + " ---------\r\n\r\n";
		try {
			stdout.write(buffer.getBytes() );
		} catch (IOException e2) {
			LoggingFW.log(40000, this, "Unable to write boundary for Exchange plugin. " + e2.getMessage() );
		}
	}
}
