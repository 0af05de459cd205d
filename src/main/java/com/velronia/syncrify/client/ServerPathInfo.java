package com.velronia.syncrify.client;

/**
 * Holds a source path, the matching target path and the id of the server it lives on. Setters are
 * protected, so only this package or subclasses fill it in.
 */
public class ServerPathInfo {
    /**
     * Server on which the path exists. -1 means there is no such server.
     */
    private int serverId = -1;

    /**
     * Target path on the server.
     */
    private String targetPath;

    /**
     * Source path.
     */
    private String sourcePath;


    /**
     * @return the server id, or -1 if none is set
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * @return the target path
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * @return the source path
     */
    public String getSourcePath() {
        return sourcePath;
    }


    /**
     * @return True if there is any server associated with this
     * path.
     */
    public boolean hasServerId( ){
        // Any value other than -1, including 0 and other negatives, counts as having a server.
        if ( serverId != -1 ){
            return true;
        }
        return false;
    }


    /**
     * @param serverId the serverId to set
     */
    protected void setServerId(int serverId) {
        this.serverId = serverId;
    }


    /**
     * @param targetPath the targetPath to set
     */
    protected void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }


    /**
     * @param sourcePath the sourcePath to set
     */
    protected void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }
}
