package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.DelimitedTokens;

/**
 * Entries are ordered and compared by file name only. compareTo casts its argument, so comparing
 * with any other type throws ClassCastException.
 */
public class SyncFileEntry implements Comparable{

	private String fileName;

	/**
	 * Action codes:<br>
	 * 1: No Change<br>
	 * 2: Modified on Client<br>
	 * 3: Not on Server<br>
	 * 4: Delete from Server<br>
	 * 5: Restore to Client<br>
	 * 0: Invalid<br>
	 */
	private int action;

	/**
	 * This is read once when the class loads; a non-numeric property value throws
	 * NumberFormatException there.
	 */
	public static int dateCompPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding","4000"));

	public int compareByName(SyncFileEntry that) {
		// A null file name on either side throws NullPointerException.
		return this.fileName.compareTo(that.fileName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SyncFileEntry){
			return this.fileName.equals( ((SyncFileEntry) obj).fileName ); 
		}		
		return false;
	}

	/**
	 * @return Returns the action.
	 */
	public int getAction() {
		return action;
	}

	public String getStatusText() {
		if      (action==1) {return "No change";}
		else if (action==2) {return "Modified on client";} 
		else if (action==3) { return "Not on server";} 
		else if (action==4) { return "Delete from server";} 
		else if (action==5) { return "Restore to client";} 
		return "Invalid";
	}

	/**
	 * @return Returns the fileName.
	 */
	public String getFileName() {
		return fileName;
	}

	public boolean isActionRequired(){
		// Codes 0 and 1 need no action; every other code does.
		return (getAction() != 0 && getAction() != 1);
	}
	
	/**
	 * Reads the action code followed by the file name.
	 */
	public void readFrom(InputStream is) {
		try {
			action = ProtocolMessage.readInt(is);
			fileName = ProtocolMessage.readString(is, 1048576);
		} catch (ClientException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			// A failed read sets action 0, which reads as "Invalid".
			action = 0;
		} catch (IOException e) {
			action = 0;
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * @param action The action to set.
	 */
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * @param fileName The fileName to set.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return fileName + " - " + getStatusText();
	}

	/**
	 * Writes the action code and the file name as one "action|fileName" line.
	 * @param os
	 */
	public void writeTo(DataOutputStream os) {
		try {
			// For example, action 3 and "a/b.txt" give "3|a/b.txt". writeUTF accepts at most 65535
			// encoded bytes; longer lines throw an IOException, which is only logged here.
			String line = action + "|" + fileName;
			os.writeUTF(line);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());			
		}
	}

    /**
     * This parses the line read in and populates this object.
     * @param line
     */
    public void readLine(String line) {
        DelimitedTokens tokens = new DelimitedTokens(line, "|");
        // A non-numeric first token throws NumberFormatException, which is not caught here.
        action = Integer.parseInt(tokens.getToken(0));
        fileName = tokens.getRemainder(0);
    }
    
	/**
	 * Writes the action code followed by the file name.
	 * @param os
	 * @param serverOsUsesNixFileSeparator 
	 */
	public boolean writeEntry(OutputStream os, boolean serverOsUsesNixFileSeparator) {
		try {
			ProtocolMessage.writeInt(os, action);	// 4
			if (serverOsUsesNixFileSeparator){
				// Separators are converted only when the server uses the Unix file separator.
				ProtocolMessage.writeString(os, ProtocolMessage.convertPathSeparator(fileName, 2)); // 2 + n
			}else {
				ProtocolMessage.writeString(os, fileName); // 2 + n
			}
			// True only when both the action and the name were written.
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}

    @Override
    public int compareTo(Object o) {
        return compareByName((SyncFileEntry)o);
    }
}
