package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupSelectionEntry;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import app.util.CommonUtils;

public abstract class SqlPluginBase {
	/**
	 * Returns the local source folder used for the backup holder.
	 */
	public abstract File getSourceFolder();
	
	/**
	 * Returns the name of the sub folder under the source folder that is used
	 * when the source folder is a directory.
	 */
	public abstract String getSubfolderName();
	
	public BackupSelectionEntry createHolder(){ 
		File candidate = getSourceFolder();
		// A source that is a file gets an empty subfolder name. A directory, or a path that does
		// not exist, gets getSubfolderName().
		BackupSelectionEntry oneHolder = new BackupSelectionEntry(candidate.getAbsolutePath(), 
										!candidate.isFile() ? getSubfolderName() : "" , getDisplayName() );
		oneHolder.setForPlugins(true);
		oneHolder.setSkipVss(true);
		return oneHolder;
	}

	public abstract String getDisplayName();
	
	protected boolean executeStatement(Connection dbConn, String sqlstr) throws SQLException {
		LoggingFW.log(10000, "SQLQueries", sqlstr) ;
		Statement stmt = dbConn.createStatement();
		stmt.execute(sqlstr);
		stmt.close();
		return true;
	}
	
	protected List<String[]> executeQuery( Connection dbConn, String sqlstr) throws SQLException {
		LoggingFW.log(10000, "SQLQueries", sqlstr) ; 
		Statement stmt = dbConn.createStatement();
		ResultSet rs = stmt.executeQuery(sqlstr);
		List<String[]> answer = CommonUtils.resultSetToRows(rs, 100);
		rs.close();
		stmt.close();
		return answer;
	}
	
	public class ScriptResult {
		/** Incremented for every statement executed, whether it failed or not */
		public int successCount;
		public int failureCount;
	}
	
	/**
	 * Runs a script split on "go" lines, counting executed and failed statements.
	 * Lines starting with "--" are skipped.
	 */
	protected ScriptResult runSchemaScript(Connection dbConn, File schemaFile)  {
		ScriptResult resultHolder = new ScriptResult();
 		try {
			LineNumberReader reader = new LineNumberReader(new FileReader(schemaFile));
			StringBuffer oneQuery = new StringBuffer();
			
			while(true) {
				String oneLine = reader.readLine();
				if (oneLine == null) {
					executeCounted( dbConn, resultHolder,  oneQuery.toString());
					break;
				}
				
				if (oneLine.trim().startsWith("--") ) {
					continue;
				} 
				else if (oneLine.trim().equalsIgnoreCase("go")) {
					executeCounted( dbConn, resultHolder, oneQuery.toString());
					oneQuery.setLength(0);
				} else {
					// Lines are joined with CRLF, so each batch keeps its line breaks.
					oneQuery.append(oneLine).append("\r\n");
				}
			}
			reader.close();
		} catch (IOException e) {
			// A read error ends the script with the counts gathered so far
		} 
		
		return resultHolder;
	}

	
	private void executeCounted(Connection dbConn, ScriptResult resultHolder, String oneQuery) {
		// Blank batches run nothing and count nothing. This covers two "go" lines in a row and a
		// file ending in "go".
		if (oneQuery.trim().length() <= 0) {
			return;
		}
		try {
			executeStatement( dbConn, oneQuery);
		} catch (SQLException e) {
			// A failed batch is logged and counted, and the script continues with the next batch.
			LoggingFW.log( 40000, this, "Error executing: " + oneQuery + " - " + e.getMessage());
			resultHolder.failureCount++;
		} finally {
			resultHolder.successCount++;
		}
	}
}
