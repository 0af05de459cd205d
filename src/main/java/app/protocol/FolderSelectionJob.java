package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

/**
 * Carries the folder selection of a profile.
 */
public class FolderSelectionJob extends ProtocolMessage {

	private String userId, password, 
				   profileName, selectionFilter, remoteServerPath, topLevelPath, relativeFolderPath;
	/**
	 * buildNumber2 controls writing, while the inherited buildNumber controls reading.
	 */
	private int topLevelFolderIndex, buildNumber2=0;
	private long lastModifiedDate;

	public FolderSelectionJob(int jobNum, long protocolNum){
		// The second argument is ignored; the sync token is always 0.
		super(jobNum, 0);
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 27;
	}

	@Override
	protected void readBody(InputStream is) throws ClientException, IOException {
		userId = readString(is, 1048576);
		password = readString(is, 1048576);
		profileName = readString(is, 1048576);
		selectionFilter = readString(is, 1048576);
		remoteServerPath = readString(is, 1048576);
        topLevelPath = readString(is, 1048576);
		relativeFolderPath = readString(is, 1048576);
        // The date is present only from build 779 on. Reading it from an older peer would take
        // bytes belonging to what follows.
        if (buildNumber >= 779){
            lastModifiedDate = readLong(is);    
        }
	}
	
	/**
     * Sets the server's build number, which decides whether the last modified date is written.
     */
    public void setServerBuild(int buildNumberOfTheServer){
        // This defaults to 0, so the date is not written unless a build of 779 or higher is set.
        buildNumber2 = buildNumberOfTheServer;
    }

    public void setTopLevelFolderIndex(int currentTopLevelFolder){
		topLevelFolderIndex = currentTopLevelFolder;
	}

	@Override
	protected void processData(String stringData){
	}
	
	public void setLastModifiedDate(long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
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
	 * @param relativeFolderPath The relativeFolderPath to set.
	 */
    public void setRelativeFolderPath(String relativeFolderPath) {
        this.relativeFolderPath = relativeFolderPath;
    }
	
	/**
	 * @param remoteServerPath The remoteServerPath to set.
	 */
	public void setRemoteServerPath(String remoteServerPath) {
        this.remoteServerPath = remoteServerPath;
    }
	
	/**
	 * @param selectionFilter The selectionFilter to set.
	 */
	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}
	
	/**
     * @param topLevelPath The topLevelPath to set.
     */
    public void setTopLevelPath(String topLevelPath) {
        this.topLevelPath = topLevelPath;
    }

	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Override
	protected void writeBody(OutputStream os) throws IOException {
	    // The write order must match readBody on the other side.
	    writeString(os, userId);
        writeString(os, password);
        writeString(os, profileName);
        writeString(os, selectionFilter);
        writeString(os, remoteServerPath);
        writeString(os, topLevelPath);
		writeString(os, relativeFolderPath);
        // This must mirror the build check in readBody, or the reader's stream falls out of step.
        if (buildNumber2 >= 779){
            writeLong(os, lastModifiedDate);
        }
	}
}
