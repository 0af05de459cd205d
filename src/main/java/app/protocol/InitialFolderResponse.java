/*
 * Sends the reply, message number 10, that lists file actions for one job's folder, and on the
 * receiving side reads that reply. writeBody writes a record count and then each entry. Entries
 * come from the in-memory list when the relational database is disabled, or else from ACTIVEFILES
 * rows keyed by job number and this instance's sequence number. Those rows are then deleted in a
 * finally block. readBody copies the counted entries into a temporary file. The pooled connection
 * is fetched lazily, shared by the count, query and delete, and handed back only in
 * deleteActiveFiles.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.JobDataHolder;

import com.velronia.syncrify.client.ClientException;

import app.db.pool.ConnectionPool;
import config.AppConfig;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import app.util.CommonUtils;
import app.util.TempFiles;

/**
 * This response is sent to the client, after the client sends list of files of a folder. 
 */
public class InitialFolderResponse extends ProtocolMessage{
	
	/**
	 * Counts instances created in this JVM; each instance copies the value as its sequence number,
	 * which scopes its ACTIVEFILES rows.
	 */
	private static int instanceCounter = 0;
	/**
	 * Entries sent when the relational database is disabled; 1000 is only the initial capacity.
	 */
	private List<SyncFileEntry> fileHolders = new ArrayList<SyncFileEntry>(1000);
	/**
	 * Obtained on first use by getConnection and reused by every later query until
	 * deleteActiveFiles returns it to the pool.
	 */
	private Connection connection = null;
	private int sequenceNumber = 0;
	private File fileListFile = null;
	/**
	 * Incremented once per entry read by readBody.
	 */
	private int recordCount = 0;
	
	public InitialFolderResponse(int jobNumber, long syncToken) {
		super(jobNumber, 0L);
		// The lock is an interned string literal, so all instances share one monitor for the
		// increment.
		synchronized ("FileHolderList") {
			instanceCounter++;
		}
		sequenceNumber = instanceCounter;
	}

	private void deleteActiveFiles(){
		if (! AppConfig.getInstance().isRdbmsEnabled()){
			return;
		}
		
		// Unlike the count and fetch queries, this has no ACTION filter, so every row for this job
		// and sequence is removed.
		String sqlstr = "delete from ACTIVEFILES where JOBNUMBER = " + jobNumber + " AND SEQNUM = " + sequenceNumber;

		long startTime;
		int recordsDeleted;
		Statement stmt;
		try {
			startTime = System.currentTimeMillis();
			stmt = getConnection().createStatement();
			recordsDeleted = stmt.executeUpdate(sqlstr);
			long endTime = System.currentTimeMillis();
			LoggingFW.log(10000, "InitialFolderResponseFromServer", "Removed " + recordsDeleted + " records in " + CommonUtils.formatElapsed(endTime-startTime) + " ms.");
			stmt.close();
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}finally{
			// Runs whether or not the delete succeeded, so the connection goes back to the pool
			// after each writeBody.
			ConnectionPool.getInstance().returnConnection(connection);
		}
	}
	
	/**
	 * Returns null when the pool throws; countFiles then falls back to fileHolders.size() through
	 * its catch.
	 */
	private Connection getConnection(){
		if (connection != null) {
			return connection;
		}
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
		return connection;
	}
	
	/**
	 * Returns the entries that are sent when the relational database is disabled.
	 */
	public List<SyncFileEntry> getFileHolders() {
		return fileHolders;
	}
	
	public int getRecordCount() {
		return recordCount;
	}
	
	private int countFiles() {
		if (AppConfig.getInstance().isRdbmsEnabled()){
			// Counts only ACTION > 1 so the count matches the rows sendFileEntries fetches; rows
			// with actions 0, 1, 2 and 3 give a count of 2.
			String sqlstr = "select count(*) from ACTIVEFILES where JOBNUMBER = " + jobNumber + " and SEQNUM = " + sequenceNumber + " and ACTION > 1";
			try {
				Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sqlstr);
				rs.next();
				int answer = rs.getInt(1);
				rs.close();
				stmt.close();
				return answer;
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Unable to get file count from DB. " + e.getMessage(), e);
				return fileHolders.size();
			}
		}else{
			return fileHolders.size();
		}
	}

	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 10;
	}

	/**
	 * Returns the temporary file that holds the entries read with this response.
	 */
	public File getFileListFile(){
		return fileListFile;
	}
	
	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		// The count precedes the entries, and exactly that many are read; the entries go to a
		// temporary file instead of being kept in memory.
		int totalRecord = readInt(input);
		fileListFile = TempFiles.getInstance().createTempFile("flist");
		DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileListFile)));
		for(int i=0; i<totalRecord; i++){
			SyncFileEntry oneHolder = new SyncFileEntry();
			oneHolder.readFrom(input);
			recordCount++;
			oneHolder.writeTo(writer);
		}
		writer.flush();
		writer.close();
	}
	
	@Override
	protected void processData(String data) {
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		try {
		// The count must be written before any entry, because the receiver's loop reads exactly
		// that many.
		int totalFiles = countFiles();
		
		writeInt(output, totalFiles);
		
		String fileSeparatorOnClient = ActiveFileHolders.getInstance().getFileSeparator(jobNumber); 
		// the following is true if the client is using a different file separator than the server uses.
		boolean haveToSwitchFileSeparators =  ! CommonUtils.fileSeparator.equals(fileSeparatorOnClient) ; 
		
		sendFileEntries(output, haveToSwitchFileSeparators);
		
		} finally {
		// The finally block clears this response's rows even when counting or sending throws.
		deleteActiveFiles();
		}
	}
	private void sendFileEntries(OutputStream output, boolean haveToSwitchFileSeparators) {
		JobDataHolder theJob = ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
		int totalFiles = 0;
		
		theJob.setLastStatus("Preparing to send action results back to client");
		// Once writeEntry returns false, the remaining entries are skipped, although the full
		// count has already been written.
		if (! AppConfig.getInstance().isRdbmsEnabled() ){
			for(int i=0; i<fileHolders.size(); i++){
				if ( ! fileHolders.get(i).writeEntry(output, haveToSwitchFileSeparators) ) {
					LoggingFW.log(40000, this, "Breaking response loop while sending InitialFolderResponse. IO Error occurred after " + (System.currentTimeMillis() - createdAt) + " ms after receiving request.");
					break;
				}
			}
		}else{
			String sqlstr = "select FILENAME, ACTION from ACTIVEFILES where JOBNUMBER = " + jobNumber + " AND SEQNUM = " + sequenceNumber + " AND ACTION > 1";
			
			try {
				
				LoggingFW.log(10000, "InitialFolderResponseFromServer", "Run SQL query to fetch files. job#: " + jobNumber);
				Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sqlstr);
				
				// One entry object is reused for every row, and only its action and file name are
				// set before each write.
				SyncFileEntry oneHolder = new SyncFileEntry();
				
				while (rs.next()){
					String fileName = rs.getString(1);
					int action = rs.getInt(2);
					
					oneHolder.setAction(action);
					oneHolder.setFileName(fileName);
					if ( ! oneHolder.writeEntry(output, haveToSwitchFileSeparators) ) {
						LoggingFW.log(40000, this, "Breaking response loop. IO Error occurred after " + (System.currentTimeMillis() - createdAt) + " ms after receiving request.");
						break;
					}
					totalFiles++;
					
					// Status and log are updated every 2000 entries, for example at 2000 and 4000,
					// rather than per file.
					if ((totalFiles % 2000) == 0) {
						theJob.setLastStatus("Action results sent for " + totalFiles + " files from server to client");
						
						LoggingFW.log(10000, "InitialFolderResponseFromServer", "Total files sent to client: " + totalFiles + ". job#: " + jobNumber);
					}
				}
				rs.close();
				stmt.close();
				
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		}		
		LoggingFW.log(10000, "InitialFolderResponseFromServer", totalFiles + " files sent back to client. job#: " + jobNumber);
	}
}
