/*
 * Holds the MySQL plugin's connection and backup settings on top of PluginConfig. The host name
 * and port getters substitute and store defaults, "localhost" and 3306, for blank or non-positive
 * values. The database setting may hold a comma-separated list, which getDatabaseNames splits into
 * names.
 */
package com.velronia.syncrify.client.plugin.mysql;

import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.client.plugin.PluginConfig;

import app.util.DelimitedTokens;

public class MySqlPluginParams extends PluginConfig {
	private String hostName;
	private String databaseName;
	private String fileLocation;
	private String userId;
	private String password; // Can be encrypted
	private int    port;
	
	private boolean autoRestore;
	/**
	 * Defaults to true, the same default readConfig uses when the element is missing.
	 */
	private boolean retainWorkFiles = true;

	public String getDatabaseName() {
		return databaseName;
	}
	/**
	 * Returns "mysql" when the name is null, blank, or has a comma after its first character. For
	 * example, "shop,crm" gives "mysql" and "shop" gives "shop".
	 */
	public String getValidDatabaseName() {
		return (databaseName == null || databaseName.trim().length() == 0 || databaseName.indexOf(',') > 0 ? "mysql" : databaseName);
	}
	
	/**
	 * Splits the database setting on commas and trims each entry, so "shop, crm" gives [shop,
	 * crm].
	 */
	public List<String> getDatabaseNames () {
		DelimitedTokens tk = new DelimitedTokens(getDatabaseName(), ',', false);
		List<String> list = tk.getTokens();
		List<String> cleanedList = new ArrayList<String> (list.size());
		for (String s : list) {
			cleanedList.add(s.trim());
		}
		return cleanedList;
	}
	public String getFileLocation() {
		return fileLocation;
	}
	public String getHostName() {
		if (hostName == null || hostName.trim().length() == 0)
			hostName = "localhost";
		return hostName;
	}
	/**
	 * Non-positive ports, including the unset 0, become 3306 and are written back to the field.
	 */
	public int getPort() {
		if (port <= 0)
			port = 3306;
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
	public void setPort(int port) {
		this.port = port;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setRetainWorkFiles(boolean retainWorkFiles) {
		this.retainWorkFiles = retainWorkFiles;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
