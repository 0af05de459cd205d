package rsync;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import app.net.ProgressListener;
import app.util.CommonUtils;
import app.util.ExtensionFileFilter;

/**
 * Splits a file into parts using a file buffer size of 4096. A progress update
 * is sent to the viewer after every 50 buffers.
 * 
 * This is to make sure that the number of buffers per part is a whole number,
 * we have to truncate the leftover bytes to form a complete buffer.
 * 
 * 
 */
public class FileSplitter {
	private ProgressListener viewer = null;
	private String outputFolder;
	private long progressBytes = 0;
	
	public static boolean verbose = false; 

	/**
	 * Constructor
	 */
	public FileSplitter(ProgressListener theViewer) {
		viewer = theViewer;
		outputFolder = null;
	}
	
	
	/**
	 * Returns the number of parts that will be required to split the input file into. 
	 */
	public int countParts(long inputFileSize, long partSize) {
		// partSize must be non-zero. Example: 10000 / 4096 = 2, and the remainder 1808 adds a
		// third part.
		int totalParts = (int) (inputFileSize / partSize);
		long lastPartSize = inputFileSize % partSize;
		if (lastPartSize>0) {
			totalParts++;
		}
		return totalParts;
	}
	
	
	private String buildPartName(String inputFileName, String suffix, int currentPart, int totalParts) {
		// Example: "data.bin", ".part", part 2 of 5 gives "data.bin.part_2of5".
		String endingPart = suffix + "_" + currentPart + "of" + totalParts; // Include the total parts in the end
		if (outputFolder != null && outputFolder.length() != 0) {
			File inputFileParent = new File(inputFileName).getParentFile();
			// A name without a parent folder ignores outputFolder, and the part is written next to
			// the input.
			if (inputFileParent==null) {
				// File does not have a parent folder.
				return inputFileName + endingPart;
			}else {
				if (outputFolder.endsWith("\\") || outputFolder.endsWith("/")) {
					return outputFolder + new File(inputFileName).getName()+ endingPart;
				}else {
					return outputFolder + CommonUtils.fileSeparator + new File(inputFileName).getName() + endingPart;
				}
			}
		}else {
			return inputFileName + endingPart;
		}
	}
	
	private File[] listPartFiles(String inputFileName, String suffix){
		ExtensionFileFilter filter =  new ExtensionFileFilter(true);
		// The leading backslash escapes the first character of the suffix.
		filter.addAcceptedExtension("(.)*\\"+ suffix+"_[\\d]+of[\\d]+\\z");
		File[] partFiles;
		if (outputFolder == null || outputFolder.length() == 0) {
			// getAbsoluteFile gives a bare file name a parent folder to list.
			partFiles = new File(inputFileName).getAbsoluteFile().getParentFile().listFiles(filter);
		}else{
			partFiles = new File(outputFolder).listFiles(filter);
		}
		return partFiles;
	}
	
	public String getOutputFolder() {
		return outputFolder;
	}
	
	public void deletePartFiles(String inputFileName, String suffix) {
		File[] candidates = listPartFiles(inputFileName,suffix);
		// The filter accepts any part file with this suffix, so only parts of this input are
		// deleted.
		String partPrefix = new File(inputFileName).getName() + suffix + "_";
		for (int i = 0; i < candidates.length; i++) {
			if (candidates[i].getName().startsWith(partPrefix)) {
				candidates[i].delete();
			}
		}
	}
	
	public void setOutputFolder(String targetFolder) {
		outputFolder = targetFolder;
	}
	
	
	/**
	 * Returns a list of File objects that were part of the generated split.
	 * 
	 * @throws IOException
	 */
	public List<File> split (String inputFileName, long maxSize, String suffix, int jobNumber, int maxParts) throws IOException {

		// This is just to make sure the maxSize is the exact multiple of block size
		int bufferSize = 4096;
		// Parts must hold whole buffers. Example: 10000 is rounded down to 8192, and values below
		// 4096 become 0.
		long modSize = maxSize % bufferSize;
		if (modSize>0) {
			maxSize = maxSize-modSize;
			if (verbose) {
				System.out.println("Max size modified to: " + maxSize);
			}
		}
		
		File inputFile = new File(inputFileName);
		if (!inputFile.exists()) {
			// Handle a non-existent file here
			if (verbose) {
				System.out.println("Input file not found. Cannot continue.");
			}
			// This and the two early exits below return null rather than an empty list.
			return null;
		}
		
		if (maxParts == 0) {
			LoggingFW.log(30000, this,"Won't split anything. Max part is set to 0");
			return null;
		}

		long inputFileSize = inputFile.length();
		// A file exactly maxSize long is still written, as a single part.
		if (maxSize > inputFileSize) {
			// File is smaller than a part size. break out
			if (verbose) {
				System.out.println("Input file is smaller than a part size. No need to split it.");
			}
			LoggingFW.log(30000, this,"File splitter called on a file that is smaller than max part size. No action taken.");
			return null;
		}

		int totalParts = countParts(inputFileSize, maxSize);
		
		// This division is exact because maxSize is now a multiple of 4096.
		int buffersPerPart = (int)(maxSize / bufferSize);
		long lastPartSize = inputFileSize % maxSize;
		List<File> generatedFiles = new ArrayList<File>();
		
		if (verbose) {
			System.out.println("Original file size: " + inputFileSize);
			System.out.println("Total parts: " + totalParts);
			System.out.println("Buffers per part: " + buffersPerPart);
			System.out.println("Last part size: " + lastPartSize);
			System.out.println("------------------------------");
		}		

		RandomAccessFile fInput = new RandomAccessFile(inputFile,"r"); 
		byte[] buffer = new byte[bufferSize];  
		
		// A positive maxParts caps the parts written and the total shown in each name. A negative
		// maxParts means no cap.
		if (maxParts > 0) {
			// Try to split only a certain number of parts.
			totalParts = maxParts;
		}
		
		long totalBytesReadSoFar = 0;
		int currentPart = 1;
		int currentBuffer = 1;
		
		OutputStream output = null;
		boolean lastBufferEncountered = false;
		do {
			if (currentBuffer==1) {
				// Start a new part
				String partFileName = buildPartName(inputFileName, suffix, currentPart, totalParts);
				if (verbose) {
					System.out.println("Will create: " + partFileName);
				}
				if (output!=null) {
					// This is not the first part any more. Close the previously opened stream and open a new one.
					output.close();
				}
				File newPartFile = new File (partFileName);
				generatedFiles.add(newPartFile); // Store the new File object name for future reference. 
				output = new BufferedOutputStream(new FileOutputStream(newPartFile));
			}
			
			// When the file size is a multiple of 4096 but not of maxSize, this runs with
			// bytesLeft 0 and only ends the loop.
			if ((inputFileSize - totalBytesReadSoFar)<bufferSize) {
				// This is the last, smaller buffer. We will need to read only those many bytes as required
				int bytesLeft = (int) (inputFileSize - totalBytesReadSoFar);
				// readFully throws EOFException if the file became shorter after its length was
				// taken.
				fInput.readFully(buffer,0,bytesLeft);
				lastBufferEncountered = true;
				totalBytesReadSoFar+=bytesLeft;
				
				// IMPORTANT. The output buffer MUST be of size bytesRead otherwise 
				// the file will be transferred bigger than its original size. 
				output.write(buffer, 0, bytesLeft);
			}else {
				// Proceed as normal
				fInput.readFully(buffer,0,bufferSize);
				totalBytesReadSoFar+=bufferSize;
				output.write(buffer);
			}

			if (currentBuffer==buffersPerPart) {
				// Stopping when every byte is read prevents opening an empty extra part. Reaching
				// maxParts leaves the rest of the file unsplit.
				if ((maxParts>0 && currentPart >= maxParts) || totalBytesReadSoFar == inputFileSize) {
					// Should we break?
					break;
				}
				// We are done with this part. Start a new one.
				currentPart++;
				currentBuffer=1;
			}else {
				// Proceed to the next buffer
				currentBuffer++;
			}
			
			// Progress is reported every 50 buffers (204800 bytes). The short last buffer never
			// triggers it, so 100 is sent after the loop.
			if (viewer!=null && totalBytesReadSoFar % (bufferSize * 50) == 0) {
				// Calculate the percentage of the file transferred so far
				int percentDone = (int)((double)totalBytesReadSoFar/(double)inputFileSize * 100);
				viewer.updatePercentDone(jobNumber, percentDone);
			}
		}while (!lastBufferEncountered);
		
		if (viewer!=null) {
			viewer.updatePercentDone(jobNumber, 100);
		}
		
		if (output!=null) {output.close();}

		
		if (verbose) {
			System.out.println("Total parts: " + currentPart);
			if (totalBytesReadSoFar == inputFileSize) {
				System.out.println("Success");
			}else {
				System.out.println("Error: bytes read does not match the file size");
			}
		}
		// With a positive maxParts, fewer files than expected (the file ended first) is not
		// logged. Only more files than expected is.
		if (generatedFiles.size() != totalParts && (maxParts < 0 || generatedFiles.size() > totalParts)) {
			LoggingFW.log(30000, this,"Number of split files mismatch. Expected: " + totalParts + ", actual: " + generatedFiles.size() +
					", File: " + inputFile.getAbsolutePath()+ ", size: " + inputFile.length() + ", maxSize = " + maxSize + ", maxParts = " + maxParts, new Throwable());
		}
		
		// Return the files split so far.
		fInput.close();
		return generatedFiles;
	} // End of split()
	
} // End of class
