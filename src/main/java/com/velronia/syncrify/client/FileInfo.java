package com.velronia.syncrify.client;

import app.util.CommonUtils;
import app.util.DelimitedTokens;
import com.velronia.syncrify.client.ClientException;

import java.io.File;

/**
 * 
 * This class is used to extract and retrieve information
 * about a file that is processed by Syncrify. The information
 * includes path, size, modified time, etc.
 * 
 * Note that a line could be a ERROR type of line, which is rendered
 * by setting error to true. 
 * 
 * Format of a entry is:
 * 
 *    <LastModified> | <Size> | Path
 *	  <User name> | <LastModified> | <Size> | Path
 *
 */

public class FileInfo{

	protected String path;
	protected long size;
	protected long lastModified;
	protected boolean error;

	public FileInfo(){}
	
	/**
	 * Builds an entry with no parsed data: path is null and size and time are 0.
	 */
	public FileInfo(boolean error ){
		this.error = error;
	}

	public FileInfo( String data ) throws ClientException{
		parseLine(data);
	}

	/**
	 * Returns true only if the file exists, its length equals size, and its time is within the
	 * padding after shifting lastModified by fileTimeZoneDiff. Example: lastModified 1,000,000,
	 * diff 3,600,000, local 4,602,000 gives a gap of 2,000, which is under 4,000 and so matches.
	 */
	public boolean matchesLocalFile( File oneFile, int fileTimeZoneDiff ){
		
		// Check existence
		if( !oneFile.exists() ){
			return false;
		}
		
		// Check for date. We try to match it within the padding given by the
		// syncrify.fileDateCompPadding system property (4000 milliseconds by default)
		
		int fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		// Strict less-than, so a gap exactly equal to the padding does not match. A non-numeric
		// property value makes parseInt throw on every call.
		boolean lastModifiedMatch = 
				( (Math.abs( oneFile.lastModified() - (this.lastModified + fileTimeZoneDiff))) < fileDatePaddingInMilliseconds );
		
		// Check for file size
		if( (oneFile.length() == this.size) && (lastModifiedMatch) ){
			return true;
		}
		
		return false;
	}

	/**
	 * Throws NullPointerException when path was never parsed, as with the no-arg or error
	 * constructors.
	 */
	public String getFileName(){
		File oneFile = new File(path);
		return oneFile.getName();
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	/**
	 * A size of -1 is the marker for a folder entry.
	 */
	public boolean isFolder(){
		if( this.size == -1 ){
			return true;
		}
		return false;
	}

	/**
	 * @throws ClientException 
	 * Format of a entry is:
	 * 
	 *    <LastModified> | <Size> | Path
	 */
	protected void parseLine( String line ) throws ClientException{
		
		DelimitedTokens entryToks = new DelimitedTokens(line, "|");

		this.lastModified = CommonUtils.parseLongStrict(entryToks.getToken(0));
		this.size 		  = CommonUtils.parseLongStrict(entryToks.getToken(1));
		// The path is read last, as the remainder after the size token, not as a single token.
		this.path 		  = entryToks.getRemainder(1);
	}

	public boolean isError() {
		return error;
	}
}
