package com.velronia.syncrify.client.plugin.mysql;

import java.io.File;

/**
 * A table, view, procedure, function or trigger of a MySQL database. Objects sort by creation time (routines and
 * triggers are given later times by the plugin) so that the schema script creates them in a working order.
 * Table data is dumped with SELECT ... INTO OUTFILE and loaded back with LOAD DATA INFILE, so the database server
 * must be able to reach the work folder.
 */
public class DbObject implements Comparable<DbObject> {
	/** 1 table, 2 view, 3 procedure, 4 function, 5 trigger */
	private int    type;
	private String name;
	/** 0 other, 1 InnoDB, 2 MyISAM */
	private int    engine;
	private long   createdTime;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setEngine(int engine) {
		this.engine = engine;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	/** The file under the given work folder that holds the data of this table */
	public File resolveDataFile(File workFolder) {
		return new File(workFolder, name + ".dat");
	}

	/** SQL that makes the server write the rows of this table to the data file; an old file is removed first when asked, as the server refuses to overwrite one */
	public String dumpScript(File dataFile, boolean removeExisting) {
		if (removeExisting && dataFile.exists()) dataFile.delete();
		return "SELECT * INTO OUTFILE '" + sqlPath(dataFile) + "' FROM `" + name + "`";
	}

	/** SQL that loads the rows of this table back from the data file (the schema script has just recreated it) */
	public String restoreScript(File dataFile) {
		return "LOAD DATA INFILE '" + sqlPath(dataFile) + "' INTO TABLE `" + name + "`";
	}

	private static String sqlPath(File f) {
		return f.getAbsolutePath().replace('\\', '/').replace("'", "\\'");
	}

	@Override
	public int compareTo(DbObject other) {
		int c = Long.compare(createdTime, other.createdTime);
		return c != 0 ? c : String.valueOf(name).compareTo(String.valueOf(other.name));
	}

	@Override
	public String toString() {
		return name;
	}
}
