package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.JobMessage;

import com.velronia.syncrify.client.ClientException;
import app.util.HostInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends a job message over UDP to the local monitor and optionally reads its reply.
 */
public class UdpMessenger {
	
	/**
	 * Returns null when no job monitoring port is set, when no answer is wanted, or when the reply
	 * cannot be parsed. Send and receive errors, including the timeout, are thrown as IOException.
	 */
	public JobMessage send(JobMessage dataHolder, int timeoutInMilliseconds, boolean answerRequired) throws IOException {

		int port = ClientProfile.getInstance().getJobMonitoringPort();
		if (port < 1) {
			return null;
		}
		
        // A new socket for every call. The reply comes back to this socket's local port, so it
        // stays open until the receive below finishes.
        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(timeoutInMilliseconds);     // We don't want to block forever in case localMonitor is not running or something like that
        
        byte[] buf = dataHolder.toBytes();
        InetAddress address = HostInfo.getLoopbackAddress();
        
        if (LoggingFW.isDebugEnabled("UDPMessenger")) {
        	LoggingFW.log(10000,"UDPMessenger","-------------------------------------------------");
        	LoggingFW.log(10000,"UDPMessenger","InetAddress: " + address.toString() + ", port: " + port + ", buffer length: " + buf.length);
        }
        
        // port represents the destination port number to use on the packet.
        DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);

        // check if the packet's port is equal to the desired port
        int actualPort = packet.getPort();
        if (actualPort != port) {
			LoggingFW.log(30000, this, "Actual port does not equal desired port. Actual: " + actualPort + ", desired: " + port);
        }
        
        socket.send(packet);
    	if (LoggingFW.isDebugEnabled("UDPMessenger")) {
    		LoggingFW.log(10000, "UDPMessenger","UDP Package sent");
        }
        

    	// If no anser is expected, just return null 
        if (answerRequired == false) {
        	socket.close();
        	return null;
        }
        
    	// If an answer is expected, read it back from the same socket!
        buf = new byte[512];   // max buffer size receivable 
        if (LoggingFW.isDebugEnabled("UDPMessenger")) {
        	LoggingFW.log(10000, "UDPMessenger","Creating packet for response");
        }
        packet = new DatagramPacket(buf, buf.length);
        if (LoggingFW.isDebugEnabled("UDPMessenger")) {
        	LoggingFW.log(10000, "UDPMessenger","Receiving package port: " + packet.getPort() + ", socket local port: " + socket.getLocalPort() + ", socket port: " + socket.getLocalPort());
        }
        String received;
        try {
			socket.receive(packet);
	        int length = packet.getLength();
	        // Decoded with the platform default charset.
	        received = new String(packet.getData(), 0, length);
	        if (LoggingFW.isDebugEnabled("UDPMessenger")) {
	        	LoggingFW.log(10000, "UDPMessenger", "Received: " + received);
	        }
		} catch (IOException e) {
        	// SocketTimeoutException is an IOException, so a timeout is logged here and passed on
        	// to the caller. The finally block still closes the socket.
        	LoggingFW.log(10000, "UDPMessenger", "Unable to connect to service: " + e.getMessage());
        	throw e;
		} finally {
	        socket.close();
		}
        
        try {
        	// create a new data holder from response and return. It will return a response from localMonitor
        	return new JobMessage(received);   // throws ClientException
        } catch (ClientException e) {
			LoggingFW.log(30000, this, "Unable to contact localMonitor. " + e.getMessage());
			return null;
        }
	}
}
