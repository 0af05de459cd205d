package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the number of bytes read over the network and the number during the IO on
 * the disk (local). This class employs the singleton design pattern.
 * 
 *
 *
 */
public class ThroughputTracker {
	
	public enum IoType {
		 iotLocalDisk, iotNetworkSend, iotNetworkReceived			 
	}
	 
	 private static ThroughputTracker instance = null;
		
	 /**
	  * The single instance is created on the first call.
	  */
	 public static ThroughputTracker getInstance(){
		 if (instance==null)
			 instance = new ThroughputTracker();
		 
		 return instance;		 
	 }
	
	// Length of one block in milliseconds
	int blockMillis = 30000; 
	List<TransferCounters> blocks;
	
	private long startTime; // Job start time
	
	// Private constructor. This class employs the singleton design pattern
	private ThroughputTracker(){
		reset();
	}
	
	/**
	 * Records a group of bytes that passed through the local disk or the network
	 * 
	 * @param blockStartTime
	 * @param blockBytes
	 * @param type
	 */
	public synchronized void record(long blockStartTime, long blockBytes, IoType type){
		 						
		// Empty or negative transfers are ignored and create no blocks.
		if (blockBytes <= 0) return;
		
		long blockEndTime = System.currentTimeMillis();
		long timeElapsedForBlock = (blockEndTime - blockStartTime); // time elapsed for this block in ms
		
		try {
			if (timeElapsedForBlock==0){
				if (type == IoType.iotLocalDisk)
					blocks.get(blockIndexAt(blockStartTime)).localBytes += blockBytes;
				else if (type == IoType.iotNetworkSend)
					blocks.get(blockIndexAt(blockStartTime)).sentBytes += blockBytes;
				else if (type == IoType.iotNetworkReceived)
					blocks.get(blockIndexAt(blockStartTime)).receivedBytes += blockBytes;
			}
			 
		} catch (Throwable t){
			LoggingFW.log(40000, this, t.getClass().getName() +" exception. BST: "+ blockStartTime +
					", BET: " + blockEndTime + ", bytes: "+ blockBytes  + ", type: "+ type, t);
			return;
		}
		
		// Based on blockStartTime, blockEndTime and blockBytes, calculate bytes per second 
		double bytesPerSecond = bytesPerSecond(blockStartTime, blockEndTime, blockBytes);
		
		// Upper bound on the blocks the transfer can touch, e.g. 70 s elapsed gives 2 + 2 = 4. The
		// loop stops early once the bytes run out.
		int blockCount = (int)(timeElapsedForBlock /blockMillis) + 2;
		
		// startIndex and endIndex with regard to the count of the blocks 
		int startIndex = blockIndexAt(blockStartTime);
		int endIndex = startIndex + blockCount; 
		
		long remainingBlockBytes = blockBytes;
		
		for (int i=startIndex; i<endIndex; i++){ // Iterating through the blocks			
			// Determine the bytes of the IO that fall into the time period covered by
			// the current block
			int bytes = blockShare(blockStartTime, true, bytesPerSecond);
			
			// The last block gets only what is left, so the total added over the loop never
			// exceeds blockBytes.
			if (bytes > remainingBlockBytes ) { // The remaining bytes in the blockBytes need to be accounted for 
				// Update the block and break
				addBytes(type, i, remainingBlockBytes);				
				break;
			}
			
			addBytes(type, i, bytes);
			
			remainingBlockBytes -= bytes;			
		}		
	}
	
	/**
	 * Updates a particular block with the specified number of bytes based on the type
	 * @param type
	 * @param index
	 * @param blockBytes
	 */
	private void addBytes(IoType type, int index, long blockBytes){
		TransferCounters holder = getBlock(index);
		
		if (holder==null) // Something has gone terribly wrong.
			return;
		
		if (type == IoType.iotLocalDisk)
			holder.localBytes += blockBytes;
		else if (type == IoType.iotNetworkSend)
			holder.sentBytes += blockBytes;
		else if (type == IoType.iotNetworkReceived)
			holder.receivedBytes += blockBytes;
	}
	
	/**
	 * Returns the number of bytes read or written per second
	 * @param blockStartTime
	 * @param blockEndTime
	 * @param blockBytes
	 * @return
	 */
	double bytesPerSecond(long blockStartTime, long blockEndTime, long blockBytes){
		if (blockBytes <=0) return 0;
		
		long timeElapsedForBlock = (blockEndTime - blockStartTime); // time elapsed for this block in ms
		
		// if the time elapsed is zero, set it to one.
		if (timeElapsedForBlock == 0)
			timeElapsedForBlock = 1;
		
		try {
			
			// Whole bytes per second from integer long division, e.g. 5000 bytes in 2000 ms gives
			// 2500.0. A zero duration is treated as 1 ms above, so the divisor is never zero.
			return (blockBytes * 1000)/timeElapsedForBlock;
			
		} catch (ArithmeticException e){
			LoggingFW.log(40000, this, "ArithmeticException when trying to get BytesPerSeconds - Bytes: "+ 
					blockBytes + ", timeElapsed: "+ timeElapsedForBlock);
			return blockBytes;
		}
	}
	
	/**
	 * Finds were the given time falls between the start and end calculates the share
	 * for the given value
	 * 
	 * @param time the time to be tested against start and end
	 * @param head true if the calculated share is for the first block at the top, false otherwise
	 * @param bytesPerSecond 
	 * @return
	 */
	public int blockShare(long time, boolean head, double bytesPerSecond){
		// Truncated to whole seconds, so the share is computed at one-second resolution.
		int totalSecondsSinceJobStart = (int) ((time - startTime)/1000);
		
		int blockIndex = blockIndexAt(time);
		
		// Block boundaries in seconds, e.g. block 1 spans 30 to 60. For a time 45 s after start at
		// 1000 B/s, the head share is (60 - 45) * 1000 = 15000 bytes.
		int blockStartBoundaryInSeconds = blockIndex * (blockMillis/1000); 		
		int blockEndBoundaryInSeconds = (blockIndex + 1) * (blockMillis /1000);
		
		// The total seconds must lie between the start and the end of the block
		if (blockStartBoundaryInSeconds > totalSecondsSinceJobStart ||
				totalSecondsSinceJobStart > blockEndBoundaryInSeconds){			
			 
			LoggingFW.log(30000, this, "Total seconds MUST be between start and end. Time: "+ 
					time + " ("+ CommonUtils.formatDateAndTime(time)+") " +
					", currentTime: "+ 
					System.currentTimeMillis() + " ("+ CommonUtils.formatDateAndTime(System.currentTimeMillis())+") " +
					", jobStartTime: "+ 
					this.startTime + " ("+ CommonUtils.formatDateAndTime(this.startTime)+") " +
					", totalSeconds: "+ totalSecondsSinceJobStart + 
					", blkStart: "+ blockStartBoundaryInSeconds + ", blkEnd: "+ 
					blockEndBoundaryInSeconds);
			// A time outside its own block is logged and contributes no bytes.
			return 0;
		}
		
		// For the block at the top it is end - total seconds
		if (head)
			return (int)((blockEndBoundaryInSeconds - totalSecondsSinceJobStart) * bytesPerSecond);
		else // For the block below it will be totalSeconds - start
			return (int)((totalSecondsSinceJobStart - blockStartBoundaryInSeconds) * bytesPerSecond );
	}
	
	/**
	 * Calculating and returning the count of the block in the holder
	 * @return
	 */
	public int getBlockCount(){ 
		return blocks.size();
	}
	
	/**
	 * Returns a summary string of the block specified by the parameter. 
	 * @param index
	 * @return
	 */
	public String getBlockSummary(int index){
		return blocks.get(index).toString();
	}

	/**
	 * Returns the formatted start time for the given block
	 * @param index
	 * @return
	 */
	public String getBlockTime(int index){
		return CommonUtils.formatTime(startTime + (blockMillis * index));
	}
	
	/**
	 * Returns the index of the block which has the given time, creating the block
	 * if it does not exist yet.
	 * @param time
	 * @return
	 */
	int blockIndexAt(long time){
		// Rounds up and then subtracts one, e.g. 45000 ms gives 1 + 1 - 1 = 1, and exactly 30000
		// ms gives 0. Times at or before startTime map to block 0.
		int timeSpan = (int)(time - startTime);
		
		if (timeSpan==0)
			return 0;
		
		int blockIndex = timeSpan/blockMillis;
		
		// If there was a remainder, then make sure that the block to be returned
		// is above what we can calculate
		
		if ((timeSpan % blockMillis)>0)
			blockIndex ++;
		
		blockIndex--;
		
		if (blockIndex < 0)
			return 0;
		
		// Called for its side effect of creating the block, so the index returned is always backed
		// by an entry.
		getBlock(blockIndex);
		return blockIndex;
	}
	
	/**
	 * Returns the requested block from the ArrayList. If the size of the ArrayList
	 * is less than the index for the block then it will be created. Then it gets
	 * returned.
	 * @param index
	 * @return
	 */
	TransferCounters getBlock(int index){
		// Grows the list with empty counters up to the index, e.g. size 2 and index 4 add three
		// blocks.
		int missingIndexes = index - blocks.size() + 1; // Getting the missing indexes if any
		 
		for (int i=0; i<missingIndexes; i++) // Inserting the missing indexes
			blocks.add(new TransferCounters());
		
		try {
			return blocks.get(index);
			
		}catch (ArrayIndexOutOfBoundsException e){
			LoggingFW.log(40000, this, "Invalid index: "+ index +
					", holder.size == " + blocks.size() + 
					", missingIndexes value: "+ missingIndexes, e);
			return null;
		}	
	}
	
	/**
	 * resets the block collection allowing the blocks to generate from scratch
	 *
	 */
	public void reset(){		
		// Discards every counter and restarts the clock, so block 0 begins at this call.
		blocks = new ArrayList<TransferCounters>();		
		this.startTime = System.currentTimeMillis();
	}

}
