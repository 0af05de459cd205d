package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.util.AuthConfig;
import com.velronia.syncrify.util.ServerSettings;

import app.config.XmlConfig;
import com.velronia.syncrify.client.ProfileFetchException;
import app.file.FileMover;
import app.file.FileOperations;
import app.net2.HttpClient;
import app.util.AesEncrypter;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.HostInfo;
import app.util.Md5Utils;
import app.util.NetworkChannel;
import app.util.OsDetector;
import app.util.TempFiles;
import app.util.TestPayload;
import app.util.TextCodec;
import web.BuildInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class SyncriServerClient 
{
	/**
	 * Converts a server URL to the URL of the "app" endpoint on that server. If the URL cannot be parsed,
	 * "/app" is appended to it unless it already ends with it:
	 * http://host -> http://host/app
	 * http://host/ -> http://host/app 
	 * http://host/app -> http://host/app
	 * 
	 * @param serverUrl 
	 * @return
	 */
	public static String toAppUrl(String serverUrl)
	{
		try {
			return CommonUtils.baseUrl(serverUrl) + "/app";
		}
		catch (MalformedURLException e) {
			LoggingFW.log(30000, "ClientUtilities", "Unable to parse URL: " + serverUrl + ". "+e.getMessage());
			// This branch runs only when the URL cannot be parsed. It leaves a trailing "/app"
			// alone and adds "app" or "/app" depending on a trailing slash.
			if ( serverUrl.endsWith("/app")) {
				return serverUrl;
			}
			
			if ( serverUrl.endsWith("/")) {
				return serverUrl + "app";
			} else {
				return serverUrl + "/app";
			}
		}
	}
	
	public void sendRwpAlert(ClientProfile2 oneProfile, String affectedFolders) 
	{
		String serverUrl = SyncriServerClient.toAppUrl(oneProfile.getPreferredServer());
		Map<String, String> parameters = new HashMap<>();
		parameters.put("uid", oneProfile.getUserEmail());
		parameters.put("pwd", oneProfile.getPassword());
		parameters.put("pn", oneProfile.getProfileName());
		parameters.put("st", "rwp");
		parameters.put("atlf", affectedFolders);
		parameters.put("operation", "cu");

		try {
			HttpClient poster = new HttpClient();
			String answer = poster.postForText(serverUrl, parameters);
			answer = answer.trim();
			// Per the log text, "001" means the alert was sent. "002" means a previous alert was
			// sent less than an hour ago and this one was ignored.
			if ( answer.equals("001")) {
				LoggingFW.log(20000, this, "RWP alert sent to the server");
			} else if ( answer.equals("002")) {
				LoggingFW.log(20000, this, "RWP alert sent but a previous alert was sent less than an hour ago. Alert ignored.");
			} else {
				LoggingFW.log(30000, this, "Wanted to send an RWP alert but server did not respond correctly. \r\n" + answer);
			}
		}
		catch (IOException e) {
			// A failed alert is only logged. Callers get no signal.
			LoggingFW.log(40000, this, "Unable to send ransomware prevention email");
		}
	}
	
	/**
	 * Tests network connectivity between client and server. It returns one of the following results
	 * 
	 *  -3 : Server returned something strange.
	 *  -2 : An exception occurred, most likely due to network problem.
	 *  -1 : Server returned null.
	 *   1 : Everything looks ok. Test was successful.
	 *   2 : Data received from the server back to the client appears to have been filtered by a firewall.
	 *   3 : Data uploaded from the client to the server appears to have been filtered. 
	 */
	public int testFirewall(String server)
	{
		server = SyncriServerClient.toAppUrl(server);
		HttpClient poster = new HttpClient();
		Map<String, String> parameters = new HashMap<>();
		try {
			// Step 1. - Send data to the server.
			String vText = TestPayload.buildTestString();
			parameters.put("operation", "fwt");
			parameters.put("st", "c2s"); // c2s = client to server
			parameters.put("p", vText);
			parameters.put("cid", ""+ClientProfile.getInstance().getClientId() + " - " + HostInfo.getHostName2());
			String answer = poster.postForText(server, parameters);
			if ( answer== null) {
				LoggingFW.log(40000, this, "Unexpected answer received from server when trying to run testFW.");
				return -1;
			}
			
			// The server-to-client half runs only after the server acknowledges the upload with
			// "ok". Otherwise an "error:" prefix, in any case, gives 3.
			if ( answer.trim().equalsIgnoreCase("ok")) {
				// Step 2. - Fetch data from the server.
				parameters.clear();
				parameters.put("operation", "fwt");
				parameters.put("st", "s2c"); // s2c = server to client
				byte[] resultBytes = poster.postForBytes(server, parameters, 10000);
				String dataFromServer = new String( resultBytes, "UTF-8");
				
				// The returned payload must equal the sent test string exactly. Any changed
				// character is taken as filtering and gives 2.
				if ( dataFromServer.equals(vText)) {
					return 1;
				} else {
					LoggingFW.log(30000, this, "Data returned from the server back to the client appears to be filtered by a firewall. Packet level inspection in an intermediate firewall can cause errors when using Syncrify.");
					return 2;
				}
			}  else {
				if ( answer.toLowerCase().startsWith("error:")) {
					LoggingFW.log(30000, this, "Data sent from client to server appears to be filtered by a firewall. Packet level inspection in an intermediate firewall can cause errors when using Syncrify.");
					return 3;
				} else {
					LoggingFW.log(30000, this, "Server returned unexpected data for testFW. "+answer);
					return -3;
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to contact server due to IOException: "+e.getMessage());
			return -2;
		}
		catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to contact server due to IOException: "+e.getMessage());
			return -2;
		}
	}

	public List<FileInfo> parseFileEntries(String dataFromServer)
	{
		List<FileInfo> result = new ArrayList<>();
		LineNumberReader reader = new LineNumberReader(new StringReader(dataFromServer));
		// A line that FileInfo rejects is logged together with the whole response and skipped. The
		// remaining lines are still parsed.
		while ( true) {
			try {
				String oneLine = reader.readLine();
				if ( oneLine == null) {
					break;
				}
				result.add(new FileInfo( oneLine));
			}
			catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage() + " dataFromServer: "+dataFromServer);
			}
			catch (ClientException e) {
				LoggingFW.log(40000, this, e.getMessage() + " - dataFromServer: "+dataFromServer);
			}
		}
		return (result);
	}

	public RemoteVersionService buildBackupRecord(ClientProfile2 profile, String topLevelFolder, File fileOnClient)
	{
		RemoteVersionService candidate = new RemoteVersionService();
		candidate.setPassword( profile.getPassword());
		candidate.setUid( profile.getUserEmail());
		// The record is marked invalid, with no server or relative path, when topLevelFolder is
		// not among the profile's included entries.
		candidate.setServerUrl( profile.resolveServerHost(-1, false));
		candidate.setProfileName( profile.getProfileName());
		BackupSelectionEntry fileHolder = profile.findByLocalPath(topLevelFolder);
		if ( fileHolder != null) {
			candidate.setServerPath( fileHolder.getServerPath());
			candidate.setTopLevelFolder( fileHolder.getIncludedFileName());
			candidate.setValid( true);
			candidate.setRelativePath( ClientProfile2.relativeServerPath(candidate.getTopLevelFolder(), candidate.getServerPath(), fileOnClient));
		} else {
			candidate.setValid( false);
		}
		return (candidate);
	}
	
	public boolean deleteProfile(ClientProfile2 aProfile)
	{
		boolean success = true;
		String answer;
		try {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "delProfile");
			parameters.put("uid", aProfile.getUserEmail());
			parameters.put("pwd", aProfile.getPassword());
			parameters.put("pn", aProfile.getProfileName());
			HttpClient poster = new HttpClient();
			// "/app" is appended directly rather than through toAppUrl. A null reply counts as
			// success; only an IOException or a reply starting with "ERROR" gives false.
			answer = poster.postForText(aProfile.resolveServerHost(-1, true)+"/app", parameters);
			if ( answer!=null) {
				if ( answer.startsWith("ERROR")) {
					success = false;
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Error occurred while sending a request to the server to delete profile. "+e.getMessage());
			success = false;
		}
		return (success);
	}

	public void deleteRemoteFiles(BackupSelectionEntry includedFileHolder, String serverUrl, String uid, String pwd, String profileName)
	{
		try {
			// The file name is sent only when serverPath is blank. It is then the last path
			// element of the included name, so "/home/u/data" gives "data". Otherwise it is "".
			String fileName = includedFileHolder.getServerPath().trim().length() > 0 ? "" : includedFileHolder.getIncludedFileName();
			if ( fileName.length() > 0) {
				fileName = new File(fileName).getName();
			}

			Map<String, String> parameters = new HashMap<>();
			parameters.put("operation", "rtlf");
			parameters.put("uid", uid);
			parameters.put("pwd", pwd);
			parameters.put("profileName", profileName);
			parameters.put("folderName", includedFileHolder.getServerPath());
			parameters.put("fileName", fileName);

			HttpClient poster = new HttpClient();
			String answer = poster.postWithCharset(serverUrl + "/app", parameters, "UTF-8");
			if ( answer!=null) {
				// Only a reply starting with "000" is success. Failure is only logged, and the
				// method returns nothing, so callers cannot react to it.
				if ( !answer.startsWith("000")) {
					LoggingFW.log(40000, this, "Unable to delete files from the server. Server response: "+answer);
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Error occurred while sending a request to the server to delete profile. "+e.getMessage());
		}
	}

	/**
	 * Determines whether local file is in sync with the server. The size and last modified time must match first;
	 * if they do, the MD5 signature of the file on the server is compared with that of the local file. Only if
	 * the signatures match, the file is considered to be in sync.
	 *  
	 * @param remoteServer - URL to the Syncrify server
	 * @param topLevelFolder - Name of top-level folder being backed up
	 * @param profileName - Name of backup profile
	 * @param uid - User name for authentication
	 * @param password - Password for authentication
	 * @param encryptionPassword - Encryption password
	 * @param localFile - Local file whose state is to be compared
	 * @param isDynamic 
	 * @return - true if local file is in sync, false otherwise.
	 * @throws IOException 
	 */
	public boolean isLocalFileInSync(String remoteServer, 
				String topLevelFolder, 
				String profileName, 
				String uid, 
				String password, 
				String encryptionPassword, 
				File localFile,
				String mountingPoint,
				String md5SigForLocalFile, 
				boolean isDynamic) throws IOException
	{
		String relativePath = ClientProfile2.relativeServerPath(topLevelFolder, mountingPoint, localFile);
		SyncriServerClient cUtils = new SyncriServerClient();
		// A null result means the server sent an empty list or a line FileStatusInfo rejected.
		// Either way the file counts as out of sync.
		FileStatusInfo sfParser = cUtils.fetchFileSignature(remoteServer, profileName, uid, password, encryptionPassword, relativePath, isDynamic);
		if ( sfParser == null) {
			return (false);
		}
		
		// Both date and size must match, otherwise the entire file will be replaced
		boolean dateAndSizeMatch = (localFile.length() == sfParser.getSize()) 
										&& (Math.abs(localFile.lastModified() - sfParser.getLastModified()) < 4000);  // 4 second tolerance
		if ( !dateAndSizeMatch) {
			return (false);
		}
			
		// Only if MD5 hashes match, we consider the file in sync.
		String md5OnServer = sfParser.getUserName();
		
		String md5OnLocal;
		try {
			// A caller that already hashed the file passes the MD5 in. Only a null or blank value
			// makes this method read the whole file to hash it.
			if ( md5SigForLocalFile == null || md5SigForLocalFile.trim().length()==0) {
				md5OnLocal = Md5Utils.md5(localFile);
			} else {
				md5OnLocal = md5SigForLocalFile;
			}
		}
		catch (ClientException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return ( false);
		}
		
		return (md5OnServer.equals(md5OnLocal));
	}
	
	/**
	 * Sends request to the server to determine if a profile exists.
	 * 
	 * @param profileName
	 * @param hostName
	 * @param uid
	 * @param pwd
	 * @return 0 profile doesn't exist
	 * 		  -1 server unreachable
	 *        +1 profile exists
	 */
	public int checkProfileExists(String profileName, String hostName, String uid, String pwd)
	{
		try {
			String availableProfiles = this.requestProfileList(hostName, uid, pwd, false);
			LineNumberReader reader = new LineNumberReader( new StringReader( availableProfiles));
			while ( true) {
				String oneProfileOnServer = reader.readLine();
				if ( oneProfileOnServer == null) {
					break;
				}
				// Names match after trimming and ignoring case, so "Docs " on the server matches
				// "docs".
				if ( oneProfileOnServer.trim().equalsIgnoreCase( profileName )) {
					return (1);
				}
			}
			return (0);
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to connect to the server. "+e.getMessage());
			return (-1);
		}
	}
	
	/**
	 * Compares local version of this build with that available on the server. If the one on the server is more recent
	 * this method returns true.
	 *    
	 * @param remoteServer
	 * @return
	 */
	public boolean isClientBuildOutdated(String remoteServer)
	{
		long lmdOnServer = this.fetchServerLastModified( remoteServer);
		// fetchServerLastModified returns 0 on failure and 1 for a non-numeric reply. Both are
		// below 1000, so neither counts as a newer server build.
		if ( lmdOnServer < 1000) { // the server did not report a last-modified time
			return (false);
		}
		File clientRTFile = ClientEnvironment.getInstance().getClientJarFile();
		// A missing client jar is never reported as outdated.
		if ( clientRTFile.exists()) {
			if ( clientRTFile.lastModified() < lmdOnServer) {
				return (true);
			}
		}
		return (false);
	}
	
	/**
	 * Asks the server to provide auth config settings.
	 * 
	 * @param credentials
	 * @return Server configuration. null if could not connect to server or the server does not support 
	 * providing this feature.
	 */
	public AuthConfig fetchServerConfig(SyncriBoxCredentials credentials)
	{
		try {
			String serverUrl = SyncriServerClient.toAppUrl(credentials.getServerUrl());
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("operation", "authConf");
			parameters.put("uid", credentials.getUid().trim());
			parameters.put("pwd", credentials.getPwd());
			HttpClient poster = new HttpClient();
			String answer = poster.postWithCharset(serverUrl, parameters, "UTF-8");
			if ( answer == null) {
				return (null);
			} else {
				// Got a reply back. Now build a configuration object.
				AuthConfig conf = new AuthConfig( answer);
				if ( ! conf.isLoaded() ) {
					return ( null);
				} else {
					return ( conf);
				}
			}					
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, "Error fetching config from server. "+e.getMessage());
			return (null);
		}
	}

	public List<String> listProfileNames(String remoteServer, String uid, String pwd, boolean skipCurrentHost, StringBuffer error)
	{
		String availableProfiles;
		
		try {
			availableProfiles = this.requestProfileList(remoteServer, uid, pwd, skipCurrentHost);
		}
		catch (IOException e) {
			if ( error != null) {
				error.append("IO Exception: "+ e.getMessage());
			}
			return (null);
		}
		if ( availableProfiles == null ) {
			return (null);
		} else if ( availableProfiles.trim().equals("-")) {
			if ( error != null) {
				error.append(LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"));
			}
			return (null);
		}
		LineNumberReader reader = new LineNumberReader( new StringReader( availableProfiles));
		List<String> answer = new ArrayList<String>();
        String oneProfileOnServer;
		try {
			while ( true) {
				oneProfileOnServer = reader.readLine();
				if ( oneProfileOnServer == null) {
				    break;
				}
				if ( oneProfileOnServer.trim().length()==0) {
				    continue;
				}
				answer.add( oneProfileOnServer);
			}
		}
		catch (IOException e1) {
			// Ignore this. Not expected.
		}
		return ( answer);
	}
	
	/**
	 * Fetches backup report html page from the server.
	 * 
	 * @response - Backup report HTML page as a String.
	 */
	public String fetchBackupReport(String serverUrl)
	{
		String fixedServerUrl = toAppUrl(serverUrl) + "?" + "operation=dtmpl&tn=ert";
		try {
			HttpClient poster = new HttpClient();
			String answer = poster.getText(fixedServerUrl, 60000);
			
			// The template is accepted only if it contains this marker. The system property
			// search.str.backup.report can replace the default "##BaseUrl##".
			String searchForInTemplate = System.getProperty("search.str.backup.report", "##BaseUrl##");
			if ( answer.indexOf(searchForInTemplate) != -1){
				return (answer);
			}
			return (null);
		}
		catch (UnknownHostException uhe) {
			LoggingFW.log(40000, this, "Host name in "+serverUrl+ " could not be resolved. Cannot fetch backup report. " + uhe.getMessage());
		}
		catch (FileNotFoundException fnfe) {
			LoggingFW.log(40000, this, "Backup report not found on Syncrify Server. Ensure the URL connects to a Syncrify Server and not a generic http server. Server URL: " + serverUrl);
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch Backup report. Error: " + e.getMessage());
		}
		return (null);
	}
	
	/**
	 * Sends request to the server to fetch settings for dynamic exclusions on the server. The settings
	 * are returned as an XML block in a String.
	 * 
	 * @param serverUrl
	 * @return - Dynamic Exclusion as XML.
	 * @throws ProfileFetchException in case of an error
	 */
	public String fetchDynamicExclusions(String serverUrl) throws ProfileFetchException
	{
		String fixedServerUrl = toAppUrl(serverUrl) + "?" + "operation=gxml&fn=de"; // de -> Dynamic Exclusions
		try {
			HttpClient poster = new HttpClient();
			String xmlData = poster.getText(fixedServerUrl, 20000);
			if ( xmlData == null) {
				throw new ProfileFetchException("Unable to fetch data for dynamic exclusions. Returned data is null.", 500);
			}
			// The reply must start with exactly "<?xml " including the space. The codes tell
			// failures apart: 500 for null, 600 for non-XML, 700 for IO.
			if ( xmlData.startsWith("<?xml ")){
				return (xmlData);
			} else {
				throw new ProfileFetchException("Unable to fetch data for dynamic exclusions. Returned data is not in XML. Ensure Syncrify build is higher than 1119.", 600);
			}
		}
		catch (IOException e) {
			throw new ProfileFetchException("Unable to fetch data for dynamic exclusions. Error: " + e.getMessage(), 700);
		}
	}
	
	public List<String>  fetchDefaultFolders(String serverUrl)
	{
		try {
			String fixedServerUrl = toAppUrl(serverUrl) + "?" + "operation=dfoc";
			HttpClient poster = new HttpClient();
			String xmlData = poster.getText(fixedServerUrl, 50000);
			XmlConfig reader = new XmlConfig( xmlData);
			String paths;
			if ( OsDetector.isWindows()) {
				paths = reader.getNodeValue("windows");
			} else if ( OsDetector.isMac()) {
				paths = reader.getNodeValue("mac");
			} else {
				paths = reader.getNodeValue("linux");
			}
			String[] lines = CommonUtils.splitLines(paths);
			List<String> finalAnswer = new ArrayList<>();
			for ( String onePath : lines) {
				// Lines are expanded against user.home. "$DOCUMENTS/Work" becomes user.home +
				// separator + "Documents/Work". Lines without a known placeholder are dropped. Any
				// failure returns null rather than a partial list.
				if (  onePath.startsWith("$USERHOME") ){
					finalAnswer.add( System.getProperty("user.home") + onePath.substring("$USERHOME".length()));
				} else if (  onePath.startsWith("$DESKTOP") ){
					finalAnswer.add( System.getProperty("user.home") + CommonUtils.fileSeparator+ "Desktop" + onePath.substring("$DESKTOP".length()));
				} else if (  onePath.startsWith("$DOCUMENTS") ){
					finalAnswer.add( System.getProperty("user.home") + CommonUtils.fileSeparator+ "Documents" + onePath.substring("$DOCUMENTS".length()));
				} else if (  onePath.startsWith("$MUSIC") ){
					finalAnswer.add( System.getProperty("user.home") + CommonUtils.fileSeparator+ "Music" + onePath.substring("$MUSIC".length()));
				} else if (  onePath.startsWith("$PICTURES") ){
					finalAnswer.add( System.getProperty("user.home") + CommonUtils.fileSeparator+ "Pictures" + onePath.substring("$PICTURES".length()));
				} else if (  onePath.startsWith("$VIDEO") ){
					finalAnswer.add( System.getProperty("user.home") + CommonUtils.fileSeparator+ "Videos" + onePath.substring("$VIDEO".length()));
				}
			}
			return ( finalAnswer );
		}
		catch (Throwable e) {
			LoggingFW.log(40000, this, "Unable to fetch default folders from "+ serverUrl+". "+e.getMessage());
			return ( null );
		}
	}
	
	/**
	 * Requests profile names from the server. uid is used for authentication. If the request contains a non empty host
	 * name, the server will skip that host from its results.
	 *   
	 * @param serverUrl
	 * @param uid
	 * @param pwd
	 * @param skipCurrentHost 
	 * @return List of profiles names available on the server under the user name
	 * @throws IOException 
	 */
	public String requestProfileList(String serverUrl, String uid, String pwd, boolean skipCurrentHost) throws IOException
	{
		String hostName;
		if ( skipCurrentHost) {
			hostName = HostInfo.getHostName2();
		} else {
			hostName = "";
		}
		
		// A null uid or pwd returns "" without a request, so checkProfileExists reports 0 and
		// listProfileNames an empty list.
		if ( uid==null || pwd == null) {
			return ( "");
		}
		
		Map<String, String> parameters = new HashMap<>();
		parameters.put("e", uid);
		parameters.put("p", pwd);
		parameters.put("h", hostName);
		parameters.put("operation", "plist");

		LoggingFW.log(10000, "ClientUtilities", "Fetching profile names from " + serverUrl);
		HttpClient poster = new HttpClient();
		// "/app" is appended here, so serverUrl must be the base URL without it.
		String answer = poster.postForText(serverUrl + "/app", parameters);
		LoggingFW.log(10000, "ClientUtilities", "Returned list: " + answer);
		
		return (answer);
	}

	/**
	 * Requests file information about one file from the server.
	 * 
	 *   
	 * @param serverUrl
	 * @param profileName
	 * @param uid
	 * @param pwd
	 * @param encryptionPassword
	 * @param relativePath
	 * @param isDynamic 
	 * @return
	 * @throws IOException
	 */
	public FileInfo fetchFileInfo(String serverUrl, String profileName, String uid, String pwd, String encryptionPassword, String relativePath, boolean isDynamic) throws IOException
	{
		if ( serverUrl == null || serverUrl.isEmpty()) {
			// A null or empty URL gives the invalid FileInfo without a request. A null return
			// means the server replied with no lines.
			return (new FileInfo( true ));
		}
		String fileLists = this.fetchFileListShort(serverUrl, profileName, uid, pwd, encryptionPassword, relativePath, false, false, isDynamic, false, 0);

		LineNumberReader reader = new LineNumberReader( new StringReader( fileLists));
		String oneLine;
		
		oneLine = reader.readLine();
		if ( oneLine == null ) {
			return (null);
		}
		
		try {
			return ( new FileInfo( oneLine));
		}
		catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to parse server response when reading file info. "+ oneLine);
			// A parse failure gives the same invalid object as a missing URL, so callers cannot
			// tell the two apart.
			return ( new FileInfo( true)); // We return an invalid file object when parsing fails.
		}
	}
	
	/**
	 * Fetches file signature from the server.
	 * 
	 * @param serverUrl
	 * @param profileName
	 * @param uid
	 * @param pwd
	 * @param encryptionPassword
	 * @param relativePath
	 * @param isDynamic
	 * @return
	 * @throws IOException
	 */
	public FileStatusInfo fetchFileSignature(String serverUrl, String profileName, String uid, String pwd, String encryptionPassword, String relativePath, boolean isDynamic) throws IOException
	{
		// maxFiles is -1 and fetchMD5 is true. Only the first line of the reply is used, so
		// relativePath is expected to name a single file.
		String fileLists = this.fetchFileList(serverUrl, profileName, uid, pwd, encryptionPassword, relativePath, false, false, -1, true, isDynamic, false, 0);

		LineNumberReader reader = new LineNumberReader( new StringReader( fileLists));
		String oneLine;
		
		oneLine = reader.readLine();
		if ( oneLine == null ) {
			return (null);
		}
		
		try {
			return ( new FileStatusInfo( oneLine));
		}
		catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to parse server response when reading file info. "+ oneLine);
			return ( null);
		}
	}

	/**
	 * Sends "fetch file list" request to the server and reads the file list back as a string.
	 * 
	 * @param serverUrl
	 * @param profileName
	 * @param uid
	 * @param pwd
	 * @param encryptionPassword
	 * @param relativePath
	 * @param recurse - true means that recurse into sub-directories of relativePath
	 * @param includeFolderNames - true means send directory names to the client as well, otherwise send only file names
	 * @param isDynamic 
	 * @return Returns the data as String
	 * @throws IOException 
	 */
	public String fetchFileListShort(String serverUrl, String profileName, String uid, String pwd, String encryptionPassword, String relativePath, boolean recurse, boolean includeFolderNames, boolean isDynamic, boolean skipDeletedFiles, int jobNumber) throws IOException
	{
		return fetchFileList(serverUrl, profileName, uid, pwd, encryptionPassword, relativePath, recurse, includeFolderNames, -1, false, isDynamic, skipDeletedFiles, jobNumber);
	}

	/**
	 * Sends "fetch file list" request to the server and reads the file list back as a string.
	 * 
	 * @param serverUrl
	 * @param profileName
	 * @param uid
	 * @param pwd
	 * @param encryptionPassword
	 * @param relativePath
	 * @param recurse
	 * @param includeFolderNames
	 * @param maxFiles
	 * @param fetchMD5
	 * @param isDynamic 
	 * @param skipDeletedFiles 
	 * @return
	 * @throws IOException
	 */
	public String fetchFileList(String serverUrl, String profileName, String uid, String pwd, String encryptionPassword, String relativePath, boolean recurse, boolean includeFolderNames, int maxFiles, boolean fetchMD5, boolean isDynamic, boolean skipDeletedFiles, int jobNumber) throws IOException 
	{
		// Folder names are always included whenever maxFiles is greater than zero.
		if ( maxFiles > 0) {
			includeFolderNames = true;
		}

		serverUrl = toAppUrl(serverUrl);
		Map<String, String> parameters = new HashMap<>();
		parameters.put("operation", "fetchfl");
		// The profile and path travel in one field joined by "$". For example, profile "Docs" and
		// path "reports/a.txt" give "Docs$reports/a.txt".
		parameters.put("fn", profileName+"$"+relativePath);
		parameters.put("uid", uid);
		parameters.put("pwd", pwd);
		parameters.put("dyna", ""+isDynamic);
		if ( skipDeletedFiles) {
			parameters.put("skipDF", "1");
			parameters.put("jobNumber", ""+jobNumber);
		}
		if ( fetchMD5) {
			parameters.put("md5",  "true");
		}
		if ( maxFiles > 0) {
			parameters.put("maxFiles",  ""+maxFiles);
		}
		if ( ! recurse ) {
			parameters.put("norecurse","true");
		}
		if ( includeFolderNames ) {
			parameters.put("includeDir",  "2");
		} else {
			parameters.put("includeDir",  "1");
		}

		// enchash is sent only for a non-empty password. It carries String.hashCode of the
		// password, not the password.
		if ( encryptionPassword!=null && encryptionPassword.length()>0) {
			String encPass = new String(encryptionPassword);
			parameters.put("enchash", ""+encPass.hashCode());
		}
		HttpClient poster = new HttpClient();
		// This is the longest timeout in the class: 1200000, against 60000 or less elsewhere.
		byte[] fileListBytes = poster.postForBytes(serverUrl, parameters, 1200000);
		String answer = new String( fileListBytes , "UTF-8");
		LoggingFW.log(10000, "ClientUtilities", answer);
		
		// The reply is trimmed. An empty listing therefore becomes "", and a reader's first
		// readLine returns null.
		return (answer.trim());
	}
	
	public String getFileReadError(File candidate) 
	{
		NetworkChannel client = new NetworkChannel();
		int port = ClientProfile.getInstance().getServiceMonitoringPort();

		String message = "fls " + candidate.getAbsolutePath();
		try {
			// The Base64 form of the UTF-8 path replaces the plain "fls" message. The plain form
			// is sent only if UTF-8 encoding throws.
			message = "b64-fls " + new String( Base64Codec.encode( candidate.getAbsolutePath().getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e1) {
			LoggingFW.log(40000, this, "Really strange - UTF-8 is not found on the machine. "+e1.getMessage());
		}
		
		try {
			String answer = client.sendCommand(InetAddress.getLoopbackAddress(), port, message);
			StringBuffer reason = new StringBuffer();
			int permission = this.parsePermissionResult( answer, candidate, reason);
			// Only -1 counts as unreadable. -101, -102 and every other code return null, as if the
			// file could be read.
			if ( permission != -1 ) {
				return ( null );
			} else {
				return ( reason.toString());
			}
		} 
		catch (java.net.UnknownHostException e) {
			LoggingFW.log(30000, this, "Unable to get permissions status for: "+candidate.getAbsolutePath() + ". UnknownHostException - Error: " + e.getMessage());
			return ( null );
		}
		catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to get permissions status for: "+candidate.getAbsolutePath() + ". Error: " + e.getMessage());
			return ( null );
		}
	}
	
	
	public String getDirReadError(File candidate) 
	{
		NetworkChannel client = new NetworkChannel();
		int port = ClientProfile.getInstance().getServiceMonitoringPort();

		if ( !candidate.isDirectory()) {
			// A path that is not a directory returns null without contacting the local service.
			return (null);  // Return null if this is not a directory. 
		}

		String message = "dls " + candidate.getAbsolutePath();
		try {
			message = "b64-dls " + new String( Base64Codec.encode( candidate.getAbsolutePath().getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException e1) {
			LoggingFW.log(40000, this, "Really strange - UTF-8 is not found on the machine. "+e1.getMessage());
		}
		
		try {
			String answer = client.sendCommand(InetAddress.getLoopbackAddress(), port, message);
			StringBuffer userName = new StringBuffer();
			int fileCount = this.parseAccessResult( answer, userName);
			// Only codes from -98 to -1 produce a message. Zero or more means readable. -99 and
			// below include this class's own -101 and -102, and all of these return null.
			if ( fileCount >=0 || fileCount <= -99) {
				return ( null ); // -99 and below are errors
			} else {
				return ( "User "+ userName.toString ()+" does not have permission to read files in "+candidate.getAbsolutePath());
			}
		} 
		catch (java.net.UnknownHostException e) {
			LoggingFW.log(30000, this, "Unable to get permissions status for: "+candidate.getAbsolutePath() + ". UnknownHostException - Error: " + e.getMessage());
			return ( null );
		}
		catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to get permissions status for: "+candidate.getAbsolutePath() + ". Error: " + e.getMessage());
			return ( null );
		}
	}
	
	/**
	 * 	
	 * Sends a request to the server to fetch quota information for the given user.
	 * 	
	 * @param server - URL to the server
	 * @param uid - User name to locate
	 * @param pwd - Password to authenticate
	 * @param profile - Name of the profile, which is being queried
	 * @return
	 */
	public FileStats fetchQuota(String server, String uid, String pwd, String profile)
	{
		// None of these may be null. A blank server, uid or pwd returns null before any request.
		if ( server.trim().length()==0 || uid.trim().length()==0 || pwd.trim().length()==0) {
			return ( null );
		}
		FileStats results = new FileStats();
		try {
			String serverUrl = SyncriServerClient.toAppUrl(server);
			Map<String, String> parameters = new HashMap<>();
			parameters.put("operation", "version");
			parameters.put("uid", uid);
			parameters.put("pwd", pwd);
			if ( profile != null ) {
				parameters.put("pr", profile);
			}

			// Encrypt the time of the request.
			try {
				// If the timestamp cannot be encrypted, the request still goes out without the "t"
				// field.
				parameters.put("t", new TextCodec().encrypt( ""+System.currentTimeMillis()));
			}
			catch (ClientException e) {
				LoggingFW.log(30000, this, "Unable to encrypt time when fetching quota. Error: "+e.getMessage());
			}
				
			HttpClient poster = new HttpClient();
			String answer = poster.postWithCharsetTimeout(serverUrl, parameters, null, 5000);
			if ( answer == null) {
				return ( null );
			}
			
			DelimitedTokens tokens = new DelimitedTokens( answer.trim(), "|", true);
			// Fields 2 and 3 are disk used and quota. A reply with fewer fields leaves the
			// FileStats defaults. Any non-numeric number makes the whole call return null.
			if ( tokens.countTokens() >= 4) {
				long diskUsed = Long.parseLong( tokens.getToken(2).trim());
				long quota = Long.parseLong( tokens.getToken(3).trim());
				results.diskUsed = diskUsed;
				results.quota = quota;
			}

			if ( tokens.countTokens() >= 5) {
				// "```" in the server response stands for a pipe
				results.selectionFilter = (tokens.getToken(4));
				results.selectionFilter = CommonUtils.replaceFirst(results.selectionFilter, "```", "|", true).trim();
			}
			
			if ( tokens.countTokens()>=6 ) {
				// Field 5 is parsed without trimming, and its value is stored as profileDiskUsage.
				long numTotalFiles = Long.parseLong( tokens.getToken(5));
				results.profileDiskUsage = numTotalFiles;
			}
			
			return (results);
		}
		catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to get Quota numbers from the server. "+e.getMessage());
			return ( null );
		}
		catch (NumberFormatException e) {
			return ( null );
		}
	}

	/**
	 * Sends a request to the server to download a file. The response file is downloaded into a temporary
	 * folder and returned. null is returned if the download fails.
	 * 
	 * @param serverUrl
	 * @return
	 * @throws IOException 
	 */
	public File downloadRwFile(String serverUrl) throws IOException
	{
		serverUrl = toAppUrl(serverUrl);
		HttpClient poster = new HttpClient();
		File aTempFile = TempFiles.getInstance().createTempFile();
		if ( poster.downloadFile( aTempFile, serverUrl + "?operation=rw")) {
			return ( aTempFile );
		} else {
			return (null);
		}
	}
	
	/**
	 * Fetches information about an existing file from the server.
	 * 
	 * @param serverUrl
	 * @return
	 * @throws IOException 
	 */
	public FileMetaInfo fetchFileMeta(String serverUrl) throws IOException
	{
		serverUrl = toAppUrl(serverUrl);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "rw");
		parameters.put("st", "meta");
		HttpClient poster = new HttpClient();
		String xmlString = poster.postWithCharsetTimeout( serverUrl, parameters, "UTF-8", 60000);
		
		FileMetaInfo results = new FileMetaInfo();
		XmlConfig reader = new XmlConfig( xmlString, true);
		if ( reader.isLoaded() ) {
			// A missing or unparseable size or lmd becomes -3. exists needs size > 0, so a
			// zero-length remote file reports false.
			results.size = CommonUtils.parseIntOrDefault2 ( reader.getNodeValue("size"), -3);
			results.lastModified  = CommonUtils.parseLongOrDefault ( reader.getNodeValue("lmd"), -3L);
			results.md5 = reader.getNodeValue("md5");
			results.name = reader.getNodeValue("name");
			results.exists = results.size > 0;
		}
		
		return ( results );
	}

	/**
	 * Fetches a list of folders that are shared with a given user name.
	 * 
	 * @param serverUrl
	 * @param login
	 * @param pwd
	 * @return
	 */
	public List<SharedFolderInfo> fetchSharedFolders(String serverUrl, String login, String pwd)
	{
		List<SharedFolderInfo> answer = new ArrayList<SharedFolderInfo>();
		HttpClient poster = new HttpClient();
		try {
			serverUrl = toAppUrl(serverUrl);
			Map<String, String> parameters = new HashMap<>();
			parameters.put("operation", "fetchpl");
			parameters.put("uid", login);
			parameters.put("pwd", pwd);
			String data = poster.postWithCharsetTimeout( serverUrl, parameters, "UTF-8", 15000);
			if ( data != null) {
				SharedFolderInfo oneProject;
				
				data = data.trim();
				// "001" means authentication failed. The method then returns an empty list, as it
				// does on every error, never null.
				if ( data.equals("001")) {
					LoggingFW.log(40000, this, "Unable to fetch shared folders. User authentication failed.");
				} else {
					LineNumberReader reader = new LineNumberReader( new StringReader(data));
					String oneLine;
					while ( (oneLine = reader.readLine()) != null) {
						oneProject = new SharedFolderInfo( oneLine);
						// Lines that SharedFolderInfo marks invalid are skipped silently.
						if ( oneProject.isValid()) {
							answer.add( oneProject);
						}
					}
				}
			}
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch shared folders from the server. Error: "+e.getMessage());
		}
		catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to fetch shared folders due to a generic error. "+ t.getClass().getName()+ ": "+t.getMessage());
		}
		return ( answer);
	}
	
	/**
	 * Fetches sync events from the server that were recorded after the given id.
	 * 
	 * @param serverUrl
	 * @param login
	 * @param pwd
	 * @param lastId
	 * @return
	 * @throws IOException 
	 */
	public String fetchSyncEvents(String serverUrl, String login, String pwd, long lastId) throws IOException
	{
		serverUrl = toAppUrl(serverUrl);
		Map<String, String> parameters = new HashMap<>();
		parameters.put("operation", "sboxSync");
		parameters.put("cid", ClientProfile.getInstance().getClientId());
		parameters.put("uid", login);
		parameters.put("pwd", pwd);
		parameters.put("lastid", ""+lastId);
		parameters.put("st", "fetch");
		HttpClient poster = new HttpClient();
		return ( poster.postWithCharsetTimeout( serverUrl, parameters, "UTF-8", 60000));
	}
	
	/**
	 * Returns a free path by appending numeric numbers to the given path. If the given input is "c:\whatever" then the result could be 
	 * "c:\whatever_5". The minimum number, which results in a free path is returned.
	 * 
	 * @param original
	 * @return
	 */
	public String findFreePath(String original)
	{
		// Suffixes _1 to _999 are tried in order, and the first that does not exist is returned as
		// an absolute path.
		for ( int i=1;i<1000;i++) {
			File candidate = new File(original + "_"+ i);
			if ( ! candidate.exists() ) {
				return ( candidate.getAbsolutePath() );
			}
		}
		// The fallback is not checked for existence and is built from original as given.
		return ( original + "_1000" );
	}
	
	/**
	 * Fetches build number of the server. A zero means the server is not responding. A 1 means the server
	 * does not support fetching of build number.
	 * 
	 * @param remoteServer
	 * @return
	 */
	public int fetchBuildNumber(String remoteServer)
	{
		String urlString = toAppUrl(remoteServer) + "?operation=gbn"; // Get build number
		HttpClient reqBuilder = new HttpClient();
		try {
			String answer = reqBuilder.getText( urlString, 30000);
			if ( answer == null ) {
				LoggingFW.log( 40000, this, "Unable to connect to server to fetch the build number.");
				return ( 0 );
			}
			// A reply that is not an integer returns 1. Null, 404 and other IO failures return 0.
			// validateServer treats only 0 as an invalid URL.
			if ( ! CommonUtils.isInt(answer.trim())) {
				return (1);
			}
			return ( Integer.parseInt( answer.trim()) );
		}
		catch (FileNotFoundException e) {
			LoggingFW.log( 40000, this, "The remote server returned HTTP error code 404 for " + e.getMessage());
			return (0);
		}
		catch (ConnectException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
			return ( 0 );
		}
		catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
			return ( 0 );
		}
	}
	
	/**
	 * Fetches email subject lines from the server for generating final status email. If they cannot be fetched,
	 * the default values are kept.
	 * 
	 * @param remoteServer
	 * @return
	 */
	public ReportSubjectBuilder fetchEmailSubjects(String remoteServer)
	{
		ReportSubjectBuilder results = new ReportSubjectBuilder();
		String urlString = toAppUrl(remoteServer) + "?operation=gces";
		HttpClient reqBuilder = new HttpClient();
		try {
			String answer = reqBuilder.getText( urlString, 30000);
			if ( answer == null ) {
				LoggingFW.log( 30000, this, "Unable to connect to server to fetch CES.");
				return ( results );
			}
			
			// The subjects are replaced only when the XML parses. Otherwise the defaults from
			// ReportSubjectBuilder remain.
			XmlConfig reader = new XmlConfig(answer, "UTF-8");
			if ( reader.isLoaded()) {
				results.setSuccessSubject(reader.getNodeValue("emailSubject4Success"));
				results.setSuccessWithErrorsSubject(reader.getNodeValue("emailSubject4SuccessWithAtLeastOneError"));
				results.setFailureSubject(reader.getNodeValue("emailSubject4Failure"));
			}
		}
		catch (FileNotFoundException e) {
			LoggingFW.log( 40000, this, "The remote server returned HTTP error code 404 for " + e.getMessage());
		}
		catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
		}
		return ( results );
	}
	
	/**
	 * Builds a URL to a special operation on the server.
	 * 
	 * @param remoteServer
	 * @param specialOpName
	 * @return
	 */
	public String buildOperationUrl(String remoteServer, String specialOpName)
	{
		String baseUrl = CommonUtils.urlOrigin(remoteServer);
		if ( baseUrl != null) {
			// The operation goes in the query string. When no origin can be found, the same suffix
			// is added to the raw URL without doubling a "/".
			return (baseUrl + "/app?operation=" + specialOpName);
		}
		// Base URL could not be determined; append the operation to the given URL.
		if ( remoteServer.endsWith("/")) {
			return ( remoteServer + "app?operation=" + specialOpName);
		} else {
			return ( remoteServer + "/app?operation=" + specialOpName);
		}
	}
	
	/**
	 * Fetches the last modified time of the client jar available on the server.
	 * 
	 * @param remoteServer
	 * @return
	 */
	private long fetchServerLastModified( String remoteServer)
	{
		String urlString = toAppUrl(remoteServer) + "?operation=dnci&type=jar&lmd=true";
		HttpClient reqBuilder = new HttpClient();
		try {
			String answer = reqBuilder.getText( urlString, 30000);
			if ( answer == null ) {
				LoggingFW.log( 40000, this, "Unable to connect to server to fetch the build number.");
				return ( 0 );
			}
			// A non-numeric reply returns 1 rather than 0, so callers can tell "answered oddly"
			// from "unreachable". Both stay below the 1000 threshold in isClientBuildOutdated.
			if ( ! CommonUtils.isLong(answer.trim())) {
				return (1);
			}
			return ( Long.parseLong( answer.trim()) );
		}
		catch (FileNotFoundException e) {
			// A 404 returns 0 without logging, unlike other IO errors.
			return (0); // Silently ignored.
		}
		catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage() );
			return ( 0 );
		}
	}

	/**
	 * Verifies whether local service is up and running.
	 * 
	 * @return -1 - Client is not configured for application to service communication.
	 *          0 - Service is not running and verified it using a socket connection
	 *          1 - Service is running and returned a version number back 
	 */
	public int checkLocalService()
	{
		NetworkChannel client = new NetworkChannel();
		int port = ClientProfile.getInstance().getServiceMonitoringPort();
		// Zero or negative means no service port is configured, so no connection is attempted.
		if ( port <= 0) {
			// port is not found, the interface is probably not configured for this environment.
			return ( -1 );
		}
		try {
			// Any reply at all means the service is running. Only an exception gives 0.
			String answer = client.sendCommand(InetAddress.getLoopbackAddress(), port, "showver");
			LoggingFW.log(10000, "ClientUtilities", "Service version: " + answer);
		} 
		catch (java.net.UnknownHostException e) {
			return ( 0 );
		}
		catch (IOException e) {
			return ( 0 );
		}
		
		return (1);
	}
	
	/**
	 * Passes user name and password to the server and receives status about the profile.
	 * 
	 * @param aProfile
	 * @return 1 if profile is read-only for the user
	 * 		   0 if profile is read write for the user
	 * 		  -1 if it could not connect to the server or the server did not return what we wanted.
	 */
	public int fetchProfileReadOnly(ClientProfile2 aProfile)
	{
		if ( aProfile == null) {
			return (-1);
		}
		Map<String, String> parameters = new HashMap<>();
		parameters.put("uid", aProfile.getUserEmail());
		parameters.put("pwd", aProfile.getPassword());
		parameters.put("pn", aProfile.getProfileName());
		parameters.put("st", "iro");
		
		// The operation is in the query string, while the credentials go in the POST body.
		String serverUrl = toAppUrl(aProfile.getPreferredServer()) + "?operation=proi";
		try {
			HttpClient poster = new HttpClient();
			String answer = poster.postForText( serverUrl, parameters);
			if ( answer == null) {
				LoggingFW.log(40000, this, "A null was returned when trying to fetch profile status from the server. Profile name: "+ aProfile.getProfileName());
				return (-1);
			}
			// Only "yes" after trimming means read-only. Any other reply text is treated as
			// read-write.
			if ( ! answer.trim().equals("yes")) {
				return ( 0);
			}
			return ( 1);
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch profile status (readonly) from the server. "+e.getMessage());
			return (-1);
		}
	}
	
	/**
	 * Loads file from the jar or the current working directory. If the input is c:\blabla, it tries
	 * to load from c:\blabla. Otherwise it tries to load from the jar. Should only be used for fixed images used
	 * by the application. User should not be given control over this path.
	 * 
	 * @param imagePath
	 * @return
	 */
	public ImageIcon loadImageIcon(String imagePath)
	{
		try {
			File candidate = new File( imagePath);
			if ( candidate.exists()) {
				try {
					return ( new ImageIcon( candidate.getAbsolutePath()));
				}
				catch (Throwable e) {
					// Ignore it. Now try again as a file inside of jar
				}
			}
			// A missing classpath resource reaches the outer catch through ImageIcon, so the
			// method returns null.
			return ( new ImageIcon(this.getClass().getClassLoader().getResource(imagePath)));
		}
		catch (Throwable e1) {
			LoggingFW.log(30000, this, 
					"Error loading "+ imagePath+" file. Error: "+ e1.getMessage());			
		}	
		return ( null);
	}
	
	/**
	 * Gets all the data from a given file resource. It is loaded from the given path first and if not found
	 * from inside of the jar.
	 * 
	 * @param imagePath
	 * @return
	 */
	public byte[] loadImageBytes(String imagePath)
	{
		try {
			File candidate = new File( imagePath);
			if ( candidate.exists()) {
				try {
					return CommonUtils.readBytes(candidate);
				}
				catch (Throwable e) {
					// Ignore it. Now try again as a file inside of jar
				}
			}
			InputStream input = this.getClass().getClassLoader().getResourceAsStream(imagePath);
			// The resource is copied to a temp file and read back. answer stays null if the copy
			// fails.
			File tempFile = TempFiles.getInstance().createTempFile("ttt");
			byte[] answer = null;
			if ( CommonUtils.writeStream(tempFile, input)) {
				answer = CommonUtils.readBytes(tempFile);
			}
			tempFile.delete();
			return ( answer );
		}
		catch (Throwable e1) {
			LoggingFW.log(30000, this, 
					"Error loading "+ imagePath+" file. Error: "+ e1.getMessage());			
		}	
		return ( null);
	}

	
	/**
	 * This is a non-static inner class, so instances need an enclosing SyncriServerClient.
	 */
	public class ValidationResult
	{
		public String message;
		public byte code;
		
		public ValidationResult(String errorMsg, byte cause)
		{
			this.message = errorMsg;
			this.code = cause;
		}
		
	}
	
	/**
	 * Looks like the given string is a login token for delegated auth.
	 * 
	 * @param pwd
	 * @return
	 */
	public boolean isLoginToken(String pwd)
	{
		// pwd must not be null. A token is recognised only by the "__Syn_LT." prefix together with
		// AesEncrypter.ENCRYPTED_SUFFIX at the end.
		if ( pwd.startsWith("__Syn_LT.") && pwd.endsWith( AesEncrypter.ENCRYPTED_SUFFIX) ) {
			// Looks like this is a login token.
			return ( true );
		}
		return (  false );
	}
	
	/**
	 * Fetches token. Returns null in case of any errors.
	 * 
	 * @param serverUrl
	 * @param uid
	 * @param pwd
	 * @return
	 */
	public String fetchDelegatedToken(String serverUrl, String uid, String pwd)
	{
		if ( isLoginToken( pwd)) {
			// We are attempting to fetch a login token under a login token. Not allowed.
			return ( null );
		}
		
		serverUrl = toAppUrl(serverUrl);
		Map<String, String> parameters = new HashMap<>();
		parameters.put("operation", "version");
		parameters.put("uid", uid.trim());
		parameters.put("pwd", pwd);
		parameters.put("st", "fdt"); // fdt: fetch delegated token
		parameters.put("hn", HostInfo.getHostName2()); // hn : host name
		try {
			HttpClient poster = new HttpClient();
			String answer = poster.postWithCharsetTimeout(serverUrl, parameters, null, 60000);
			if ( answer == null) {
				// Error occurred on the server
				return ( null );
			}
			// The length is checked before trimming. Replies under 10 characters are rejected
			// outright.
			if ( answer.length() < 10) {
				return ( null ); // parse error
			}
			
			DelimitedTokens tokens = new DelimitedTokens( answer, "|");
			// A reply of more than three "|" fields that starts with an integer is taken as an
			// error reply. Anything else is returned trimmed as the token.
			if ( tokens.countTokens()> 3) {
				if ( CommonUtils.isInt(tokens.getToken(0))){
					return ( null ); // Some other parsing error
				}
			}
			return ( answer.trim());
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch login token delegated auth. Error: "+e.getMessage());
		}
		return ( null );
	}

	/**
	 * Uploads the profile to the server and returns the server response.
	 * 
	 * @param profile
	 * @return
	 * @throws IOException
	 */
	public String uploadProfile(ClientProfile2 profile) throws IOException
	{

		String serverUrl = this.buildOperationUrl(profile.getPreferredServer(), "uppr");
		// This plain XML is uploaded as is only when the profile has no encryption key. Otherwise
		// the block below replaces it.
		String data = profile.readProfileXml();
		if ( profile.hasEncryptionKey()) {
			String originalPassword = profile.getEncryptionKey();
			// The encryption key on the live profile is swapped for "Hidden " plus its
			// String.hashCode, and the profile is saved to a temp file. So the uploaded XML
			// carries only that hash, never the key itself.
			profile.setEncryptionKey("Hidden "+originalPassword.hashCode()); // Only a hash of the encryption key is uploaded
			File tempFile = TempFiles.getInstance().createTempFile("prof");
			profile.saveToFile( tempFile.getAbsolutePath());
			data = CommonUtils.readFileToString(tempFile);
			// The real key goes back onto the profile object only after the hidden copy has been
			// read into data. Anything that reads this profile between the swap and this line sees
			// the "Hidden ..." value.
			profile.setEncryptionKey(originalPassword);
			tempFile.delete();
		}

		Map<String, String> parameters = new HashMap<String, String>(5);
		parameters.put("uid", profile.getUserEmail());
		parameters.put("pwd", profile.getPassword());
		parameters.put("dir", ""+profile.getDirection()); // Direction
		parameters.put("cver", ""+BuildInfo.getInstance().getBuildNumber()); // Build number of the client
		parameters.put("fileName", profile.getProfileFileName()); 
		parameters.put("data", data); 
		parameters.put("cid", ClientProfile.getInstance().getClientId()); 
		HttpClient poster = new HttpClient();
		return ( poster.postWithCharsetTimeout(serverUrl, parameters, null, 30000));
	}

	public ValidationResult validateServer(String serverUrl, String uid, String pwd)
	{
		// Verify that this is a valid URL
		try {
			serverUrl = toAppUrl(serverUrl);
			try {
				if ( !(serverUrl.toLowerCase().startsWith("http://") || serverUrl.toLowerCase().startsWith("https://"))) {
					return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_INVALID_URL"), (byte)1));
				}
				new URL(serverUrl);
			} 
			catch (java.net.MalformedURLException me) {
				return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_INVALID_URL"), (byte)1));
			} 

			// If we have a user name and a password, see if they match
			if ( uid != null && pwd != null && !uid.trim().isEmpty()) {
				// Connect with the server and see if we can authenticate the user
				Map<String, String> parameters = new HashMap<>();
				parameters.put("operation", "version");
				parameters.put("uid", uid.trim());
				parameters.put("pwd", pwd);
				try {
					parameters.put("t", new TextCodec().encrypt( ""+System.currentTimeMillis()));
				}
				catch (ClientException e) {
					LoggingFW.log(30000, this, "Unable to encrypt time when authenticating. Error: "+e.getMessage());
				}
				
				HttpClient poster = new HttpClient();
				String answer = poster.postForText(serverUrl, parameters);
				if ( answer!= null ) {
					DelimitedTokens tokens = new DelimitedTokens( answer, "|");
					// The first field must parse as an int. A non-numeric value is caught below as
					// an unexpected response, code 2.
					int version = Integer.parseInt( tokens.getToken(0).trim());
					// Any first field other than exactly 6 is reported as a version mismatch
					// before the auth field is looked at.
					if ( version != 6) {
						return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_VERSION_MISMATCH"), (byte)2));
					}
					if ( tokens.countTokens()>=2) {
						// A second field of "0" means the server rejected the credentials. A reply
						// with only one field passes as valid.
						if ( tokens.getToken(1).trim().equals("0")) {
							return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_AUTH_FAILED"), (byte)3));
						}
					}
				} else {
					return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"), (byte)2));
				}
			} else {
				SyncriServerClient cUtils = new SyncriServerClient();
				// serverUrl already ends in /app at this point, and fetchBuildNumber applies
				// toAppUrl to it again.
				int answer = cUtils.fetchBuildNumber( serverUrl);
				if ( answer == 0 ) {
					return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_INVALID_URL"), (byte)1));
				}
			}
		}
		catch (FileNotFoundException e) {
			return ( new ValidationResult( LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", serverUrl)+ " - HTTP Code: 404", (byte)2));
		}
		catch (IOException e) {
			return ( new ValidationResult( LocalizedManager.getInstance().getPatternMessage("ERROR_UNABLE_TO_CONNECT_TO_SERVER", serverUrl) + " - "+ e.getMessage(), (byte)2));
		}
		catch (NumberFormatException e) {
			return ( new ValidationResult( LocalizedManager.getInstance().getMessage("ERROR_UNEXPECTED_RESP_FROM_SERVER"), (byte)2));
		}
		
		// null means the URL, and the credentials if given, were accepted. Otherwise code is 1 for
		// an invalid URL, 2 for connection or reply problems, and 3 for failed authentication.
		return ( null );
	}

	//**************************************************************************************************************
	// PRIVATE METHODS HERE **************************************************************************************
	//**************************************************************************************************************

	/**
	 * Parses data returned from the local service for access detail for a folder
	 * 
	 * Input: 
	 * count | Username
	 * 
	 * @param answer
	 * @param userName 
	 * @return the file count or a negative number in case of an error  
	 * @throws IOException 
	 */
	private int parseAccessResult( String answer, StringBuffer userName) throws IOException 
	{
	 	LineNumberReader reader = new LineNumberReader( new StringReader(answer));
	    String oneLine;
	    String lastLine = null;
	    String buildNumberText = "Build number: ";
	    while (true)
	    {
	    	oneLine = reader.readLine();
	    	if ( oneLine == null ) {
	    		break;
	    	}
	    	oneLine = oneLine.trim();
	    	if (  oneLine.startsWith(buildNumberText) ) {
	    		int buildNumber = Integer.parseInt( oneLine.substring( buildNumberText.length()) );
	    		// Any "Build number: N" line with N below 827 ends parsing at once with -101,
	    		// whatever follows.
	    		if ( buildNumber < 827 ) {
	    			return ( -101 );  // -101: Service build is outdated.
	    		}
	    	}
	    	if ( ! oneLine.isEmpty() ) {
	    		// Only the last non-blank line is parsed, as "count|user name". A non-numeric
	    		// count gives -102.
	    		lastLine = oneLine; 
	    	} 
	    }
	    try {
	    	DelimitedTokens tokens = new DelimitedTokens( lastLine, "|");
	    	userName.append(tokens.getToken(1));
	    	return ( Integer.parseInt( tokens.getToken(0)));
	    }
	    catch (NumberFormatException e1) {
	    	return (-102); // -102: Cannot parse response
	    }
	}
	
	/**
	 * Parse information regarding access and ownership of the file.
	 * 
	 * @param answer
	 * @return
	 * @throws IOException 
	 */
	private int parsePermissionResult(String answer, File candidate, StringBuffer reasonBuffer) throws IOException
	{
	 	LineNumberReader reader = new LineNumberReader( new StringReader(answer));
	    String oneLine;
	    String lastLine = null;
	    String buildNumberText = "Build number: ";
	    while (true)
	    {
	    	oneLine = reader.readLine();
	    	if ( oneLine == null ) {
	    		break;
	    	}
	    	oneLine = oneLine.trim();
	    	if (  oneLine.startsWith(buildNumberText) ) {
	    		int buildNumber = Integer.parseInt( oneLine.substring( buildNumberText.length()) );
	    		if ( buildNumber < 827 ) {
	    			return ( -101 );  // -101: Service build is outdated.
	    		}
	    	}
	    	if ( ! oneLine.isEmpty() ) {
	    		lastLine = oneLine; 
	    	} 
	    }
	    try {
	    	// The last non-blank line must hold "code|user|reason". Only code -1 fills
	    	// reasonBuffer and is logged.
	    	DelimitedTokens tokens = new DelimitedTokens( lastLine, "|");
	    	String userName = tokens.getToken(1);
	    	String reason = tokens.getToken(2); 
	    	int code = Integer.parseInt( tokens.getToken(0));
	    	if ( code == -1 ) {
		    	if ( reason.indexOf(candidate.getAbsolutePath()) >= 0 ) {
		    		// The path is cut from the reason because the log line and the caller's
		    		// message already name the file.
		    		reason = CommonUtils.replaceFirst(reason, candidate.getAbsolutePath(), ""); // Remove the file name from the error. It is already printed.
		    	}
		    	reasonBuffer.append(reason);
	    		LoggingFW.log(40000, this, "File "+ candidate+" is inaccessible by user: "+userName+". Error: " + reason);
	    	}
	    	return ( code);
	    }
	    catch (NumberFormatException e1) {
	    	return (-102); // -102: Cannot parse response
	    }
	}

	/**
	 * Clears the RWP bait files from every included folder of the profile.
	 *  
	 * @param theProfile
	 * @param saveProfile - True if profile needs to be saved back.
	 * @param recreateFiles - Reverse RWP. Recreate the bait files instead of removing them.
	 * 			Recreating is done only if files have been previously deleted.
	 * @return
	 */
	public boolean clearRwp(ClientProfile2 theProfile, boolean saveProfile, boolean recreateFiles)
	{
		if ( theProfile == null || !theProfile.isValid()) {
			return ( false );
		}
		FileMetaInfo holder = theProfile.buildRansomwareInfo();
		// A null or inactive holder means there is nothing to clear. It returns true without
		// touching or saving the profile.
		if ( holder == null || holder.status != FileMetaInfo.Status.active ) {
			LoggingFW.log(20000, this, "User wanted to reset RWP but holder is "+ (holder == null ? " null" : " not active"));
			return ( true );
		}
		
		// Remove markers from every included folder
		List<BackupSelectionEntry> includedObjects = theProfile.getIncludedObjects();
		int count = 0;
		for ( BackupSelectionEntry oneFolder: includedObjects) {
			// Entries created for plugins never receive bait files, so they are skipped.
			if ( oneFolder.isForPlugins()) {
				// Skip entries created for plugins.
				continue;
			}
			
			File includedPath = new File( oneFolder.getIncludedFileName());
			if ( includedPath.isDirectory()) {
				File candidate = new File(includedPath, holder.name);
				if ( recreateFiles ) {
					// Note the name in holder is the one we used for bait files.
					if ( ! candidate.exists() && holder.lastModified > 0 ) {
						File baitFile = holder.findBaitFile(theProfile.getPreferredServer());
						if ( baitFile != null) {
							FileOperations fio = FileMover.getFileOperations();
							fio.copyFile( baitFile, candidate);
							candidate.setLastModified(holder.lastModified);
							fio.grantAccess(candidate, "Everyone");
						}
					}
				} else {
					boolean rv;
					if ( candidate.exists()) {
						if ( (rv = candidate.delete())) {
							LoggingFW.log(20000, this, "Successfully remove "+candidate+" as part of RWP");
						} else {
							LoggingFW.log(30000, this, "Unable to remove "+candidate+". Wanted to reset RWP");
						}
						if ( rv ) {
							// Only successful deletions are counted. Recreated files are not
							// counted.
							count++;
						}
					} else {
						LoggingFW.log(20000, this, "Wanted to remove "+candidate+". The file was already missing");
					}
				}
			}
		}

		if ( saveProfile) {
			// The state is reset after the loop in both modes, including when files were
			// recreated.
			theProfile.setRansomwareState( 0 );
			theProfile.setRansomwareFileMeta(""); // Recording state after we have finished processing
			theProfile.save( false );
			LoggingFW.log(20000, this, "Successfully cleared RWP. Total deleted files: "+count);
		} else {
			LoggingFW.log(20000, this, "Successfully cleared RWP. Total deleted files: "+count + ". Saving not required");
		}
		
		return ( true);
	}

	public boolean sendDynamicStatus(String serverUrl, String login, String pwd, String profileName, String serverPath, int jobNumber, boolean isDynamic, boolean encrypted) 
	{
		serverUrl = toAppUrl(serverUrl);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation",  "cu");
		parameters.put("uid", login);
		parameters.put("pn", profileName);
		parameters.put("pwd", pwd);
		parameters.put("st", "nsp");
		parameters.put("spath", serverPath);
		parameters.put("encted", ""+encrypted);
		parameters.put("jn", ""+jobNumber);
		parameters.put("shrd", isDynamic ? "1" : "0");
		String macHostName;
		
		macHostName = HostInfo.getHostName2();
		// A missing host name is sent as a fixed marker, so the mhn field is never empty.
		if ( macHostName == null || macHostName.isEmpty()) {
			parameters.put("mhn", "no-hostname-found");
		} else {
			parameters.put("mhn", macHostName);
		}
		
		HttpClient poster = new HttpClient();
		try {
			String results = poster.postWithCharsetTimeout(serverUrl, parameters, "UTF-8", 15000);
			// Only "001" after trimming means the server accepted the status.
			return ( results.trim().equals("001") );
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send dynamic status for TLF. "+ e.getClass().getName()+ ": "+e.getMessage());
		}
		return ( false );
	}	
	
	/**
	 * Sends email via the server.
	 * 
	 * @param serverUrl
	 * @param uid
	 * @param pwd
	 * @param subject
	 * @param body
	 * @param isHtml
	 * @return
	 */
	public boolean sendEmailSimple(String serverUrl, String uid, String pwd, String recipients, String subject, String body, boolean isHtml, boolean bodyIsBase64)
	{
		return (sendEmail(serverUrl, uid, pwd, recipients, subject, body, null, null, isHtml, bodyIsBase64));
	}
	
	/**
	 * Sends email via the server. If the server cannot be reached and web SMTP is enabled for it, the email
	 * is sent using the web based emailer.
	 * 
	 * @param serverUrl
	 * @param uid
	 * @param pwd
	 * @param subject
	 * @param body
	 * @param attachment
	 * @param attachmentFileName name to use for the attached file. Only sent along with an attachment.
	 * @param isHtml
	 * @return
	 */
	public boolean sendEmail(String serverUrl, String uid, String pwd, String recipients, String subject, String body, String attachment, String attachmentFileName, boolean isHtml, boolean bodyIsBase64)
	{
		String expectedOperation = "app?operation=usps";
		// A URL that already contains the usps operation is used as is. Any other URL is rebuilt
		// from its origin.
		if ( !serverUrl.contains( expectedOperation)) {
			serverUrl = buildOperationUrl(serverUrl, "usps");
		}
		Map<String, String> parameters = new HashMap<>(5);
		parameters.put("uid", uid);
		parameters.put("pwd", pwd);
		parameters.put("subject", subject);
		
		if ( attachment != null && attachment.length() > 0) {
			parameters.put("at", attachment);
			parameters.put("atfn", attachmentFileName);
		}
		if ( isHtml) {
			parameters.put("html", "true");
		}
		if ( bodyIsBase64 ) {
			parameters.put("ib64", "1");
		}
		// Bodies over 8388608 characters (8 × 1024 × 1024) are cut to that length and a localized
		// truncation note is appended. The limit counts chars, not bytes.
		if ( body.length() > 8388608L ) {
			parameters.put("body", body.substring(0, 8388608) + "\r\n" + LocalizedManager.getInstance().getMessage("LM_DATA_TRUNCATED"));
		} else {
			parameters.put("body", body);
		}
		if ( recipients != null && recipients.length() > 0) {
			parameters.put("rc", recipients);
		}
		
		String answer = null;
		try {
			HttpClient poster = new HttpClient();
			answer = poster.postForText(serverUrl, parameters);
		}
		catch (IOException e) {
			ServerSettings serverInfo = null;
			try {
				// Web SMTP settings are looked up by the base URL. The fallback runs only on an
				// IOException, never on an error reply from the server.
				serverInfo = ServerSignatureStore.getInstance().getConnectionInfo( CommonUtils.baseUrl( serverUrl )); // Server origin is the key 
			}
			catch (MalformedURLException e1) {
				LoggingFW.log(30000, this, ClientContext.getInstance().getLogPrefix() + "Unable to parse "+serverUrl+". Cannot send email containing report.");
			}
			// We have been unable to connect to the server. Here is where we call the web based emailer.
			if ( serverInfo != null && serverInfo.getUseWebSmtp()) {
				String wmTo = recipients != null && recipients.length() > 0 ? recipients : uid; // if 'to' is explicitly defined use that otherwise send to the user
				// The web path gets no attachment and always passes false for its last argument,
				// whatever isHtml says.
				if ( new WebEmailSender().sendEmailViaWeb( serverUrl, wmTo, subject, body, false) ) {
					answer =  "ok";
				} else {
					answer = "Unable to contact server to send email. " + e.getMessage();
				}
			} else {
				answer =  "Unable to send email. "+e.getMessage() + ". WebSmtp is disabled.";
			}
		}
		if ( answer == null) {
			LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + "Unable to send email. Server returned null");
		} else {
			// Only "ok", ignoring case and surrounding whitespace, counts as sent. Any other text
			// is logged and false is returned.
			if ( answer.trim().equalsIgnoreCase("ok")) {
				LoggingFW.log(20000, this, ClientContext.getInstance().getLogPrefix() + "Email sent to server.");
				return ( true );
			} else {
				LoggingFW.log(40000, this, ClientContext.getInstance().getLogPrefix() + answer);						
			}
		}
		return ( false );
	}
	
	public boolean sendNextRunInfo(String serverUrl, String login, String profileName, long lastRun, long nextRun) throws IOException
	{
		serverUrl = toAppUrl(serverUrl);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "nri");
		parameters.put("hn", ClientProfile.getInstance().getMacHostName());
		parameters.put("u", login);
		parameters.put("pn", profileName);
		parameters.put("lret", ""+lastRun);
		parameters.put("nr", ""+nextRun);
		parameters.put("cid", ClientProfile.getInstance().getClientId());
		
		HttpClient poster = new HttpClient();
		byte[] fileListBytes = poster.postForBytes(serverUrl, parameters, 60000);
		String answer = new String( fileListBytes , "UTF-8");
		LoggingFW.log(10000, "ClientUtilities", "Result for NRI: " + answer);
		// Only "ok", ignoring case, is success. Other replies are logged and return false.
		if ( answer.trim().equalsIgnoreCase("ok")) {
			return ( true );
		}
		LoggingFW.log(10000, "ClientUtilities", "Unable to send NextRunInfo request to server. "+ answer.trim() );
		return ( false );
	}
}
