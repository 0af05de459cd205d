package app.dr;

import web.BuildInfo;

import app.model.StatEntry;
import app.net.ResultListener;
import app.protocol.DRFileCopyRequest;
import app.protocol.ErrorJob;
import app.protocol.PartialDataChunk;
import app.protocol.ProtocolMessage;

import com.velronia.commons.util.logging.LoggingFW;
import app.net2.HttpClient;

import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

import app.util.ThreadHolderBase;
import app.util.WorkerThreadPool;

/**
 * Copies one file to a backup server in chunks, with each chunk sent as its own request to the
 * "app?operation=br" endpoint. As a ResultListener, it copies the files of tasks handed back by
 * its thread pool.
 */
public class DRRunner implements ResultListener {

	private WorkerThreadPool threadPool;
	private int threadCount;

	/**
	 * Represents a qualified task that is in Queue and may be picked up by a
	 * thread.
	 * 
	 */
	class DRRunnerTask extends ThreadHolderBase {

		private File file;
		private String serverUrl;
		private StatEntry holder;

		public File getFile() {
			return file;
		}

		public String getServerUrl() {
			return serverUrl;
		}

		public StatEntry getHolder() {
			return holder;
		}
	}

	/**
	 * Creates an instance of DRRunner class and initializes it
	 * 
	 * @param numberOfThreads
	 *            Number of threads to use when copying files to their backup
	 *            location on remote server.
	 */
	public DRRunner(int numberOfThreads) {
		try {
			threadCount = numberOfThreads;
			// If the pool cannot be created, threadPool is null, while threadCount still holds the
			// requested number.
			threadPool = new WorkerThreadPool(this, numberOfThreads);
		} catch (CacheCapacityException e) {
			
			LoggingFW.log(40000, this,
					"Unable to use threads in DRRunner");
			threadPool = null;
		}
	}

	/**
	 * This constructor creates no thread pool.
	 */
	public DRRunner() {
		this.threadCount = 0;
	}

	/**
	 * Returns the bytes sent when the server answers protocol 5. Returns -2 for an error reply, -1
	 * for an I/O failure, and 0 for any other reply or a ClientException. copyFile treats anything
	 * not above 0 as a failed chunk.
	 */
	private long copyChunk(File fileOnPrimary, String serverUrl, RandomAccessFile input,
			int currentChunkSize, int currentChunk, int totalChunks, int options) {

		// total copied bytes during a chunk copy
		long transferredBytes = 0L; 
		
		//
		// Step 1: Send the copy request (path on primary, size and chunk
		// information) followed by the chunk data
		//
		DRFileCopyRequest drRequest = new DRFileCopyRequest(0,0L);
		long sentSoFar = 0;

		try {
			
			String urlForBinary = buildBackupUrl(serverUrl);
			URLConnection servletConnection = new HttpClient()
									.openConnectionWithTimeout(urlForBinary, 1,60000);

			// #1 - Compose Body -----------------------------------------------------------------------
			drRequest.setCurrentChunk(currentChunk + 1); // Chunk number
			drRequest.setChunkSize(currentChunkSize); // Chunk size
			drRequest.setTotalChunks(totalChunks);
			drRequest.setBuildNumber(BuildInfo.getInstance().getBuildNumber());
			drRequest.setFilePath(fileOnPrimary.getPath());
			drRequest.setFileSize(fileOnPrimary.length());
			drRequest.setLastModified(fileOnPrimary.lastModified());
			drRequest.setOptions(options);

			// #2 - Write header and the rest of Body---------------------------------------------------
			OutputStream output = new BufferedOutputStream(servletConnection.getOutputStream());
			drRequest.writeMessage(output);

			// Now copy the file
			sentSoFar += ProtocolMessage.copyBytes(input, output, currentChunkSize);
			// The body must be fully sent before the response is read, or the reply may wait on
			// unsent data.
			output.flush(); // Flush because we are going to receive server response shortly

			// //////////////////////////////////////////////////////
			//
			// Step 2: Evaluate server response
			//
			// Get response from server
			InputStream inputFromServer = servletConnection.getInputStream();
			try {
				ProtocolMessage serverResponse = ProtocolMessage.readHeader(inputFromServer);
				
				if ( serverResponse.getProtocolNumber() == 1 ) {
					ErrorJob oneError = (ErrorJob)serverResponse;
					{
						// An error from the server counts as a failed chunk
						oneError.getMessage();
						// An error reply gives -2, distinct from the -1 of an I/O failure. Both
						// count as failures.
						transferredBytes = (long) -2;
					}
				}
				else if( serverResponse.getProtocolNumber() == 5) {						
					transferredBytes = sentSoFar;
				}
				else {
					LoggingFW.log(40000, "DRRunner",
							"Invalid response received from backup server");
				}
			} catch (ClientException e) 
			{
				LoggingFW.log(40000, "DRRunner", e.getMessage(), e);
			}

			inputFromServer.close();
			output.close(); // flush and close
		} catch (IOException e) {
			LoggingFW.log(40000, "DRRunner",
					new StringBuilder().append(e.getClass().getName())
								.append(": ").append(e.getMessage()).toString());
			transferredBytes = -1;
		}

		return transferredBytes;
	}

	/**
	 * Copies the specified file on the specified server. The destination path
	 * is not specified here.
	 * @param fileOnPrimary Source file
	 * @param serverUrl Backup server URL
	 * @param options Options describing the file
	 * @param drpHolder Statistics to update, may be null
	 * @return TRUE if copy operation was successful, FALSE otherwise.
	 */
	public boolean copyFile(File fileOnPrimary, String serverUrl, int options, StatEntry drpHolder) 
	{
		
		// A missing source returns false without touching the monitor or any counters.
		if( !fileOnPrimary.exists())
			return false;

		boolean answer = true;

		RandomAccessFile input = null;
		// The monitor entry is added before the try block and removed in finally, so it never
		// outlives the call.
		DRFileHolder oneMonitor = DRMonitor.getInstance().addFile(fileOnPrimary);
		boolean fileCopySucceeded = false;
		
		long startCopyTime = System.currentTimeMillis();
		
		LoggingFW.log(10000,"DRRunnerOneFile", "[START] File: " + fileOnPrimary);
		
		try {
			//
			// Open the local instance of file, it will be closed in "finally" collector
			//
			input = new RandomAccessFile(fileOnPrimary, "r");
			int totalChunks = 0; // totalChunks > 0 means we want to copy in loop
			long transferredSoFar = 0;
			int totalAttemps = 0; // we will make attempts to transfer each chunk, if it fails
			// Files up to 5 MiB per base chunk use four times the base size; larger bases are used
			// as they are. For example, a 1 MiB base gives 4 MiB chunks, and an 8 MiB base gives 8
			// MiB chunks.
			int desiredChunkSize = PartialDataChunk.maxChunkSize <= 5 * 1024 * 1024 ? 4 * PartialDataChunk.maxChunkSize
					: PartialDataChunk.maxChunkSize;
			
			// An empty file is sent as a single request with size 0 and zero chunks, and its
			// result is ignored. The loop is then skipped, and the copy counts as a success.
			if ( fileOnPrimary.length() == 0)
			{
				LoggingFW.log(10000,"DRRunner","Copying a 0 length file: " + fileOnPrimary);
			
				copyChunk(fileOnPrimary, serverUrl, input, 0, 0, 0, options);
			}
			else
				totalChunks = new PartialDataChunk(0, 0L).computeChunkCount(fileOnPrimary.length(),desiredChunkSize);
			

			for (int i = 0; i < totalChunks; i++) {
								
				int currentChunkSize = 0;
				// The last chunk takes whatever remains, for example 2 MiB of a 10 MiB file after
				// two 4 MiB chunks. The cast assumes that remainder fits in an int.
				if (i == totalChunks - 1)
					currentChunkSize = (int) (fileOnPrimary.length() - transferredSoFar);
				else
					currentChunkSize = desiredChunkSize;

				//
				// Save current file cursor. Upon copy failure we will reset
				// RandomAccessFile to this point
				//
				long currentFilePos = input.getFilePointer(); 

				long copiedBytes = copyChunk(fileOnPrimary, serverUrl, input, currentChunkSize, i, totalChunks, options);
				if (copiedBytes > 0) {
					transferredSoFar += copiedBytes;
					if (drpHolder != null) {
						drpHolder.addBytes(copiedBytes);
					}
					// The attempt counter is reset after every successful chunk, so each chunk
					// gets its own retries.
					totalAttemps = 0;
					
					DRJobStatus.getInstance().addBytes(copiedBytes);
				} else {
					// Copy failed, repeat the loop and try again
					if (totalAttemps >= 5) {
						// A chunk is tried at most six times: the first try plus five retries.
						answer = false;
						LoggingFW.log(30000,this,"Unable to copy " + fileOnPrimary + ". Made 5 attempts without success.");
						break;
					}
					// Rewinding to the saved position and decrementing i makes the retry resend
					// exactly the same bytes.
					input.seek(currentFilePos);
					i--;
					totalAttemps++;
				}

				oneMonitor.setTransferredBytes(transferredSoFar);
			}

			// This is also reached after giving up on a chunk. The file is then counted while the
			// method still returns false.
			DRJobStatus.getInstance().incrementFiles();
			if ( drpHolder != null) {
				drpHolder.incrementHits();
			}
			
			fileCopySucceeded = true;
			return answer;
		} catch (IOException e) {
			LoggingFW.log(40000, "DRRunner", e.getMessage(), e);
			answer = false;
			DRJobStatus.getInstance().incrementFailures();
			if ( drpHolder != null) {
				drpHolder.incrementErrors();
			}
			return answer;
		}catch (Throwable e) {
			LoggingFW.log(40000, "DRRunner", "Caught an unexpected error in DRRunner: " + e.getMessage(), e);
			answer = false;
			DRJobStatus.getInstance().incrementFailures();
			if ( drpHolder != null) {
				drpHolder.incrementErrors();
			}
			return answer;
		} 
		finally {
			// -----------------------------------------------------------------------------------
			//------------------------------------------------------------------------------------
			// Collector: close open file
			//------------------------------------------------------------------------------------
			// -----------------------------------------------------------------------------------
			if (input != null) {
				try {
					input.close();
				} catch (IOException e2) {
					// ignored
				}
			}
			
			if ( LoggingFW.isDebugEnabled("DRRunnerOneFile")) {
				long endCopyTime = System.currentTimeMillis();
				LoggingFW.log(10000,"DRRunnerOneFile", "[DONE ] File: " + fileOnPrimary + " in "
			 		+ (endCopyTime - startCopyTime)
					+ "ms - Success: "  + fileCopySucceeded);
			}
			// Runs on every path, including early returns from inside the try block.
			DRMonitor.getInstance().removeFile(oneMonitor);
		}
	}

	/**
	 * Builds the URL that will be used to communicate with remote backup server.
	 * @param remoteServer The URL to backup server. Example: <code>http://localhost:8081/Syncrify/</code>
	 * @return URL constructed from remoteServer or is very slightly modified 
	 * 			to be able to communicate with backup end point on server.
	 */
	protected String buildBackupUrl(String remoteServer) {
		if ( remoteServer.endsWith("/"))
		{
			return new StringBuilder().append(remoteServer).append("app?operation=br").toString();
		}
		else
			return new StringBuilder().append(remoteServer).append("/app?operation=br").toString();
	}
	
	@Override
	public void onResult(ThreadHolderBase dataHolder) {
		// Pool callbacks copy with options 0 and the task's stats holder.
		DRRunnerTask drDH = (DRRunnerTask) dataHolder;
		this.copyFile(drDH.getFile(), drDH.getServerUrl(), 0, drDH.getHolder());
	}
}
