/*
 * Sends files to one server host and port, either as a TCP stream or as UDP datagrams. sendFile
 * picks the route: a positive sync token, or a server answer of -2, leads to a header-prefixed,
 * GZIP-compressed TCP upload. Other identifiers drive a block loop that sends meta data for each
 * block, pushes every packet, polls for missing sequences, resends them and asks for confirmation.
 * sendFiles writes several files as one TCP job stream and reads back one status byte per file.
 * The capability and payload probes store maxPayloadSize, which then sizes packets, reply buffers
 * and blocks; sendFileBlocks runs the probe itself when the field is still -1.
 */
package transfer;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import com.velronia.syncrify.client.ClientException;
import fentenex.JvmVersion;
import app.util.AesEncrypter;
import app.util.ByteCodec;
import app.util.CommonUtils;
import app.util.NetworkChannel;

public class UftClient  {
	
	/**
	 * Changed only through setEncryption. When true, uploadViaTcp passes the file through
	 * Encryptor and the TCP header carries the flag as a boolean.
	 */
	protected boolean encrypted;
	protected String serverHost;
	/**
	 * The largest share of a block's packets, in percent, that may be reported missing in one
	 * round before sendBlock abandons UDP with a TransferException.
	 */
	protected int maxLossPercent;
	/**
	 * Largest UDP payload in bytes that the server reported, or -1 when no probe has run yet. It
	 * sizes the reply buffers in exchange and drainSocket, sets the packet data size and chooses
	 * the block size, so it must be positive before any UDP exchange.
	 */
	protected int maxPayloadSize = -1;	
	protected short maxWindow = 300;
	
	/**
	 * Destination for every TCP connection and every UDP datagram, including those sent by
	 * exchange and sendPacket.
	 */
	protected int serverPort;  

	
	/**
	 * Pacing for sendPacket: after every packetsPerPause packets the thread sleeps for
	 * pauseMillis. A pauseMillis of 0 turns pacing off; a positive pauseMillis needs a positive
	 * packetsPerPause, because it is used as a divisor.
	 */
	protected int packetsPerPause = 0;
	protected int pauseMillis = 0;
	
	
	public UftClient(String host, int port) {
		this.serverHost = host;
		this.serverPort = port;		
		// When the property is unset, the string "70" is parsed, so the default limit is 70
		// percent.
		this.maxLossPercent = CommonUtils.parseIntOrDefault2(
				System.getProperty("max.percent.loss.for.udp.packets", "70"), 70);
	}
	
	
	
	/**
	 * Queries server for various capabilities/services
	 * 
	 * @return bitmap: 1 for the accelerated protocol, 2 for UDP
	 */	
	public int getServerCapabilities() {
		// Always includes the UDP probe, so this call can also overwrite maxPayloadSize as a side
		// effect.
		return queryCapabilities(serverHost, serverPort, true);		
	}
	
	/**
	 * Queries server, with given host name and port to see what it 
	 * can support. If checkUdp flag is set to false, then it will
	 * not check to see if connection can be made via UDP.   
	 * 
	 */
	
	public int queryCapabilities(String host, int port, boolean checkUdp) {
		int bitmap = 0;
		NetworkChannel channel = new NetworkChannel();
		// The 3-second timeout bounds the first probe, so an unreachable server fails quickly with
		// an IOException.
		channel.setTimeout(3000);		
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(ByteCodec.toBytes(1));
			byte[] message = bos.toByteArray();
			byte[] answer = new byte[8];
			int length = channel.sendAndReceive(
					InetAddress.getByName(host), port, message, answer);
			// Only an 8-byte reply is decoded as a long, and only values above 10000 count as
			// support. A shorter reply leaves bit 1 unset but still lets the UDP check run.
			if (length == 8) {
				long date = ByteCodec.toLong(answer);
				if (date > 10000) {
					bitmap=1;
				}
			}
		} catch (IOException e) {
			LoggingFW.log(20000, this,
					"Accelerated Protocol is not enabled"
					+ ". Message: " + e.getMessage());
			// A failed first probe returns 0 at once, so the UDP check is skipped and
			// maxPayloadSize keeps its previous value.
			return 0;
		}
		
		// Check for UDP if requested
		if (checkUdp) {
			try {
				// Besides setting bit 2, this stores the probed size in the field that all later
				// UDP transfers use. A size of 10 bytes or less is treated as no UDP support. If
				// the probe throws, the field keeps its old value and only a log entry is written.
				maxPayloadSize = fetchMaxPayloadSize(host, port);
				if (maxPayloadSize > 10) {
					bitmap |= 2;
				}				
			} catch (IOException e) {
				LoggingFW.log(20000, this,
						"Unable to connect to the server using UDP on port "
						+ port + ". Error: " + e.getMessage());				
			}
		}
		
		return bitmap;
	}


	/**
	 * Packs the packet data size, the layout's blockCount and the hash into a fixed 28-byte array
	 * that sendMetaData sends as operation 3. If the encoded pieces exceed 28 bytes,
	 * ByteBuffer.put throws BufferOverflowException; if they are shorter, the remaining bytes stay
	 * zero.
	 */
	byte[] buildMetaData(BlockLayout layout, byte[] md5Hash) {
		byte[] metaData = new byte[28];
		ByteBuffer bBuffer = ByteBuffer.wrap(metaData);
		bBuffer.put(ByteCodec.toBytes(getPacketDataSize()));
		bBuffer.put(ByteCodec.toBytes(layout.blockCount));
		bBuffer.put(md5Hash);
		return metaData;
	}
	
	/**
	 * Helps drain the socket of packets left over from a previous
	 * exchange.
	 * 
	 * @param socket
	 * @throws IOException
	 */
	
	public void drainSocket(DatagramSocket socket) throws IOException {
		// The buffer is maxPayloadSize bytes long, so the size must already be known when
		// draining.
		DatagramPacket datagram = new DatagramPacket(
				new byte[maxPayloadSize], maxPayloadSize);
		int to = socket.getSoTimeout();
		// A 1 ms timeout makes receive give up quickly once nothing is queued, and each receive
		// before that discards one stale datagram. SocketTimeoutException is an
		// InterruptedIOException, so the timeout ends the loop and the caller's timeout is
		// restored.
		socket.setSoTimeout(1);
		try {
			while (true) {
				socket.receive(datagram);				
			}			
		} catch (SocketException | InterruptedIOException e) {			
			socket.setSoTimeout(to);	
			return;
		}
	}
	
	/**
	 * Asks the server, with operation 4, which sequences of the current block it still lacks; the
	 * "Dummy" text only gives the request a non-empty body. The reply is read as a run of two-byte
	 * sequence numbers.
	 */
	private List<Short> requestMissingPackets(
			DatagramSocket socket, InetAddress address,
			short fileIdentifier) throws IOException {
		String dummy = "Dummy";
		byte[] data = dummy.getBytes(StandardCharsets.UTF_8);
		
		try {
			data = exchange (socket, address, data, 
					(byte) 4, fileIdentifier);
		} catch (IOException e) {
			LoggingFW.log(40000, this,
					"Unable to get response. " + e.getMessage());
			throw e;
		}
		List<Short> answer = new ArrayList<Short>();

		// exchange returns the whole maxPayloadSize buffer rather than just the received bytes, so
		// everything after the reply is zero.
		int dataLength = data.length;
		
		// If received number of bytes are odd, we ignore the last one
		
		if (dataLength % 2  == 1) {
			dataLength --;
		}
		for (int i=0; i < dataLength; i=i+2) {
			final int one = data[i];
			final int two = data[i + 1];
			// A pair of zero bytes is taken as that padding. Because of this, sequence 0 cannot
			// arrive as two zero bytes, and a decoded Short.MAX_VALUE is read as sequence 0
			// instead; resendMissingPackets then maps it to index 32768.
			if (one == 0 && two == 0) {
				continue;
			}
			short missing = ByteCodec.toShort(data[i], data[i+1]);
			if (missing == Short.MAX_VALUE) {
				missing = 0;
			}
			answer.add(missing);
		}
		
		return answer;
	}

	
	/**
	 * This method will call queryMaxPayloadSize method with retry. 
	 * If no packet from UDP is received, this method will make
	 * more attempts. It gives up after 3 attempts.
	 * 
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	
	public int fetchMaxPayloadSize(String host, int port) throws IOException {
		// Only SocketTimeoutException is retried, for three attempts in total, each with its own
		// 2-second socket timeout. Any other IOException propagates from the first attempt.
		for (int i=0; i < 3; i++) {
			try {
				return queryMaxPayloadSize(host, port);
			} catch (SocketTimeoutException se) {
				if (i==2) {
					throw se;
				}
				// Just try again				
			}
 		}
		return 0;
	}
	
	/**
	 * Sends a large datagram to the server and reads back the maximum
	 * payload size the server reports. If the reply cannot be parsed,
	 * 256 is assumed.
	 * 
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	
	int queryMaxPayloadSize(String host, int port) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		// The probe body is 65488 bytes of 'A' ending in 'B', sent with operation 1 as a single
		// datagram on a fresh socket. The server answers with the size as text.
		int bufferSize =65488;
		
		socket.setSoTimeout(2000);
		byte[] data = new byte[bufferSize];
		for (int i=0; i < bufferSize; i++) {
			data[i] = 'A';
		}
		data[bufferSize-1] = 'B';
		
		Packet header = new Packet((byte) 1);
		data = header.prefixHeader(data);
		
		InetAddress address = InetAddress.getByName(host);		
		DatagramPacket packet= new DatagramPacket(data, data.length, address, port);
		packet.setData(data);
		socket.send(packet);
		
		// The reply goes into a fresh 256-byte array, so the text answer must fit in 256 bytes;
		// any unused bytes stay zero.
		data = new byte[256];
		packet = new DatagramPacket(data, data.length);		
		socket.receive(packet);
		socket.close();
		
		String answer = new String(data, StandardCharsets.UTF_8);
		try {
			// String.trim strips every char up to U+0020, so the trailing zero bytes go as well as
			// whitespace. For example, a reply of "1472" followed by zeros parses as 1472.
			maxPayloadSize = Integer.parseInt(answer.trim());
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this,
					"Unable to parse max payload size. Will assume 256."
					+ " Error: " + e.getMessage());
			maxPayloadSize = 256;	
		}		
		
		LoggingFW.log(10000, "UftClient", 
				"Max payload size: " + maxPayloadSize);
		
		return maxPayloadSize;
	}
	
	/**
	 * Subtracts header information from maxPayloadSize to get the
	 * amount of data that is possible to transfer per packet
	 */
	
	int getPacketDataSize() {
		// For example, a reported size of 1400 gives 1395 data bytes per packet, and the minimum
		// of 255 that sendFileBlocks accepts gives 250.
		return maxPayloadSize - 5;
	}
	
	public boolean isEncrypted() {
		return this.encrypted;
	}
	
	/**
	 * Writes an entry for one file. If a password is given, the file is
	 * encrypted with it; otherwise minimal encryption is applied. Data is
	 * not written as packet, but a stream.
	 *  
	 * @param status
	 * @param output
	 * @param oneFile
	 * @param encpass
	 * @throws IOException
	 * @throws ClientException
	 */
	
	private void writeFileEntry(TransferListener status, OutputStream output, File oneFile,
			String encpass) throws IOException,	ClientException {
		byte[] fileBytes;
		boolean haveToDecrypt;
		// A non-empty password selects AesEncrypter and writes a false flag; a null or empty
		// password selects Encryptor and writes a true flag. The leading boolean therefore records
		// which of the two transforms was applied.
		if (encpass != null && encpass.length() > 0) {
			AesEncrypter enc = new AesEncrypter();
			InputStream in = new BufferedInputStream(new FileInputStream(oneFile));
			// The transformed bytes are built fully in memory because their length has to be
			// written before them; the other branch also reads the whole file. File size is
			// therefore bounded by heap.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			enc.transformStream(
					oneFile.getName(), oneFile.length(), encpass, true, in, baos);
			in.close();
			fileBytes = baos.toByteArray();	
			haveToDecrypt = false;
		} else {
			haveToDecrypt = true;
			fileBytes = CommonUtils.readBytes(oneFile);
			fileBytes = new Encryptor().encrypt(fileBytes); 
			// Minimal encryption is implemented
		}
		// The entry is laid out as boolean flag, modified-UTF name, long lastModified, long byte
		// count, then the bytes. The bytes are written to output directly; DataOutputStream adds
		// no buffer of its own, so the order is kept.
		DataOutputStream dout = new DataOutputStream(output);
		// Write remaining data
		dout.writeBoolean(haveToDecrypt);
		dout.writeUTF(oneFile.getName());
		dout.writeLong(oneFile.lastModified());
		dout.writeLong(fileBytes.length);
		output.write(fileBytes);
	}
	
	/**
	 * Reports the block outcome with operation 5, sending byte 1 for success and 2 for failure. It
	 * returns true only if the trimmed reply is "OK"; trimming removes the zero tail of the reply
	 * buffer.
	 */
	private boolean confirmBlock(DatagramSocket socket, 
			InetAddress address, boolean success, short fileIdentifier) throws IOException {
		
		byte[] data = new byte[1];
		data[0] = (byte) (success?1:2);
		data = exchange(socket, address, data, (byte) 5,
				fileIdentifier);
		boolean answer = 
				new String(data, StandardCharsets.UTF_8).trim().equals("OK");
		if (!answer) {
			LoggingFW.log(40000, this,
					"Unable to send entire block. Server "
					+ "returned ERROR.");			
		}
		return answer;
	}
	
	private byte[] exchange(DatagramSocket socket, 
			InetAddress address, byte[] input, byte operation, short
			fileIdentifier) throws IOException {
		// Starts the attempt count at 1 for exchangeWithRetry.
		return exchangeWithRetry(socket, address, input, operation, 
				fileIdentifier, 1);		
	}	

	private byte[] exchangeWithRetry(DatagramSocket socket, 
			InetAddress address, byte[] input, byte operation, short 
			fileIdentifier, int iteration) throws IOException {
		// Draining first throws away late replies to earlier requests, so the receive below
		// belongs to this request. Without it, a stale "OK" or missing-packet list could be taken
		// as the answer.
		drainSocket(socket);
		// Every control message carries sequence 1 together with the operation and the file
		// identifier.
		Packet metaHeader = new Packet(operation, (short)1, fileIdentifier);
		byte[] finalMetaData = metaHeader.prefixHeader(input);
		DatagramPacket mPacket = new DatagramPacket(
				finalMetaData, finalMetaData.length, address, 
				serverPort);
		mPacket.setData(finalMetaData);
		socket.send(mPacket);
		
		try {
			byte[] answer = new byte[maxPayloadSize];
			mPacket = new DatagramPacket(answer, answer.length);
			socket.receive(mPacket);
			// The full buffer is returned no matter how many bytes arrived; callers trim text
			// replies or skip zero pairs.
			return answer;
		} catch (SocketTimeoutException ste) {
			LoggingFW.log(20000, this,				
					"Unable to fetch response. Will try again. Operation: "  
					+ operation + ", iteration: " + iteration);
			// Each timeout drains and resends the same request. The tenth attempt rethrows, so
			// there are at most 10 sends, which is about 20 seconds of waiting with the 2-second
			// timeouts that callers set.
			if (iteration < 10) {
				return exchangeWithRetry(socket, address, input, operation, 
					fileIdentifier, iteration + 1);
			} else {
				throw ste;
			}
			
		}					
	}	
	
	private void sendBlockPackets(byte[] oneBlockBytes, 
			DatagramSocket socket, 
			InetAddress address, BlockLayout layout, 
			short fileIdentifier) throws IOException {
		
		// Packet i is numbered i - 32768, counting up from Short.MIN_VALUE, and
		// resendMissingPackets reverses this mapping. Sequences stay unique only up to 65536
		// packets per block. A 10 MB block split into 250-byte packets is 41,944 packets, and a 20
		// MB block split into 507-byte packets is 41,364.
		short sequence = Short.MIN_VALUE;
		int packetSize = getPacketDataSize();
		
		for (int i = 0; i < layout.blockCount; i++) {
			byte[] onePacketData = ByteChunks.slice(oneBlockBytes, i, packetSize);			
			sendPacket(socket, address, sequence, i, onePacketData, fileIdentifier);
			sequence++;			
		}
		
	}

	/**
	 * Sends a file to the server. With a sync token the file goes over
	 * TCP; otherwise it is sent block by block over UDP, falling back to
	 * TCP when the server answers that the file is not suited for UDP.
	 * 
	 * @param status
	 * @param inputFile
	 * @param jobNumber
	 * @param syncToken
	 * @param relativePathWithMountingPoint
	 * @param targetFileName
	 * @return true if the file was transfered
	 * @throws TransferException if sending is not authorized or UDP packet
	 *         loss is too high
	 * @throws IOException 
	 */
	
	public boolean sendFile(TransferListener status, File inputFile,
			int jobNumber, long syncToken, String relativePathWithMountingPoint,
			String targetFileName) 
					throws IOException, TransferException {
		
		// A positive sync token skips the identifier request and goes straight to TCP.
		if (syncToken > 0) {
			LoggingFW.log(10000, "UftClient", 
					"Sending " + inputFile.getAbsolutePath() 
					+ ", jobNumber: " + jobNumber
					+ ", rel-path: " + relativePathWithMountingPoint
					+ ", fileName: " + targetFileName);
			boolean answer = sendFileOverTcp(status, inputFile, 
					jobNumber, syncToken, relativePathWithMountingPoint,
					targetFileName);
			
			if (answer) {
				LoggingFW.log(10000, "UftClient", 
						"File " + targetFileName + " sent successfully");
			} else {
				LoggingFW.log(10000, "UftClient", 
						"Unable to send " + targetFileName + ".");
			}
			
			return answer;
		}
		
		// The server's short answer selects the route: -3 means refused and -2 means TCP. Any
		// other value goes to sendFileBlocks, which rejects the remaining negatives, such as the
		// -1 returned on a network failure.
		short fileIdentifier = requestFileIdentifier(inputFile, 
				jobNumber, syncToken);
		if (fileIdentifier == -3) {
			throw new TransferException(
					"Request to send file was not authorized", 
					5001);
		}
		if (fileIdentifier == -2) {
			// Not suited for UDP. Try again via TCP.
			return sendFileOverTcp(status, inputFile, 
					jobNumber, syncToken, relativePathWithMountingPoint,
					targetFileName);			
		}
		
		return sendFileBlocks(status, inputFile, fileIdentifier);
	}
	
	/**
	 * Tells the server that the file identified by fileIdentifier has
	 * been sent.
	 * 
	 * @param fileIdentifier
	 * @param success
	 */
	private void sendCompletion(short fileIdentifier, boolean success) 
			throws IOException {
		// Uses its own socket, so it still works after sendBlock has closed its socket. It sends
		// operation 6 with byte 1 or 2; a non-OK reply is only logged, never thrown.
		DatagramSocket socket = new DatagramSocket();
		socket.setSendBufferSize(maxPayloadSize);
		socket.setSoTimeout(2000);
		InetAddress address = InetAddress.getByName(serverHost);
		byte[] data = new byte[1];
		data[0] = (byte) (success?1:2);
		data = exchange(socket, address, data, (byte) 6,
				fileIdentifier);
		boolean answer = 
				new String(data, StandardCharsets.UTF_8).trim().equals("OK");
		if (!answer) {
			LoggingFW.log(40000, this,
					"Unable to send file completion request. Server "
					+ "returned ERROR.");			
		}
		socket.close();
	}


	public byte[] sendFiles(TransferListener status, File[] files, 
			int jobNumber, String encpass, String relativePath) 
					throws IOException, ClientException {
		long startTime = System.currentTimeMillis();
		byte[] result;
		int successCount = 0;
		long totalSize = 0;
		boolean success = false;
		try {
	    	NetworkChannel client = new NetworkChannel(
					InetAddress.getByName(serverHost), serverPort);
    		BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream());
			// The job stream is the header from writeJobHeader followed by one writeFileEntry per
			// file, all through one buffered stream that is flushed only after the last entry.
			writeJobHeader(output, jobNumber, files.length, relativePath);
			for (File oneFile : files) {
				writeFileEntry(status, output, oneFile, encpass);
				successCount ++;
				totalSize += oneFile.length();
				if (status != null) {
					// Reports each file's length on disk, not the size of the transformed bytes
					// written.
					status.setTotalBytes(oneFile.length());
				}
			}
			output.flush();
			// Read one status byte for each of the files
			InputStream input = client.getInputStream();
			byte[] response = new byte[files.length];
			// One status byte per file, in file order. A short read is only logged, and the unread
			// positions stay 0 in the returned array.
			int bytesRead = CommonUtils.readFully(input, response, files.length);
			if (bytesRead != files.length) {
				LoggingFW.log(30000, this, 
						"Unable to read entire incoming data. "
						+ "Expected length: " + files.length 
						+ ", actual length: " + bytesRead);
			}
			if (files.length == 1) {
				// Test hook: a single file with this name gets a 0 response
				if (files[0].getName().equals("ignore-udp-xfer.png")) {
					response[0] = 0;
				}
			}
			
			result = response;
			success = true;
		} finally {
			// Also runs when an exception propagates; in that case the success count shows how
			// many entries were written before the failure.
			if (LoggingFW.isDebugEnabled("UftClient")) {
				String statStr;
				if (success) {
					statStr = "Successfully ";
				} else {
					statStr = "Paritally ";
				}
				LoggingFW.log(10000, "UftClient", 
					statStr
					+ " transfered " + files.length + " files. Success count: " + 
					successCount + ", total size: " +  
					CommonUtils.formatFileSize(totalSize) 
					+ " in " + CommonUtils.formatElapsed(
						System.currentTimeMillis() - startTime));

			}
			
		}
		return result;
	}
	
	/**
	 * Sends the file over TCP, preceded by a header with job and file
	 * information.
	 * 
	 * @param status
	 * @param inputFile
	 * @param jobNumber
	 * @param syncToken
	 * @param relativePathWithMountingPoint
	 * @param targetFileName
	 * @return true if the server confirmed the transfer
	 */
	
	private boolean sendFileOverTcp(TransferListener status, File inputFile, 
			int jobNumber, long syncToken, String relativePathWithMountingPoint,
			String targetFileName) {
		
		long startTime = System.currentTimeMillis();
		boolean success = false;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// First fill with encryption flag and other info	
			try {
				// The header is operation 8, int job, long token, long size, long lastModified,
				// boolean encrypted flag, the UTF target name and the UTF relative path. The
				// target name falls back to the file's own name when it is null. writeUTF throws
				// NullPointerException for a null relative path, and that exception is not caught
				// here.
				baos.write(ByteCodec.toBytes(8));
				
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(jobNumber);
				dos.writeLong(syncToken);
				dos.writeLong(inputFile.length());
				dos.writeLong(inputFile.lastModified());
				dos.writeBoolean(encrypted);
				dos.writeUTF(targetFileName==null?inputFile.getName():targetFileName);
				dos.writeUTF(relativePathWithMountingPoint);
			} catch (IOException e) {
				LoggingFW.log(40000, this, 
						"Unable to write to byte array. " 
						+ e.getMessage());				
				return false;
			}
			
			// status must not be null here. These values are handed to the listener before the
			// upload starts.
			status.setPercent(0);
			status.setBlockSize(inputFile.length());
			status.setElapsed(inputFile.lastModified());
			status.setRetries(1);
			
			byte[] message = baos.toByteArray();
			boolean answer =  uploadViaTcp(status, inputFile, message);
			// success marks only that uploadViaTcp returned, whatever its answer, and the finally
			// block chooses its log text from it.
			success = true;
			return answer;
		} finally {
			if (LoggingFW.isDebugEnabled("UftClient")) {
				String statStr;
				if (success) {
					statStr = "Successfully ";
				} else {
					statStr = "Paritally ";
				}
				LoggingFW.log(10000, "UftClient", 
						statStr
						+ " transfered " + inputFile.getName() + ", size: " +
						CommonUtils.formatFileSize(inputFile.length()) + " in " +
						CommonUtils.formatElapsed(System.currentTimeMillis() - startTime));
				
			}
		}
	}

	
	
	/**
	 * Connects with a 10-second limit and a 100-second read timeout. It writes the header
	 * uncompressed, then the file, passed through Encryptor when encrypted is set, GZIP-compressed
	 * on the same stream. It finally reads a two-byte status. Any IOException, a non-OK reply or a
	 * cancellation yields false.
	 */
	private boolean uploadViaTcp(TransferListener status, File inputFile, byte[] message) {
		Socket clientSocket;
		try {
			clientSocket = new Socket();
			clientSocket.setSoTimeout(100000);
			clientSocket.connect(
					new InetSocketAddress(serverHost, serverPort), 10000);
			OutputStream os = clientSocket.getOutputStream();
			os.write(message);
			os.flush();
			long start = System.currentTimeMillis();
			InputStream plain =
					new BufferedInputStream(new FileInputStream(inputFile));
			
			InputStream fInput;
			
			if (encrypted) {
				// We use a minimal encryptor
				fInput = new Encryptor().encryptStream(plain);
			} else {
				// Unencrypted
				fInput = plain;
			}
			GZIPOutputStream zipped =
					new GZIPOutputStream(os);
			if (LoggingFW.isDebugEnabled("UftClient")) {
				LoggingFW.log(10000, "UftClient", 
						"Upload to server started for " + inputFile.getName());
			}
			byte[] buffer = new byte[8192];
			// The first read happens before the loop, so each iteration writes the previous chunk
			// and then reads the next. Every 100 reads, the bytes counted since the last report go
			// to setTotalBytes and cancellation is checked; with 8192-byte reads that is at most
			// 819,200 bytes between checks.
			int len = fInput.read(buffer);
			long totalSoFar = 0;
			if (len > 0) {
				totalSoFar += len;
			}
			int batchCount = len;
			long iteration = 0;
			while (len != -1) {
				zipped.write(buffer, 0, len);
				len = fInput.read(buffer);
				if (len > 0) {
					totalSoFar += len;
				}
				batchCount +=len;
				iteration++;
				if (iteration % 100 == 0) {
					status.setTotalBytes(batchCount);
					batchCount = 0;
					if (status.isCancelled()) {
						break;					
					}
				}
			}

			// finish writes the GZIP trailer without closing os. Closing the stream would close
			// the socket, and the server's status reply could no longer be read.
			zipped.finish();
			os.flush();

			status.setRate(inputFile.length());
			status.onStart();


			if (LoggingFW.isDebugEnabled("UftClient")) {		
				LoggingFW.log(10000, "UftClient", 
					"Sent " + inputFile.getName() + ", size: "
					+ CommonUtils.formatNumber(totalSoFar) 
					+ " to server in " 
					+ CommonUtils.formatElapsed(System.currentTimeMillis() - start));
			}
			// After a cancel, the stream written so far has already been finished and flushed; the
			// socket is closed without waiting for the reply.
			if (status.isCancelled()) {
				fInput.close();
				clientSocket.close();
				return false;
			}
			
			
			InputStream fromServer = clientSocket.getInputStream();
			byte[] serverStatus = new byte[2];
			// Only the exact two characters "OK" count as success.
			fromServer.read(serverStatus);
			String answer = new String(serverStatus);
			fInput.close();
			clientSocket.close();
			
			if (answer.equals("OK")) {
				return true;
			} else {
				LoggingFW.log(30000, this, 
						"Server did not return an OK when transfering "
						+ inputFile.getAbsolutePath() + ". Actual "
						+ "value: " + answer);					
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					"Unable to send "
					+ inputFile.getName() + " to server. Error "
					+ e.getMessage(), e);
		}
		return false;
		
	}
	
	
	private boolean sendFileBlocks(TransferListener status, File inputFile,
			short fileIdentifier) throws IOException, FileNotFoundException,
			TransferException {
		
		// Besides the -1 for failed requests, any other negative identifier also ends here with
		// false.
		if (fileIdentifier < 0) {
			LoggingFW.log(40000, this,
					"Unable to send file. Identifier is " + fileIdentifier);
			return false;
		}
		LoggingFW.log(10000, "UftClient", 
				"File identifier: " + fileIdentifier);
		

		// Runs the probe when no capability query has stored a size; queryMaxPayloadSize writes
		// the result into maxPayloadSize.
		if (maxPayloadSize == -1) {
			fetchMaxPayloadSize(serverHost, serverPort);
		}
		
		// Sizes under 255 bytes fail with an IOException instead of falling back to TCP.
		if (maxPayloadSize < 255) {
			throw new IOException("UDP block size is too small "
					+ maxPayloadSize + ".");
		}

		// A size of 512 or more gives 20 MB blocks and anything smaller gives 10 MB. For example,
		// a 1400-byte payload gives blocks of 20,971,520 bytes.
		int blockSize = 
				(int) (maxPayloadSize >= 512 ? 20 * 1024 * 1024 : 10 * 1024 * 1024);
		BlockReader reader = 
				new BlockReader(inputFile, blockSize);
		long totalBlocks = reader.getBlockCount();
		
		// Passes the payload size, file length, timestamp and block count through the listener's
		// setters, as named.
		status.setPercent(maxPayloadSize);
		status.setBlockSize(inputFile.length());
		status.setElapsed(inputFile.lastModified());
		status.setRetries(totalBlocks);
		
		for (long i = 0; i < totalBlocks; i++) {
			
			// A cancellation returns false without sending any completion message.
			if (status.isCancelled()) {
				return false;
			}

			status.setBytesDone(i + 1);
			byte[] oneBlockBytes = reader.readNextBlock();
			
			
			// Each block is transformed before sending, so the layout, hash and packet slices are
			// all computed from the transformed bytes.
			oneBlockBytes = new Encryptor().encrypt(oneBlockBytes);
			
			// sendBlock returns a negative value only when the meta data is rejected; the server
			// is then told of the failure. A TransferException for high loss propagates to the
			// caller without a completion message.
			if (sendBlock(status, oneBlockBytes, fileIdentifier, 
					1) < 0) {
				sendCompletion(fileIdentifier, false);
				return false;
			}
			status.setTotalBytes(oneBlockBytes.length);
		}
		
		sendCompletion(fileIdentifier, true);
		status.onStart();
		return true;
	}

	private void writeJobHeader(BufferedOutputStream output, int jobNumber,
			int totalFiles, String relativePath) throws IOException {
		// The header is operation 7, job number and file count, then the byte length of the
		// transformed path followed by those bytes. The length is that of the transformed form,
		// which is what the reader must consume.
		byte[] rpBytes = 
				new Encryptor().encrypt(relativePath.getBytes(StandardCharsets.UTF_8));
		output.write(ByteCodec.toBytes(7));
		output.write(ByteCodec.toBytes(jobNumber));
		output.write(ByteCodec.toBytes(totalFiles));	
		// Send the number of bytes in relative path. 
		output.write(ByteCodec.toBytes(rpBytes.length));			
		output.write(rpBytes);			
	}

	protected short requestFileIdentifier(File inputFile,
			int jobNumber, long syncToken) {
		
		String fullEncryptedPath = inputFile.getAbsolutePath();
		byte[] fullPathBytes = new Encryptor(
				).encrypt(fullEncryptedPath.getBytes(StandardCharsets.UTF_8));

		NetworkChannel channel = new NetworkChannel();
		channel.setTimeout(10000);
		// operation, job number, sync token, file length, timestamp,
		// length of path, followed by the full path
		byte[] message = 
				new byte[36 + fullPathBytes.length];
		ByteBuffer bBuffer = ByteBuffer.wrap(message);
		bBuffer.put(ByteCodec.toBytes(2));
		bBuffer.put(ByteCodec.toBytes(jobNumber));	
		bBuffer.put(ByteCodec.toBytes(syncToken));
		bBuffer.put(ByteCodec.toBytes(inputFile.length()));
		bBuffer.put(ByteCodec.toBytes(inputFile.lastModified()));
		bBuffer.put(ByteCodec.toBytes(fullPathBytes.length));
		bBuffer.put(fullPathBytes);

		try {
			byte[] answer = new byte[2];
			int length = channel.sendAndReceive(
					InetAddress.getByName(serverHost), serverPort, 
					message, answer);
			// A reply shorter than two bytes and any IOException both give -1, which
			// sendFileBlocks rejects as a negative identifier.
			if (length < 2) {
				return -1;
			} else {
				return ByteCodec.toShort(answer);
			}
		} catch (IOException e2) {
			LoggingFW.log(40000, this,
					"Unable to send request to the " 
					+ "server due to " + e2.getClass().getName()
					+ ". Error: " + e2.getMessage());
		}
		return -1;
	}

	private boolean sendMetaData(DatagramSocket socket, InetAddress address, 
			BlockLayout layout, short fileIdentifier, byte[] md5Hash) throws IOException {
		// Sends the 28-byte meta data as operation 3; the result is true only for a trimmed "OK"
		// reply.
		byte[] metaData = buildMetaData(layout, md5Hash);
		metaData = exchange (socket, address, metaData, (byte) 3,
				fileIdentifier); 
		return new String(metaData, StandardCharsets.UTF_8).trim().equals("OK");
	}
	
	private void resendMissingPackets(byte[] oneBlockBytes, 
			DatagramSocket socket, InetAddress address,
			BlockLayout layout, List<Short> missedBlocks, 
			short fileIdentifier) throws IOException {
		int counter = 0;
		int packetSize = getPacketDataSize();
		for (Short sequence : missedBlocks) {
			
			// Reverses the numbering of sendBlockPackets: -32768 maps to index 0, -32767 to 1, and
			// the 0 decoded from Short.MAX_VALUE to 32768.
			int actualIndex = sequence.shortValue() + 32768;
			
			byte[] onePacketData = 
					ByteChunks.slice(oneBlockBytes, actualIndex, packetSize);
			// The counter restarts at 0 each round, so the pacing in sendPacket counts only resent
			// packets.
			sendPacket(socket, address, sequence.shortValue(), counter++, 
					onePacketData, fileIdentifier);
		}		
	}

	
	/**
	 * Sends one block: meta data first, then all packets, then resends
	 * the packets the server reports missing until the block is complete.
	 * 
	 * @return number of resend rounds, or -1 if the meta data was not
	 *         accepted
	 */
	
	private int sendBlock(TransferListener status, byte[] oneBlockBytes, 
			short fileIdentifier, int attemptNumber) 
					throws IOException, TransferException {
		
		// Each call, including each retry, opens a new socket with a 2-second timeout, so replies
		// to an earlier attempt's socket are not read here.
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(2000);
		InetAddress address = InetAddress.getByName(serverHost);
		
		///////////
		// Send meta data
		BlockLayout layout = new BlockLayout(getPacketDataSize(), oneBlockBytes.length);
		// The hash sent in the meta data comes from Encryptor.compress over the block bytes.
		byte[] md5Hash = new Encryptor().compress(oneBlockBytes);
		if (!sendMetaData(socket, address, layout, fileIdentifier, md5Hash)) {
			LoggingFW.log(30000, this,
					"Meta data was not sent correctly.");
			return -1;
		}
		
		////////////////
		// Send file
		sendBlockPackets(oneBlockBytes, socket, address, layout, fileIdentifier);
		int retryAttempts = 0;
		boolean success = false;
		// Max number of iterations: 50
		for (int i = 0; i < 50; i++) {
			// There are up to 50 rounds of asking for missing packets. A cancellation ends the
			// loop with success false, which is still reported through confirmBlock.
			if (status.isCancelled()) {
				success = false;
				break;
			}
			List<Short> missedPackets = 
					requestMissingPackets(socket, address, fileIdentifier);
			if (missedPackets.size() <= 0) {
				success = true;
				break;
			} else {
				// See if we should switch to TCP due to high loss rate
				int totalPackets = 
						(int) layout.blockCount;
				// For example, 300 missed out of 400 packets is 300 * 100 / 400 = 75, above the
				// default 70, so UDP is abandoned with code 5003. Integer division rounds down, so
				// 70.9 percent counts as 70 and passes.
				int percentBad = missedPackets.size() * 100 / totalPackets;
				if (percentBad > maxLossPercent) {
					LoggingFW.log(20000, this,
							"Percentage of failed packets is "
							+ "too high. Switching to TCP. Iteration: "
							+ (i + 1)
							+ ". Total missed: " 
							+ missedPackets.size()
							+ ", percent bad: " + percentBad + "%"
							+ ", packet Size: " + getPacketDataSize());
					throw new TransferException("Packet failure with UDP is too high. "
							+ "Switching to TCP. Percent failure: " + percentBad,
							5003);
				}				
				resendMissingPackets(oneBlockBytes, socket, address, layout, 
						missedPackets, fileIdentifier);
				// onFinish is called after each resend round.
				status.onFinish();
			}
			// Counts only rounds that had missing packets; the round that finds none breaks before
			// this increment.
			retryAttempts++;
		}
		// If the server does not answer OK, the whole block is sent again with attemptNumber + 1.
		// Attempts 1 through 5 retry and a failed sixth confirmation throws, so one block is sent
		// at most six times. Fifty lossy rounds also end here, with failure reported.
		if (!confirmBlock(socket, address, success, fileIdentifier)) {
			if (attemptNumber <= 5) {
				socket.close();
				
				LoggingFW.log(20000, this,
						"Server did not confirm a successful transfer. Trying again."
						+ " Attempt number: " + (attemptNumber + 1));
				
				return sendBlock(status, oneBlockBytes, fileIdentifier, 
						attemptNumber + 1);
			} else {
				throw new IOException(
						"Unable to send data block after 5 "
						+ "attempts. Giving up. ");				
			}
		}
		
		socket.close();
		return retryAttempts;		
	}
	
	/**
	 * Sends one packet.
	 * 	
	 *  	
	 * @param socket
	 * @param address
	 * @param sequence Index number of packet within block.
	 * @param iteration - counter starting from 0
	 * @param onePacketData
	 * @param fileIdentifier
	 * @throws IOException
	 */
	
	private void sendPacket(DatagramSocket socket, InetAddress address,
			short sequence, int iteration, byte[] onePacketData, short
			fileIdentifier) throws IOException {
		
		// Data packets use operation 2 and carry the block sequence instead of the fixed 1 used by
		// exchange.
		Packet header = new Packet((byte) 2, sequence, fileIdentifier);
		onePacketData = header.prefixHeader(onePacketData);
		DatagramPacket packet= new DatagramPacket(
				onePacketData, onePacketData.length, address, serverPort);
		packet.setData(onePacketData);
		socket.send(packet);
		
		// The pauseMillis check comes first and short-circuits, so a packetsPerPause of 0 is
		// harmless while pacing is off. For example, with 100 and 5, the thread sleeps 5 ms after
		// iterations 100, 200 and so on; iteration 0 never pauses.
		if (pauseMillis > 0 && iteration > 0 && iteration % packetsPerPause == 0) {
			try {
				Thread.sleep(pauseMillis);
			} catch (InterruptedException e) {
				// nothing
			}			
		}
	}

    public void setEncryption(boolean encrypt) {
    	// When JvmVersion reports an update number below 161, the flag is forced to false whatever
    	// was requested and the build is logged; otherwise the requested value is stored.
    	int jdkBuild = JvmVersion.getJava8UpdateNumber();
    	if (jdkBuild < 161) {
    		// log the message and reduce encryption level		
    		LoggingFW.log(20000, this,
    				"Reducing encryption level. Current build: " 
    				+ jdkBuild);
    		this.encrypted = false;        		
    	} else {
    		this.encrypted = encrypt;
    	}
    }

}
