/*
 * Exchanges a file-list message, protocol number 3, made of an action type, entry count, date and
 * text, read and written in that order. When the action type read is 3, a block of checksums
 * follows the text in the stream and is parsed into fileEntries by RsyncUtils.
 */
package app.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.syncrify.client.ClientException;
import rsync.FileBlock;
import rsync.RsyncUtils;

/**
 * Carries an action type, entry count, date and text. For action type 3 the
 * file checksums follow.
 */
public class FileListJob extends ProtocolMessage {

	private int actionType;
	/**
	 * Stays null unless readBody saw action type 3.
	 */
	private FileBlock[] fileEntries;
	private int entryCount;
	private String text = "";
	private long date;

	public FileListJob(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	public FileBlock [] getFileEntries(){
		return fileEntries;
	}
	
	public int getEntryCount(){
		return entryCount;
	}

	/**
	 * @return Returns the date.
	 */
	public long getDate() {
		return date;
	}

	@Override
	protected String getPayload() {
		return "";
	}
	
	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return text;
	}

	@Override
	public int getProtocolNumber() {
		return 3;
	}

    @Override
    protected void readBody(InputStream is) throws ClientException, IOException {
        actionType = readInt(is);
        entryCount = readInt(is);
        date = readLong(is);
        text = readString(is, 1048576);
        
        // For other action types nothing more is read after the text, and fileEntries keeps
        // whatever it held before.
        if (actionType == 3){
            readFileEntries(is);
        }     
    }

    /**
     * Reads the file checksums.
     */
    private void readFileEntries(InputStream is) {
        RsyncUtils utils = new RsyncUtils();
        fileEntries = utils.readChecksums(is);
    }

    @Override
    protected void processData(String stringData){
    }

    public int getActionType() {
		return actionType;
	}
	
    @Override
    public long getSyncToken(){
        return syncToken;
    }
    
	@Override
    public void setSyncToken(long newSyncToken){
	    syncToken = newSyncToken;
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException {
		// Mirrors the header order used by readBody; the checksum block is not written here.
		writeInt(os, actionType);
		writeInt(os, entryCount);
		writeLong(os, date);
		writeString(os, text);
		
	}
}
