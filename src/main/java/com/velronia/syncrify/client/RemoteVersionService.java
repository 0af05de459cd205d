package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ServerVersionFile;
import com.velronia.syncrify.client.CacheCapacityException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the versions of a backed up file from the remote server and
 * asks the server to download or clean up a given version.
 */ 
public class RemoteVersionService {
	
	/**
	 * All fields are filled through the setters. fetchVersions does nothing until setValid(true)
	 * is called.
	 */
	private String profileName; 
	private String uid; 
	private String pwd; 
	private String relativeFilePath;
	private String topLevelPath;
	private String serverUrl; 
	private String serverPath;
	private boolean valid;
	
	public boolean cleanupVersion(int versionToCleanup) throws IOException{
		return sendVersionOperation("cleanup", versionToCleanup);
	}

	/**
	 * Returns the latest version whose time, adjusted by the time zone
	 * difference, is not after the given time.
	 * 
	 * @return the matching version or null if there is none
	 */
	public ServerVersionFile findVersionBefore(long time, List<ServerVersionFile> versions, int timeZoneDiff){
		
		ServerVersionFile returnValue = null;
		
		// Find the version that is closest to the date but not after it
		for( int i = 0; i < versions.size(); i++ ){
			if( (returnValue == null) &&
				(versions.get(i).getTimeWithOffset(timeZoneDiff) <= time) 
			){
				returnValue = versions.get(i);
				continue;
			}
			// Keep the latest one
			if( (returnValue != null) &&
				(versions.get(i).getTimeWithOffset(timeZoneDiff) <= time) &&
				(versions.get(i).getTimeWithOffset(timeZoneDiff) > returnValue.getTimeWithOffset(timeZoneDiff)) 
			){
				returnValue = versions.get(i);
			}
		}
		return returnValue; 
	}

	/**
	 * Fetches the versions of the file from the server.
	 * 
	 * @param includeCurrentVersion If set to true, the current version (version number -1) is included in the return list. 
	 * @return List of all the versions of a given file, or null if this service is not valid or the server returned nothing
	 */
	public List<ServerVersionFile> fetchVersions(boolean includeCurrentVersion) throws IOException{

		
		if( !valid ){
			return null;
		}
		
		Map<String, String> formElements = new HashMap<String, String>();
		// The key joins profile and path with '$'. Example: profile "Docs" and path "a/b.txt" give
		// "Docs$a/b.txt".
		formElements.put("fn", buildFileKey());
		formElements.put("uid", uid);
		formElements.put("pwd", pwd);
		
		SyncriServerClient serverConn = new SyncriServerClient();
		String url = serverConn.buildOperationUrl(serverUrl, "over");
		String urlData = new app.net2.HttpClient().postForText(url, formElements);

		if( urlData == null ){
			LoggingFW.log(40000, this, "A null was returned when trying to fetch versions");
			return null;
		}
		
		urlData = urlData.trim();
		List<ServerVersionFile> fileVersions = new ArrayList<ServerVersionFile>();

		// An empty list means the server has no versions. null means the service is not valid or
		// the call failed.
		if( urlData.equals("NO_VERSION_AVAILABLE") ){
			return fileVersions;
		}

		LineNumberReader reader = new LineNumberReader(new StringReader(urlData));
		String line = "";
		try {
			
			while((line = reader.readLine()) != null){
				
				ServerVersionFile oneFile = new ServerVersionFile(line);
				// Version -1 is the current file, kept only on request.
				if( oneFile.getVersionNumber() == -1 ){
					if( includeCurrentVersion ){
						fileVersions.add(oneFile);
					}
					continue;
				}
				fileVersions.add(oneFile);
			}

		} catch (IOException e) {
		} catch (CacheCapacityException e) {
			// A line the ServerVersionFile constructor rejects stops parsing, and the versions
			// read so far are returned.
			LoggingFW.log(40000, this, "Server returned an invalid reponse for operation 'over'. Data = " + urlData );
			return fileVersions;
		}
		return fileVersions;
	}

	private String buildFileKey(){
		return profileName + "$" + relativeFilePath;
	}
	
	public String getRelativePath() {
		return relativeFilePath;
	}

	public String getServerPath() {
		return serverPath;
	}
	
	public String getTopLevelFolder() {
		return topLevelPath;
	}

	public boolean downloadVersion(int versionToDownload) throws IOException{
		return sendVersionOperation("dn", versionToDownload);
	}

	/**
	 * Uses the same "over" operation as fetchVersions, with vn and st added. It succeeds only when
	 * the trimmed reply equals "ok", ignoring case.
	 */
	private boolean sendVersionOperation(String subType, int versionNumber) throws IOException{
		Map<String, String> formElements = new HashMap<String, String>();
		formElements.put("fn", buildFileKey());
		formElements.put("uid", uid);
		formElements.put("pwd", pwd);
		formElements.put("vn", versionNumber + ""); 
		formElements.put("st", subType);

		SyncriServerClient serverConn = new SyncriServerClient();
		String url = serverConn.buildOperationUrl(serverUrl, "over");
		String urlData = new app.net2.HttpClient().postForText(url, formElements);

		if( urlData == null ){
			LoggingFW.log(40000, this, "A null returned by PostURLAsAstring. URL = " + url);
			return false;
		}

		urlData = urlData.trim();

		if( urlData.equalsIgnoreCase("ok") ){
			return true;
		}

		LoggingFW.log(40000, this, "Unable to rebuild file on the server. Error: " + urlData);

		return false;

	}
	
	
	public void setProfileName(String profileName){
		this.profileName = profileName;
	}
	
	public void setPassword(String pwd){
		this.pwd = pwd;
	}

	public void setRelativePath(String value){
		this.relativeFilePath = value;
	}

	public void setServerPath(String value){
		this.serverPath = value;
	}

	public void setServerUrl(String value){
		this.serverUrl = value;
	}

	public void setTopLevelFolder(String value){
		this.topLevelPath = value;
	}

	public void setUid(String value){
		this.uid = value;
	}	
	
	public void setValid(boolean value){
		this.valid = value;
	}
}
