package com.velronia.syncrify.client.web;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile2;
import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.ChildStatusHolder;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.FileInfo;
import com.velronia.syncrify.client.FolderCounter;
import com.velronia.syncrify.client.LocalizedManager;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.SyncriServerClient;
import com.velronia.syncrify.client.BlockDiffEngine;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.web.fe.server.DefaultSyncClient;
import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath.FFType;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.IgnoredFiles;

import com.velronia.syncrify.client.CacheCapacityException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import app.util.CircularBuffer;
import app.util.CommonUtils;
import app.util.HostInfo;

/**
 * Contains specialty methods for client-side executable.
 */
public class ActualSyncClient extends DefaultSyncClient {
	private static final String LOG_STR = "ActualSyncClient";

	private static final String URL_INTERNAL_SERVER_ERROR 	= "app?p=ise";
	private static final String URL_INVALID_PROFILE			= "app?p=ep";
	private static final String URL_PROMPT_TO_RELEASE_LOCKED_PROFILE			= "app?p=plck";
	private static final String URL_PROFILE_LOCKED_RECENTLY			= "app?p=plr";	

	public static final int PI_PRE_SCRIPT = 0;
	public static final int PI_POST_SCRIPT = 1;
	public static final int PI_MS_SQL_SERVER = 2;
	public static final int PI_MY_SQL = 3;
	public static final int PI_MS_EXCHANGE = 4;
	public static final int PI_BARE_METAL = 5;	  

	private CircularBuffer<FolderCounter> lastFewFolders;

	public ActualSyncClient() {
		super();
		clearCache();
	}

	/**
	 * Adds a new plugin. Redirects user to plugin configurator
	 * Called in the context of UI
	 *  
	 * @param pluginIndex Index for plugin to add
	 * @return Destination URL for redirection
	 */
	@Override
	public String addPlugin(HttpServletRequest req, int pluginIndex) {
		// The index is stored for the plugin configurator. Removing CurrentlyModifiedPlugin keeps
		// a plugin stored earlier by modifyPlugin or restorePlugin from carrying over into this
		// add.
		req.getSession().setAttribute("SelectedPluginIndex", new Integer(pluginIndex));
		req.getSession().removeAttribute("CurrentlyModifiedPlugin");
		return "app?operation=pch";
	}



	/**
	 * Adds a new top level folder to the current profile
	 * Called in the context of UI
	 * 
	 * @param req The HttpServletRequest
	 * @param tlfPath Path of the folder to add
	 * @return true if the folder was added, false otherwise
	 * @throws ScfeException When a file with the same name is already a top level entry
	 */
	@Override
	public boolean addTopLevelFolder(HttpServletRequest req, String tlfPath) throws ScfeException {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			LoggingFW.log(40000, this, "Wanted to add " + tlfPath + " to TLF but profile is null.");
			return false;
		}
		File newFile = new File(tlfPath);

		// Walk through the top level folder and make sure the existing 
		// top level folder is not being added again
		List<BackupSelectionEntry> existing = aProfile.getIncludedObjects();
		// Paths are compared with File.equals, which follows the platform's file-name case rules.
		// The exact-duplicate check runs before the name check for each entry, so re-adding the
		// same path returns false instead of throwing.
		for (BackupSelectionEntry oneFileHolder : existing) {
			File f = new File(oneFileHolder.getIncludedFileName());
			if (f.equals(newFile)) {
				LoggingFW.log(30000, this, "User tried adding an existing TLF. Request denied.");
				return false;
			}
			// The name clash only matters when the new path is an existing file. In that case any
			// top level entry with the same last name segment, ignoring case, makes the add fail
			// with an exception.
			if (newFile.isFile() && newFile.getName().equalsIgnoreCase(f.getName())) {
				String message = LocalizedManager.getInstance().getPatternMessage("PROMPT_TLF_EXISTS", newFile.getName());
				throw new ScfeException(message, 1003);    				
			}    					
		}
		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(tlfPath);
		// The unique server name is computed against the list before the new entry is added to it.
		oneFileHolder.setServerPath(ClientProfile2.uniqueServerName(newFile, existing));
		// This adds to the list the profile returned, and setDirty then marks the profile as
		// changed.
		existing.add(oneFileHolder);
		aProfile.setDirty(true);    			
		return true;
	}


	/**
	 * Clears the cache of folders that the user accessed recently, so that the children of a folder 
	 * accessed again are recomputed.
	 */
	public void clearCache() {
		try {
			// The buffer is built with a capacity of 20. The constructor calls this method, so the
			// field is set before any lookup. If construction throws, the field keeps its previous
			// value.
			lastFewFolders = new CircularBuffer<FolderCounter>(20);
		} catch (CacheCapacityException e) {
			// Capacity is fixed, so this is not expected
			LoggingFW.log(40000, this, "This should never happen. " + e.getMessage());
		}
	}

	/**
	 * Removes the current profile. Prompts for a password before removing the profile
	 * Called in the context of UI
	 *  
	 * @param req The HttpServletRequest
	 * @return Destination URL for redirection
	 */
	@Override
	public String deleteCurrentProfile(HttpServletRequest req) throws ScfeException {
		// Nothing is removed here; only the redirect to the password page is returned.
		return "app?p=pdp";
	}

	/**
	 * Displays information about the file. Composes and returns HTML for the file
	 * @param req The HttpServletRequest
	 * @param tlfPath TLF path containing this file
	 * @param deeperPath Path to the selected file 
	 * @param oneFile The selected file
	 * @return An HTML String containing file's information
	 */
	private String displayFileInfo(HttpServletRequest req, String tlfPath, String deeperPath, File oneFile) {
		InputStream in = getClass().getResourceAsStream("FileInfoTemplateWeb.htm");
		if (in == null) {
			LoggingFW.log(40000, this, "Unable to read FileInfoTemplate.htm from JAR");
			return "Error reading FileInfoTemplateWeb.htm";
		}

		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			// Must have logged out
			return "Session expired";
		}

		String s = CommonUtils.readString(in);
		// The padding comes from the syncrify.fileDateCompPadding system property. A value that is
		// not an integer makes parseInt throw, and getFolderSummary catches that and returns an
		// empty string.
		int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		SyncriServerClient cUtils = new SyncriServerClient();

		String matchStatus = LocalizedManager.getInstance().getMessage("FDS_MATCHED");

		FileInfo fileInfo = null;
		String relativePath = ClientProfile2.relativeServerPathFor(aProfile.getIncludedObjects(), tlfPath, oneFile);
		try {
			fileInfo  = cUtils.fetchFileInfo(aProfile.resolveServerHost(-1, false),
					aProfile.getProfileName(), 
					aProfile.getUserEmail(), aProfile.getPassword(), aProfile.getEncryptionKey(),
					relativePath, false); 
			if (fileInfo == null) {
				// This could be due to a brand new file not yet on the server
				// Or, it could be for a file including a plugin file that was excluded later. 
				matchStatus = "<span class='blueT'>" + LocalizedManager.getInstance().getMessage("STS_NOT_ON_SERVER") + "</span>";
			} else if (fileInfo.isError()) {
				matchStatus = "<span class='greyT'>" + LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT") + "</span>";
			} else {
				// Available locally but does not match
				if (oneFile.exists()) {
					// The server copy counts as same-dated only when the two timestamps differ by
					// strictly less than the padding. With the default 4000 ms, a local time of
					// 10000 and a server time of 13500 differ by 3500 and match. A server time of
					// 14000 differs by exactly 4000 and is reported as not matching.
					boolean modifiedFlag = Math.abs(oneFile.lastModified() - fileInfo.getLastModified()) < fileDatePaddingInMilliseconds;
					// A size difference alone is enough to mark the file as not matching, whatever
					// the dates say.
					if (fileInfo.getSize() != oneFile.length() || !modifiedFlag) {
						matchStatus = "<span class='redT'>" + LocalizedManager.getInstance().getMessage("STS_DOES_NOT_MATCH") + "</span>";	
					}    				
				} else {
					matchStatus = "<span class='greenT'>" + LocalizedManager.getInstance().getMessage("STS_NOT_ON_CLIENT") + "</span>";
				}    			
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch file info. " + e.getMessage());
			matchStatus = "<span class='greyT'>" + LocalizedManager.getInstance().getMessage("ERROR_UNABLE_TO_CONNECT") + "</span>";
		}

		Hashtable<String, String> h = new Hashtable<String, String>();
		// A read error is shown only on the platform this check applies to; otherwise the
		// placeholder is left empty so the template keyword is still replaced.
		if (SyncrifyClient.getInstance().supportsPlatform(1)) {
			String error = cUtils.getFileReadError(oneFile);
			if (error == null) {
				h.put("accessError", "");
			} else {
				StringBuilder sB = new StringBuilder("<div class=\"bordered\">").append(error).append("</div>");
				h.put("accessError", sB.toString());
			}
		} else {
			h.put("accessError", "");
		}

		h.put("FileStatus", matchStatus);
		h.put("lblFileName", LocalizedManager.getInstance().getMessage("FDR_FILE_NAME"));
		h.put("lblFileSizeC", LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE"));
		h.put("lblFileSizeS", LocalizedManager.getInstance().getMessage("FDR_FILE_SIZE"));
		h.put("lblFileDateC", LocalizedManager.getInstance().getMessage("FDR_FILE_DATE"));
		h.put("lblFileDateS", LocalizedManager.getInstance().getMessage("FDR_FILE_DATE"));
		h.put("lblFileName", LocalizedManager.getInstance().getMessage("FDR_FILE_NAME"));
		h.put("txtFileName", oneFile.getName());

		if (oneFile.exists()) {
			h.put("txtFileSizeC", CommonUtils.formatFileSize(oneFile.length()) + " (" + oneFile.length() + ")");
			h.put("txtFileDateC", CommonUtils.formatDateAndTime(oneFile.lastModified()));    		
		} else {
			h.put("txtFileSizeC", "N/A");
			h.put("txtFileDateC", "N/A");
		}

		// Server-side size and date are shown only when the server returned file info without an
		// error.
		if (fileInfo == null || fileInfo.isError()) {
			h.put("txtFileSizeS", "N/A");
			h.put("txtFileDateS", "N/A");
		} else {
			h.put("txtFileSizeS", CommonUtils.formatFileSize(fileInfo.getSize()) + " (" + fileInfo.getSize() + ")");
			h.put("txtFileDateS", CommonUtils.formatDateAndTime(fileInfo.getLastModified()));    		
		}

		return CommonUtils.replaceKeywords(s, h, "##");
	}

	/**
	 * Displays information about the folder. Composes and return a HTML string for the folder.
	 * It's a summary page that informs user of the status for this folder
	 * 
	 * @param req The HttpServletRequest
	 * @param tlfPath Top level folder that is the ancestor of the deeperPath 
	 * @param deeperPath The full path of the folder to be inspected
	 * @param oneFolder The folder to be inspected
	 * @return A String containing HTML 
	 */
	private String displayFolderInfo(HttpServletRequest req, String tlfPath, String deeperPath, File oneFolder) {
		InputStream in = getClass().getResourceAsStream("DirInfoTemplateWeb.htm");
		if (in == null) {
			LoggingFW.log(40000, this, "Unable to read FileInfoTemplate.htm from JAR");
			return "Error reading FileInfoTemplateWeb.htm";
		}

		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return "Session expired";
		}

		// The folder status comes from the cache when present, so the counts may predate recent
		// changes on disk or on the server.
		FolderCounter folderStatus = getFolderCounterFromCacheIfPossible(aProfile, tlfPath, deeperPath);	// Returns populated folder status

		// This could be due to the fact that user logged out and then back again
		// In that case that profile is no longer in the session. And so, same thing is happening
		// for FolderCounter. Prompt user to go back to the dashboard and get the info for profile
		// and try again
		if (folderStatus == null) {
			return "Session expired";
		}

		String s = CommonUtils.readString(in);
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("FolderName", oneFolder.getName());
		h.put("lblFoundOnClient", LocalizedManager.getInstance().getMessage("FDR_NEW_ON_CLIENT"));
		h.put("lblFoundOnServer", LocalizedManager.getInstance().getMessage("FDR_NEW_ON_SERVER"));
		h.put("lblModified", LocalizedManager.getInstance().getMessage("FDR_NUM_MODIFIED_ON_CLIENT"));
		h.put("lblMatchCount", LocalizedManager.getInstance().getMessage("FDR_MATCHES_ON_BOTH_ENDS"));
		h.put("lblTotalFiles", LocalizedManager.getInstance().getMessage("FDR_TOTAL_FILES"));

		// On error the comparison counts show N/A, but the total file count is still shown.
		if (folderStatus.error) {
			h.put("txtFoundOnClient", "N/A");    		
			h.put("txtFoundOnServer", "N/A");
			h.put("txtModified", "N/A");
			h.put("txtMatchCount", "N/A");    		
		} else {
			h.put("txtFoundOnClient", "" + folderStatus.foundOnClient);    		
			h.put("txtFoundOnServer", "" + folderStatus.missingCount);
			h.put("txtModified", "" + folderStatus.mismatchCount);
			h.put("txtMatchCount", "" + folderStatus.getMatchCount());    		
		}

		h.put("txtTotalFiles", "" + folderStatus.fileCount);

		h.put("accessError", "");

		return CommonUtils.replaceKeywords(s, h, "##");
	}

	/**
	 * Returns an instance of ScfeConfigHolder for the client
	 * Called in the context of GWT
	 * 
	 * @param req HttpServletRequest
	 */	
	@Override
	public ScfeConfigHolder getConfig(HttpServletRequest req) {
		ClientProfile2 aProfile = getCurrentProfile(req);

		ScfeConfigHolder candidate = new ScfeConfigHolder();

		candidate.setFileSeparator(System.getProperty("file.separator"));
		candidate.setOsName(System.getProperty("os.name"));
		// A missing profile does not fail the call; a placeholder name is sent instead.
		candidate.setProfileName(aProfile == null ? "ProfileNotFound" : aProfile.getProfileFileName());	
		candidate.setPleaseWait(LocalizedManager.getInstance().getMessage("STS_PROCESSING_WAIT"));

		Enumeration<String> en = LocalizedManager.getInstance().getAllKeys();
		while (en.hasMoreElements()) {
			String oneKey = en.nextElement();
			candidate.addMenuItem(oneKey, LocalizedManager.getInstance().getMessage(oneKey));    		
		}

		List<String> availablePlugins = new ArrayList<String>();
		StringBuilder label; 
		
		// The position of each label in this list equals its PI_ constant, 0 through 5. Reordering
		// the labels without the constants changes which index each label stands for.
		label = new StringBuilder("<span class='glyphicon glyphicon-indent-left'></span> ").append(LocalizedManager.getInstance().getMessage("PPM_PRE_SCRIPT"));
		availablePlugins.add(label.toString());
		label = new StringBuilder("<span class='glyphicon glyphicon-indent-right'></span> ").append(LocalizedManager.getInstance().getMessage("PPM_POST_SCRIPT"));
		availablePlugins.add(label.toString());
		availablePlugins.add("<span class='glyphicon glyphicon-hdd'></span> MS SQL Server");
		availablePlugins.add("<span class='glyphicon glyphicon-tag'></span> MySQL");
		availablePlugins.add("<span class='glyphicon glyphicon-envelope'></span> MS Exchange");		
        availablePlugins.add("<span class='glyphicon glyphicon-screenshot'></span> Bare Metal");
        
		candidate.setAvailablePlugin(availablePlugins);
		// Block diff is offered when the branding language is "en", ignoring case, or when the
		// show.block.diff property is exactly "true".
		candidate.setBlockDiffSupported(ClientBranding.getInstance().getLanguage().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true"));
		return candidate;
	}

	/**
	 * Returns the current profile from the HttpSession object
	 * 
	 * @param req The servlet request
	 * @return Current profile if found, or a null 
	 */
	private ClientProfile2 getCurrentProfile(HttpServletRequest req) {
		return (ClientProfile2) req.getSession().getAttribute("ActiveProfileObject");
	}

	/**
	 * Returns a list of child files/folders in current folder
	 * Called in the context of GWT
	 * 
	 * @param tlfPath The top level folder to which this belongs to
	 * @param deeperPath Parent folder at which to look for file/folder
	 */
	@Override
	public List<FileFolderPath> getDeeperFileFolders(HttpServletRequest req, String tlfPath, String deeperPath) {
		// A missing folder, a missing profile or an uncomputable folder status all give null, not
		// an empty list.
		File parent = new File(deeperPath);
		if (!parent.exists()) {
			return null;
		}

		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return null;
		}

		if (tlfPath == null) { // When tlf is not yet known, there is no need to compare
			return getDeeperFileFolders(deeperPath);
		}

		// Returns populated folder status
		FolderCounter folderStatus = getFolderCounterFromCacheIfPossible(aProfile, tlfPath, deeperPath);

		if (folderStatus == null) {
			return null;
		}

		// Children are read from the cached FolderCounter and not from the disk, so the listing
		// shows the folder as it was when the counter was computed. Comparison status is taken
		// from the same cached entry.
		if (folderStatus.getChildren() == null) {
			LoggingFW.log(40000, this, "Programming error: FolderStatus.children cannot be null");
			return null;
		}

		List<FileFolderPath> answer = new ArrayList<FileFolderPath>();
		Hashtable<String, ChildStatusHolder> children = folderStatus.getChildren();
		// The keys come out of the Hashtable in no fixed order, and the sort below gives the UI a
		// stable order.
		Enumeration<String> en = children.keys();
		while (en.hasMoreElements()) {
			String fileFolderName = en.nextElement();
			ChildStatusHolder c = children.get(fileFolderName);

			File oneFile = new File(deeperPath, fileFolderName);
			// Ignored entries are skipped before anything is added, so they never reach the grid
			// even though they are counted in the cached children.
			if (isFileIgnored(req, tlfPath, deeperPath, oneFile))
				continue;

			FileFolderPath ffP = new FileFolderPath(oneFile.getName(), c.isFile() ? FFType.fftFile : FFType.fftFolder);
			answer.add(ffP);
			ffP.setChecked(!isFileExcluded(req, tlfPath, deeperPath, oneFile));

			// This has to be updated every time even if the FolderCount is found in cache.
			ffP.setComparisonStatus(c.getComparisonStatus());
		}
		Collections.sort(answer);
		return answer;
	}    

	/**
	 * Returns a list of child files/folders in current folder. Called when TLF paths aren't 
	 * yet determined. 
	 * 
	 * @param deeperPath Parent folder at which to look for file/folder
	 * @return Sorted contents of the folder
	 * 
	 */    
	private List<FileFolderPath> getDeeperFileFolders(String deeperPath) {
		File parent = new File(deeperPath);	

		List<FileFolderPath> ffPaths = new ArrayList<FileFolderPath>();
		// An empty list, not null, is returned when the folder cannot be read.
		File[] children = parent.listFiles();

		// listFiles() returns null when the folder cannot be read
		if (children != null) {
			for (File child : children) {
				FileFolderPath ffP = new FileFolderPath(child.getName(), child.isFile() ? FFType.fftFile : FFType.fftFolder);
				ffPaths.add(ffP);
			}
		}
		Collections.sort(ffPaths);
		return ffPaths;
	}    

	/**
	 * Returns a list of excluded files and folders.
	 * 
     * @param tlfPath Top Level Folder, ex: "C:\Jar contents"
	 * @return A list of ExcludedFileHolderFE objects that have been marked to be excluded for this TLF
	 */
	@Override
	public List<ExcludedFileHolderFE> getExcludedFileHolders(HttpServletRequest req, String tlfPath) throws ScfeException {
		List<ExcludedFileHolderFE> answer = new ArrayList<ExcludedFileHolderFE>();
		ClientProfile2 aProfile = getCurrentProfile(req);
		List<ExcludedFile> excluded = aProfile.getExcludedObjects();

		BackupSelectionEntry selectedTlf = null;
		if (tlfPath != null && tlfPath.length() > 0) { // If top level folder is given, return excluded files only from that location
			selectedTlf = aProfile.findByLocalPathIgnoreCase(tlfPath);
		}

		for (ExcludedFile eFile : excluded) {
			// An empty, null or unknown tlfPath leaves selectedTlf null, and then every exclusion
			// is returned. Otherwise exclusions are matched by server path only.
			if (selectedTlf != null && !selectedTlf.getServerPath().equals(eFile.getServerPath()))
				continue;

			ExcludedFileHolderFE e = new ExcludedFileHolderFE(eFile.getPath(), eFile.getServerPath());
			answer.add(e);
		}
		return answer;    	
	}

	/**
	 * Get folder information object from cache or from ClientProfile2. 
	 * 
	 * @param currentProfile ClientProfile2
	 * @param tlfPath Top level folder, such as "C:\Jar contents"
	 * @param deeperPath Path to folder to obtain information
	 * @return FolderCounter object containing information or null when an error occurs
	 */
	protected FolderCounter getFolderCounterFromCacheIfPossible(ClientProfile2 currentProfile, String tlfPath,
			String deeperPath) {
		FolderCounter folderStatus = null;

		// This probe is built from the same two paths and serves only for equals(). A cached entry
		// is found only if FolderCounter.equals treats these paths as the key.
		FolderCounter existing = new FolderCounter(tlfPath, deeperPath, false);
		Object[] existingStatusHolders = lastFewFolders.toArray();    				
		if (existingStatusHolders != null) {
			for (Object oneObj : existingStatusHolders) {
				if (oneObj instanceof FolderCounter) {
					FolderCounter oneExisting = (FolderCounter) oneObj;
					if (oneExisting.equals(existing)) {
						folderStatus = oneExisting;
						break;
					}
				}
			}
		}

		// Reuse from cache if possible
		if (folderStatus != null) {
			LoggingFW.log(10000, this, "Reusing the FolderCount holder from cache. Size: " + lastFewFolders.size());
			return folderStatus;
		}

		// ActualSyncClient.clearCache() will clear this. This avoids computing children
		// repeatedly for the same folder.
		folderStatus = currentProfile.computeFolderStatus(tlfPath, deeperPath);

		// Add to cache only if status holder was obtained
		if (folderStatus != null)
			lastFewFolders.add(folderStatus);

		return folderStatus;
	}    

	/**
	 * Returns information about the given file/folder
	 * @param tlfPath Path of the top level folder that is the parent of this file
	 * @param deeperPath Absolute path that needs to be inspected
	 * @param itsAFile True to indicate the path points to a file, otherwise a folder.
	 */
	@Override
	public String getFolderSummary(HttpServletRequest req, String tlfPath, String deeperPath, boolean itsAFile) {
		File oneFile = new File(deeperPath);

		try {
			if (itsAFile) {
				return displayFileInfo(req, tlfPath, deeperPath, oneFile);
			} else {
				return displayFolderInfo(req, tlfPath, deeperPath, oneFile);
			}    				
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unexpected error. Type: " + t.getClass().getName() + ", error: " + t.getMessage());
		}
		return "";
	}

	/**
	 * Returns the human readable summary for the selected plugin. 
	 * Called in the context of UI
     *
	 * @param req HttpServletRequest
	 * @param pluginName Name of the plugin whose summary has to be returned
	 * @return Summary of the plugin
	 */
	@Override
	public String getPluginSummary(HttpServletRequest req, String pluginName) {
		StringBuffer buffer = new StringBuffer();
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile != null) {
			List<RestorePlugin> plugins = aProfile.getPlugins();
			for (RestorePlugin plugin : plugins) {
				// Labels from every plugin with this name are joined together. A missing profile
				// or no match gives an empty string.
				if (plugin.getSubfolderName().equals(pluginName)) {
					String finalData = plugin.getVersionLabel(false);
					buffer.append(finalData);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Retrieves the selection filter for the given TLF from the ClientProfile2 object
	 * 
	 * @param req HttpServletRequest
	 * @param tlfPath Path of the top level folder 
	 * @return The selection filter, or an empty string when none is set
	 * @throws ScfeException When either a profile object or the TLF is not found
	 */
	@Override
	public String getSelectionFilter(HttpServletRequest req, String tlfPath) throws ScfeException {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			throw new ScfeException("No profile found in session", 1003);
		}

		// The TLF lookup ignores case.
		BackupSelectionEntry tlfObject = aProfile.findByLocalPathIgnoreCase(tlfPath);
		if (tlfObject == null) {
			throw new ScfeException("Unable to find TLF for " + tlfPath, 1003);
		}
		return tlfObject.getSelectionFilterOrEmpty(); 
	}

	/**
	 * Sets the selection filter on the profile object given the TLF
	 * 
	 * @param req HttpServletRequest
	 * @param tlfPath Path of the top level folder 
	 * @param selStr Selection filter to save 
	 * @throws ScfeException When either a profile object or the TLF is not found
	 */
	@Override
	public void setSelectionFilter(HttpServletRequest req, String tlfPath, String selStr) throws ScfeException {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			throw new ScfeException("No profile found in session", 1003);
		}
		BackupSelectionEntry tlfObject = aProfile.findByLocalPathIgnoreCase(tlfPath);
		if (tlfObject == null) {
			throw new ScfeException("Unable to find TLF for " + tlfPath, 1003);
		}    		
		tlfObject.setSelectionFilter(selStr);
		aProfile.setDirty(true);
	}    

	/**
	 * Returns the top level folders which are included for this user
	 */
	@Override
	public List<TLFPath> getTopLevelFolders(HttpServletRequest req) {
		List<TLFPath> tlfPath = new ArrayList<TLFPath>();
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile != null) {
			List<BackupSelectionEntry> includedObjects = aProfile.getIncludedObjects();
			for (BackupSelectionEntry holder : includedObjects) {
				TLFPath onePath = new TLFPath(holder.getIncludedFileName(), holder.getSelectionFilterOrEmpty(), false);
				onePath.setChecked(!aProfile.isIncludedExcluded(holder));
				tlfPath.add(onePath);
			}

			List<RestorePlugin> plugin = aProfile.getPlugins();
			for (RestorePlugin onePlugin : plugin) {
				TLFPath onePath = new TLFPath(onePlugin.getSubfolderName());
				onePath.setChecked(onePlugin.isAvailable());
				tlfPath.add(onePath);
			}
		}
		// Every listing of top level folders empties the folder cache, so browsing into a folder
		// after this point recomputes its status.
		clearCache();		// Drops cached folder counters so that later lookups are fresh
		return tlfPath;
	}

	/**
	 * Returns true if the file is marked for exclusion. This is used for checkbox selection 
	 */
	@Override
	protected boolean isFileExcluded(HttpServletRequest req, String tlfPath, String parentPath, File oneFile) {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return false;
		}
		return aProfile.isDynamicallyExcluded(tlfPath, oneFile);
	}
	
	/**
	 * Checks to see if the file given is one of the ignored/restricted/private files that Syncrify doesn't touch,
	 * including the ransomware bait file of the profile
	 * @param oneFile Full path of the file under question
	 */
	@Override
	protected boolean isFileIgnored(HttpServletRequest req, String tlfPath, String parentPath, File oneFile) {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return false;
		}
		
		// Hide the bait file from the grid
    	if (aProfile.buildRansomwareInfo() != null && aProfile.buildRansomwareInfo().status == com.velronia.syncrify.client.FileMetaInfo.Status.active) {
    		String baitFile = aProfile.buildRansomwareInfo().name;
    		if (oneFile.getName().equals(baitFile)) {
    			return true;
    		}
    	}

		// A path that is neither an existing file nor an existing directory is never ignored here.
		if (oneFile.isFile()) {
			if (IgnoredFiles.isIgnoredFile(oneFile)) {
				return true;
			}
		} else if (oneFile.isDirectory()) {
			if (IgnoredFiles.isIgnoredFolder(oneFile.getName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 
	 * @param req HttpServletRequest
	 * @return True if remote address is 127.0.0.1, or equivalent IPv6, false otherwise
	 */
	@Override
	protected boolean isRequestFromLocalHost(HttpServletRequest req) {
		// A null request is treated as not local.
		if (req == null)
			return false;

		String ip = req.getRemoteAddr();
		return HostInfo.isLocalIP(ip);
	}	

	/**
	 * Helper function to dispatch errors to the logger
	 */
	@Override
	protected void logError(String header, Throwable t) {
		if (t == null) {
			LoggingFW.log(40000, this, header);
		} else {
			LoggingFW.log(40000, this, header, t);
		}
	}

	/**
	 * Adds or removes an exclusion for a file/folder under a top level folder
	 * 
	 * @param checked True to include (remove from exclusion list), or false to exclude
	 * @param tlfPath Path of the top level folder
	 * @param deeperPath Path of the file/folder under tlfPath
	 */
	@Override
	public void modifyExcludedObject(HttpServletRequest req, boolean checked, String tlfPath, String deeperPath) throws ScfeException {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			LoggingFW.log(40000, this, "Unable to fetch profile from session. Will raise an exception regarding invalid session.");
			throw new ScfeException("Unable to fetch profile information from session", 1002);
		}
		String serverPath = aProfile.findServerPathForTopLevel(tlfPath);
		if (serverPath == null || serverPath.trim().isEmpty()) {
			LoggingFW.log(40000, this, "No server path found for TLF: " + tlfPath);
			throw new ScfeException("IncludedObject not found for TLF: " + tlfPath, 1003);
		}
		List<ExcludedFile> excluded = aProfile.getExcludedObjects();
		if (checked) {
			for (int i = 0; i < excluded.size(); i++) {
				ExcludedFile eFile = excluded.get(i);
				// Removal needs an exact string match on deeperPath as passed in. Exclusions added
				// below store the absolute path of deeperPath.
				if (eFile.getServerPath().equals(serverPath) && eFile.getPath().equals(deeperPath)) {	// Make sure it really matches two parts, serverPath & excludedPath
					LoggingFW.log(10000, this, "Removing " + deeperPath + " from TLF: " + tlfPath + " [" + serverPath + "]");
					excluded.remove(i);
					aProfile.setDirty(true);
					return;
				}
			}
			LoggingFW.log(30000, this, "Wanted to remove " + deeperPath + " from excluded list but it was not found. ServerPath: " + serverPath + ", TLF: " + tlfPath);
			return;
		} else {
			ExcludedFile holder = new ExcludedFile();
			File f = new File(deeperPath);
			holder.setPath(f.getAbsolutePath());
			holder.setServerPath(serverPath);
			// An exclusion already covered at this server path is not added again, but the profile
			// is still marked dirty.
			if (!aProfile.isExcludedAt(serverPath, f)) {
				aProfile.getExcludedObjects().add(holder);
			}
			aProfile.setDirty(true);
			LoggingFW.log(10000, this, "Excluding " + deeperPath + " from TLF" + tlfPath + " [" + serverPath + "]");
			return;
		}
	}

	/**
	 * Modifies the plugin. Sets the plugin to modify into the session under the attrib {@code CurrentlyModifiedPlugin} 
	 * and redirects user to the plugin configurator
	 * Called in the context of GWT
	 * 
	 * @param friendlyName The plugin's friendly name
	 * @return Destination URL for redirection
	 */
	@Override
	public String modifyPlugin(HttpServletRequest req, String friendlyName) {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return URL_INVALID_PROFILE;
		}
		List<RestorePlugin> plugins = aProfile.getPlugins();
		for (RestorePlugin plugin : plugins) {
			if (plugin.getSubfolderName().equals(friendlyName)) {
				req.getSession().setAttribute("CurrentlyModifiedPlugin", plugin);
				return "app?operation=pch&st=m";
			}
		}
		LoggingFW.log(40000, this, "Unable to locate plugin with the friendly name: " + friendlyName);
		return URL_INTERNAL_SERVER_ERROR; 

	}
	
	/**
	 * Remove an instance of ExcludedObject from the list of ExcludedObjects
	 * 
	 * @param req The HttpServletRequest
	 * @param serverPath Server path of the exclusion, or null to match on the local path only
	 * @param deeperPath Paths of CURRENT deeper files/folder that are beneath the TLF
	 */
	@Override
	public void removeExcludedObject(HttpServletRequest req, String serverPath, String deeperPath) throws ScfeException {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			throw new ScfeException("Profile not found in session.", 1002);
		}    	
		List<ExcludedFile> excluded = aProfile.getExcludedObjects();
		// Only the first matching entry is removed. Returning right after the removal keeps the
		// for-each loop from continuing over a list it just changed. When serverPath is null, an
		// entry at any server path matches on its local path alone.
		for (ExcludedFile holder : excluded) { 
			if (	(serverPath != null && holder.getServerPath().equals(serverPath) && holder.getPath().equals(deeperPath)) || // Both parts match
					(serverPath == null && holder.getPath().equals(deeperPath))	// Called without serverPath
					) {
				excluded.remove(holder);
				aProfile.setDirty(true);
				return;
			}
		}
	}

	
	/**
	 * Removes a top level folder or a plugin from the profile object
	 * Called in the context of GWT
	 * 
	 * @param req HttpServletRequest 
	 * @param tlfPath Path to remove from the TLF
	 */
	@Override
	public void removeTLF(HttpServletRequest req, boolean removeFromServer, String tlfPath) {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return;
		}

		// tlfPath may name a plugin
		List<RestorePlugin> plugins = aProfile.getPlugins();
		// Plugin names are checked before physical paths, so a tlfPath equal to a plugin's
		// subfolder name removes the plugin and no top level folder.
		for (RestorePlugin plugin : plugins) {
			if (plugin.getSubfolderName().equals(tlfPath)) {
				plugins.remove(plugin);
				aProfile.setDirty(true);
				return;
			}
		}

		// Otherwise it is a physical path; removed TLFs are remembered when removeFromServer is set
		@SuppressWarnings("unchecked")
		List<BackupSelectionEntry> deletionCandidates = (List<BackupSelectionEntry>) req.getSession().getAttribute("TlfDeletionCandidates");
		// The list is created only when removeFromServer is set. It is kept in the session so that
		// removed entries can be found after this request ends.
		if (removeFromServer && deletionCandidates == null) {
			deletionCandidates = new ArrayList<BackupSelectionEntry>();
			req.getSession().setAttribute("TlfDeletionCandidates", deletionCandidates);
		}

		File candidateFile = new File(tlfPath);
		List<BackupSelectionEntry> includedObjects = aProfile.getIncludedObjects();
		for (BackupSelectionEntry oneTlf : includedObjects) {
			File iFile = new File(oneTlf.getIncludedFileName());
			if (!candidateFile.equals(iFile)) {
				continue;
			}

			// As with the plugins above, returning right after the removal ends the loop over the
			// list that was just changed.
			aProfile.getIncludedObjects().remove(oneTlf);
			aProfile.setDirty(true);
			if (deletionCandidates != null) {
				deletionCandidates.add(oneTlf);
			}
			return;
		}    	    	
	}

	/**
	 * Restores the plugin. Sets the plugin into the session under the attrib {@code CurrentlyModifiedPlugin} 
	 * and redirects user to the plugin configurator
	 * Called in the context of GWT
	 * 
	 * @param friendlyName The plugin's friendly name 
	 * @return Destination URL for redirection
	 */
	@Override
	public String restorePlugin(HttpServletRequest req, String friendlyName) {
		ClientProfile2 aProfile = getCurrentProfile(req);
		if (aProfile == null) {
			return URL_INVALID_PROFILE;
		}
		List<RestorePlugin> plugins = aProfile.getPlugins();
		for (RestorePlugin plugin : plugins) {
			if (plugin.getSubfolderName().equals(friendlyName)) {
				req.getSession().setAttribute("CurrentlyModifiedPlugin", plugin);
				return "app?operation=pch&st=rp";
			}
		}
		LoggingFW.log(40000, this, "Unable to locate plugin with the friendly name: " + friendlyName);
		return URL_INTERNAL_SERVER_ERROR; 

	}	

	/**
	 * Takes the user to the dialog in order to select the version of this object to restore
	 * 
	 * Called in the context of GWT
	 * 
	 * @param req HttpServletRequest
	 * @param tlfPath Path to the TLF
	 * @param deeperPath Same as fileEntry.getDeeperPath()
	 */
	@Override
	public String restorePreviousVersion(HttpServletRequest req, String tlfPath, String deeperPath) {
		req.getSession().setAttribute("DeeperPathForRestore", deeperPath);
		req.getSession().setAttribute("TlfPathForRestore", tlfPath);
		return "app?p=dfv";
	}

	/**
	 * Run backup/restore against the server with a single top level folder
	 * Called in the context of UI
	 *  
	 * @param req HttpServletRequest 
	 * @param backup Flag for indicating if the user wants to back up (true), or restore 
	 * @param tlfPath Path to the TLF
	 * @param deeperPath Same as fileEntry.getDeeperPath()
	 * @param itsAFile When true, deeperPath points to a file, otherwise to a folder
	 * @return Destination URL for redirection
	 */
	@Override
	public String runBackup(HttpServletRequest req, boolean backup, String tlfPath, String deeperPath, boolean itsAFile) throws ScfeException {
		if (!backup) {
			// A restore that names both a TLF and a deeper path only stores them and goes to a
			// selection page; no job starts here. Any other restore, and every backup, starts at
			// once as a recursive run that also restores deleted files and is not limited to the
			// selection.
			if (tlfPath != null && deeperPath != null) {
				req.getSession().setAttribute("DeeperPathForRestore", deeperPath);
				req.getSession().setAttribute("TlfPathForRestore", tlfPath);
				return itsAFile ? "app?p=r1fi" : "app?p=r1fd";      			    			
			} else {
				// Restore without a selected file/folder pair
				return runBackup(req, backup, tlfPath, deeperPath, itsAFile, true, false, false);
			}
		}    	    	

		return runBackup(req, backup, tlfPath, deeperPath, itsAFile, true, false, false);    	    	
	}	

    /**
     * Runs the backup process. First sets up a job description and adds it to session. Job description, defines backup/restore, 
     * selectedFileOrFolder, top level folder, and profile.
     * 
     * @param req HttpServletRequest
     * @param backup Flag for indicating if the user wants to back up (true), or restore 
     * @param tlfPath Path of the top level folder under which deeperPath is located
     * @param deeperPath Path of the file or the folder under the tlfPath
     * @param itsAFile When true, deeperPath points to a file, otherwise to a folder
     * @param recursive true for recursive operation, false otherwise
     * @param doNotRestoreDeletedFiles true to not restore the deleted files, false otherwise
     * @param restoreOnlySelected true to only restore selection. false otherwise 
     * 
     * @return The next URL to navigate to
     */
    public String runBackup(HttpServletRequest req, boolean backup, String tlfPath, String deeperPath, boolean itsAFile, boolean recursive, boolean doNotRestoreDeletedFiles, boolean restoreOnlySelected) {
        ClientProfile2 aProfile = getCurrentProfile(req);
        if (aProfile == null) {
            return "app?p=ep";
        }

        File selectedFileOrFolder = null;
        File topLevelFolderForSelectedFolder = null;
        
        if (tlfPath != null && tlfPath.length() > 0) {
            topLevelFolderForSelectedFolder = new File (tlfPath);
        }
    	
        if (deeperPath != null && deeperPath.length() > 0) {
            selectedFileOrFolder = new File (deeperPath);
        }

        JobDescription jDesc = new JobDescription();
        
    	// Set for both backup and restore
        aProfile.setRestoringSelectedFolder(restoreOnlySelected);
        
        jDesc.backup = backup;
        jDesc.doNotRestoreDeletedFiles = doNotRestoreDeletedFiles; 
        jDesc.profile = aProfile;
        jDesc.recursive = recursive;
        jDesc.selectedFileOrFolder = selectedFileOrFolder;
        jDesc.fromWeb = true;
        jDesc.topLevelFolder = topLevelFolderForSelectedFolder;

		// Store the job to be started later in case the profile is reported as locked. Once user
        // confirms they want this job to run, JobDescription will be used to start the job
		req.getSession().setAttribute("currJobDesc", jDesc);

    	// The job description is already in the session by this point, so when state 2 or 3 sends
    	// the user to a prompt page, confirming there can start the same job. Any other state
    	// starts it at once.
    	int pLockedState = WebJobRunner.getInstance().isProfileLocked(aProfile);
		if (pLockedState == 2) {
			LoggingFW.log(10000, "ActualSyncClient", "Profile " + jDesc.profile.getProfileName() + " is locked");	    					
			return URL_PROMPT_TO_RELEASE_LOCKED_PROFILE;
		} else if (pLockedState == 3) {
			LoggingFW.log(10000, this, "Profile is already locked. Profile name: " + jDesc.profile.getProfileFileName());
			return URL_PROFILE_LOCKED_RECENTLY;
		}
        
		return runBackup(req, jDesc);
    }	

    /**
     * Kicks off backup/restore thread.
     * 
     * Called in the context of UI
     * 
     * @param jDesc An instance of JobDescription 
     * @return The next page/request to invoke
     */
    public String runBackup(HttpServletRequest req, JobDescription jDesc) {
    	// This is called with the profile as given, before any flip to restore, for both
    	// directions.
    	WebJobRunner.getInstance().prepareJob(jDesc.profile);    	
		if (!jDesc.backup) {
			// Flipping to restore direction
			ClientProfile2 copy = WebJobRunner.getInstance().flipToRestore(jDesc.profile);
			if (copy == null) {
				LoggingFW.log(40000, this, "Not able to flip direction to restore. Cannot continue.");
				return URL_INTERNAL_SERVER_ERROR; 
			}			
			// The flag was set on the original profile by the eight-argument runBackup, so it has
			// to be carried over to the copy explicitly.
			copy.setRestoringSelectedFolder(jDesc.profile.isRestoringSelectedFolder());
			
			// Set the new profile for potential new client
			jDesc.profile = copy;
			req.getSession().setAttribute("ActiveProfileObject", copy);
		}
		
		// The stored job is dropped before the job starts, so a later confirmation cannot start it
		// a second time.
		req.getSession().removeAttribute("currJobDesc");
		int result = WebJobRunner.getInstance().startBackup(jDesc);		
		if (result == WebJobRunner.BKS_INVALID_PROFILE) {
			return "app?p=ep";
		} else if (result == WebJobRunner.BKS_NOTHING_TO_BACKUP) {
			return "app?p=ntb";
		}

        return "app?operation=j";
    }	

	/**
	 * Run block differential analysis between the given file and the equivalent file on server.
	 * Called in the context of UI
	 *  
	 * @param req HttpServletRequest
	 * @param tlfPath Path of the top level folder under which deeperPath is located
	 * @param deeperPath Path of the file or the folder under the tlfPath
	 */
	@Override
	public String runBlockDiff(HttpServletRequest req, String tlfPath, String deeperPath) {
        ClientProfile2 aProfile = getCurrentProfile(req);
        if (aProfile == null) {
        	return URL_INVALID_PROFILE;
        }

        // Create an instance of BlockDiffEngine and save it to session
		BlockDiffEngine baEngine = new BlockDiffEngine();
		// The engine is put into the session before the diff starts, so the page returned below
		// can find it.
		req.getSession().setAttribute("BlkAnalyzerEngine", baEngine);

        File selectedFile = new File(deeperPath);
		File tlFolder = new File(tlfPath);
		String serverPath = aProfile.findServerPathForTopLevel(tlfPath);
		baEngine.startBlockDiff(selectedFile, tlFolder, aProfile, serverPath);
		
		return "app?p=bdw";
	}		

	/**
	 * Starts the file difference report for the given path in a background thread
	 * 
	 * @param req HttpServletRequest
	 * @param tlfPath Path of the top level folder
	 * @param deeperPath Path of the file or the folder under the tlfPath
	 * 
	 * @return The next URL to navigate to
	 */
	@Override
	public String runFileDiffReport(final HttpServletRequest req, final String tlfPath, final String deeperPath) throws ScfeException {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				WebClient.getInstance().runFileDiffReport(req, tlfPath, deeperPath);
			}
		};
		Thread thread = new Thread(r);
		thread.start();
		// The one-second pause gives the report thread time to start before the user is redirected
		// to the page that shows it.
		CommonUtils.sleepMillis(1000);	// To let the report get started
		
		return "app?operation=fd";
	}		

}
