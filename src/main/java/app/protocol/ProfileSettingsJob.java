package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import web.BuildInfo;
import com.velronia.syncrify.client.ClientException;

/**
 * Carries a profile's user, password, remote server path and folder paths.
 */
public class ProfileSettingsJob extends ProtocolMessage {

	private String userId;
	private String password;
	private String profileName;
	private String remoteServerPath;
    private String relativeFolderPath;
	private int options;

    private String oldRelativeFolderPath;
    
	public ProfileSettingsJob(int jobNumber, long syncToken) {
		// The sync token argument is ignored and 0 is used.
		super(jobNumber, 0);
		// The build number is taken from this installation, not from the peer.
		buildNumber = BuildInfo.getInstance().getBuildNumber();
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 34;
	}

	@Override
	protected void readBody(InputStream is) throws ClientException, IOException {
		// The read order must match writeBody: the old folder path comes before the new one, and
		// options come last.
		userId = readString(is, 1048576);
		password = readString(is, 1048576);
		profileName = readString(is, 1048576);
		remoteServerPath = readString(is, 1048576);
        oldRelativeFolderPath = readString(is, 1048576);
        relativeFolderPath = readString(is, 1048576);
        // Options are an int, read after both folder paths.
        options = readInt(is);
	}

	@Override
	protected void processData(String data){
		
	}

	/**
	 * @param relativeFolderPath
	 *            The relativeFolderPath to set.
	 */
	public void setRelativeFolderPath(String relativeFolderPath) {
		this.relativeFolderPath = relativeFolderPath;
	}
	
	
	/**
	 * @param oldRelativeFolderPath
	 *            The oldRelativeFolderPath to set.
	 */
    public void setOldRelativeFolderPath(String oldRelativeFolderPath) {
        this.oldRelativeFolderPath = oldRelativeFolderPath;
    }

	/**
	 * @param password
	 *            The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param profileName
	 *            The profileName to set.
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/**
	 * @param remoteServerPath
	 *            The remoteServerPath to set.
	 */
	public void setRemoteServerPath(String remoteServerPath) {
		this.remoteServerPath = remoteServerPath;
	}

	/**
	 * @param options
	 *            The options to set.
	 */
	public void setOptions(int options) {
		this.options = options;
	}

	/**
	 * @param userId
	 *            The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
        writeString(os, userId);
        writeString(os, password);
        writeString(os, profileName);
        writeString(os, remoteServerPath);
        writeString(os, oldRelativeFolderPath);
        writeString(os, relativeFolderPath);
        writeInt(os, options);
	}
	
}
