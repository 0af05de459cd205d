package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.plugin.PluginRegistry;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.util.AuthConfig;
import com.velronia.syncrify.util.BuildOverride;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.CorruptedFileBackup;
import com.velronia.syncrify.util.IgnoredFiles;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.ExtensionFileFilter;
import app.util.OsDetector;
import app.util.SelectionFilterParser;
import app.util.TextCodec;
import app.config.DefaultEncoding;
import app.config.XmlConfigStore;
import com.velronia.syncrify.client.ProfileException;
import com.velronia.syncrify.client.ProfileFetchException;
import com.velronia.syncrify.client.ServerModeException;
import app.file.SharedFolderResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Backup profile stored as XML in the client configuration folder: <name>.syncrify, or
 * <name>.syncrbox for a syncriBox. Fields are filled by loadFromStream and written back by
 * saveToFile. Included and excluded entries are tied together by local path and server path.
 */
public class ClientProfile2 extends XmlConfigStore {

	/**
	 * PSOS_NOT_CALCULATED is the initial state. PSOS_UNABLE_TO_CALCULATE follows a failed request,
	 * and only the two definite states are cached by checkServerStatus.
	 */
	public enum ServerStatus {PSOS_DOES_NOT_EXIST, PSOS_EXISTS, PSOS_NOT_CALCULATED, PSOS_UNABLE_TO_CALCULATE}

	/**
	 * These extensions are read from system properties once, when the class is initialised.
	 */
	public final static String dryRunExtension = System.getProperty("dry.run.ext", ".dryrun");                 // file extension for dry run marker files
	public final static String profileExtension = System.getProperty("profile.name.ext", ".syncrify");       // File extension for the profile file
	public final static String syncriBoxExtension = System.getProperty("syncribox.name.ext", ".syncrbox");   // File extension for the client side synriBox file

	private long backupFlags;
	private int backupType;
	private boolean compressFiles;
	private String creator;
	private boolean deleteFilesAfterBackup;
	private boolean deleteFromServer;
	private boolean detectFileRename;
	private int direction;
	private boolean dirty;
	private int emailFlag;
	private String emailRecipients;
	private String encryptionKey;

	/**
	 * Finds a unique server path from the included files list. 
	 * 
	 * @param newlyAddedFile Local file which is to be added to the list
	 * @param includedFileHolders List of included files so far
	 * @return server name of the included file
	 */
	public static String uniqueServerName(File newlyAddedFile, List<BackupSelectionEntry> includedFileHolders) {

		// Root folders map to the drive letter plus "_drive", for example "C:\" gives "C_drive". A
		// one-character root such as "/" gives "root". Other folders use their own name, and plain
		// files get "".
		String candidateServerPath;
		if (CommonUtils.isRootDir(newlyAddedFile))
			if (newlyAddedFile.getAbsolutePath().length() > 1)
				candidateServerPath = newlyAddedFile.getAbsolutePath().charAt(0) + "_drive";
			else
				candidateServerPath = "root";
		else if (newlyAddedFile.isDirectory())
			candidateServerPath = newlyAddedFile.getName();
		else
			return ""; // Not a folder. Nothing to do with it.

		// now check to ensure we did not use this name earlier.
		while (!isServerPathUnused(candidateServerPath, includedFileHolders))
			candidateServerPath += "1"; // change it so that we do not run into this again

		return candidateServerPath;
	}

	public static ClientProfile2 findOrCreateSyncriBox(String userIdOrEmail, boolean createIfMissing) {
		
		// Only the part before '@' is kept. An '@' at position 0 leaves the string whole.
		int atPos = userIdOrEmail.indexOf('@');
		if (atPos > 0)
			userIdOrEmail = userIdOrEmail.substring(0, atPos);
		// The "sboxp_" prefix is what ClientProfile2(String) checks to mark a profile as a
		// syncriBox.
		String userName = "sboxp_" + userIdOrEmail;

		File candidateFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), userName + syncriBoxExtension);
		ClientProfile2 candidate = new ClientProfile2(candidateFile, true);

		// The file is written only when loading did not produce a valid profile. The new file
		// holds whatever the fields hold after the failed load.
		if (!candidate.isValid() && createIfMissing)
			candidate.save(false);

		return candidate;
	}	

	/**
	 * Deletes a profile, assuming it is present in the configuration folder. If it is not found, nothing is done.
	 * @param profileName Name of the profile
	 */
	public static void deleteProfile(String profileName) {

		// Only regular profile files are handled. syncriBox files use another extension and are
		// not touched.
		File parentFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath());
		File candidate = new File (parentFolder, profileName + profileExtension);

		if (candidate.exists()) {
			if (!candidate.delete()) 
				LoggingFW.log(30000, "ClientProfile", "Unable to delete profile: " + profileName);
		} else
			LoggingFW.log(30000, "ClientProfile", "Wanted to delete profile: " + profileName + ", but file was not found");
	}

	/**
	 * Returns true if the profile exists, false otherwise.
	 *  
	 * @param profileName name of the profile
	 * @return true if the profile file exists in the configuration folder
	 */
	public static boolean profileExists(String profileName) {
		
		// Null or blank names never exist.
		if (profileName == null || profileName.trim().length() == 0)
			return false;
		
		File candidate = new File (ClientEnvironment.getInstance().getConfigFolderPath(), profileName + profileExtension);
		return candidate.exists();
	}

	/**
	 * Returns a list of all profiles available on the client. Each profile file name should end with the profile extension.
	 * 
	 * @param matchOwner
	 *            If set, only profiles whose creator matches the current user name (as defined by System property user.name) are returned
	 *            
	 * @return List containing names of all configured profiles
	 */
	public static List<String> listProfileNames(boolean matchOwner) {

		List<String> answer = new ArrayList<String>();

		File[] candidates = new File(ClientEnvironment.getInstance().getConfigFolderPath()).listFiles();
		if (candidates != null) {
			for (int i=0; i<candidates.length; i++) {

				String name = candidates[i].getName();
				if (name.endsWith(profileExtension)) {

					String profileName = profileNameFromFile(name);
					if (matchOwner) {
						ClientProfile2 oneCandidate = new ClientProfile2(profileName);
						// Each candidate is fully loaded. The creator comparison with user.name
						// ignores case, and profiles saved with an empty creator never match.
						if (System.getProperty("user.name").equalsIgnoreCase(oneCandidate.getCreator()))
							answer.add(profileName);
					} else
						answer.add(profileName);
				}
			}
		}
		return answer;
	}

	/**
	 * Returns a list containing host names of the servers.
	 * 
	 * @param serverUrl
	 *            Comma-separated urls
	 * @return null if serverUrl is null
	 */
	public static List<String> listServerHosts(String serverUrl) {
		if (serverUrl == null)
			return null;

		return CommonUtils.parseCsv(serverUrl);
	}

	public static int countProfiles() {

		List<String> profiles = listProfileNames(false);
		if (profiles == null)
			return 0;

		return profiles.size();
	}

	/**
	 * Returns the URL from the string, selecting one of the URLs from the comma separated list
	 * of urls by its index
	 * @param serverUrl comma separated urls
	 * @param preferredHostIndex index of the url to select
	 * @return selected url
	 */
	public static String selectServerHost( String serverUrl, int preferredHostIndex ) {
		
		String candidate = serverUrl;
		DelimitedTokens tokens = new DelimitedTokens(candidate, ",");
		// With a single host the index is ignored.
		if (tokens.countTokens() == 1)
			return candidate.trim();
		else
			return tokens.getToken(preferredHostIndex).trim();
	}

	/**
	 * Returns the default ping server URL.
	 *
	 * If property "ping.server.hostname" is set, it's value is used.
	 *
	 * Else if ClientConfig.xml file contains a proper value for preferred server, it is used.
	 *
	 * Otherwise, most commonly used server from among all the profile is returned.
	 * @return URL of the ping server
	 */
	public static String defaultPingServer() {

		String overriddenValue = System.getProperty("ping.server.hostname", "");
		if (overriddenValue.trim().length() > 0) {
			LoggingFW.log(20000, "ClientProfile", "Returning ping server host name from System properties: " + overriddenValue);
			return overriddenValue;
		}

		String preferredServer = ClientProfile.getInstance().getPreferredServerUrl();
		if (preferredServer != null && preferredServer.trim().length() > 0) {
			LoggingFW.log(20000, "ClientProfile", "Returning ping server host name from ClientConfig.xml: " + preferredServer);
			return preferredServer;
		}

		// Hosts are counted in lower case. On a tie, whichever host the Hashtable enumerates first
		// wins.
		Hashtable<String, Integer> names = new Hashtable<String, Integer>();
		List<String> profiles = ClientProfile2.listProfileNames(false);

		if (profiles.size() == 0) {
			LoggingFW.log(30000, "ClientProfile", "No clients profiles found. Cannot determine the default server.");
			return "";
		}

		for (int i=0; i<profiles.size(); i++) {
			ClientProfile2 firstProfile = new ClientProfile2(profiles.get(i));
			// Only profiles that loaded successfully are counted.
			if (firstProfile.isValid() && firstProfile.resolveServerHost(-1, true) != null) {
				Integer count = names.get(firstProfile.resolveServerHost(-1, true).toLowerCase());
				if (count == null)
					names.put(firstProfile.resolveServerHost(-1, true).toLowerCase(), new Integer(1));
				else
					names.put(firstProfile.resolveServerHost(-1, true).toLowerCase(), new Integer(count.intValue() + 1));
			}
		}

		String candidate = "";
		int maxCount = 0;
		Enumeration<String> urls = names.keys();
		while(urls.hasMoreElements()) {
			String oneUrl = urls.nextElement();
			int oneCount = names.get(oneUrl).intValue();
			if (oneCount > maxCount) {
				candidate = oneUrl;
				maxCount = oneCount;
			}
		}

		// Host index 1 of the most used server list is used for the ping test.
		return ClientProfile2.selectServerHost(candidate, 1);
	}

	/**
	 * Returns extracted name from a complete file name
	 * 
	 * @param fileName name of the file
	 * @return profile name
	 */
	public static String profileNameFromFile(String fileName) {
		
		File pFile = new File(fileName);
		fileName = pFile.getName();
		int length = fileName.length();
		// Precondition: the name ends with profileExtension, as listProfileNames checks. Example:
		// "work.syncrify" gives "work". A shorter name makes substring throw.
		return fileName.substring(0, length - profileExtension.length());
	}

	/**
	 * Returns local path for the specified remote file, from among the list specified
	 * 
	 * @param topLevelObjects
	 *            List of top level objects with their server paths
	 * @param topLevelFolderPath
	 * @param remoteFileName
	 * @return local path of the file
	 */
	public static String remoteFilePath(List<BackupSelectionEntry> topLevelObjects, String topLevelFolderPath, String remoteFileName) {

		// Get the path of the current top-level folder
		String remotePath = findServerPath(topLevelObjects, topLevelFolderPath);

		// Example: server path "docs" and remote "docs/a/b.txt" give topLevelFolderPath +
		// separator + "a/b.txt". Forward slashes inside the remainder are kept.
		String answer;
		if (remotePath.length() == remoteFileName.length() || !remoteFileName.startsWith(remotePath + "/"))  // server root ("/" or "") lists bare names
			answer = topLevelFolderPath + CommonUtils.fileSeparator + remoteFileName;
		else
			answer = topLevelFolderPath + CommonUtils.fileSeparator + remoteFileName.substring(remotePath.length() + 1);

		return answer;
	}


	/**
	 * Calculates the path on the server, relative to the top level folder
	 * 
	 * @param topLevelObjects
	 * @param topLevelFolderPath
	 * @param selectedFile
	 * @return relative path on the server
	 */
	public static String relativeServerPathFor(List<BackupSelectionEntry> topLevelObjects, String topLevelFolderPath, File selectedFile) {

		String serverPath = findServerPath(topLevelObjects, topLevelFolderPath);
		return relativeServerPath(topLevelFolderPath, serverPath, selectedFile);
	}

	public static String relativeServerPath(String topLevelFolderPath, String serverPath, File selectedFile) {
		return buildRelativePath(topLevelFolderPath, serverPath, selectedFile, true);
	}

	/**
	 * Path of selectedFile relative to the top-level folder, optionally prefixed with serverPath
	 * and "/". Precondition: selectedFile lies under topLevelFolderPath, because the prefix is cut
	 * by length alone. Example: folder "/home/u/docs", file "/home/u/docs/a/b.txt", serverPath
	 * "docs" gives "docs/a/b.txt".
	 */
	public static String buildRelativePath(String topLevelFolderPath, String serverPath, File selectedFile, boolean includeServerPath) {

		File folderRoot = new File(topLevelFolderPath);

		// Check if top level folder itself is a file and it's folder is same as that of the file selected
		boolean topLevelFolderIsAFile = folderRoot.isFile() 
				&& serverPath.trim().length() == 0 
				&& folderRoot.getParentFile().equals(selectedFile.getParentFile());

		// Check if selected file is the top level folder
		String answer = null;
		if (topLevelFolderIsAFile || folderRoot.equals(selectedFile)) {
			if (folderRoot.isFile())
				answer = selectedFile.getName();
			else if (includeServerPath)
				answer = serverPath;		
			else
				answer = "";

		} else {
			// A root path already ending in a separator, such as a drive root, has no extra
			// separator to skip.
			if (folderRoot.getAbsolutePath().endsWith("/") || folderRoot.getAbsolutePath().endsWith("\\")) {
				if (includeServerPath)
					answer = serverPath + "/" + selectedFile.getAbsolutePath().substring(folderRoot.getAbsolutePath().length());
				else
					answer = selectedFile.getAbsolutePath().substring(folderRoot.getAbsolutePath().length());
			} else {
				if (includeServerPath)
					answer = serverPath + "/" + selectedFile.getAbsolutePath().substring(folderRoot.getAbsolutePath().length() + 1);
				else
					answer = selectedFile.getAbsolutePath().substring(folderRoot.getAbsolutePath().length() + 1);
			}
		}

		return answer;
	}

	/**
	 * Exact, case-sensitive match on the local path. "" when not found, so callers build paths as
	 * if at the server root.
	 */
	private static String findServerPath(List<BackupSelectionEntry> topLevelObjects, String folderName) {

		for (int i=0; i<topLevelObjects.size(); i++) {

			if (topLevelObjects.get(i).getIncludedFileName().equals(folderName))
				return topLevelObjects.get(i).getServerPath();
		}

		return "";
	}

	public static boolean isDeleteAfterBackupEnabled() {
		File confirmationFile = new File (ClientEnvironment.getInstance().getConfigFolderPath(), "EnableDeleteAfterBackup.txt");
		return confirmationFile.exists();
	}

	/**
	 * Case-insensitive, so server names differing only in case count as taken.
	 */
	private static boolean isServerPathUnused(String serverPath, List<BackupSelectionEntry> includedFileHolders) {
		for (int i=0; i<includedFileHolders.size(); i++)
			if (includedFileHolders.get(i).getServerPath().equalsIgnoreCase(serverPath))
				return false;
		return true;
	}

	public static boolean isProfileModifiedAfter(long givenTime, String profileName) {
		File parentFolder = new File(ClientEnvironment.getInstance().getConfigFolderPath());
		File candidate = new File (parentFolder, profileName + profileExtension);
		// Strictly later. A missing file gives false.
		if (candidate.exists() && candidate.lastModified() > givenTime)
			return true;
		return false;
	}

	private List<ExcludedFile> excludedObjects = new ArrayList<ExcludedFile>();
	private boolean needsRepair = false;

	private boolean syncriBox;

	private List<BackupSelectionEntry> includedObjects = new ArrayList<BackupSelectionEntry>(); 
	private long lastRanAt;
	private String localPath;
	private String password;
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
	private String profileName;
	private ServerStatus serverStatus = ServerStatus.PSOS_NOT_CALCULATED;
	private String ransomwareFileMeta;
	private int ransomwareState;
	private boolean restoringSelectedFolder = false;
	private int schedulerDays;
	private int schedulerMinutes;

	private int schedulingType;
	private boolean sendEmail;
	private String serverUrl;
	private String sharedProjectPath;
	private boolean sharedProjectsEnabled;
	private boolean skipNewer;
	private boolean synchronizeFiles;

	private int timeZoneOffset;
	private int timeZoneOffsetAtCreateTime = -1;
	private boolean useClientCache;
	private String userEmail;
	private boolean useVss;
	private boolean valid = false;

	private int versionsToKeep;

	public ClientProfile2(File profileFileName, boolean forSyncriBox) {
		super();

		ServerClock.getInstance(); // Ensure it is called at least once
		profileFileName.getName();
		// The name comes from the file name without extension. Loading may replace it with the
		// name stored in the file.
		this.profileName = CommonUtils.removeExtension(profileFileName.getName());
		applyDefaultTimeZone();
		syncriBox = forSyncriBox;

		if (this.profileName != null)
			loadFromFile(profileFileName);
	}

	public ClientProfile2(String profileName) {
		super();
		ServerClock.getInstance(); // Ensure it is called at least once
		this.profileName = profileName;
		applyDefaultTimeZone();

		if (profileName != null) {
			// syncriBox is inferred from the "sboxp_" prefix here. The File constructor takes it
			// as a flag instead.
			syncriBox = profileName.startsWith("sboxp_");
			reloadFromFile();
		}
	}

	/**
	 * Adds the folder to the list of top level objects unless it is already there
	 * 
	 * @param folderFile
	 *            File object representing the new object to include
	 * @param selectionFilter Selection filter object
	 * @return true if file has been added, false oetherwise
	 */
	public boolean addIncludedFolder(File folderFile, String selectionFilter) {

		// Duplicates are detected by absolute path ignoring case. A duplicate is not added and
		// false is returned.
		for (BackupSelectionEntry existingHolder : includedObjects) {
			if (existingHolder.getIncludedFileName().equalsIgnoreCase(folderFile.getAbsolutePath())) 
				return false; // do not add
		}

		BackupSelectionEntry oneFileHolder = new BackupSelectionEntry();
		oneFileHolder.setIncludedFileName(folderFile.getAbsolutePath());
		// The name is computed before the entry is added, so it is never compared against itself.
		oneFileHolder.setServerPath(uniqueServerName(folderFile, includedObjects));
		if (selectionFilter != null)
			oneFileHolder.setSelectionFilter(selectionFilter);
		
		includedObjects.add(oneFileHolder);
		return true;
	}

	/**
	 * Adds dynamic exclusions, in fact, it adds a <b>list of folders</b> to be
	 * excluded
	 * 
	 * @param serverPath
	 *            Server path which is to be used as parent of the excluded
	 *            folders
	 * @param folderFile
	 *            Local folder on the client where exclusion criteria is to be
	 *            applied
	 * @param filter
	 *            File filter which is to be applied in the specified level
	 * @param allowedDepth
	 *            how deep should the pattern be applied
	 * @return Count of files added as dynamic exclusions
	 */
	private int addDynamicExclusions(String serverPath, File folderFile, ExtensionFileFilter filter, int allowedDepth) {

		// Only directories are ever excluded. allowedDepth 0 applies the filter to the direct
		// subfolders of folderFile, and depth n descends n levels first, applying the filter only
		// at that level. Folders the filter rejects become dynamic exclusions under serverPath.
		if (!folderFile.exists())
			return 0;

		int addedCount = 0;
		File[] children = folderFile.listFiles();
		// A null listing yields no exclusions for this branch.
		if (children == null)
			return 0; // probably could not open the folder

		for (File child : children) {

			if (child.isDirectory()) {
				
				if (allowedDepth <= 0) {

					if (!filter.accept(folderFile, child.getName())) {
						ExcludedFile efh = new ExcludedFile();
						efh.setDynamic(true);
						efh.setServerPath(serverPath);
						efh.setPath(child.getAbsolutePath());
						excludedObjects.add(efh);

						LoggingFW.log(20000, this, "Adding " + child.getAbsolutePath() + " in dynamic exclusion list");
						addedCount++;
					}

				} else
					addedCount += addDynamicExclusions(serverPath, child, filter, allowedDepth - 1);
			}
		}
		return addedCount;
	}

	/**
	 * Adds entries from anotherProfile whose server path is not present here. Exclusions are
	 * merged too when fillExcludedList is set. Returns true if anything was added.
	 */
	public boolean mergeFrom(ClientProfile2 anotherProfile, boolean createMissingFolders,
			boolean fillExcludedList) {
		boolean answer = false;
		for (int i = 0; i < anotherProfile.includedObjects.size(); i++) {
			BackupSelectionEntry candidateHolder = anotherProfile.includedObjects.get(i);

			boolean foundIt = false;
			for (int j = 0; j < includedObjects.size(); j++) {
				// Matching is by exact server path, not local path. The same folder under another
				// server name is added again.
				if (includedObjects.get(j).getServerPath()
						.equals(anotherProfile.includedObjects.get(i).getServerPath())) {
					foundIt = true;
					break;
				}
			}

			if (!foundIt) {
				boolean haveToAdd = true;
				if (createMissingFolders) {
					File candidatePath = new File(candidateHolder
							.getIncludedFileName());
					// Folders are created only for entries with a non-empty server path. If mkdirs
					// fails, the entry is not added.
					if (!candidatePath.exists()
							&& candidateHolder.getServerPath().trim()
							.length() > 0) {
						boolean success = candidatePath.mkdirs();
						if (!success) {
							LoggingFW.log(40000, this, "Unable to create "
									+ candidatePath.getAbsolutePath());
							haveToAdd = false;
						}
					}
				}

				if (haveToAdd) {
					// The same object is added, not a copy, so later changes through either
					// profile affect both.
					includedObjects.add(candidateHolder);
					answer = true;
				}
			}
		}

		if (fillExcludedList) {
			for (int i = 0; i < anotherProfile.excludedObjects.size(); i++) {
				// Duplicates are detected with ExcludedFile.equals.
				if (!excludedObjects.contains(anotherProfile.excludedObjects.get(i))) {
					excludedObjects.add(anotherProfile.excludedObjects.get(i));
					answer = true;
				}
			}
		}

		return answer;
	}

	/**
	 * Adds a restore plug-in object to this profile.
	 * 
	 * @param aPlugin
	 *            Plug-in object to add
	 */
	public void addPlugin(RestorePlugin aPlugin) {
		plugins.add(aPlugin);
	}

	/**
	 * Sets default values of various profile parameters.
	 * 
	 * @param resetDirection
	 *            Whether or not the backup direction should be changed.
	 */
	public void applyBrandingDefaults(boolean resetDirection) {
		backupType = 1;
		compressFiles = true;
		deleteFromServer = true;

		// loadBrandingDefaults overwrites direction, so the old value is saved here and put back
		// when no reset was asked for. When branding defaults are missing, the values assigned
		// above stay.
		int reset = direction;
		if (resetDirection)
			direction = 0; // Backup
		encryptionKey = "";
		useClientCache = true;
		setSchedulingType(3);

		loadBrandingDefaults();

		if (!resetDirection)
			direction = reset;
	}

	/**
	 * Connects to the server, fetches the list of profile and sets the
	 * serverStatus value accordingly.
	 * 
	 * @param forceCheck
	 *            Whether or not the logic should assume profile exists if it
	 *            had been checked before
	 * @return Server status for this profile
	 */
	public ServerStatus checkServerStatus(boolean forceCheck) {

		// Only a definite answer is cached. PSOS_NOT_CALCULATED and PSOS_UNABLE_TO_CALCULATE
		// always trigger a new request.
		if (!forceCheck
				&& (serverStatus == ServerStatus.PSOS_EXISTS || serverStatus == ServerStatus.PSOS_DOES_NOT_EXIST)) {
			return serverStatus;
		}

		// Host index 0 is used here, not the auto-selected host.
		String server = resolveServerHost(0, false);
		try {
			String availableProfiles = (new SyncriServerClient())
					.requestProfileList(server, getUserEmail(), getPassword(), false);
			LineNumberReader reader = new LineNumberReader(
					new StringReader(availableProfiles));

			for (;;) {
				String oneProfileOnServer = reader.readLine();
				if (oneProfileOnServer == null) {
					serverStatus = ServerStatus.PSOS_DOES_NOT_EXIST;
					break;
				}

				// Profile names are compared ignoring case and surrounding spaces.
				if (oneProfileOnServer.trim()
						.equalsIgnoreCase(profileName)) {
					serverStatus = ServerStatus.PSOS_EXISTS;
					break;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					"Unable to fetch available profiles. " + e.getMessage());
			serverStatus = ServerStatus.PSOS_UNABLE_TO_CALCULATE;
		}

		return serverStatus;
	}

	private int removeMarkedFolders() {
		int clearedCount = 0;
		// Iterates backwards so removals do not shift entries not yet visited.
		for (int i=includedObjects.size() - 1; i>=0; i--) {
			if (includedObjects.get(i).isForSharedProject()) {
				includedObjects.remove(i);
				clearedCount++;
			}
		}
		return clearedCount;
	}

	/**
	 * Fetches files from the server, for the specified top level object.
	 * <p>
	 * <b>Note:</b> Paths for files on the server will reported as per local
	 * file system.
	 * 
	 * @param topLevelFolder
	 *            Path of the top level folder <b>on the client</b>
	 * @param candidateFolder
	 *            Folder whose files are fetched
	 * @param fetchRecursively
	 *            whether or not subfolders should be fetched recursively.
	 * @param preferredServerIndex
	 *            index of the server to use
	 * @return List of file status
	 * 
	 * @throws IOException
	 * @throws ProfileFetchException
	 */
	public List<FileStatusHolder> fetchServerFiles(String topLevelFolder, File candidateFolder, boolean fetchRecursively, int preferredServerIndex)
			throws ProfileFetchException, IOException {

		// The top-level folder must match an included entry exactly, with case. Otherwise
		// ProfileFetchException code 3 is thrown.
		boolean foundIt = false;
		for (int i = 0; i < includedObjects.size(); i++) {
			if (includedObjects.get(i).getIncludedFileName()
					.equals(topLevelFolder)) {
				foundIt = true;
				break;
			}
		}
		if (!foundIt)
			throw new ProfileFetchException(
					topLevelFolder
					+ " is not among a valid top-level folders for this profile.",
					3);

		String relativePath = ClientProfile2.relativeServerPathFor(includedObjects, topLevelFolder, candidateFolder);
		relativePath = CommonUtils.replaceFirst(relativePath, "\\", "/", true);

		String fileLists;
		try {
			fileLists = (new SyncriServerClient()).fetchFileListShort(
					resolveServerHost(preferredServerIndex, true), profileName, userEmail,
					password, encryptionKey, relativePath, fetchRecursively,
					false,
					false,
					false,
					0
					);

			// Catch-all for some error message on the server
			if (fileLists != null && fileLists.startsWith("ERROR: "))
				throw new ProfileFetchException(fileLists.substring(7),
						2);

		} catch (UnsupportedEncodingException e1) {
			LoggingFW.log(40000, this, "UTF-8 not found as a valid charset "
					+ e1.getMessage());
			// A null return is turned into ProfileFetchException code 1 by fetchFileReport.
			return null;
		}
		LineNumberReader reader = new LineNumberReader(new StringReader(
				fileLists));

		List<FileStatusHolder> answer = new ArrayList<FileStatusHolder>();

		for (;;) {
			try {
				String oneLine = reader.readLine();
				if (oneLine == null || oneLine.length() == 0)
					break;

				FileInfo oneFileOnServer = new FileInfo(oneLine);

				// The requested folder itself is reported with zero size and
				// last modified time. We filter out such instances.
				if (oneFileOnServer.getSize() == 0
						&& oneFileOnServer.getLastModified() == 0
						&& oneFileOnServer.getPath().equals(relativePath))
					continue;

				// For a single-file top-level entry, every server line maps to that file.
				File localFile = new File(topLevelFolder);
				if (localFile.isDirectory())
					localFile = new File(ClientProfile2.remoteFilePath(includedObjects, topLevelFolder, oneFileOnServer.getPath()));
				FileStatusHolder oneAnswer = new FileStatusHolder();
				oneAnswer.setSizeOnServer(oneFileOnServer.getSize());

				// Server times are shifted forward by timeZoneOffset. computeFolderStatus instead
				// shifts the local time back by the same offset.
				oneAnswer.setLastModifiedOnServer(oneFileOnServer
						.getLastModified() + timeZoneOffset);
				oneAnswer.setLocalFile(localFile);
				// The requested folder itself is dropped unless it resolves to a file.
				if (!localFile.equals(candidateFolder) || localFile.isFile())
					answer.add(oneAnswer);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			} catch (ClientException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		}

		return answer;
	}

	public String missingProfileFilePath() {
		File candidate = getProfileFile();
		if (candidate.exists())
			return null;
		else
			return candidate.getAbsolutePath();
	}

	/**
	 * Takes a complete local path and returns the 'included' file
	 * holder object whose path starts with the specified candidate path. If no
	 * such object can be found in the list, null is returned. Version folder
	 * presents a special case where version folder path start with 'ver' in the
	 * file name. In this case, a pass is made equivalent to the file without
	 * the initial characters upto and including the underscore.
	 * 
	 * @param candidateFile
	 *            File object representing a candidate path for an included file
	 *            holder
	 * 
	 * @return An included file holder object whose path start with the
	 *         specified candidate
	 */
	public BackupSelectionEntry findIncludedFolder(File candidateFile) {

		// The first match in list order wins, not the longest.
		for (int i = 0; i < includedObjects.size(); i++) {
			if (includedObjects.get(i).getRelativePath(candidateFile) != null) {
				return includedObjects.get(i);
			}
		}

		// special case, possiblyVersionFolder
		String fileName = candidateFile.getName();
		// Version folders are retried without their "ver..._" prefix, for example
		// "ver3_report.txt" becomes "report.txt". Each retry shortens the name, so the recursion
		// ends.
		if (fileName.startsWith("ver") && fileName.indexOf('_') > 0) {
			int underscorePos = fileName.indexOf('_');
			File modifiedFile = new File(candidateFile.getParent(),
					fileName.substring(underscorePos + 1));
			return findIncludedFolder(modifiedFile);
		}

		return null;
	}

	/**
	 * Fetches server files and adds local files that are not on the server.
	 * 
	 * @param topLevelFolder
	 *            Path of the top level folder
	 * @param candidateFolder
	 *            Folder whose contents are to be included in the report
	 * @param fetchRecursively
	 *            Whether or not container folders are to be fetched recursively
	 * @param preferredServerIndex
	 *            index of the server to use
	 * 
	 * @throws IOException
	 * @throws ProfileFetchException
	 */
	public List<FileStatusHolder> fetchFileReport(String topLevelFolder, File candidateFolder, boolean fetchRecursively, int preferredServerIndex)
			throws ProfileFetchException, IOException {

		List<FileStatusHolder> answer = fetchServerFiles(topLevelFolder, candidateFolder, fetchRecursively, preferredServerIndex);
		if (answer != null) {
			// The server list must be sorted before collectNewFiles, which searches it with
			// Collections.binarySearch.
			Collections.sort(answer);

			// Before, answer is returned, we need to check for whether there are some files on the client
			// which are not backed up to the server.
			List<FileStatusHolder> newlyAdded = new ArrayList<FileStatusHolder>();
			if (candidateFolder.isDirectory())
				collectNewFiles(candidateFolder, answer, newlyAdded, fetchRecursively);
			if (newlyAdded.size() > 0) {
				answer.addAll(newlyAdded);
				// Re-sorted so local-only files take their place in the same ordering.
				Collections.sort(answer);
			}

			return answer;
		} else
			throw new ProfileFetchException(
					"Unable to connect to the server. Cannot run report.",
					1);
	}

	/**
	 * 
	 * Retrieves status for the top level files and folders (on non-recursive basis)
	 * 
	 * @param topLevelFolder Path of the top level folder to be reported
	 * @param preferredServerIndex index of the server to use
	 * 
	 * @throws IOException
	 * @throws ProfileFetchException
	 */
	public List<FileStatusHolder> fetchTopLevelFiles(String topLevelFolder, File candidateFolder, int preferredServerIndex) throws ProfileFetchException, IOException {
		return this.fetchFileReport(topLevelFolder, candidateFolder, false, preferredServerIndex);
	}

	public BackupSelectionEntry findByServerPath(String serverPath) {
		for (int i = 0; i < includedObjects.size(); i++) {
			if (includedObjects.get(i).getServerPath().equals(serverPath)) {
				return includedObjects.get(i);
			}
		}
		return null;
	}

	public BackupSelectionEntry findByLocalPath(String topLevelFolderPath) {
		for (int i = 0; i < includedObjects.size(); i++) {
			if (includedObjects.get(i).getIncludedFileName().equals(topLevelFolderPath)) {
				return includedObjects.get(i);
			}
		}
		return null;
	}

	/**
	 * Try to fetch a list of shared projects from the server and add them to the included
	 * project list, if the list is non-zero.
	 * 
	 * <p>If the list (remote list from server) is non-zero and no shared projects path is set,
	 * the path is set from the server configuration.
	 * 
	 * @return count of projects added, or -2 if server configuration could not be fetched
	 */
	public int importSharedProjects() {

		// First, we need to clear-up any "old" shared projects folders 
		removeMarkedFolders();
		// Old shared entries are removed first so repeated imports do not duplicate them. On the
		// -2 return they are already gone and nothing replaces them.
		int totalProjects = 0;

		SyncriServerClient cutils = new SyncriServerClient();
		List<SharedFolderInfo> projects = cutils.fetchSharedFolders(getPreferredServer(), getUserEmail(), getPassword());

		if (projects.size() > 0) {

			// Shared projects path is only needed when we do have shared projects
			String sharedPP = getSharedProjectPath();
			// The path is filled from server configuration only when projects exist and no path is
			// set.
			if (sharedPP == null || sharedPP.isEmpty()) {

				SyncriBoxCredentials creds = new SyncriBoxCredentials(getPreferredServer(), getUserEmail(), getPassword());
				AuthConfig conf = cutils.fetchServerConfig(creds);
				if (conf == null)
					return -2;

				applySharedProjectConfig(conf);
			}	
		}

		for (SharedFolderInfo oneProject : projects) {
			BackupSelectionEntry aTempHolder = new BackupSelectionEntry(oneProject.resolveLocalPath(getSharedProjectPath()), oneProject.getServerPath(), "");
			aTempHolder.setSelectionFilter(oneProject.getSelectionFilter());
			aTempHolder.setForSharedProject(true);
			aTempHolder.setEncrypted(oneProject.isEncrypted());
			// The encryption password is copied only for encrypted projects.
			aTempHolder.setEncPass(oneProject.isEncrypted() ? oneProject.getEncPass() : "");

			File atlFile = new File(aTempHolder.getIncludedFileName());
			if (!atlFile.exists())
				atlFile.mkdirs();

			LoggingFW.log(10000, "ClientProfile", "Adding dynamic folder: " + aTempHolder.getIncludedFileName());
			includedObjects.add(aTempHolder);
			totalProjects++;
		}

		return totalProjects;
	}

	public long getBackupFlags() {
		return backupFlags;
	}

	public int getBackupType() {
		return backupType;
	}

	public String getCreator() {
		return creator;
	}

	private String resolveCreator() {

		// A stored creator is never replaced. Under the Windows SYSTEM account "" is returned and
		// nothing is stored, so a later save by a real user fills it in.
		if (creator == null || creator.trim().length() == 0) {
			String userName = System.getProperty("user.name");
			if (OsDetector.isWindows() && userName.equalsIgnoreCase("system")) {
				return ""; // the system account is not stored as creator
			}

			// We are here because the right user name has been detected.
			creator = userName;
		}

		return creator;
	}

	public int getDirection() {
		return direction;
	}

	public String getDirectionLabel() {
		if (direction == 0)
			return LocalizedManager.getInstance().getMessage("LBL_DIRECTION_C2S");
		else if (direction == 1)
			return LocalizedManager.getInstance().getMessage("CHK_TWO_WAY_SYNC");
		else
			return LocalizedManager.getInstance().getMessage("LBL_DIRECTION_S2C");
	}

	public int getEmailFlag() {
		return emailFlag;
	}

	public String getEmailRecipients() {
		return emailRecipients;
	}

	public String getEncryptionKey() {
		if (encryptionKey == null)
			return "";
		return encryptionKey;
	}

	public List<ExcludedFile> getExcludedObjects() {
		return excludedObjects;
	}

	/**
	 * Returns a list of all local file for exclusions for a backup selection holder.
	 * @param oneHolder
	 * @return paths of the matching exclusions
	 */
	public List<String> listExclusionsFor(BackupSelectionEntry oneHolder) {

		List<String> answer = new ArrayList<String>();
		for (ExcludedFile excludedFileHolder : excludedObjects) {
			// An exclusion without a server path is reported for every entry, and an entry without
			// a server path receives every exclusion.
			if ((excludedFileHolder.getServerPath() == null || excludedFileHolder.getServerPath().isEmpty() || oneHolder.getServerPath() == null || oneHolder.getServerPath().isEmpty()) 
					// If any of the holders has server path missing, it needs to be reported.
				) {
				answer.add(excludedFileHolder.getPath());
				
			} else if (excludedFileHolder.getServerPath().equals(oneHolder.getServerPath()))
				answer.add(excludedFileHolder.getPath());
		}
		return answer;
	}

	/**
	 * Builds local status file counter for the data present in the folder.
	 * 
	 * @param localParentFolder
	 * @param reportSubfoldersStats
	 * @return Counter obejct or null if folder listing fails
	 */
	public FolderCounter buildLocalFolderStatus(File localParentFolder, boolean reportSubfoldersStats) {

		// Counts only regular, non-ignored files directly inside the folder. Subfolders are not
		// counted. Returns null when the folder is null or cannot be listed.
		FolderCounter holder = new FolderCounter(null, null, reportSubfoldersStats);
		if (localParentFolder == null)
			return null;

		File[] children = localParentFolder.listFiles();
		if (children == null)
			return null;

		int totalFiles = 0;
		for (File oneFile : children) {
			if (!IgnoredFiles.isIgnoredFile(oneFile)) {
				if (oneFile.isFile()) { // ignored files and non-files are
					// out of equation

					totalFiles++;
				}
			}
		}
		holder.fileCount = totalFiles;
		return holder;
	}

	/**
	 * Generates status report for the folder specified as a local folder.
	 * 
	 * @param tlf
	 * @param absoluteFolderPath
	 * @return folder status, or null if the server reported an error
	 */
	public FolderCounter computeFolderStatus(String tlf, String absoluteFolderPath) {

		FolderCounter answer = new FolderCounter(tlf, absoluteFolderPath, true);
		File folderToCheck = new File(absoluteFolderPath);
		if (!folderToCheck.exists()) {
			LoggingFW.log(30000, this, "Wanted to run folder status but local folder not found. Path: " + absoluteFolderPath);
			answer.error = true;
			return answer;
		}

		if (!folderToCheck.isDirectory()) {
			LoggingFW.log(30000, this, "Wanted to run folder status but input path is not a folder. Path: " +  absoluteFolderPath);
			answer.error = true;
			return answer;
		}

		FileMetaInfo rwpHolder = buildRansomwareInfo();
		// Unless the profile is confirmed on the server, including when the check failed, only a
		// local scan is returned, with error set. It is null if the folder cannot be listed.
		if (checkServerStatus(false) != ServerStatus.PSOS_EXISTS) {

			answer = buildLocalFolderStatus(folderToCheck, true);
			if (answer != null) {
				answer.error = true;
				answer.scanLocalFolder(folderToCheck, rwpHolder, false);
			}
			return answer;
		}

		String relativePath = ClientProfile2.relativeServerPathFor(getIncludedObjects(), tlf, folderToCheck);
		// Times within this many milliseconds count as equal. Example: with the default 4000,
		// local 10:00:03.5 against server 10:00:00 differs by 3500 and matches. A non-numeric
		// property throws NumberFormatException.
		int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty(
				"syncrify.fileDateCompPadding", "4000"));

		try {

			answer.scanLocalFolder(folderToCheck, rwpHolder, true);

			String fileLists = (new SyncriServerClient()).fetchFileListShort(resolveServerHost(-1 /*preferredServerIndex*/, false), getProfileName(), getUserEmail(), getPassword(), getEncryptionKey(), relativePath, false, true,
					false, false, 0);
			if (fileLists != null && fileLists.startsWith("ERROR: ")) {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Response returned from server while checking file status: " + fileLists);
				return null;
			}

			int timeZoneOffset = getTimeZoneOffset();
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			for (;;) {

				try {

					String oneLine = reader.readLine();
					if (oneLine == null || oneLine.length() == 0)
						break;

					FileInfo oneFileOnServer = new FileInfo(oneLine);
					// Ignored names are neither counted nor compared.
					if (IgnoredFiles.isIgnoredFileName(oneFileOnServer.getFileName()))
						continue;
					answer.fileCount++;

					String remoteFileName = oneFileOnServer.getPath();
					answer.addServerFile(oneFileOnServer);

					// The listing is non-recursive, so each server entry is looked up by name
					// directly inside the folder.
					File localFile = new File(folderToCheck, oneFileOnServer.getFileName());
					if (localFile.exists()) {
						if (localFile.isFile()) {

							// Shift the local time by the profile's time zone offset before comparing
							long ldmOnClient = localFile.lastModified() - timeZoneOffset;
							// A size mismatch is checked only after time. Either one alone marks
							// the file mismatched.
							boolean timeMatched = Math.abs(ldmOnClient - oneFileOnServer.getLastModified()) < fileDatePaddingInMilliseconds;
							long localFileLength = localFile.length();

							if (!timeMatched || localFileLength != oneFileOnServer.getSize()) {

								LoggingFW.log(10000, "ClientProfile", 
										ClientContext.getInstance().getLogPrefix() +
										"File: " + localFile.getName() + " did not match on "
										+ (timeMatched? "size" : "time") + ". LMD on client: " + CommonUtils.formatDateAndTime(ldmOnClient)
										+ ". LMD on server: " + CommonUtils.formatDateAndTime(oneFileOnServer.getLastModified())
										+ "Size on client: " + localFile.length() + ", size on server: " + oneFileOnServer.getSize());
								answer.mismatchedFiles.add(localFile.getName());
								answer.mismatchCount++;
								answer.markStatus(localFile.getName(), 4);
							} else {
								answer.markStatus(localFile.getName(), 1);
							}
						}
					} else {
						answer.missingCount++;
						answer.missingFiles.add(remoteFileName);
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
				} catch (ClientException e) {
					LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
				}
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + e.getMessage());
		}
		return answer;
	}

	public BackupSelectionEntry findIncludedByServerPath(String serverPath) {
		for (BackupSelectionEntry oneCandidate : includedObjects) {
			if (oneCandidate.getServerPath().equals(serverPath)) 
				return oneCandidate;
		}
		return null;
	}

	public BackupSelectionEntry findByLocalPathIgnoreCase(String tlf) {
		for (BackupSelectionEntry oneCandidate : includedObjects) {
			if (oneCandidate.getIncludedFileName().equalsIgnoreCase(tlf))
				return oneCandidate;
		}
		return null;
	}

	public List<BackupSelectionEntry> getIncludedObjects() {
		return includedObjects;
	}

	public List<BackupSelectionEntry> getIncludedNotExcluded() {

		List<BackupSelectionEntry> answer = new ArrayList<BackupSelectionEntry>();

		for (BackupSelectionEntry oneCandidate : includedObjects) {
			String path = oneCandidate.getIncludedFileName();

			boolean shouldBeExcluded = false;
			for (ExcludedFile oneExcluded : excludedObjects) {
				// Only an exact path match removes an entry. An exclusion of a parent folder does
				// not.
				if (path.equals(oneExcluded.getPath())) {
					shouldBeExcluded = true;
					break;
				}
			}

			if (!shouldBeExcluded)
				answer.add(oneCandidate);
		}

		return answer;
	}

	/**
	 * Finds the longest matched included folder for the specified file
	 * object. However, this method will return null if the file (or one of
	 * its parent objects) is in exclusion list.
	 * @param path
	 * @return null if 1. no included folder matches, or 2. a matching folder
	 * or one of its parent is excluded
	 */
	public BackupSelectionEntry findIncludedForPath(String path) {

		// First check if the file or one of its parent is listed in excluded list
		for (ExcludedFile oneExcluded : excludedObjects) {
			// Any exclusion whose path is a string prefix of path wins, regardless of server path.
			if (path.startsWith(oneExcluded.getPath()))
				return null;
		}
		return findLongestMatchingFolder(path);
	}

	public long getLastRanAt() {
		return lastRanAt;
	}

	/**
	 * The lock file sits beside the profile file with a ".lock" suffix.
	 */
	public File getLockFile() {
		return new File(getProfileFile().getAbsolutePath() + ".lock");
	}

	/**
	 * Finds the longest included folder whose path is a prefix of the candidate path.
	 * 
	 * @param path absolute local path
	 * @return Null if no match is found in the included folder list.
	 */
	private BackupSelectionEntry findLongestMatchingFolder(String path) {

		BackupSelectionEntry winner = null;
		for (BackupSelectionEntry oneCandidate : includedObjects) {
			if (path.startsWith(oneCandidate.getIncludedFileName())) {
				// The longest prefix wins. On equal length the earlier entry stays.
				if (winner == null)
					winner = oneCandidate;
				else if (winner.getIncludedFileName().length() < oneCandidate.getIncludedFileName().length())
					winner = oneCandidate;
			}
		}

		return winner;
	}

	public File getRenameSignatureCache(String tlf) {
		// Layout: <config>/RenSigCache/<profile name>[/<tlf>].
		File candidate = new File (
				ClientEnvironment.getInstance().getConfigFolderPath(),
				"RenSigCache"
				+ CommonUtils.fileSeparator
				+ this.getProfileName());

		if (tlf != null && !tlf.isEmpty())
			return new File (candidate, tlf);
		else
			return candidate;
	}

	/**
	 * Returns how many days after today the next scheduled weekday falls. The scan covers six
	 * days, starting at currentDayOfWeek, which callers pass as today + 1. Days past Saturday wrap
	 * to Sunday, Monday and so on through rollover. Example: called on Friday with 7, Saturday
	 * unscheduled and Sunday scheduled gives 2. If none of the six days is scheduled the answer is
	 * 7, the same weekday one week later. scheduledTimeSinceMidnight is not read.
	 */
	private int findDaysUntilNextRun(int currentDayOfWeek, long scheduledTimeSinceMidnight)
			throws ProfileException {

		int daysToAdd = 1;
		int rollover = 0;
		for (int i = 0; i < 6; i++) { // Check the following six days of the week

			if (currentDayOfWeek + i > Calendar.SATURDAY) {
				rollover++;

				if (isScheduledOn(rollover)) 
					break;

			} else if (isScheduledOn(currentDayOfWeek + i))
				break;

			daysToAdd++;
		}
		if (daysToAdd > Calendar.DAY_OF_WEEK)
			LoggingFW.log(30000, this, "Possible bug in calculating daysToAdd. It is " + daysToAdd);

		return daysToAdd;
	}

	public String getPassword() {
		return password;
	}

	public List<RestorePlugin> getPlugins() {
		return plugins;
	}

	public String getPreferredServer() {
		return resolveServerHost(-1 /*auto-select server host*/, false);
	}

	public String resolveServerHost(int preferredHostIndex, boolean resolve) {

		// Resolve the index
		if (preferredHostIndex == -1)
			preferredHostIndex = PreferredHostResolver.getInstance().findPreferredHostIndex(this);

		String candidate = serverUrl;
		DelimitedTokens tokens = new DelimitedTokens(candidate, ",");
		if (tokens.countTokens() == 1)
			return candidate.trim();
		else
			return tokens.getToken(preferredHostIndex).trim();
	}

	public String getProfileFileName() {

		if (syncriBox)
			return profileName + syncriBoxExtension;
		else
			return profileName + profileExtension;
	}

	public String getProfileName() {
		return profileName;
	}

	public File getProfileFile() {
		return new File(ClientEnvironment.getInstance().getConfigFolderPath(), getProfileFileName());
	}

	public String getProfileExtension() {
		if (syncriBox)
			return syncriBoxExtension;
		else
			return profileExtension;
	}

	/**
	 * Returns textual representation of the profile. This method MUST NOT BE
	 * CALLED ON THE SERVER SIDE.
	 * 
	 * @return Complete profile in XML format
	 */
	public String readProfileXml() {

		// The stored file is not the authority inside the server, so this throws there.
		if (BuildOverride.insideServer)
			throw new ServerModeException(
					"You cannot call this method from Syncrify Server. Use createProfileXml() method instead.");

		try {
			// A read failure is logged and returns "", never null.
			return CommonUtils.readFileToString(getProfileFile(), "UTF-8");
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read profile data for profile: " + profileName);
			return "";
		}
	}


	public String getRansomwareFileMeta() {
		return ransomwareFileMeta;
	}

	public int getRansomwareState() {
		return ransomwareState;
	}

	/**
	 * Builds a file meta info object from the ransomware settings of the profile.
	 *
	 * @return Non-null FileMetaInfo object containg information about the profile
	 */
	public FileMetaInfo buildRansomwareInfo() {
		FileMetaInfo holder = new FileMetaInfo(ransomwareFileMeta);
		holder.setRansomwareState(ransomwareState);
		return holder;
	}

	public int getSchedulerDays() {
		return schedulerDays;
	}

	public int getSchedulerMinutes() {
		return schedulerMinutes;
	}

	public int getSchedulingType() {
		return schedulingType;
	}

	public String findServerPathForTopLevel(String tlfPath) {
		List<BackupSelectionEntry> included = getIncludedObjects();
		for (BackupSelectionEntry holder : included) {
			if (holder.getIncludedFileName().equalsIgnoreCase(tlfPath))
				return holder.getServerPath();
		}
		return null;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * Returns the shared project path of this profile.
	 *
	 * @return Value of shared project path, may be null.
	 */
	public String getSharedProjectPath() {
		return sharedProjectPath;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Computes the milliseconds ahead of which next run will be scheduled.
	 *
	 * @return milliseconds to wait for the next run or a negative number to
	 *         indicate when "on-demand" or impossible could not be calculated.
	 *
	 * @param lastBackupRanAt time of the last run, 0 to use the stored one
	 */
	public long computeNextBackupDelay(long lastBackupRanAt) {

		// Each case that yields no delay returns its own large negative constant, far below any
		// real delay.
		if (schedulingType == 0)
			return -9223372036854775708L;

		else if (schedulingType == 3)
			return -9223372036854775707L;

		// A zero argument falls back to the stored lastRanAt. If that is also zero, counting
		// starts from the server clock.
		if (lastBackupRanAt == 0)
			lastBackupRanAt = lastRanAt;

		// Never been run, count from the current server time
		if (lastBackupRanAt == 0)
			lastBackupRanAt = ServerClock.getInstance().now();

		// Interval schedule: last run plus schedulerMinutes, minus now. Example: 30 minutes with
		// the last run 10 minutes ago gives 1,200,000 ms.
		if (schedulingType == 2) {
			if (lastBackupRanAt == 0)
				return ServerClock.getInstance().now() + schedulerMinutes * 60000L - System.currentTimeMillis();
			else
				return lastBackupRanAt + schedulerMinutes * 60000L - System.currentTimeMillis();

		}  else if (schedulingType == 1)
			return computeDailyDelay(lastBackupRanAt);

		return -9223372036854775705L;
	}

	/**
	 * Delay in milliseconds until the next daily run. It is today's midnight plus the scheduled
	 * minutes, moved forward by whole days. Example: schedulerMinutes 90 puts the job at 5,400,000
	 * ms after midnight (01:30). If the last run was after today's 01:30, the day search starts
	 * tomorrow. Otherwise today counts when its day bit is set, so the delay can be negative when
	 * today's slot has passed without a run.
	 */
	private long computeDailyDelay(long lastRanAtFromNow) {

		// we can not calculate time unless we know which days
		if (schedulerDays == 0)
			return -9223372036854775707L;

		if (lastRanAtFromNow == 0)
			lastRanAtFromNow = lastRanAt;

		// Calculate time elapsed since midnight. Next run time 
		// must either be today, tomorrow or some day in the next
		// six days. jobTimeSinceMidnight is milliseconds elapsed
		// since midnight at which job needs to be run.
		long jobTimeSinceMidnight = getSchedulerMinutes() * 60000L;

		// Now, find out at which point in the time it would be, if we accept
		// the job time on today. this, we need to compare with last ran time
		long todayAt = CommonUtils.todayStartMillis();
		Calendar cal = new GregorianCalendar();
		int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		try {
			// Strictly later than today's slot. A last run exactly at the slot time still lets
			// today qualify.
			if (lastRanAtFromNow > todayAt + jobTimeSinceMidnight) {
				// Last run is later in the day than today's scheduled time
				// Find out next day.

				int daysToAdd = findDaysUntilNextRun(currentDayOfWeek + 1,
						jobTimeSinceMidnight);
				return todayAt + jobTimeSinceMidnight + (daysToAdd * 86400000L) - System.currentTimeMillis();

			} else { // lastRanAt is before today's time, so wait for today's
				// time
				int daysToAdd = (isScheduledOn(currentDayOfWeek)) ? 0
						: findDaysUntilNextRun(currentDayOfWeek + 1, jobTimeSinceMidnight);
				return todayAt + jobTimeSinceMidnight + (daysToAdd * 86400000L) - System.currentTimeMillis();
			}
		} catch (ProfileException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return -9223372036854775706L;
		}
	}

	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public int getTimeZoneOffsetAtCreateTime() {
		return timeZoneOffsetAtCreateTime;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public int getVersionsToKeep() {
		return versionsToKeep;
	}

	public boolean isConfigured() {
		// Values made only of whitespace count as missing.
		if (serverUrl == null || serverUrl.trim().isEmpty())
			return false;

		if (userEmail == null || userEmail.trim().isEmpty())
			return false;

		if (password == null || password.trim().isEmpty())
			return false;

		return true;
	}

	public boolean isCompressFiles() {
		return compressFiles;
	}

	/**
	 * Tells whether a backup is scheduled on the given day of the week.
	 *
	 * @param weekDay day of the week, 1 (Sunday) to 7 (Saturday)
	 * @return true if the day is selected
	 * @throws ProfileException if scheduling type is not daily
	 */
	public boolean isScheduledOn(int weekDay) throws ProfileException {
		// Weekday 1..7 follows Calendar.SUNDAY..SATURDAY and maps to bits 1, 2, 4, ... 64, the
		// same layout setSchedulerDays writes. Values outside 1..7 give false. Any day in range
		// throws through hasSchedulerDay unless schedulingType is 1.
		if (weekDay == 1)
			return hasSchedulerDay(1);
		if (weekDay == 2)
			return hasSchedulerDay(2);
		if (weekDay == 3)
			return hasSchedulerDay(4);
		if (weekDay == 4)
			return hasSchedulerDay(8);
		if (weekDay == 5)
			return hasSchedulerDay(16);
		if (weekDay == 6)
			return hasSchedulerDay(32);
		if (weekDay == 7)
			return hasSchedulerDay(64);
		return false;
	}

	public boolean hasSchedulerDay(int dayFlag) throws ProfileException {
		if (schedulingType != 1)
			throw new ProfileException("Scheduling type is not set to DAILY.");

		// True only when every bit of dayFlag is set in schedulerDays.
		if ((schedulerDays & dayFlag) == dayFlag)
			return true;
		return false;
	}

	public boolean isDeleteFilesAfterBackup() {
		return deleteFilesAfterBackup;
	}

	/**
	 * Checks if user has configured delete after backup, and has enabled it.
	 *
	 * @return true only if user has configured this feature and deletion is
	 *         enabled.
	 */
	public boolean shouldDeleteAfterBackup() {
		// Both the profile flag and the EnableDeleteAfterBackup.txt marker in the config folder
		// are required.
		if (deleteFilesAfterBackup && isDeleteAfterBackupEnabled())
			return true;
		return false;
	}

	public boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	public boolean isDetectFileRename() {
		return detectFileRename;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean hasDryRunFile() {

		File dryRunFile = new File(ClientEnvironment.getInstance().getConfigFolderPath(), this.profileName + dryRunExtension);
		return dryRunFile.exists();
	}

	/**
	 * Tells whether this object holds encryption key.
	 * @return true if an encryption key is set
	 */
	public boolean hasEncryptionKey() {
		// A key made only of spaces counts as set here.
		if (encryptionKey == null || encryptionKey.length() <= 0)
			return false;
		return true;
	}

	/**
	 * Checks whether the passed in file is in the excluded list of its top level folder
	 * 
	 * @param topLevelFolderName
	 * @param candidate
	 * @return true if the file is under an excluded path
	 */
	public boolean isDynamicallyExcluded(String topLevelFolderName, File candidate) {

		if (excludedObjects == null || excludedObjects.size() == 0)
			return false;

		// An unknown top-level folder is never dynamically excluded.
		String serverPath = findServerPathForTopLevel(topLevelFolderName);
		if (serverPath == null)
			return false;

		String fullPath = candidate.getAbsolutePath();
		for (ExcludedFile holder : excludedObjects) {
			// Server paths are compared with case, and local paths by case-sensitive prefix.
			if (holder.getServerPath().equals(serverPath)) {
				File excludedFile = new File(holder.getPath());
				String fullPath4ExcludedFile = excludedFile.getAbsolutePath();
				if (fullPath.startsWith(fullPath4ExcludedFile))
					return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the passed in file is in the excluded list or not or
	 * outside the selection filter.
	 * 
	 * @param topLevelFolderName
	 *            Top level folder containing the one that we are checking.
	 * @param candidate
	 *            object checked against the list
	 * @param selFilterFromServer
	 *            Selection filter fetched from the server
	 * @return true if object is either explicitly listed inside the excluded
	 *         list or outside the selection filter, false otherwise.
	 */
	public boolean isFilteredOut(String topLevelFolderName, File candidate ,String selFilterFromServer) {

		BackupSelectionEntry includedFile = null;
		if (candidate.isFile()) {
			includedFile = findIncludedFolder(candidate);
			if (includedFile != null) {

				String selFilter = includedFile.getSelectionFilter();
				// The entry's filter and the server's filter are joined with "|". Example: "*.doc"
				// and "*.pdf" give "*.doc|*.pdf". An empty entry filter uses the server filter
				// alone.
				if (selFilter == null || selFilter.trim().length() == 0)
					selFilter = selFilterFromServer;
				else
					selFilter += "|" + selFilterFromServer;

				// An empty combined filter accepts everything. Only files go through this check.
				if (selFilter.length() > 0) {
					ExtensionFileFilter filter = (new SelectionFilterParser()).parse(selFilter, 3);
					if (!filter.accept(candidate.getParentFile(), candidate.getName()))
						return true;
				}
			}
		}

		if (excludedObjects == null || excludedObjects.size() == 0)
			return false;

		// An exclusion naming the top-level folder itself is matched exactly here.
		if (includedFile != null && this.isIncludedExcluded(includedFile))
			return true;

		String absPath = candidate.getAbsolutePath().toLowerCase();
		for (int i = 0; i < excludedObjects.size(); i++) {

			// Top-level paths are skipped in the prefix loop, since a prefix match on one would
			// exclude everything under it. Comparison ignores case.
			if (absPath.startsWith(excludedObjects.get(i).getPath().toLowerCase()) 
					&& !isTopLevelFolder(excludedObjects.get(i).getPath())) // Avoid the issue with checking whether top level folder is excluded.
				return true;
		}
		return false;
	}

	/**
	 * Checks whether the passed in file is in the excluded list for the given server path.
	 * 
	 * @param serverPath
	 *            Server path the exclusion must belong to.
	 * @param candidate
	 *            object checked against the list
	 * @return true is object is listed inside the excluded list otherwise
	 *         false.
	 */
	public boolean isExcludedAt(String serverPath, File candidate) {

		if (excludedObjects == null || excludedObjects.size() == 0)
			return false;

		String absPath = candidate.getAbsolutePath().toLowerCase();
		for (ExcludedFile oneHolder : excludedObjects) {

			// A null serverPath never matches.
			boolean serverPathMatches = serverPath != null && serverPath.equals(oneHolder.getServerPath());
			if (absPath.startsWith(oneHolder.getPath().toLowerCase()) 
					&& serverPathMatches)
				return true;
		}
		return false;
	}

	public boolean isSyncriBox() {
		return syncriBox;
	}

	public boolean isTopLevelFolder(String path) {
		for (BackupSelectionEntry holder : includedObjects) {
			if (holder.getIncludedFileName().equals(path))
				return true;
		}
		return false;
	}

	public boolean isBidirectional() {
		// Directions 1 and 2 both count.
		if (direction == 2 || direction == 1)
			return true;
		else
			return false;
	}

	public boolean isRestoringSelectedFolder() {
		return restoringSelectedFolder;
	}

	public boolean isSendEmail() {
		return sendEmail;
	}

	public boolean isSharedProjectsEnabled() {
		return sharedProjectsEnabled;
	}

	public boolean isSkipNewer() {
		return skipNewer;
	}

	public boolean isUseClientCache() {
		return useClientCache;
	}

	public boolean isUseVss() {
		return useVss;
	}

	/**
	 * Tells whether the specified included folder holder object is also there
	 * in the list of excluded objects.
	 * 
	 * @param includedFile
	 *            Object which is to be checked against the list of excluded
	 *            objects.
	 * @return true if such an object like the one listed id found in the
	 *         excluded list. False is either no such list exists or a similar
	 *         object has not been found.
	 */
	public boolean isIncludedExcluded(BackupSelectionEntry includedFile) {

		if (excludedObjects == null || excludedObjects.size() == 0)
			return false;

		for (ExcludedFile oneExcludedObject : excludedObjects) {
			if (oneExcludedObject.getPath().equals(
						includedFile.getIncludedFileName())
					&& oneExcludedObject.getServerPath().equals(
							includedFile.getServerPath()))
				return true;
		}

		return false;
	}

	public boolean loadBrandingDefaults() {

		// Without branding defaults nothing is changed and false is returned.
		if (ClientBranding.getInstance().getDefaultValues() == null)
			return false;

		serverUrl = ClientBranding.getInstance().getServerUrl("");
		sendEmail = ClientBranding.getInstance().getDefaultValues().getProperty("send.email.report", "true").equalsIgnoreCase("true");
		compressFiles = ClientBranding.getInstance().getDefaultValues().getProperty("compress.data", "true").equalsIgnoreCase("true");
		deleteFromServer = ClientBranding.getInstance().getDefaultValues().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true");
		// Enabled versioning stores 10000000 as versionsToKeep, and disabled stores 0.
		versionsToKeep = ClientBranding.getInstance().getDefaultValues().getProperty("enable.versioning", "false").equalsIgnoreCase("true")? 10000000 : 0;
		emailRecipients = ClientBranding.getInstance().getDefaultValues().getProperty("send.email.report.recipient", "");
		useVss = ClientBranding.getInstance().getDefaultValues().getProperty("enable.vss", "false").equalsIgnoreCase("true");
		// A non-numeric backup.direction throws NumberFormatException.
		direction = Integer.parseInt(ClientBranding.getInstance().getDefaultValues().getProperty("backup.direction", "0"));

		return true;
	}

	/**
	 * Entry point to build directory exclusions by fetching entire XML data from
	 * the server and then extracting what we find fit for itself.
	 *
	 * @return Total count of exclusions calculated during the pass or -1 if
	 *         we could not load the excluded list at all.
	 */
	public int loadDynamicExclusions() {

		// -1 only when no server XML is available. Individual skipped exclusions still count as 0.
		String xml = ServerInfoCache.getInstance().getServerXml(getPreferredServer());
		if (xml  == null) {
			LoggingFW.log(40000, this, "Skipping loading dynamic exclusions. Server returned invalid data.");
			return -1;
		}

		int total = 0;

		// Proceed for the element(s)
		DynamicExclusionsReader dynE = new DynamicExclusionsReader(xml);
		List<ExclusionEntry> exclusions = dynE.getExclusions();

		for (ExclusionEntry exclusion : exclusions) {

			File eFile = new File(exclusion.path);
			if (!eFile.exists())
				continue;

			String fixedCaseTlf;
			// The canonical path corrects letter case to what is on disk. The absolute path is the
			// fallback.
			try { fixedCaseTlf = eFile.getCanonicalPath(); } catch (IOException e) { fixedCaseTlf = eFile.getAbsolutePath(); }

			// The top-level lookup ignores case. Exclusions outside every included folder are
			// skipped.
			BackupSelectionEntry included = findByLocalPathIgnoreCase(fixedCaseTlf);
			if (included != null) {

				// Dynamic exclusions are stored under the server path of the matching top level folder.
				String serverPath = included.getServerPath();
				ExtensionFileFilter filter = (new SelectionFilterParser()).parse(exclusion.filter, 2);
				total += addDynamicExclusions(serverPath, new File(fixedCaseTlf), filter, exclusion.depth);
			}
		}

		return total;
	}

	/**
	 * Copies the simple settings from another profile.
	 * 
	 * @param other
	 *            Source object being copied
	 */
	public void copyFrom(ClientProfile2 other) {
		// Copy simple values
		backupType = other.backupType;
		backupFlags = other.backupFlags;
		compressFiles = other.compressFiles;
		deleteFilesAfterBackup = other.deleteFilesAfterBackup;
		deleteFromServer = other.deleteFromServer;
		detectFileRename = other.detectFileRename;
		direction = other.direction;
		emailFlag = other.emailFlag;
		emailRecipients = other.emailRecipients;
		schedulerDays = other.schedulerDays;
		schedulerMinutes = other.schedulerMinutes;
		schedulingType = other.schedulingType;
		sendEmail = other.sendEmail;
		useClientCache = other.useClientCache;
		useVss = other.useVss;
		versionsToKeep = other.versionsToKeep;
		skipNewer = other.skipNewer;
	}

	public boolean loadFromXml(String xmlData) {

		// Cleared first because the load methods append to these lists.
		excludedObjects.clear(); // Excluded objects
		includedObjects.clear(); // Included objects
		plugins.clear();

		InputStream is = CommonUtils.stringStream(xmlData, "UTF-8");
		loadFromStream(is);

		return valid;
	}

	/**
	 * Issues a lock on this profile for conflict resolution. Should be used
	 * in conjunction with calls to releaseLock() method.
	 *
	 * If there is another lock already present, this call fails. Although,
	 * if the other lock is older than a "stale" timeout, it is deleted and
	 * the current lock is granted.
	 *
	 * If backupIsBeingRunOnSelectedFolder is true, we do not create the lock file
	 * at all, but check for it only. This allows to run a simultaneous backup
	 * on a selected folder.
	 *
	 * @return true if lock has been successfully acquired, false otherwise
	 */
	public boolean acquireLock(boolean backupIsBeingRunOnSelectedFolder) {

		// Locking can be switched off globally, in which case every caller gets the lock.
		if (ClientProfile.getInstance().isSkipProfileLocking())
			return true;

		File lockFile = getLockFile();
		if (lockFile.exists()) {
			int jobStaleTimeInHours = ClientProfile.getInstance().getJobStaleTimeInHours();
			// A lock counts as held while modified within the stale window. Example:
			// jobStaleTimeInHours 6 means any lock touched in the last 21,600,000 ms blocks the
			// run. refreshLockTimestamp keeps an active run's lock inside that window.
			if (lockFile.lastModified() >= System.currentTimeMillis() - 3600000L * jobStaleTimeInHours)
				return false; // lock is still held
			else { // Lock is really stale, delete it
				boolean deleteSuccess = lockFile.delete();
				// A stale lock that cannot be deleted does not block the run. True is returned
				// without writing a new lock.
				if (!deleteSuccess) {
					LoggingFW.log(40000, this, "Unable to delete an older lock file: " + lockFile.getAbsolutePath());
					return true;
				}
			}
		}

		// Do not create a lock file.
		if (backupIsBeingRunOnSelectedFolder)
			return true;

		String currentTime = CommonUtils.currentDateTimeString();
		boolean answer = CommonUtils.writeString(lockFile, currentTime);
		// deleteOnExit removes the lock on a normal JVM exit even if releaseLock is never called.
		lockFile.deleteOnExit();

		if (!answer) {
			LoggingFW.log(40000, this, "Unable to save lock file to " + lockFile.getAbsolutePath());
		}

		return true;
	}

	/**
	 * Matches the data against another profile.
	 *
	 * @param anotherProfile Profile to be used for matching
	 * @return True if data is same, false otherwise
	 */
	public boolean matchesProfile(ClientProfile2 anotherProfile) {

		LoggingFW.log(10000, "ClientProfile", "Matching profiles: "
				+ anotherProfile.includedObjects.size() + " - " + includedObjects.size() );
		// The comparison is order-sensitive. Included objects are sorted on load, but excluded
		// objects keep file order.
		if (anotherProfile.includedObjects.size() != includedObjects.size())
			return false;

		if (anotherProfile.excludedObjects.size() != excludedObjects.size())
			return false;

		for (int i=0; i<includedObjects.size(); i++)
			if (!anotherProfile.includedObjects.get(i).equals(includedObjects.get(i)))
				return false;

		for (int i=0; i<excludedObjects.size(); i++)
			if (!anotherProfile.excludedObjects.get(i).equals(excludedObjects.get(i)))
				return false;

		return true;
	}

	/**
	 * Loads up the list of excluded files/folders.
	 */
	private void loadExcludedObjects() {

		Node excludedNode = goDeepAndGetElementNode("excludedObjects", 2);
		if (excludedNode == null)
			return;

		NodeList children = excludedNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			Node candidate = children.item(i);

			if (candidate.getNodeType() == Node.ELEMENT_NODE) {

				String path = candidate.getTextContent();
				if (path == null) // make sure no null objects go into the holders
					path = "";

				StringBuffer serverPathValue = new StringBuffer();

				ExcludedFile exHolder = new ExcludedFile();
				// An explicit serverPath attribute wins. Without it, the server path is taken from
				// the longest matching included folder, but only when the path is not an existing
				// regular file.
				if (getAttributeValue(candidate, "serverPath", serverPathValue)) {
					exHolder.setServerPath(serverPathValue.toString());
				} else if (!(new File(path)).isFile()) {

					// We are here because serverPath is not set. In this case, we must use the longest matching folder.
					BackupSelectionEntry aMatchHolder = findLongestMatchingFolder(path);
					if (aMatchHolder != null)
						exHolder.setServerPath(aMatchHolder.getServerPath());
				}

				// The stored path is trimmed, while the longest-match lookup above used the
				// untrimmed text.
				exHolder.setPath(path.trim());

				// Entries that are blank after trimming are dropped.
				if (path != null && path.trim().length() > 0)
					excludedObjects.add(exHolder);
			}
		}

	}

	/**
	 * Loads up the list of included files/folders.
	 */
	private void loadIncludedObjects() {

		Node includedNode = goDeepAndGetElementNode("includedObjects", 2);
		if (includedNode == null)
			return;

		NodeList children = includedNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			Node candidate = children.item(i);

			if (candidate.getNodeType() == Node.ELEMENT_NODE) {

				// DOM getAttribute returns "" for an absent attribute, so a missing serverPath or
				// selectionFilter becomes an empty string, not null.
				String serverPath = ((Element) candidate).getAttribute("serverPath");
				String selectionFilter = ((Element) candidate).getAttribute("selectionFilter");
				String readonly = ((Element) candidate).getAttribute("readonly");
				String path = candidate.getTextContent();

				if (path != null && path.trim().length() > 0) {
					BackupSelectionEntry oneHolder = new BackupSelectionEntry(path, serverPath, selectionFilter);
					// Readonly only for the exact text "true".
					oneHolder.setReadonly(readonly != null && readonly.equals("true"));
					includedObjects.add(oneHolder);
					LoggingFW.log(10000, "ClientProfile", "Adding: " + oneHolder.getIncludedFileName());
				}
			}
		}
	}

	private void loadPlugins() {
		Node pluginNode = goDeepAndGetElementNode("plugins", 2);
		if (pluginNode == null)
			return;

		NodeList children = pluginNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {

			Node candidate = children.item(i);

			if (candidate.getNodeType() == Node.ELEMENT_NODE) {
				// Plug-in must have its pid set in order to get loaded
				StringBuffer pluginId = new StringBuffer();
				// Plug-in elements without a pid are skipped. A non-numeric pid throws
				// NumberFormatException out of the load.
				if (getAttributeValue(candidate, "pid", pluginId)) {
					int pid = Integer.parseInt(pluginId.toString());

					RestorePlugin aPlugin = PluginRegistry.getInstance()
							.getPlugin(pid);
					// An unknown pid is logged and the element is dropped. It is then absent from
					// the next save.
					if (aPlugin != null) {
						aPlugin.readConfig(document, candidate);
						LoggingFW.log(10000, "ClientProfile", "Plugin found: "
								+ aPlugin.getSubfolderName());
						plugins.add(aPlugin);
					} else {
						LoggingFW.log(40000, this,
								"Invalid plugin found with plugin ID: " + pid);
					}
				}
			}
		}
	}

	/**
	 * Reopens the profile file and does what it took to open a profile
	 * normally.
	 */
	private void reloadFromFile() {
		loadFromFile(getProfileFile());

		// Now, if repair is needed, restore the backup copy and reload it,
		// but not in server mode.
		if (needsRepair && !BuildOverride.insideServer) {

			CorruptedFileBackup bConfig = new CorruptedFileBackup();
			// The flag is cleared before the second load. If the restored copy also fails, the
			// flag is set again but no further restore is tried. Inside the server no restore
			// happens at all.
			needsRepair = false; // to avoid recursion
			if (bConfig.restoreFile(getProfileFile().getName(), true)) {
				loadFromFile(getProfileFile());
			}
		}
	}

	/**
	 * Loads the object from a text (XML) file. Asks the parent to resolve the root
	 * element and then fills up its data.
	 *
	 * @param profileFile XML file containing configuration
	 */
	private void loadFromFile(File profileFile) {

		// A missing file loads nothing and leaves valid false. findOrCreateSyncriBox relies on
		// this to decide whether to create the file.
		if (!profileFile.exists()) {
			return;
		}

		InputStream fInput = null;
		try {

			fInput = new BufferedInputStream(new FileInputStream(profileFile));
			// A parse failure flags the profile for repair. The caller reloadFromFile decides
			// whether to restore a backup copy.
			if (!loadFromStream(fInput)) {
				needsRepair = true;
				LoggingFW.log(40000, this, "Unable to read " + profileFile.getName()
							+ ". This profile will be skipped.");
			}
			fInput.close();

		} catch (IOException e) {
			return;
		}

	}

	/**
	 * Loads configuration from XML data stream. This is the common API that does
	 * the actual profile loading.
	 *
	 * @param inputProfile either the file handle or memory stream
	 *
	 * @return true if the operation succeeds, false otherwise.
	 */
	private boolean loadFromStream(InputStream inputProfile) {


		if (!readConfig(inputProfile)) {
			LoggingFW.log(40000, this,
					"Unable to read profile. Cannot continue.");
			return false;
		}

		// profileName is replaced by the name stored inside the file. From here on
		// getProfileFile() follows the stored name, not the file name the profile was opened from.
		profileName = getEmbeddedNodeValue("profileName");
		localPath = getEmbeddedNodeValue("localPath");
		serverUrl = getEmbeddedNodeValue("serverUrl");
		userEmail = getEmbeddedNodeValue("userEmail");
		password = getEmbeddedNodeValue("password");
		encryptionKey = getEmbeddedNodeValue("encryptionKey");
		emailRecipients = getEmbeddedNodeValue("emailRecipients");
		versionsToKeep = getEmbeddedNodeValueInt("versionsToKeep", 0);
		sendEmail = getEmbeddedNodeValue("sendEmail", "true").equals("true");
		compressFiles = getEmbeddedNodeValue("compressFiles", "true").equals("true");
		deleteFromServer = getEmbeddedNodeValue("deleteFromServer", "true").equals("true");
		deleteFilesAfterBackup = getEmbeddedNodeValue("deleteFilesAfterBackup", "false").equals("true");
		synchronizeFiles = getEmbeddedNodeValue("synchronizeFiles", "false").equals("true");
		timeZoneOffset = getEmbeddedNodeValueInt("timeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		timeZoneOffsetAtCreateTime = getEmbeddedNodeValueInt("timeZoneOffsetAtCreateTime", timeZoneOffset);
		useVss = getEmbeddedNodeValue("useVss", "false").equals("true");
		backupType = getEmbeddedNodeValueInt("backupType", 0);
		backupFlags = Long.parseLong(getEmbeddedNodeValue("backupFlags", "0"));
		direction = getEmbeddedNodeValueInt("direction", -1);
		emailFlag = getEmbeddedNodeValueInt("emailFlag", 0);
		useClientCache = getEmbeddedNodeValue("useClientCache", "false").equals("true");
		skipNewer = getEmbeddedNodeValue("skipNewer", "false").equals("true");
		ransomwareState = getEmbeddedNodeValueInt("ransomwareState", 0);
		ransomwareFileMeta = getEmbeddedNodeValue("ransomwareFileMeta");
		detectFileRename = getEmbeddedNodeValue("detectFileRename", "false").equals("true");
		schedulingType = getEmbeddedNodeValueInt("schedulingType", 0);
		schedulerDays = getEmbeddedNodeValueInt("schedulerDays", 0);
		schedulerMinutes = getEmbeddedNodeValueInt("schedulerMinutes", 0);
		sharedProjectsEnabled = getEmbeddedNodeValue("sharedProjectsEnabled", "false").equals("true");
		sharedProjectPath = getEmbeddedNodeValue("sharedProjectPath");
		creator = getEmbeddedNodeValue("creator");

		// Files without a direction element load as -1 and are mapped from the older
		// synchronizeFiles flag: true becomes 1, false becomes 0.
		if (direction == -1)
			direction = synchronizeFiles ? 1 : 0;

		// Values longer than 16 characters are taken as the encoded form written by saveToFile and
		// decoded with block size 8. Shorter values are kept as they are.
		if (password != null && password.length() > 16) { // 16 is kinda arbitrary
			password = (new TextCodec()).decryptPadded(password, 8);
		}

		// Same rule for the key, with a 32-character threshold and block size 16. Keys starting
		// with "Hidden " are kept verbatim here and in saveToFile.
		if (encryptionKey != null && encryptionKey.length() > 32 && !encryptionKey.startsWith("Hidden ")) {
			encryptionKey = (new TextCodec()).decryptPadded(encryptionKey, 16);
		}

		lastRanAt = Long.parseLong(getEmbeddedNodeValue("lastRanAt", "0"));

		// Included objects must be loaded first, because loadExcludedObjects fills missing server
		// paths from the longest matching included folder.
		loadIncludedObjects();
		loadExcludedObjects();
		loadPlugins();

		// Sorting fixes the order that matchesProfile compares index by index, and the order
		// findLongestMatchingFolder uses to break ties.
		Collections.sort(includedObjects);

		// Only reached after a successful read. A failed read leaves valid at its previous value.
		valid = true;
		return true;
	}

	/**
	 * Releases the lock. In case of error, it will schedule the lock file to be deleted
	 * upon exit.
	 *
	 * @return true is lock was successfully released, false otherwise
	 */
	public boolean releaseLock() {
		File lockFile = getLockFile();
		if (!lockFile.exists())
			return true;

		boolean answer = lockFile.delete();
		if (!answer) {
			LoggingFW.log(40000, this, "Unable to release lock " + lockFile.getAbsolutePath());
			// If deletion fails, the file is still queued for removal at JVM exit and false is
			// returned.
			lockFile.deleteOnExit();
		}

		return answer;
	}

	/**
	 * Resets all settings loaded from the file and loads the profile file again.
	 */
	public void resetState() {

		excludedObjects.clear(); // Excluded objects
		includedObjects.clear(); // Included objects
		plugins.clear();
		serverStatus = ServerStatus.PSOS_NOT_CALCULATED;
		reloadFromFile();
	}

	/**
	 * Removes those entries from excluded list which are not a part of the included list.
	 */
	private void removeExcludedOutsideIncluded() {

		// Iterates backwards so removals do not shift entries not yet visited. An exclusion
		// survives if any included path is a string prefix of it.
		for (int excluded=excludedObjects.size() - 1; excluded >= 0; excluded--) {

			String excludedPath = excludedObjects.get(excluded).getPath();
			boolean foundIt = false;
			for (int included=0; included<includedObjects.size(); included++) {

				String includedPath = includedObjects.get(included).getIncludedFileName();
				if (excludedPath.startsWith(includedPath))
					foundIt = true;
			}

			if (!foundIt)
				excludedObjects.remove(excluded);
		}
	}

	/**
	 * Appends saved plug-ins to parent node.
	 *
	 * @param rootNode
	 *            Parent node
	 */
	private void appendPlugins(Node rootNode) {

		// Each plug-in is written under its pid with a child element named after its type.
		// loadPlugins reads the pid back.
		Node aNode = document.createElement("plugins");
		aNode.appendChild(extraPadding(4));
		for (int i = 0; i < plugins.size(); i++) {
			Node child = document.createElement("plugin");

			// Add attribute plug-in id and the other attributes
			setAttributeValue(child, "pid", "" + plugins.get(i).getPluginType());
			Node pluginDataNode = document.createElement(plugins.get(i)
					.getPluginTypeName());
			plugins.get(i).writeConfig(document, pluginDataNode);
			child.appendChild(extraPadding(5));
			child.appendChild(pluginDataNode);
			child.appendChild(extraPadding(4));

			aNode.appendChild(child);
			aNode.appendChild(extraPadding(3));
		}
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);
	}

	/**
	 * Saves configuration file to designated location.
	 *
	 * @param clearCache Whether or not cache folder corresponding to this profile is to be cleared
	 */
	public void save(boolean clearCache) {

		// dirty and valid are set after the attempt whatever saveToFile achieved.
		String fileName = getProfileFile().getAbsolutePath();
		saveToFile(fileName);
		dirty = false;
		valid = true;

		if (clearCache)
			(new LocalFolderCache(profileName, null, null, null, null)).deleteCacheFolderAsync(profileName);
	}

	/**
	 * Saves configuration file to designated location.
	 *
	 * @param targetFileName Destination file where the configuration data is to be saved.
	 */
	public void saveToFile(String targetFileName) {

		LoggingFW.log(10000, "ClientProfile", "About to a save user config file. File name is " + targetFileName);

		// The whole document is rebuilt on every save, in a fixed element order. Anything not
		// written here reloads with the defaults in loadFromStream.
		document = createNewDocument();

		// Create root node for private use and initialize it
		Node rootNode = document.createElement("BackupProfile");
		document.appendChild(rootNode);

		// Properties go here
		Node aNode = document.createElement("profileName");
		aNode.appendChild(document.createTextNode(profileName));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("localPath");
		aNode.appendChild(document.createTextNode(localPath));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("serverUrl");
		aNode.appendChild(document.createTextNode(serverUrl));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("userEmail");
		aNode.appendChild(document.createTextNode(userEmail));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		// Non-empty passwords are always encoded. loadFromStream decodes only values longer than
		// 16 characters.
		aNode = document.createElement("password");
		if (password == null || password.length() == 0)
			aNode.appendChild(document.createTextNode(""));
		else
			aNode.appendChild(document.createTextNode((new TextCodec())
					.encryptPadded(password, 8)));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("encryptionKey");
		if (encryptionKey == null || encryptionKey.trim().length() == 0)
			aNode.appendChild(document.createTextNode(""));
		else if (encryptionKey.startsWith("Hidden "))  {
			aNode.appendChild(document.createTextNode(encryptionKey)); // use the one which was passed
		} else {
			aNode.appendChild(document.createTextNode((new TextCodec())
					.encryptPadded(encryptionKey, 16)));
		}
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("sendEmail");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(sendEmail).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("compressFiles");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(compressFiles).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("deleteFromServer");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(this.deleteFromServer).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("versionsToKeep");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(versionsToKeep).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("deleteFilesAfterBackup");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(deleteFilesAfterBackup).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("direction");
		aNode.appendChild(document.createTextNode(
				new StringBuilder().append(direction).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("emailRecipients");
		aNode.appendChild(document.createTextNode(emailRecipients));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("timeZoneOffset");
		aNode.appendChild(document.createTextNode(
				new StringBuilder().append(getTimeZoneOffset()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		// The first save stamps the current local offset. Later saves keep the stored value.
		if (getTimeZoneOffsetAtCreateTime() == -1)
			setTimeZoneOffsetAtCreateTime(TimeZone.getDefault().getOffset(
					System.currentTimeMillis()));

		aNode = document.createElement("timeZoneOffsetAtCreateTime");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				getTimeZoneOffsetAtCreateTime()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("backupType");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				getBackupType()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("backupFlags");
		aNode.appendChild(document.createTextNode(String.valueOf(backupFlags)));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("emailFlag");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				getEmailFlag()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ransomwareState");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(getRansomwareState()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("ransomwareFileMeta");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(getRansomwareFileMeta()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("useClientCache");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				isUseClientCache()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("creator");
		aNode.appendChild(document.createTextNode(resolveCreator()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("detectFileRename");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				isDetectFileRename()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("skipNewer");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				isSkipNewer()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		aNode = document.createElement("schedulingType");
		aNode.appendChild(document.createTextNode(new StringBuilder().append(
				getSchedulingType()).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		// schedulerDays is written only for daily schedules, and schedulerMinutes for daily and
		// interval ones. Otherwise they reload as 0.
		if (getSchedulingType() == 1) {
			aNode = document.createElement("schedulerDays");
			aNode.appendChild(document.createTextNode(new StringBuilder()
					.append(getSchedulerDays()).toString()));
			rootNode.appendChild(extraPadding(3));
			rootNode.appendChild(aNode);
		}

		if (getSchedulingType() == 1
				|| getSchedulingType() == 2) {
			aNode = document.createElement("schedulerMinutes");
			aNode.appendChild(document.createTextNode(new StringBuilder()
					.append(getSchedulerMinutes()).toString()));
			rootNode.appendChild(extraPadding(3));
			rootNode.appendChild(aNode);
		}

		boolean runningOnServer = System.getProperty(
				"inside.syncrify.server.process", "false").equals("true");
		// Equivalent to running on the server or on Windows. Elsewhere useVss is omitted and
		// reloads as false.
		if ((!runningOnServer && OsDetector.isWindows()) || runningOnServer) {
			aNode = document.createElement("useVss");
			aNode.appendChild(document.createTextNode(new StringBuilder()
					.append(useVss).toString()));
			rootNode.appendChild(extraPadding(3));
			rootNode.appendChild(aNode);
		}

		// Shared project settings are written only while enabled. A disabled profile reloads with
		// a null sharedProjectPath.
		if (sharedProjectsEnabled) {
			aNode = document.createElement("sharedProjectsEnabled");
			aNode.appendChild(document.createTextNode(new StringBuilder().append(sharedProjectsEnabled).toString()));
			rootNode.appendChild(extraPadding(3));
			rootNode.appendChild(aNode);

			aNode = document.createElement("sharedProjectPath");
			aNode.appendChild(document.createTextNode(sharedProjectPath == null ? "" : sharedProjectPath));
			rootNode.appendChild(extraPadding(3));
			rootNode.appendChild(aNode);
		}

		// Saving value of the last run time
		aNode = document.createElement("lastRanAt");
		aNode.appendChild(document.createTextNode(new StringBuilder()
				.append(lastRanAt).toString()));
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		// Saving files and folders that are being included in the backup
		aNode = document.createElement("includedObjects");
		aNode.appendChild(extraPadding(4));
		for (int i = 0; i < includedObjects.size(); i++) {
			// Shared project folders are rebuilt by importSharedProjects and never persisted. The
			// padding choice below still uses the index into the full list.
			if (includedObjects.get(i).isForSharedProject()) 
				continue; // Shared project folders are not saved
			String oneEntry = includedObjects.get(i).getIncludedFileName();
			LoggingFW.log(10000, this, "Adding included file: " + oneEntry);
			Element child = document.createElement("includedObject");

			child.appendChild(document.createTextNode(includedObjects.get(i)
					.getIncludedFileName()));
			child.setAttribute("serverPath", includedObjects.get(i).getServerPath());
			child.setAttribute("selectionFilter", includedObjects.get(i)
					.getSelectionFilterOrEmpty());
			child.setAttribute("readonly", "" + includedObjects.get(i).isReadonly());

			aNode.appendChild(child);
			aNode.appendChild(extraPadding(i == includedObjects.size() - 1 ? 3 : 4));
		}

		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		// This prunes the in-memory list itself, not just the saved copy. Exclusions whose path
		// starts with no included path are gone after this call.
		removeExcludedOutsideIncluded();
		// Saving files and folders that are being excluded from the backup
		aNode = document.createElement("excludedObjects");
		aNode.appendChild(extraPadding(4));
		for (int i = 0; i < excludedObjects.size(); i++) {

			// Dynamic exclusions are rebuilt by loadDynamicExclusions and not persisted.
			if (!excludedObjects.get(i).isDynamic()) {
				Element child = document.createElement("excludedObject");
				LoggingFW.log(10000, this, "Adding excluded file: " + excludedObjects.get(i));
				child.appendChild(document.createTextNode(excludedObjects.get(i).getPath()));
				child.setAttribute("serverPath", excludedObjects.get(i).getServerPath());
				aNode.appendChild(child);
				aNode.appendChild(extraPadding(i == excludedObjects.size() - 1 ? 3 : 4));
			}
		}
		rootNode.appendChild(extraPadding(3));
		rootNode.appendChild(aNode);

		appendPlugins(rootNode);
		rootNode.appendChild(extraPadding(0));

		String oldEncoding = DefaultEncoding.getEncoding();
		String encodingValue = System.getProperty("profile.encoding", "UTF-8");
		DefaultEncoding.setEncoding(encodingValue);

		boolean savedSuccessfully = saveDocumentWithBackup(targetFileName, true/* createBackup */);

		// If the save fails, make another attempt under a different file name.
		if (!savedSuccessfully) {
			// On failure the document goes to a sibling file with the ".saved_attempt" suffix. The
			// original target is left as saveDocumentWithBackup left it.
			String saFileName = targetFileName + ".saved_attempt";
			saveDocumentWithBackup(saFileName, true/* createBackup */);
		}

		ClientEnvironment.getInstance().grantFileAccess(new File(targetFileName));
		if (oldEncoding != null && oldEncoding.length() > 0) {
			DefaultEncoding.setEncoding("DEFAULT");
		}
	}

	/**
	 * Loops over the files of the folder and adds those that are not in the
	 * list of server files to the newly added list.
	 *
	 * @param candidateFolder
	 *            Folder to be checked for all files in it. All files in this
	 *            folder are checked in the list of serverFiles.
	 * @param serverFiles
	 *            Sorted list of files from the server
	 * @param newlyAdded
	 *            List receiving the local files missing on the server.
	 * @param fetchRecursively
	 *            if set, this method is recursively called for sub folders.
	 */
	private void collectNewFiles(File candidateFolder,
			List<FileStatusHolder> serverFiles,
			List<FileStatusHolder> newlyAdded, boolean fetchRecursively) {

		File[] children = candidateFolder.listFiles();
		if (children == null)
			return; // nothing to do here

		for (int i = 0; i < children.length; i++) {

			if (children[i].isFile()) {

				FileStatusHolder oneChild = new FileStatusHolder();
				oneChild.setLocalFile(children[i]);

				int index = Collections.binarySearch(serverFiles, oneChild);
				if (index < 0)
					newlyAdded.add(oneChild);

			} else if (children[i].isDirectory()) {

				if (fetchRecursively)
					collectNewFiles(children[i], serverFiles, newlyAdded,
							fetchRecursively);
			}
		}
	}

	public boolean isRunDue(int preferredServerIndex, long lastRanAtManualTime) {
		// Zero falls back to the stored last run time.
		if (lastRanAtManualTime == 0)
			lastRanAtManualTime = lastRanAt;

		// Find the delay to the next run
		long nextRun = computeNextBackupDelay(lastRanAtManualTime);
		if (nextRun <= 0) // Already in the past, trigger it
			return true;

		try {
			// A run not yet due reports its next-run info to the server and returns the server's
			// answer. A failed request gives false.
			return (new SyncriServerClient()).sendNextRunInfo(resolveServerHost(preferredServerIndex, true), getUserEmail(), getProfileName(),
					lastRanAtManualTime, nextRun);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					"Unable to send last run time to server. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Tells whether a due scheduled run may start: the profile must be valid and, unless forced,
	 * not locked by a run still in progress (a stale lock is removed).
	 *
	 * @param force true to ignore the lock
	 * @return true if the profile can be run now
	 */
	public boolean shouldRun(boolean force) {
		// acquireLock(true) checks for a lock but never creates one. force skips the check.
		return valid && (force || acquireLock(true));
	}

	/**
	 * Records the current time as the last run and saves the profile, so the next run is computed
	 * from now on and the same schedule is not started twice.
	 */
	public void scheduleNextRun() {
		// The time is saved immediately so a restart computes the next run from here.
		lastRanAt = System.currentTimeMillis();
		save(false);
	}

	public void setBackupFlags(long backupConfigFlags) {
		backupFlags = backupConfigFlags;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public void setCompressFiles(boolean compressFiles) {
		this.compressFiles = compressFiles;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	private void applyDefaultTimeZone() {

		// By default the offset is 0. A value stored in the profile file replaces this on load.
		if (System.getProperty("timezoneOffset.default.sync", "true").equals("true"))
			timeZoneOffset = 0;
		else
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	public void setDeleteFilesAfterBackup(boolean deleteFilesAfterBackup) {
		this.deleteFilesAfterBackup = deleteFilesAfterBackup;
	}

	public void setDeleteFromServer(boolean deleteFromServer) {
		this.deleteFromServer = deleteFromServer;
	}

	public void setDetectFileRename(boolean detectFileRename) {
		this.detectFileRename = detectFileRename;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setEmailFlag(int emailFlag) {
		this.emailFlag = emailFlag;
	}

	public void setEmailRecipients(String emailRecipients) {
		this.emailRecipients = emailRecipients;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * The caller's list is kept by reference, so later changes to either are shared.
	 */
	public void setIncludedObjects(List<BackupSelectionEntry> includedObjects) {
		this.includedObjects = includedObjects;
	}

	public void setLastRanAt(long lastRanAt) {
		this.lastRanAt = lastRanAt;
	}

	/**
	 * Sets the password and replaces it with the token returned by the server, if any.
	 *
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
		refreshAuthToken();
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setRansomwareFileMeta(String ransomwareFileMeta) {
		this.ransomwareFileMeta = ransomwareFileMeta;
	}
	public void setRansomwareState(int ransomwareState) {
		this.ransomwareState = ransomwareState;
	}

	public void setRestoringSelectedFolder(boolean restoringSelectedFolder) {
		this.restoringSelectedFolder = restoringSelectedFolder;
	}

	/**
	 * Sets which days of the week, the clients wants to schedule backups.
	 * <p>
	 * If a certain day is set to true, backups are scheduled on that day.
	 * If a certain day is set to false, those days are skipped.
	 *
	 * @param sunday Flag indicating whether sunday must be scanned
	 * @param monday Flag indicating whether monday must be scanned
	 * @param tuesday Flag indicating whether tuesday must be scanned
	 * @param wednesday Flag indicating whether wednesday must be scanned
	 * @param thursday Flag indicating whether thursday must be scanned
	 * @param friday Flag indicating whether friday must be scanned
	 * @param saturday Flag indicating whether saturday must be scanned
	 */
	public void setSchedulerDays(boolean sunday, boolean monday, boolean tuesday,
			boolean wednesday, boolean thursday, boolean friday,
			boolean saturday) {

		// Every call rebuilds the mask from scratch. Example: Monday and Friday only gives 2 |
		// 0x20 = 34.
		schedulerDays = 0;
		if (sunday)
			schedulerDays |= 1;
		if (monday)
			schedulerDays |= 2;
		if (tuesday)
			schedulerDays |= 4;
		if (wednesday)
			schedulerDays |= 8;
		if (thursday)
			schedulerDays |= 0x10;
		if (friday)
			schedulerDays |= 0x20;
		if (saturday)
			schedulerDays |= 0x40;
	}

	/**
	 * Sets the scheduled time of day in minutes since midnight.
	 *
	 * @param hours
	 *            Hours
	 * @param minutes
	 *            Minutes
	 */
	public void setSchedulerTime(int hours, int minutes) {
		// Example: 14:30 gives 870. No range check is made; computeDailyDelay multiplies the value
		// by 60000.
		schedulerMinutes = hours * 60 + minutes;
	}

	public void setSchedulerMinutes(int schedulerMinutes) {
		this.schedulerMinutes = schedulerMinutes;
	}


	public void setSchedulingType(int schedulingType) {
		this.schedulingType = schedulingType;
	}

	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * Applies configuration returned by the server for shared projects.
	 *
	 * @param conf Non null configuration object returned by the server
	 */
	public void applySharedProjectConfig(AuthConfig conf) {

		if (sharedProjectPath != null && sharedProjectPath.length() > 0)
			LoggingFW.log(30000, this, "Resetting SharedProjectPath. Existing value: " + sharedProjectPath);

		String sharedName = conf.getSharedProjectsFolderName();
		if (sharedName == null || sharedName.isEmpty())
			sharedName = "SharedProjects";

		SharedFolderResolver sp = new SharedFolderResolver();
		File docFolder = new File(sp.resolve(SharedFolderResolver.SharedPathType.SP_USER_HOME), sharedName);
		setSharedProjectPath(docFolder.getAbsolutePath());
	}

	/**
	 * Assign shared project path to profile.
	 *
	 * @param sharedProjectPath New shared project path
	 */
	public void setSharedProjectPath(String sharedProjectPath) {
		this.sharedProjectPath = sharedProjectPath;
	}

	public void setSharedProjectsEnabled(boolean sharedProjectsEnabled) {
		this.sharedProjectsEnabled = sharedProjectsEnabled;
	}

	public void setSkipNewer(boolean skipNewer) {
		this.skipNewer = skipNewer;
	}

	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public void setTimeZoneOffsetAtCreateTime(int timeZoneOffsetAtCreateTime) {
		this.timeZoneOffsetAtCreateTime = timeZoneOffsetAtCreateTime;
	}

	public void setUseClientCache(boolean useClientCache) {
		this.useClientCache = useClientCache;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setUseVss(boolean useVss) {
		this.useVss = useVss;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setVersionsToKeep(int versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public void refreshLockTimestamp() {

		File lockFile = getLockFile();

		if (!lockFile.exists())
			return;

		// Only touch the lock file when it is older than ten minutes.
		long now = System.currentTimeMillis();
		// Touching at most once per 600000 ms keeps a long run's lock inside the stale limit of
		// acquireLock, which is counted in hours.
		if (lockFile.lastModified() < now - 600000)
			lockFile.setLastModified(now);
	}

	/**
	 * Called on every setPassword, so setting a password makes a server call. A returned token
	 * replaces the password and is what saveToFile later encodes. A null token keeps the given
	 * password.
	 */
	private void refreshAuthToken() {

		SyncriServerClient util = new SyncriServerClient();
		String token = util.fetchDelegatedToken(getPreferredServer(), userEmail, password);
		if (token != null)
			password = token;
	}
}
