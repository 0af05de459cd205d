package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.Md5Cache;

import java.io.File;

import app.util.CommonUtils;

/**
 * This class is used for transmitting a file name and other information about it.
 */
public abstract class FileMetaJob extends ProtocolMessage {

	protected String userId, password, relativePath, serverPath,
						profileName, md5;
	protected long lastModified, size;

	/**
	 * The counter is shared by all instances and changed only while holding mutexLock.
	 */
	protected static long uniqueCounter = 0;
	private static String mutexLock="mutex";

	/**
	 * Populates the relative path, server path, date, size and MD5 signature of a file.
	 */
	public void populate(String parentFolder, File rootClientFolder, File clientFile, File actualFile, boolean readMD5) {
		// Without a root folder, only the file's name is used as the relative path.
		if (rootClientFolder == null){
			relativePath = clientFile.getName();
		} else if (CommonUtils.isRootDir(rootClientFolder)){
			/* The root of a drive already ends with a separator */
			relativePath = clientFile.getAbsolutePath().substring(rootClientFolder.getAbsolutePath().length());
		} else if (rootClientFolder.equals(clientFile) || isVersionedCopy(rootClientFolder, clientFile) ){
			// A file that equals the root, or is a versioned copy of it, gets just its name, since
			// cutting the root prefix would leave nothing.
			relativePath = clientFile.getName();
		} else {
			// For example, root /data and file /data/a/b.txt give "a/b.txt".
			relativePath = clientFile.getAbsolutePath().substring(rootClientFolder.getAbsolutePath().length()+1); // Skip the separator
		}
		
		if (parentFolder == null){
		    this.serverPath = getFolderLabel(rootClientFolder, clientFile);
		} else {
	        this.serverPath = parentFolder; 
		}
		
		if (clientFile.exists()) {
			lastModified = clientFile.lastModified();
		} else {
			lastModified = System.currentTimeMillis();
		}
		
		// A date of zero or less is replaced by the current time and also written back to the
		// file.
		if (lastModified <= 0){
			lastModified = System.currentTimeMillis();
			clientFile.setLastModified(lastModified);
			LoggingFW.log(30000, this, "File: " + clientFile.getAbsolutePath() + " had an invalid date. Will assign the current date to the file.");
		}
		
		// The size comes from actualFile, which may be a different file than clientFile.
		size = actualFile.length();

		if (readMD5) {
		    Md5Cache fMeta = new Md5Cache();
			md5 = fMeta.computeMd5(actualFile);
		} else {
			// This marker makes hasMd5 report no signature.
			md5 = "NO_MD5_REQUIRED";
		}
		// A null result from computeMd5 becomes an empty string, so md5 is never null after
		// populate.
		if (md5 == null){
			md5 = "";
		}
		
		assignSyncToken();
	}

    /**
     * Assigns a unique sync token based on the current time and a counter.
     */
    protected void assignSyncToken() {
        synchronized (mutexLock){
            // For example, time 1000 with counter 5 gives 1005, and a second call in the same
            // millisecond gives 1006.
            syncToken = System.currentTimeMillis() + uniqueCounter; // Provides a unique number unless system clock is reset.
            uniqueCounter += 1;
        }
    }

    public String getMd5() {
        return md5;
    }
	
	/**
	 * Checks whether clientFile is a versioned copy (verNN_name) of configFolder.
	 */
	private boolean isVersionedCopy(File configFolder, File clientFile){
	    // A directory root cannot have versioned copies; only a file root can.
	    if (configFolder.isDirectory()){
	        return false;
	    }
        String name = clientFile.getName();
        // For example, "ver01_report.txt" in the same folder is a versioned copy of "report.txt".
        if (name.startsWith("ver") && name.indexOf('_')>0){
            int i = name.indexOf('_');
            File possibleMainFile = new File(clientFile.getParent(), name.substring(i+1));
            if (possibleMainFile.equals(configFolder)){
                return true;
            }
        }
	    return false;
	}
	
	/**
	 * Returns false if the md5 signature is empty or was not required.
	 * @return
	 */
	public boolean hasMd5(){
		if (md5!=null && !md5.isEmpty() && !md5.equals("NO_MD5_REQUIRED")){
			return true;
		} else {
			return false;
		}
	}
	
	/**
     * @param md5Signature
     */
	public void setMd5(String md5Signature){
		md5 = md5Signature;
	}
	
    /**
     * @param password The password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * @param profileName The profileName to set.
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    
	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
}
