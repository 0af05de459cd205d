/*
 * Moves one chunk of a file from the primary to the slave and, after the last chunk, reloads
 * settings, users, groups, security or projects, or applies a patch, according to option bits. The
 * primary fills the fields through the setters and writeBody sends only the header. On the slave,
 * readBody reads the header and takes the chunk bytes from the rest of the stream into a temporary
 * file. A chunk is appended to the target only when its length matches chunkSize. The first chunk
 * resets the target file and the last one sets its date and calls reloadAfterPatch, so chunks must
 * arrive in order from 1 to totalChunks.
 */
package app.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;
import app.util.CommonUtils;
import app.util.FileUtils;
import app.util.TempFiles;
import web.BootstrapInit;
import config.AppConfig;
import config.AppSettings;
import config.UserRegistry;
import config.project.ProjectRegistry;
import usermanagement.UserManagerFactory;
import app.dr.DRBackupJob;
import app.dr.DRPathMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DRFileCopyRequest extends ProtocolMessage {

	private String filePath;
	private long fileSize;
	private long lastModified;
	/**
	 * Chunks are numbered from 1; currentChunk equal to totalChunks marks the last chunk.
	 */
	private int totalChunks;
	private int currentChunk;
	private int chunkSize;
	private boolean success = false;
	/**
	 * Passed to the path mapper and tested as bit flags in reloadAfterPatch; for example 0x18
	 * reloads the user directory and starts patch application.
	 */
	private int options = 0;
	
	public DRFileCopyRequest(int jobNumber, long syncToken) {
		super(jobNumber, 0);
	}

	/**
	 * @return the actual file that needs to be updated 
	 */
	private File getActualFile() {
		// The path received from the primary is turned into a local slave path according to the
		// options.
		String actualFilePath = DRPathMapper.getInstance().mapPath(filePath, options);
		LoggingFW.log(10000, "DRFileCopyRequest", 
				"Actual file path: " + actualFilePath + ", options = " + options);
		return new File(actualFilePath);
	}
	
	/**
	 * Copies the <code>tempFile</code> to the actual file
	 * @param tempFile the received chunk to append
	 */
	private void copyToActual(File tempFile) {
		File actualFile = getActualFile();
		// Only the first chunk creates missing parent folders and removes an older copy. Later
		// chunks append to whatever the earlier ones wrote.
		if( this.currentChunk == 1) {
			if( !actualFile.getParentFile().exists()) {
				if( actualFile.getParentFile().mkdirs()) {
					LoggingFW.log(10000, "DRFileCopyRequest", 
							"Successfully created " + actualFile.getParentFile() + " folder");
				} else {
					LoggingFW.log(40000, "DRFileCopyRequest", 
							"Unable to create " + actualFile.getParentFile() + " folder");
				}
			}
			
			// Delete the actual file only if this is the first chunk
			if( actualFile.exists()) {
				// If the old file cannot be removed the chunk is dropped, so new bytes are never
				// appended to stale content.
				if( !actualFile.delete()) {
					success = false;
					LoggingFW.log(40000, "DRFileCopyRequest", 
							"Unable to delete " + actualFile);
					return;
				}
			}
		}
	
		// Read from this temporary file and append to the actual file
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try {
			input = new BufferedInputStream(new FileInputStream(tempFile));
			// Opened in append mode; with three chunks, chunk 1 starts an empty file and chunks 2
			// and 3 extend it.
			output = new BufferedOutputStream(new FileOutputStream(actualFile, true));
			
			copyWithThrottle(input, output, (int) tempFile.length(), 0);
		} catch (IOException e) {
			LoggingFW.log(40000, "DRFileCopyRequest", 
					"Unable to copy bytes from temp to actual file - " + actualFile + ". Error - " 
					+ e.getMessage());
			success = false;
		} finally {
			if( input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LoggingFW.log(40000, "DRFileCopyRequest", "Unable to close input stream " +
							"connected to " + actualFile + ". Error - " + e.getMessage());
				}
			}
			
			if( output != null ) {
				try {
					output.close();
					
					// After the final chunk is written and closed, the file gets the primary's
					// modification time, and then the option-driven reloads run.
					if( this.currentChunk == totalChunks) {
						actualFile.setLastModified(lastModified);
						reloadAfterPatch();
					}
				} catch (IOException e) {
					LoggingFW.log(40000, "DRFileCopyRequest", "Unable to close input stream " +
							"connected to " + actualFile + ". Error - " + e.getMessage());
				}
			}
		}
	}

	/**
	 * To apply the newer build from patchesDR
	 */
	private void applyPatch() {
		// Waits 2000 ms before touching the patch folders.
		CommonUtils.sleepMillis(2000);
		
		File patchesDR = DRBackupJob.getInstance().getPatchDir();
		File patches = new File ("patches");
		// The launcher jar and done.dat are left out of the copy; every other entry is copied.
		FileFilter filter = new FileFilter() {
			
			public boolean accept(File pathname) {
				if( pathname.getName().equalsIgnoreCase("AppLauncher.jar") || 
							pathname.getName().equalsIgnoreCase("done.dat")) {
					return false;
				}
				
				return true;
			}
		};
		
		try {
			// Copies from the slave's patch folder into the local patches folder, then deletes the
			// source tree and restarts the application. On a copy error the restart does not
			// happen.
			int total = CommonUtils.copyFiles(patchesDR, patches, filter, false);
			LoggingFW.log(20000, this, "Total files copied from patchesDR " + total);
			FileUtils.deleteRecursively(patchesDR);
			
			// Restart
			LoggingFW.log(20000, this, "Restart Syncrify slave after applying a new patch");
			BootstrapInit.getInstance().restart("");
				
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to copy files from patchesDR to patches. " 
						+ e.getMessage());
		}
	}
	
	@Override
	protected String getPayload() {
		return "";
	}

	@Override
	public int getProtocolNumber() {
		return 29;
	}

	@Override
	protected void readBody(InputStream input) throws ClientException, IOException {
		// The header is read in the same order writeBody writes it.
		filePath = readString(input, 1048576);
		fileSize = readLong(input);
		lastModified = readLong(input);
		totalChunks = readInt(input);
		currentChunk = readInt(input);
		chunkSize = readInt(input);
		options = readInt(input);
		
		// Only slave is allow to receive DRFileCopyRequest
		if( DRBackupJob.getInstance().getDrType() != 1) {
			success = false;
			return ;
		}
		
		// A size of 0 with no chunks means an empty file. It is created or truncated with its date
		// set, and no body bytes are read.
		if(fileSize == 0 && totalChunks == 0) {
			// Create 0 length file directly
			
			success = true;
			LoggingFW.log(10000, "DRFileCopyRequest", "Creating a 0 lenght file. " +
					"LMD: " + CommonUtils.formatDateAndTime(lastModified) + 
					", file size: " + fileSize);
			File actualFile = getActualFile();
			new FileOutputStream(actualFile).close();
			actualFile.setLastModified(lastModified);
			return;
		}
	
		LoggingFW.log(10000, "DRFileCopyRequest", "Patching a non-zero length file: " + 
				filePath + ", file size: " + fileSize	+ ", lmd: " + CommonUtils.formatDateAndTime(lastModified));
		
		// Let's read in a temporary file. This way we verify entire chunk before copying to
		// the actual file.
		try {
			// The chunk is buffered in a temporary file so a short read never reaches the target
			// file.
			File tempFile = TempFiles.getInstance().createTempFile("dr");
			FileOutputStream fOut = new FileOutputStream(tempFile);
			BufferedOutputStream output = new BufferedOutputStream(fOut);
			
			int totalReadSoFar = 0;
			byte[] buffer = new byte[2048];
			// Reading stops only at end of stream, so the chunk must be the last data on this
			// input.
			while(true) {
				int readCount = input.read( buffer);
				if( readCount == -1) {
					break;
				} else {
					output.write(buffer, 0, readCount);
					totalReadSoFar += readCount;
				}
			}
			
			output.close();
			// With chunkSize 4096, reading 4096 bytes marks success; 4000 bytes fails and the
			// target is left unchanged.
			success = totalReadSoFar == chunkSize;
			if( !success) {
				LoggingFW.log(40000, "DRFileCopyRequest", "Unable to read entire data " +
						"from client. Expected size: " + chunkSize + ", actual size: " + totalReadSoFar);
			} else {
				copyToActual(tempFile);
			}
			
			if( LoggingFW.isDebugEnabled("DRFileCopyRequest")) {
				LoggingFW.log(10000, "DRFileCopyRequest", "Size: " + tempFile.length() + 
						", totalChunks: " + totalChunks + ", currentChunk: " + currentChunk + 
						", CS: " + chunkSize);
			}
			// The temporary file is deleted whether or not the chunk was applied.
			tempFile.delete();
		} catch (IOException e) {
			LoggingFW.log(40000, "DRFileCopyRequest", "DR - error: "
					+ "Unable to read data from primary server. " 
					+ e.getMessage());
		}
	}

	/**
	 * Collects the configuration values that are retained when a patch is applied.
	 * The keys to retain are listed in ConfigRetention.txt. If this file is not
	 * available then only three default entries are retained.
	 *  
	 * @param existingValues to populate with <key, value>
	 */
	private void retainConfigEntries(Hashtable<String, String> existingValues) {
		// The list of keys to keep is read from the configuration folder.
		File configRetentionFile =  new File(AppConfig.getInstance().getConfigPath(), "ConfigRetention.txt");
		if( configRetentionFile.exists()) {
			LoggingFW.log(10000, "DRFileCopyRequest", "ConfigRentention.txt found for " +
					"config retention");
			List<String> retainedEntries = new ArrayList<String>();
			CommonUtils.loadSet(retainedEntries, configRetentionFile);
			for (int i = 0; i < retainedEntries.size(); i++) {
				// Each listed key is stored with its current value so it can be written back after
				// the settings reload.
				existingValues.put( retainedEntries.get(i), 
						AppSettings.getInstance().getString(retainedEntries.get(i)));
			}
		} else {
			LoggingFW.log(10000, "DRFileCopyRequest", "ConfigRentention.txt not found, " +
					"preserving default entries");
			
			existingValues.put("ntServiceCommand", 
					AppSettings.getInstance().getString("ntServiceCommand"));
			existingValues.put("jvmPath", 
					AppSettings.getInstance().getString("jvmPath"));
			existingValues.put("httpIP", 
					AppSettings.getInstance().getString("httpIP"));
		}
	}

	/**
	 * Reload whatever is needed 
	 */
	private void reloadAfterPatch() {
		
		// Bit 4 marks a patched settings file. The current values of retained keys are captured,
		// the settings are reloaded from disk, and the saved values are restored.
		if( (options & 4) == 4) {
			Hashtable<String, String> existingValues = new Hashtable<String, String>();
			retainConfigEntries(existingValues);
			
			AppSettings.getInstance().reload();
			LoggingFW.log(10000, "DRFileCopyRequest", "Applying patch for AppConfig.xml");
			try {
				
				Enumeration<String> retainedKeys = existingValues.keys();
				while( retainedKeys.hasMoreElements()) {
					String oneKey = retainedKeys.nextElement();
					// Retained values from before the reload replace whatever the patched file
					// holds for those keys.
					AppSettings.getInstance().setValue(oneKey, existingValues.get(oneKey));
					LoggingFW.log(10000, "DRFileCopyRequest", "Preserving value for: " + oneKey);
				}
				
				// The reloaded settings are forced back to the slave role with no slave servers
				// before saving.
				AppSettings.getInstance().setValue("drType", "1"/* slave */);
				AppSettings.getInstance().setValue("slaveServers", "");
				
				AppSettings.getInstance().save();
			} catch (CacheCapacityException e) {
				LoggingFW.log(40000, "DRFileCopyRequest", e.getMessage(), e);
			}
		}
		
		// Bit 8 reloads the user directory.
		if( (options & 8) == 8) {
			LoggingFW.log(10000, "DRFileCopyRequest", "Reloading user manager");
			UserManagerFactory.getInstance().getUserDirectory().reload();
		}
		
		// Bit 0x100 reloads the user groups.
		if( (options & 0x100) == 0x100) {
			LoggingFW.log(10000, "DRFileCopyRequest", "Reloading user groups");
			UserManagerFactory.getInstance().getUserLoader().load();
		}
		
		// Bit 0x20 resets the user registry.
		if( (options & 0x20) == 0x20) {
			LoggingFW.log(10000, "DRFileCopyRequest", "Reloading security manager");
			UserRegistry.getInstance().reset();
		}
		
		// Bit 0x80 reloads the shared projects.
		if( (options & 0x80) == 0x80) {
			LoggingFW.log(10000, "DRFileCopyRequest", "Reloading shared projects");
			ProjectRegistry.getInstance().reload();
		}
		
		// Bit 0x10 is checked last, after the other reloads, because applying the patch restarts
		// the application.
		if( (options & 0x10) == 0x10) {
			// This should be the last one to be applied. Applying patch will trigger restart
			Runnable task = new Runnable() {
				public void run() {
					applyPatch();
				}
			};
			
			// The patch runs on a separate thread, so readBody returns before the delay, the copy
			// and the restart.
			new Thread(task).start();
		}
		
	}
	
	public void setCurrentChunk( int currentChunk) {
		this.currentChunk = currentChunk;
	}
	
	public void setChunkSize( int currentChunkSize) {
		this.chunkSize = currentChunkSize;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	protected void processData(String data) {
	}

	public void setLastModified(long lmd) {
		this.lastModified = lmd;
	}

	public void setOptions(int options) {
		this.options = options;
	}
	
	public void setTotalChunks( int totalChunks) {
		this.totalChunks = totalChunks;
	}
	
	@Override
	protected void writeBody(OutputStream output) throws IOException {
		// Only the header is written here; the chunk bytes follow it separately on the stream.
		writeString(output, filePath);
		writeLong(output, fileSize);
		writeLong(output, lastModified);
		
		writeInt(output, totalChunks);
		writeInt(output, currentChunk);
		writeInt(output, chunkSize);
		
		writeInt(output, options);
	}

}
