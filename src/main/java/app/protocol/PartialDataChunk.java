/*
 * Moves one chunk of a file from the client. writeBody sends only a header of five ints: actual
 * protocol number, chunk count, chunk number, chunk size and compressed size. The chunk bytes
 * follow that header on the stream. readBody reads the header and finds the active file for this
 * job and sender thread. It then reads the bytes, unzipping them when compressedSize is positive,
 * appends them to the chunk file, and sets chunkReceived and lastChunkReceived. chunkCountFor and
 * computeChunkCount tell the sender how many chunks a file needs.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ActiveFileHolders;
import com.velronia.syncrify.util.JobDataHolder;
import com.velronia.syncrify.util.TransferFileState;
import com.velronia.syncrify.util.VersionInfo;

import com.velronia.syncrify.client.ClientException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.CommonUtils;
import app.util.TempFiles;
import app.util.ZipArchiver;

/**
 * A chunk of data sent by the client. The actual protocol number tells what the chunk belongs to.
 */
public class PartialDataChunk extends ProtocolMessage{

	/**
	 * Read once at class load from syncrify.partial.chunk.size, with a default of 20 * 1024 * 1024
	 * = 20971520 bytes. Surrounding spaces are trimmed; a non-numeric value makes class
	 * initialisation fail with NumberFormatException.
	 */
	public static int maxChunkSize = Integer.parseInt(System.getProperty("syncrify.partial.chunk.size", "" + 20 * 1024 * 1024).trim());
	private int actualProtocolNumber;
	private int totalChunks;
	private int currentChunkNumber;
	private int currentChunkSize;
	/**
	 * Outcome flags of readBody. chunkReceived is set when the full chunk size arrived;
	 * lastChunkReceived is set when that chunk's number equals totalChunks.
	 */
	private boolean lastChunkReceived = false, chunkReceived = false;
	/**
	 * Zero or less means the chunk is sent uncompressed; a positive value is the number of zipped
	 * bytes that follow the header.
	 */
	private int compressedSize;
	private boolean noActiveFile = false;
	private String payload;
	
	public PartialDataChunk(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * Returns the number of chunks that a file of the specified size would need. The chunk size is determined by 
	 * {@link PartialDataChunk#maxChunkSize} variable.
	 * @param fileLength
	 * @return the number of chunks
	 */
	public int chunkCountFor(long fileLength){
		return computeChunkCount(fileLength, maxChunkSize);
	}
	
	/**
	 * Returns the number of chunks that a file of the specified size would need. 
	 * @param fileLength
	 * @param chunkSize
	 * @return the number of chunks
	 */
	public int computeChunkCount(long fileLength, int chunkSize){
		// Ceiling division. 45 MiB with 20 MiB chunks gives 2 remainder 5 MiB, so 3 chunks; 40 MiB
		// gives exactly 2; a length of 0 gives 0. A chunkSize of 0 throws ArithmeticException.
		if ( fileLength % chunkSize == 0){
			return (int) (fileLength / chunkSize);
		}else{
			return (int) (fileLength / chunkSize) + 1;
		}
	}
	
	@Override
	protected String getPayload() {
		
		// from version 2 on, the payload carries the name of the current thread
		if ( VersionInfo.getInstance().getVersion() >= 2){
			// The receiver passes this thread name, through getThreadName, to the file lookup, so
			// chunks from different sender threads reach their own files.
			return Thread.currentThread().getName();
		}
		return payload == null ? "" : payload;
	}
	
	@Override
	public int getProtocolNumber() {
		return 8;
	}
	
	private String getThreadName(){
		
		// Taken from the payload stored by processData; "T0" is the default passed to getToken.
		return getToken(0, "T0");
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		
		// The header order matches writeBody.
		actualProtocolNumber = readInt(input);
		totalChunks = readInt(input);
		currentChunkNumber = readInt(input);
		currentChunkSize = readInt(input);
		
		compressedSize = readInt(input);
		
		TransferFileState activeFile = null;
		// Without an active file the chunk is still read from the stream, then discarded.
		noActiveFile = false;
		try{
			// A RuntimeException here is logged with the protocol and job number for context, then
			// rethrown unchanged.
			activeFile = ActiveFileHolders.getInstance().findFileHolder(jobNumber, getThreadName(), syncToken, true);			
		}catch(RuntimeException e){
			LoggingFW.log(40000, this, "Actual protocol number: " + actualProtocolNumber + ", Job number: " + jobNumber);
			throw e;
		}
		
		
		long downloadedSoFar = 0;
		long startTime = System.currentTimeMillis();
		
		if ( activeFile != null ){
			
			JobDataHolder theJob =  ActiveFileHolders.getInstance().getActiveHolder(jobNumber);
			int requiredBandwidthInKBPS = 0;
			if (theJob != null) {
				// A positive getServerPort value of the job is passed to copyWithThrottle as the
				// bandwidth limit; otherwise 0 is passed.
				if (theJob.getServerPort() > 0){
					requiredBandwidthInKBPS = theJob.getServerPort();
					LoggingFW.log(10000, "PartialData", "Required KBPS = " + requiredBandwidthInKBPS + ", chunk size: " + currentChunkSize);
				}
			}
			// The parent folder is created and the free disk space is checked before any bytes are
			// written.
			activeFile.ensureParentExists();
			checkFreeDiskSpace(activeFile.getFile(), true);

			FileOutputStream fOutput = new FileOutputStream(activeFile.getChunkFile(syncToken, actualProtocolNumber), true); // append to the chunks already received.
			BufferedOutputStream output = new BufferedOutputStream(fOutput);
			
			downloadedSoFar = 0;
			boolean failedToGetEntireData = false;
			if ( compressedSize > 0){

				// Zipped bytes go to one temp file, and the extracted "PDChunk.dat" entry goes to
				// a second. Only on successful extraction is the second appended to the chunk
				// file; both are deleted afterwards.
				File tempFile = TempFiles.getInstance().createTempFile("syncr");
				FileOutputStream tempFStream = new FileOutputStream(tempFile);
				BufferedOutputStream tempOutput = new BufferedOutputStream(tempFStream);
				
				try{
					// A read failure here is only logged; the extraction below decides whether the
					// chunk is kept.
					copyWithThrottle(input, tempOutput, compressedSize, requiredBandwidthInKBPS);
				}catch(Exception e){
					LoggingFW.log(30000, this, "Unable to read entire zipped data from client. " + e.getMessage() + ", processing: " + activeFile.getFile());
				}
				tempOutput.close();
				tempFStream.close();
				
				File unzippedTemp = TempFiles.getInstance().createTempFile("syncru");
				
				FileInputStream zippedFInput = new FileInputStream(tempFile);
				BufferedInputStream zippedInput = new BufferedInputStream(zippedFInput);
				FileOutputStream tempFOutput = new FileOutputStream(unzippedTemp);
				BufferedOutputStream unzippedOutputStream = new BufferedOutputStream(tempFOutput);
				try{
					ZipArchiver.extractStream(zippedInput, unzippedOutputStream, "PDChunk.dat");
				}catch(ClientException se){
					LoggingFW.log(30000, this, "Unable to extract zipped data. " + se.getMessage() + ", processing: " + activeFile.getFile());
					failedToGetEntireData = true;
				}
				unzippedOutputStream.close();
				tempFOutput.close();
				zippedInput.close();
				zippedFInput.close();
				
				if ( failedToGetEntireData == false ){
					CommonUtils.copyFileToStream(unzippedTemp, output);
					// downloadedSoFar is the unzipped length, so the check below compares it with
					// currentChunkSize as the uncompressed size.
					downloadedSoFar = unzippedTemp.length();
				}
				if ( tempFile.delete() == false) LoggingFW.log(30000, this, "Unable to delete temporary file. " + tempFile.getName());
				if ( unzippedTemp.delete() == false) LoggingFW.log(30000, this, "Unable to delete temporary file. " + unzippedTemp.getName());
			}else{

				// Uncompressed bytes are staged in a temp file first, so a failed read appends
				// nothing to the chunk file.
				File tempFile = TempFiles.getInstance().createTempFile("syncr");
				try{
					FileOutputStream tempFStream = new FileOutputStream(tempFile);
					BufferedOutputStream tempOutput = new BufferedOutputStream(tempFStream);

					downloadedSoFar += copyWithThrottle(input, tempOutput, currentChunkSize, requiredBandwidthInKBPS);
					
					tempOutput.close();
					tempFStream.close();
					CommonUtils.copyFileToStream(tempFile, output);
				}catch(Exception e){
					LoggingFW.log(30000, this, "Unable to read entire data from client. " + e.getMessage() + ", processing: " + activeFile.getFile());
					failedToGetEntireData = true;
				}finally{
					tempFile.delete();
				}
				
			}
			// Both output streams are closed before the exception below, so the chunk file is
			// released on the failure path as well.
			output.close();
			fOutput.close();
			
			if ( actualProtocolNumber == 4 ){
				activeFile.getChunkFile(syncToken, actualProtocolNumber).setLastModified(0L);	
			}
			
			if ( failedToGetEntireData ){
				throw new ClientException("Unable to get entire client data, most likely due to a network problem.", 4);
			}
			
			chunkReceived = false;
			// A short chunk is only logged and leaves chunkReceived false. With totalChunks 3, a
			// complete chunk numbered 3 sets both flags, so chunk numbers run from 1 to
			// totalChunks.
			if ( downloadedSoFar != currentChunkSize ) {
				LoggingFW.log(30000, this, "Unable to fetch the entire chunk from the client.");
			}else{
				if ( currentChunkNumber == totalChunks ){
					lastChunkReceived = true;
				}
				chunkReceived = true;
			}
		}else{
			noActiveFile = true;
			// Without an active file the bytes are still consumed, so the next message starts at
			// the right place in the stream.
			readDataChunk(input, compressedSize > 0 ? compressedSize : currentChunkSize);
			LoggingFW.log(30000, this, "Unable to find an activeFile for syncToken " + syncToken + ", jobNumber: " + jobNumber + ", TotalChunks: " + totalChunks + ", currentChunk: " + currentChunkNumber + ", protocolNumber: " + actualProtocolNumber);
		}
		LoggingFW.log(10000, "PartialData", "Processed one chunk in " + CommonUtils.formatElapsed(System.currentTimeMillis() - startTime) + " Actual protocol #: " + actualProtocolNumber + ", chunk " + currentChunkNumber + " of " + totalChunks);
	}

	public void setActualProtocolNumber(int actualProtocolNumber) {
		this.actualProtocolNumber = actualProtocolNumber;
	}

	/**
	 * Sets the compressed size of the data that follows this message. It is written by the writeBody() method of this class.
	 */
	public void setCompressedSize(int compressedSize){
		this.compressedSize = compressedSize;
	}
	
	public void setCurrentChunkNumber(int currentChunkNumber) {
		this.currentChunkNumber = currentChunkNumber;
	}

	public void setCurrentChunkSize(int currentChunkSize) {
		this.currentChunkSize = currentChunkSize;
	}
	
	@Override
	protected void processData(String data) {
		// Stores the received payload. getThreadName reads it, and getPayload returns it when the
		// version is below 2.
		payload = data;
	}
	
	public void setTotalChunks(int totalChunks) {
		this.totalChunks = totalChunks;
	}

	@Override
	protected void writeBody(OutputStream output) throws IOException {
		
		writeInt(output, actualProtocolNumber);
		writeInt(output, totalChunks);
		writeInt(output, currentChunkNumber);
		writeInt(output, currentChunkSize);

		// Only the header is written here; readBody expects the chunk bytes right after it:
		// compressedSize bytes when positive, otherwise currentChunkSize bytes.
		writeInt(output, compressedSize);
	}
}
