package com.velronia.syncrify.client;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class encapsulates the entry of a backup log
 */
public class ReportEntry {
	
	private String fileName;
	private long actualFileSize			= 0;
	private int backupType				= 0;
	private long transferredBytes 		= 0; 
	public static String logMutex		= "logMutex";
	
	public ReportEntry() {
		// Intentionally left blank
	}
	
	/**
	 * Constructs a ReportEntry object. Entries are written to the log as
	 * Transfer Size|Backup Type|File|Actual Size
	 * 
	 * @param fileName - name and path of the file that was transferred 
	 * @param bType - backup type
	 * @param transferredBytes - actual bytes transferred
	 * @param actualFileSizeInBytes - actual file size of the newly transferred file 
	 */
	public ReportEntry(String fileName, int bType, long transferredBytes, long actualFileSizeInBytes) {
		
		this.fileName 			= fileName;
		this.backupType 		= bType;
		this.transferredBytes	= transferredBytes;
		this.actualFileSize		= actualFileSizeInBytes;
	}

	public String getFileName() {
		return this.fileName;
	}
	
	public int getBackupType() {
		return this.backupType;
	}
	
	public long getActualFileSize() {
		return this.actualFileSize;
	}
	
	public String getBackupTypeLabel() {
		if ( this.backupType == 1 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_ENTIRE_FILE" );
		} else if ( this.backupType == 2 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_NO_CHANGE" );
		} else if ( this.backupType == 3 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_PARTIAL_FILE" );			
		} else if ( this.backupType == 4 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_DELETED" );
		} else if ( this.backupType == 5 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_RESTORED" );
		} else if ( this.backupType == 8 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_RESTORED" );
		} else if ( this.backupType == 6 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_ERROR" );
		} else if ( this.backupType == 7 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_WARNING" );
		} else if ( this.backupType == 9 ) {
			return LocalizedManager.getInstance().getMessage( "LOG_REMOTE_COPY" );
		} else 
			return "Invalid";
	}
	
	public long getTransferredBytes() {
		return this.transferredBytes;
	}
	
	/**
	 *  Parses a pipe-delimited log line. Returns false if the line has fewer than three fields.
	 *  
	 *  @param line to parse
	 */
	public boolean parseLine(String line) {

		DelimitedTokens dtoken = new DelimitedTokens(line, "|");
		if ( dtoken.countTokens() < 3 ) {
			return false; 
		}		
		
		// Fields are read in the order writeEntry writes them. A field that fails to parse is
		// logged and the method still returns true. Fields assigned before the failure keep their
		// new values.
		try {
			this.transferredBytes 	= Long.parseLong( dtoken.getToken(0) );
			this.backupType			= Integer.parseInt( dtoken.getToken(1) );
			this.fileName			= dtoken.getToken(2);
			// With only three fields the actual size keeps its previous value.
			if ( dtoken.countTokens() >= 4 ) {
				this.actualFileSize	= CommonUtils.parseLongOrDefault( dtoken.getToken( 3 ), 0 );
			}
		} catch ( Throwable e ) {
			LoggingFW.log( 40000 , this, "Unable to parse report line: " + line + " [ERROR: " + e.getMessage() + "]", e ); 
		}
		
		return true;
	}

	public void setFileName(String fileName) {
		this.fileName 	= fileName;
	}
	
	public void setBackupType(int type) {
		this.backupType = type;
	}
	
	public void setTransferSizes ( long transferredBytes, long actualFileSize ) {
		this.transferredBytes 	= transferredBytes;
		this.actualFileSize		= actualFileSize;
	}
	
	@Override
    public String toString() {
		return this.fileName + " - " + this.getBackupTypeLabel() + " " + this.transferredBytes + " bytes";
	}
	
	/**
	 * Writes a backup entry to the specified file, if needed. Also, increases the error counter if necessary.
	 * 
	 * @param writer to write to
	 * @param errorCounter to increment
	 */
	public void writeEntry(DataOutputStream writer, ErrorCounter errorCounter) {
		
		// With no writer the entry is dropped, and an error entry is not counted either.
		if (writer == null ) {
			return;
		}
		// Type 6 is the error type, matching the LOG_ERROR label.
		if ( null != errorCounter && this.backupType == 6 )	{
			errorCounter.setCount( errorCounter.getCount() + 1 );
		}

		StringBuffer dataLine = new StringBuffer();
		dataLine.append(this.transferredBytes);
		dataLine.append("|");
		dataLine.append(this.backupType);
		dataLine.append("|");
		dataLine.append(this.fileName);
		dataLine.append("|");
		dataLine.append( this.actualFileSize );
		
		try {
			// logMutex is one static string shared by every entry, so records written through this
			// method by separate entries do not interleave.
			synchronized ( logMutex ) {
				// Each record is a length-prefixed modified UTF-8 string, so readers must use
				// readUTF. A record over 65535 encoded bytes fails with an IOException, which is
				// only logged.
				writer.writeUTF ( dataLine.toString() );
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
	}
}
