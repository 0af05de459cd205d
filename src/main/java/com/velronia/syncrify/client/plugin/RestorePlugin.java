/*
 * Contract that a database plugin fulfils so the restore dialogs and transfer code can use it: it
 * builds a backup holder, exposes the local folders and files involved, reads and writes its
 * settings in an XML DOM, and runs setup before a transfer and teardown after it.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.BackupSelectionEntry;
import com.velronia.syncrify.client.BackupEventListener2;
import com.velronia.syncrify.client.ClientProfile2;

import java.io.File;
import java.io.FilenameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface RestorePlugin {

	/**
	 * Outcome passed to tearDownPlugin once a restore ends.
	 */
	public enum RestoreStatus {
		TDS_UNKNOW, TDS_SUCCESS, TDS_FAILURE ,TDS_SUCCESS_WITH_ERRORS;
	}

	BackupSelectionEntry createHolder();

	/**
	 * Returns a File object on local disk related to the given database name.
	 */
	public File getDatabaseFile(String param);

	public FilenameFilter getFileFilter() ;

	public File getSourceFolder() ;

	public String getSubfolderName();

	int getPluginType();
	
	String getPluginTypeName();

	String getRestoreMenuText();
	
	String getVersionLabel(boolean forEndUser);

	boolean isAvailable();

	/**
	 * Reads the plugin's settings from the DOM node list; writeConfig is its counterpart.
	 */
	boolean readConfig(Document domDoc, Node pluginList);

	boolean writeConfig(Document domDoc, Node item);

	void setRestoreMode(boolean restoreMode);

 	boolean setupPlugin(ClientProfile2 profile, int direction, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber );

 	boolean tearDownPlugin(int direction, RestoreStatus status, StringBuffer errorMessage, BackupEventListener2 viewer, int serversBuildNumber);


 }
