package com.velronia.syncrify.client;

import app.util.DelimitedTokens;
import com.velronia.syncrify.client.ClientException;

public class FileStatusInfo extends FileInfo {

	protected String userName;

	/**
	 * The implicit FileInfo() constructor runs first, so all parsing happens in parseStatusLine.
	 */
	public FileStatusInfo( String line ) throws ClientException{
		parseStatusLine(line);
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Format of the string expected is 
	 * 
	 *  <User name> | <parent line>
	 */
	protected void parseStatusLine( String line ) throws ClientException{
		
		DelimitedTokens entryToks = new DelimitedTokens(line, "|");

		// Four tokens are the user name plus the three fields of a plain file line.
		if( entryToks.countTokens() < 4 ){
			throw new ClientException("Invalid file status line encountered. " + line);
		}
		
		this.userName = entryToks.getToken(0);

		// Parse the rest as if we are dealing with normal file
		String remainder = entryToks.getRemainder(0);
		// Reuses the parent parser on everything after the user name.
		parseLine( remainder );
		
	}
}
