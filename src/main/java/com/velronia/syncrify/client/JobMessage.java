package com.velronia.syncrify.client;

import com.velronia.syncrify.client.ClientException;
import app.util.DelimitedTokens;

/**
 * Holds information about the status of a Job at any given
 * point in time.
 * 
 */
public class JobMessage {
	/**
	 * Types 1 and 7 carry user, server and profile fields. Every other type carries percent and
	 * message.
	 */
	private int requestType;
	private int jobNumber;
	private String userId;
	private String serverURL;
	private String profileName;
	private int percentComplete;
	private String message;
	/**
	 * Stays zero until setMessage is called with updateTime true, so a new message reports itself
	 * expired at once.
	 */
	private long lastUpdate = 0;
	
	/**
	 * start selects type 1, otherwise type 7. Percent and message stay unset.
	 */
	public JobMessage(boolean start, int jobNumber, String userId, String serverURL, String profileName) {
		super();
		
		this.requestType = start ? 1 : 7;
		this.userId = userId;
		this.serverURL = serverURL;
		this.profileName = profileName;
		this.jobNumber = jobNumber;
	}
	
	public JobMessage(int requestType, int jobNumber) {
		super();
		this.requestType = requestType;
		this.jobNumber = jobNumber;
		this.percentComplete = 0;
		// "-" is the same placeholder serialize sends for an empty message.
		this.message = "-";
	}
	
	public JobMessage(int requestType, int jobNumber, int percentComplete, String message) {
		super();
		this.requestType = requestType;
		this.jobNumber = jobNumber;
		this.percentComplete = percentComplete;
		this.message = message;
	}
	
	public JobMessage(int jobNumber, int percentComplete, String message) {
		super();
		// Type 2 is the progress message.
		this.requestType = 2;
		this.jobNumber = jobNumber;
		this.percentComplete = percentComplete;
		this.message = message;
	}
	
	public JobMessage(String data) throws ClientException {
		super();
		parse(data);
	}
	
	public byte[] toBytes() {
		return toBytes(requestType);
	}
	
	public byte[] toBytes(int requestType) {
		// getBytes() with no argument encodes with the platform default charset.
		return serialize(requestType).getBytes();
	}
	
	public String toString() {
		return serialize(requestType);
	}

	public String serialize(int requestType) {
		
		// The message is cut to its first 500 characters. A null or empty message is sent as "-",
		// so the message token is never blank.
		String m = message == null ? "" : (message.length() > 500 ? message.substring(0, 500) : message);
		if(m.length() == 0){
			m = "-";
		}
		
		if(requestType == 1
		|| requestType == 7) {
			/*
			 * userId|serverURL|profileName
			 */
			return requestType						// Integer
						+ "|" + jobNumber			// Integer
						+ "|" + userId					// String
						+ "|" + serverURL				// String
						+ "|" + profileName;			// String
			
		}else {
			return requestType						// Integer
						+ "|" + jobNumber			// Integer
						+ "|" + percentComplete	// Integer
						+ "|" + m;					// String
		}
	}
	
	/**
	 * Returns a copy with only the request type changed. lastUpdate is copied too, so the copy's
	 * expiry matches the original.
	 */
	public JobMessage withRequestType(int requestType) {
		JobMessage obj = new JobMessage(requestType, jobNumber, percentComplete, message);
		obj.lastUpdate = this.lastUpdate;
		obj.profileName = this.profileName;
		obj.serverURL = this.serverURL;
		obj.userId = this.userId;
		return obj;
	}
	
	public boolean isExpired() {
		// 1 * 60 * 1000 = 60,000 ms. An update 61 seconds old is expired, one 59 seconds old is
		// not.
		if(lastUpdate < System.currentTimeMillis() - 1 * 60 * 1000) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * The job to which the message pertains
	 * @return
	 */
	public int getJobNumber() {
		return jobNumber;
	}

	public String getMessage() {
		return message;
	}

	public int getPercentComplete() {
		return percentComplete;
	}
	
	public int getRequestType() {
		return requestType;
	}
	
	/**
	 * Parse the response values from one string. Values are delimited by '|'.
	 * If number of values is less than 4, it raises an exception. 
	 * 
	 * For progress messages, everything from the third token on is considered message
	 * 
	 * @param data	Data received from response stream
	 * @throws ClientException	If data is not in expected format
	 */
	private void parse(String data) throws ClientException {
		DelimitedTokens tokens = new DelimitedTokens(data, "|");
		// Fewer than 4 tokens, or a non-numeric type, job or percent, ends in ClientException.
		// Type 1 and 7 messages also read a fifth token.
		if(tokens.countTokens() < 4) {
			throw new ClientException("Invalid data. Less than 4 tokens found. " + data);
		}else {
			try {
				requestType = Integer.parseInt(tokens.getToken(0));
				if(requestType == 1
						|| requestType == 7) {
						jobNumber = Integer.parseInt(tokens.getToken(1));
						userId = tokens.getToken(2);
						serverURL = tokens.getToken(3);
						profileName = tokens.getToken(4);
					}else {
						jobNumber = Integer.parseInt(tokens.getToken(1));
						percentComplete = Integer.parseInt(tokens.getToken(2));
						// The message is taken from the third token to the end, so a message
						// containing '|' survives the round trip.
						message = tokens.getRemainder(2);	// Everything after the second pipe should be treated as message, including any delimiters
				}
			}catch (NumberFormatException nfe) {
				throw new ClientException("Data not in expected format. " + data);
			}
		}
	}
	
	public void setMessage(String message, boolean updateTime) {
		this.message = message;
		
		// No need to update time if the message was NOT set.
		if(updateTime) {
			this.lastUpdate = System.currentTimeMillis();
		}
	}
	
	public void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}
}
