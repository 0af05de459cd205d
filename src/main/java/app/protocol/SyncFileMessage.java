/*
 * Carries one file-sync request as protocol message 35, with an empty header payload and all
 * content in the body. A sender fills the fields through the setters, including
 * setServerBuildNumber, before writeMessage. A receiver gets them from readBody, which readRequest
 * calls after setting buildNumber from the composite protocol number. The body holds seven
 * length-prefixed UTF-16 strings, followed by lastModified as a long for builds 1125 and later.
 */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;

public class SyncFileMessage extends ProtocolMessage {

    /**
     * Stays 0 after reading when the sender's build is below 1125.
     */
    private long lastModified;
    private String md5;
    private String profileName;
    private String remoteSourcePath;
    private String remoteTargetPath;
    private String sourceRelativePath;
    private String targetRelativePath;
    private String userId;
    /**
     * Build of the receiving side; left at 0, lastModified is not written.
     */
    private int serverBuildNumber = 0;
    
    public SyncFileMessage(int jNumber, long sToken) {
        super(jNumber, sToken);
    }
    
    @Override
    protected void processData(String payLoad) {
        // nothing to do
    }

    @Override
    public int getProtocolNumber() {
        return 35;
    }
    
    @Override
    protected String getPayload() {
        return "";
    }    

    @Override
    protected void readBody(InputStream in) throws ClientException, IOException {
        // The order must match writeBody exactly, since fields are untagged. The first five
        // strings are capped at 1024 bytes and the relative paths at 1048576; a longer length
        // makes readString throw a ClientException before reading content.
        userId = readString(in, 1024);
        profileName = readString(in, 1024);
        md5 = readString(in, 1024);
        remoteSourcePath =  readString(in, 1024);
        remoteTargetPath =  readString(in, 1024);
        sourceRelativePath =  readString(in, 1048576);
        targetRelativePath =  readString(in, 1048576);
        // Gated on the sender's build: 1124 reads seven strings only, while 1125 also reads the
        // long.
        if (buildNumber >= 1125) {
            lastModified =  readLong(in);
        }
    }

    public void setServerBuildNumber(int buildNumberOfTheServer) {
        this.serverBuildNumber = buildNumberOfTheServer; 
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
    
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setRemoteSourcePath(String remoteSourcePath) {
        this.remoteSourcePath = remoteSourcePath;
    }
    
    public void setRemoteTargetPath(String remoteTargetPath) {
        this.remoteTargetPath = remoteTargetPath;
    }

    public void setSourceRelativePath(String sourceRelativePath) {
        this.sourceRelativePath = sourceRelativePath;
    }

    public void setTargetRelativePath(String targetRelativePath) {
        this.targetRelativePath = targetRelativePath;
    }

    public void setUserId(String userToBeImpersonated) {
        this.userId = userToBeImpersonated;
    }
    
    @Override
    protected void writeBody(OutputStream out) throws IOException {
        writeString(out, userId);
        writeString(out, profileName);
        writeString(out, md5);
        writeString(out, remoteSourcePath);
        writeString(out, remoteTargetPath);
        writeString(out, sourceRelativePath);
        writeString(out, targetRelativePath);
        // Must agree with the receiver's buildNumber check, or the stream falls out of step.
        if (serverBuildNumber >= 1125) {
            writeLong(out, lastModified);
        }
    }
}
