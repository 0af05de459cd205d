/*
 * Holds the progress values that a block diff run pushes in through the BlockDiffReceiver
 * callbacks, and turns them into a multi-line text report in toString. Each setter overwrites one
 * field with the latest value. setInputFile must be called before toString, since the report reads
 * the file's path and size.
 */
package com.velronia.syncrify.client;

import app.util.CommonUtils;
import rsync.BlockDiffReceiver;

import java.io.File;

/**
 * Collects the block difference progress.
 */
public class BlockDiffProgress implements BlockDiffReceiver {
	
	/**
	 * Numeric fields start at -1, and toString prints that value as-is for any setter that was
	 * never called.
	 */
	private int blockSize 		= -1;
	private long danglingBytes 	= -1;
	private File inputFile;
	private int matchedBlocks 	= -1;
	private boolean finished 	= false;
	private long processedBytes = -1;
	private long startTime 		= -1;
	private int totalBlocks 	= -1;
	
	/**
	 * Set the block size.
	 */
	@Override
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Set the dangling bytes. 
	 */
	@Override
	public void setDanglingBytes(long danglingBytes) {
		this.danglingBytes = danglingBytes;
	}

	/**
	 * Set the input file. 
	 */
	@Override
	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	/**
	 * Set the matched blocks. 
	 */
	@Override
	public void setMatchedBlocks(int matchedBlocks) {
		this.matchedBlocks = matchedBlocks;
	}

	/**
	 * The process is completed.
	 */
	@Override
	public void markFinished() {
		this.finished = true;
	}

	/**
	 * Set the processed bytes. 
	 */
	@Override
	public void setProcessedBytes(long processedBytesSoFar) {
		this.processedBytes = processedBytesSoFar;
	}

	/**
	 * Set start time. 
	 */
	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Set total blocks. 
	 */
	@Override
	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;		
	}
	
	@Override
	public String toString() {
		// Lines are joined with CRLF on every platform. The last line gets no trailing separator.
		String NL 			= "\r\n";
		StringBuffer buffer	= new StringBuffer();
		// Throws NullPointerException if setInputFile was never called.
		buffer.append("            File: ").append(this.inputFile.getAbsolutePath()).append(NL);
		// The file size is read from disk on each call, not taken from a stored value. File.length
		// gives 0 for a missing file.
		buffer.append("       File size: ").append(CommonUtils.formatNumber(this.inputFile.length())).append(NL);
		buffer.append("Processed so far: ").append(CommonUtils.formatNumber(this.processedBytes)).append(NL);
		buffer.append("      Block size: ").append(this.blockSize).append(NL);
		buffer.append("  Dangling bytes: ").append(CommonUtils.formatNumber(this.danglingBytes)).append(NL);
		buffer.append("  Matched blocks: ").append(matchedBlocks).append(NL);
		buffer.append("      Start time: ").append(CommonUtils.formatDateAndTime(this.startTime)).append(NL);
		buffer.append("    Total blocks: ").append(this.totalBlocks);
		return buffer.toString();
	}
}
