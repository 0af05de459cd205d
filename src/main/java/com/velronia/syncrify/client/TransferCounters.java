package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import app.util.CommonUtils;

/**
 * Holds a summary of data transferred over network vs. the actual data 
 * written to the local disk
 *
 *
 */
public class TransferCounters { 
	public long localBytes;
	public long sentBytes;
	public long receivedBytes;
	
	public String toString(){
		// Values in MiB in the order local, sent, received, e.g. 3145728 bytes is 3.0 before
		// formatting. Every call also writes a log entry.
		String answer = CommonUtils.formatDecimal(localBytes/(1024.0 * 1024.0)) + ", " +
				CommonUtils.formatDecimal(sentBytes/(1024.0 * 1024.0)) + ", " +
				CommonUtils.formatDecimal(receivedBytes/(1024.0 * 1024.0));
		
		LoggingFW.log(10000, "NetworkVsLocalHolder", "Data: "+ answer);
		return answer;
	}
}
