/*
 * Runs a UDP listener thread that keeps an in-memory table of jobs reported by other applications
 * and answers queries about them. The constructor opens the socket on the port from ClientProfile
 * and sets running only if that succeeds. run receives one datagram at a time and hands non-blank
 * text to handleMessage. handleMessage parses it into a JobMessage and adds, updates, removes,
 * reports or lists jobs, and every reply goes back to the sender's address and port through
 * sendReply. After each datagram, removeStaleJobs prunes expired entries at most once per 15
 * seconds.
 */
package com.velronia.syncrify.client.service;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.JobMessage;

import com.velronia.syncrify.client.ClientException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This is a monitor server. It opens a UDP port and listens for incoming messages 
 * from other applications, such as SCA and SSV.
 */
public class ClientJobMonitor extends Thread {
	/**
	 * Lazily created singleton; the first getInstance call builds it, which also opens the socket.
	 */
	private static ClientJobMonitor instance = null;
	/**
	 * Becomes true only after the socket opened; it stays false when the port is zero or negative
	 * or socket creation throws.
	 */
	private boolean running = false;
	/**
	 * Stays null when monitoring is disabled by the port or binding failed.
	 */
	private DatagramSocket socket = null;
	/**
	 * Tracked jobs keyed by job number; adding a job number that is already present replaces the
	 * earlier entry.
	 */
	private Hashtable <Integer, JobMessage> jobs = new Hashtable<Integer, JobMessage>();

	/**
	 * Time of the last cleanup pass in milliseconds; starting at 0 lets the first call run.
	 */
	private long lastCleanup = 0;

	private ClientJobMonitor() {
		super("ClientJobMonitorThread");
		try{
			int port = ClientProfile.getInstance().getJobMonitoringPort();
			// A zero or negative port disables monitoring, so isRunning reports false and
			// ServiceLauncherImpl does not start the thread.
			if (port<=0){
				running = false;
				return;
			}
			socket = new DatagramSocket(port);
			LoggingFW.log(20000, this, "Monitor server is open for business on port UDP/" + port);
			int actualPort = socket.getLocalPort();
			if (actualPort != port ){
				LoggingFW.log(30000, this, "Local connected port (" + actualPort + ") is different than desired port (" + port + ")");
			}
			running = true;
		}catch (SocketException se){
			LoggingFW.log(40000, this, "Unable to create UDP socket for job monitoring. " + se.getMessage());
		}

	}

	/**
	 * Static method to return instance of this class
	 * @return instance of ClientJobMonitor
	 */
	public static ClientJobMonitor getInstance() {
		if (instance == null){
			instance = new ClientJobMonitor();
		}
		return instance;
	}
	
	/**
	 * Loop through Jobs hashtable and remove expired entries from the hashtable.
	 * Runs at most once every 15 seconds.
	 */
	public void removeStaleJobs (){
		// Throttle: skip when the previous pass was less than 15000 ms ago. With lastCleanup at
		// 100000, a call at 110000 returns early (100000 > 95000), while one at 116000 runs
		// (100000 > 101000 is false).
		if (lastCleanup > System.currentTimeMillis() - 15000 ){
			return ;
		}
		// Get list of all job numbers.
		Enumeration <Integer> listOfJobNumbers = jobs.keys();
		
		// Expired numbers are collected first and removed afterwards, so the table is not changed
		// while its keys are being enumerated.
		List<Integer> jobsToBeRemoved = new ArrayList<Integer>();
		while (listOfJobNumbers.hasMoreElements()) {
			int jobId = (int) listOfJobNumbers.nextElement();
			
			// Check if job has expired
			JobMessage jobMessage = jobs.get(jobId);
			if (jobMessage.isExpired()){
				jobsToBeRemoved.add(jobId);				
			}
		}
		int count = 0;
		for (int i = 0 ; i < jobsToBeRemoved.size() ; i++){
			jobs.remove(jobsToBeRemoved.get(i));
			count++;
		}
		if(count>0){
			LoggingFW.log(20000, this, "Removed " + count + " stale entry from running jobs table in the Job Monitor.");			
		}
		// Stamped even when nothing was removed, so the 15-second gap counts from the last pass,
		// not the last removal.
		lastCleanup = System.currentTimeMillis();
	}
	
	/**
	 * Return running status of this server
	 * @return current status
	 */
	public boolean isRunning(){
		return running;
	}

	/**
	 * Receive incoming messages, process them and return response
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		while (running) {
			// A fresh 512-byte buffer per datagram; any longer datagram is cut to 512 bytes by the
			// socket, so its text arrives truncated.
			byte[] buf = new byte[512];

			try {
				// Server continuously listen for request
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// Blocks until a datagram arrives; since cleanup follows each receive, stale jobs
				// are only pruned when traffic comes in.
				socket.receive(packet);

				// Convert the received data to a string
				int pLength = packet.getLength();
				// Decoded with the platform default charset, using only the received length rather
				// than the whole buffer.
				String inData = new String(packet.getData(), 0, pLength);
				LoggingFW.log(10000, "ClientJobMonitor","Received: " + inData + " - [" + pLength + " - " + inData.length() + "]");
				// Blank datagrams get no reply, but they still trigger the cleanup below.
				if (inData.trim().length()>0){
					handleMessage(packet, inData);
				}
				removeStaleJobs();

			} catch (IOException ex) {
				// A failed receive is logged and the loop goes on to the next datagram.
				LoggingFW.log(40000, this, "Unable to process incoming UDP message. " + ex.getMessage());
			}
		}
		socket.close();
		LoggingFW.log(20000, this, "Monitor server is shutting down");
	}

	/**
	 * Dispatches on request type: 1 adds, 2 updates message and percent, 7 removes, 3 returns the
	 * stored job as type 4, and 5 lists job numbers. Any message that parses returns true,
	 * including unknown types, which get no reply. A ClientException from parsing is logged,
	 * nothing is sent and false is returned.
	 */
	private boolean handleMessage(DatagramPacket packet, String inData) {
		try {
			JobMessage incomingData = new JobMessage(inData);
			if (incomingData.getRequestType() == 1){
				// Job numbers of zero or below are refused with response code -1.
				if (incomingData.getJobNumber()>0){
					LoggingFW.log(10000, "ClientJobMonitor","New job discovered: " + incomingData.getJobNumber());
					incomingData.setMessage(incomingData.getMessage(), true); // fresh, or the stale cleanup below drops it at once
					jobs.put(incomingData.getJobNumber(), incomingData);
					sendMessage(packet, "Ok - job added");
				}else{
					LoggingFW.log(30000, this, "Received a request with invalid job number. " + inData);
					sendResponseCode(packet, -1);
				}
			}else if (incomingData.getRequestType() == 2){
				// Updates the stored entry in place; an unknown job number gets response code -1.
				JobMessage existingData = jobs.get(incomingData.getJobNumber());
				if (existingData != null){
					existingData.setMessage(incomingData.getMessage(), true);
					existingData.setPercentComplete(incomingData.getPercentComplete());
					sendMessage(packet, "Ok - message updated");
					LoggingFW.log(10000, "ClientJobMonitor","Job status sent for: " + incomingData.getJobNumber() + " - " + incomingData.getMessage());
				}else{
					sendResponseCode(packet, -1);
					LoggingFW.log(10000, "ClientJobMonitor","No job found where number matches: " + incomingData.getJobNumber());
				}
			}else if (incomingData.getRequestType() == 7){
				JobMessage existingData = jobs.get(incomingData.getJobNumber());
				if (existingData != null){
					jobs.remove(incomingData.getJobNumber());
					sendMessage(packet, "Ok - job removed");
					LoggingFW.log(10000, "ClientJobMonitor","Job removed: " + incomingData.getJobNumber());
				}else{
					sendResponseCode(packet, -1);
				}
			}else if (incomingData.getRequestType() == 3){
				JobMessage existingData = jobs.get(incomingData.getJobNumber());
				if (existingData != null){
					sendReply(packet, existingData.withRequestType(4));
				}else{
					sendResponseCode(packet, -1);					
				}
			}else if (incomingData.getRequestType() == 5){
				sendJobList(packet);
			}
			return true;
		}catch (ClientException ce){
			LoggingFW.log(30000, this, "Received an invalid data from either SCA or SSV. Data: " + inData + ". Error: " + ce.getMessage());
		}
		return false;
	}

	/**
	 * Builds a comma-terminated list of job numbers in the table's unsorted enumeration order;
	 * jobs 12 and 40 can give "40,12,", and an empty table sends an empty text. The list goes out
	 * as a type 6 message.
	 */
	private boolean sendJobList (DatagramPacket packet){
		Enumeration<Integer> jobNumbers = jobs.keys();
		
		StringBuffer message = new StringBuffer();
		while (jobNumbers.hasMoreElements()){
			int jobNumber = jobNumbers.nextElement();
			message.append(jobNumber).append(',');
		}
		
		JobMessage theJobData = new JobMessage(6, -1, 0, message.toString());
		return sendReply (packet, theJobData);
	}
	
	/**
	 * Error replies carry the code in the first constructor argument with the text ERROR;
	 * sendMessage uses 0 there with a status text.
	 */
	private boolean sendResponseCode (DatagramPacket packet, int responseCode){
		JobMessage theJobData = new JobMessage(responseCode, -1, 0, "ERROR");
		return sendReply (packet, theJobData);
	}
	
	private boolean sendMessage (DatagramPacket packet, String message){
		JobMessage theJobData = new JobMessage(0, -1, 0, message);
		return sendReply (packet, theJobData);
	}
	
	/**
	 * Replies to the source address and port of the request packet; if sending fails, the failure
	 * is logged and false is returned.
	 */
	private boolean sendReply (DatagramPacket packet, JobMessage theJobData){
		byte[] buf = theJobData.toBytes();
		
		// Reply to the sender of the packet
		InetAddress address = packet.getAddress();
		int port = packet.getPort();
		DatagramPacket reply = new DatagramPacket(buf, buf.length, address, port);
		
		try {
			socket.send(reply);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to send response back to either SCA or SSV");
		}
		return false;
		
	}
	
}
