package com.velronia.syncrify.client.web.fe.server;

import com.velronia.syncrify.client.web.fe.shared.ExcludedFileHolderFE;
import com.velronia.syncrify.client.web.fe.shared.FileFolderPath;
import com.velronia.syncrify.client.web.fe.shared.ScfeConfigHolder;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;
import com.velronia.syncrify.client.web.fe.shared.TLFPath;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * What the web front end (file explorer) asks of the client. The client side executable supplies the actual
 * provider (ActualSyncClient), which SyncClientAjaxManager serves.
 */
public abstract class DefaultSyncClient {

	public abstract String addPlugin(HttpServletRequest req, int pluginIndex);

	public abstract boolean addTopLevelFolder(HttpServletRequest req, String tlfPath) throws ScfeException;

	public abstract String deleteCurrentProfile(HttpServletRequest req) throws ScfeException;

	public abstract ScfeConfigHolder getConfig(HttpServletRequest req);

	public abstract List<FileFolderPath> getDeeperFileFolders(HttpServletRequest req, String tlfPath, String deeperPath);

	public abstract List<ExcludedFileHolderFE> getExcludedFileHolders(HttpServletRequest req, String tlfPath) throws ScfeException;

	public abstract String getFolderSummary(HttpServletRequest req, String tlfPath, String deeperPath, boolean itsAFile);

	public abstract String getPluginSummary(HttpServletRequest req, String pluginName);

	public abstract String getSelectionFilter(HttpServletRequest req, String tlfPath) throws ScfeException;

	public abstract void setSelectionFilter(HttpServletRequest req, String tlfPath, String selStr) throws ScfeException;

	public abstract List<TLFPath> getTopLevelFolders(HttpServletRequest req);

	public abstract void modifyExcludedObject(HttpServletRequest req, boolean checked, String tlfPath, String deeperPath) throws ScfeException;

	public abstract String modifyPlugin(HttpServletRequest req, String friendlyName);

	public abstract void removeExcludedObject(HttpServletRequest req, String serverPath, String deeperPath) throws ScfeException;

	public abstract void removeTLF(HttpServletRequest req, boolean removeFromServer, String tlfPath);

	public abstract String restorePlugin(HttpServletRequest req, String friendlyName);

	public abstract String restorePreviousVersion(HttpServletRequest req, String tlfPath, String deeperPath);

	public abstract String runBackup(HttpServletRequest req, boolean backup, String tlfPath, String deeperPath, boolean itsAFile) throws ScfeException;

	public abstract String runBlockDiff(HttpServletRequest req, String tlfPath, String deeperPath);

	public abstract String runFileDiffReport(HttpServletRequest req, String tlfPath, String deeperPath) throws ScfeException;

	protected abstract boolean isFileExcluded(HttpServletRequest req, String tlfPath, String parentPath, File oneFile);

	protected abstract boolean isFileIgnored(HttpServletRequest req, String tlfPath, String parentPath, File oneFile);

	protected abstract boolean isRequestFromLocalHost(HttpServletRequest req);

	protected abstract void logError(String header, Throwable t);
}
