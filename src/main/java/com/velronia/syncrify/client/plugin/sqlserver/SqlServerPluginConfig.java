package com.velronia.syncrify.client.plugin.sqlserver;

import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.client.plugin.PluginConfig;

import app.util.DelimitedTokens;

/**
 * Settings for one SQL Server plugin. retainWorkFiles starts as true; the other flags start as
 * false.
 */
public class SqlServerPluginConfig extends PluginConfig {

	private boolean autoRestore;
	private String databaseName;
	private String fileLocation;
	private String hostName;
	private String instanceName;
	private int port;
	private String password;
	private boolean fullRecoveryMode;
	private String userId;
	private boolean retainWorkFiles;

	public SqlServerPluginConfig() {
		this.retainWorkFiles = true;
	}

	/**
	 * Returns database name. It will be a comma delimited list of databases when user has selected more than one database
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Returns target database name. This database is used to connect to the server. If the configuration has not defined
	 * a single database (none, or a comma delimited list), this function will return master
	 */
	public String getDatabaseNameOrMaster() {
		// Example: "sales" returns "sales", while "sales,hr", an empty value or null returns
		// "master".
		if (databaseName == null || databaseName.trim().length() == 0 || databaseName.indexOf(',') > 0) {
			return "master";
		}
		return databaseName;
	}

	/**
	 * Returns database name as list. Note, database name has been stored in config file as a CSV
	 */
	public List<String> getDatabaseNameList() {

		// Example: "sales, hr" gives ["sales", "hr"], with whitespace around each name trimmed.
		DelimitedTokens tokens = new DelimitedTokens(getDatabaseName(), ',', false);

		List<String> candidates = tokens.getTokens();
		List<String> answer = new ArrayList<String>(candidates.size());
		for (String oneCandidate : candidates) {
			answer.add(oneCandidate.trim());
		}
		return answer;
	}

	/**
	 * @return File Location refers to temporary directory used by backup and restore operations
	 */
	public String getFileLocation() {
		return fileLocation;
	}

	public String getHostName() {
		// A blank host is replaced by localhost and stored, so later reads and writeXml see
		// localhost.
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = "localhost";
		}
		return hostName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public int getPort() {
		// A port of 0 or below is replaced by 1433 and stored, so it is also written back as 1433.
		if (port <= 0) {
			port = 1433;
		}
		return port;
	}

	public String getPassword() {
		return password;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isAutoRestore() {
		return autoRestore;
	}

	/**
	 * Indicates whether the work files should be retained.
	 * @return  True indicates do not delete, false indicates delete 
	 */
	public boolean isRetainWorkFiles() {
		return retainWorkFiles;
	}

	public void setAutoRestore(boolean autoRestore) {
		this.autoRestore = autoRestore;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPassword(String pwd) {
		password = pwd;
	}

	public void setRetainWorkFiles(boolean retainWorkFiles) {
		this.retainWorkFiles = retainWorkFiles;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public boolean isFullRecoveryMode() {
		return fullRecoveryMode;
	}

	public void setFullRecoveryMode(boolean fullRecoveryMode) {
		this.fullRecoveryMode = fullRecoveryMode;
	}
}
