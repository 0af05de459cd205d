package com.velronia.syncrify.util;

import java.io.File;

import app.util.TempFiles;
import rsync.FileBlock;

/**
 * Holds the state of a single file transfer.
 */
public class TransferFileState {
	
	public static long instanceCount = 0;
	private long length;
	private String fileName;
	private File file;
	private long modifiedTime;
	private int protocolNumber;
	private FileBlock [] blocks;

	/**
	 * Make sure that the parent folder is created for this file
	 */
	public void ensureParentExists() {
		// Requires a file with a parent path; getParentFile returns null for a bare name.
		File parent = file.getParentFile();
		if ( !parent.exists() )
			parent.mkdirs();
	}
	
	@Override
	public void finalize() {
		instanceCount--;
	}

	public FileBlock[] getBlocks() {
		return blocks;
	}

	public int getProtocolNumber() {
		return protocolNumber;
	}

	
	public File getFile() {
		return file;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public String getFileName() {
		return fileName;
	}

	public long getLength() {
		return length;
	}
	
	/**
	 * Returns the file that receives the transferred chunk. For protocol 4 this is the file itself.
	 * @param syncToken
	 * @param actualProtocolNumber
	 */
	public File getChunkFile (long syncToken, int actualProtocolNumber) {
		
		// Protocol 4 writes straight into the target file, so there is no separate chunk file.
		if ( actualProtocolNumber == 4 )
			return file;
		
		// Any value other than "true" (case-insensitive) puts the chunk beside the target, named
		// from the token, e.g. token 42 gives "42.chunk".
		if ( System.getProperty("use.temp.dir.for.chunks", "true").equalsIgnoreCase("true"))
			return TempFiles.getInstance().getTempFile(syncToken + ".chunk", true);
		else 
			return new File(file.getParent(), syncToken + ".chunk"); 
	}

	public File getMergeFile (long syncToken) {
		// Same rule as for chunks, under its own property; token 42 gives "42.merge".
		if ( System.getProperty("use.temp.dir.for.tmp", "true").equalsIgnoreCase("true"))
			return TempFiles.getInstance().getTempFile(syncToken + ".merge", false);
		else 
			return new File(file.getParent(), syncToken + ".merge"); 
	}
	
	public void setBlocks(FileBlock[] blocks) {
		this.blocks = blocks;
	}
	
	
}
