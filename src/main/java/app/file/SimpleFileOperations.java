/*
 * Implements the file operations with java.io streams and File.renameTo, without link, ownership
 * or ACL support; those methods return fixed values, such as false, true for isWritable and -1 for
 * checkPermission. renameFile goes through renameOrCopy, which can retry a failed rename once
 * after a one-second pause and then fall back to copyFile plus deleting the source. The Windows
 * attribute methods start the attrib command rather than setting attributes through the file
 * system API.
 */
package app.file;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.OsDetector;
import app.util.CommonUtils;

public class SimpleFileOperations extends FileOperationsBase implements FileOperations {

	private String lastError;


	@Override
	public int checkPermission(File candiate, String user) {
		// -1 lies outside the 0, 1 and 2 results of the ACL-based check and marks the check as
		// unsupported here.
		return -1;
	}

	/**
	 * Copies source file to destination.
	 */
	@Override
	public boolean copyFile(File source, File target) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(source);
			// The target is created or truncated; its parent folder must already exist, or the
			// constructor throws and false is returned.
			os = new FileOutputStream(target);
			byte[] buf = new byte[4096];
			int bytesRead;
			// read returns -1 at end of stream, so copying goes on while it returns a positive
			// count of up to 4096 bytes.
			while ((bytesRead = is.read(buf)) > 0) {
				os.write(buf, 0, bytesRead);
			}
		} catch (IOException e) {
			this.lastError = e.getMessage();
			LoggingFW.log(40000, this, "Unable to copy " + source + " to " + target + ". Error: " + e.getMessage());
			return false;
		} finally {
			// Both streams are closed on every path, and errors while closing are ignored so they
			// cannot change the result.
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (os != null){
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}

		return true;

	}


	@Override
	public boolean createSymbolicLink(File link, File target) {
		return false;
		
	}


	@Override
	public boolean isSpecialFile(File candiate) {
		return false;
	}


	@Override
	public boolean isSymbolicLink(File candiate) {
		return false;
	}

	@Override
	public boolean isWritable(File candiate){
		return true;
	}
	
	@Override
	public boolean isOwnerUnknown(File candiate) {
		// if the owner is known, this value will not be null
		if (new AccessChecker().findEntry(candiate) == null){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean saveOwner(File candiate) throws IOException{
		return false;
	}

	@Override
	public boolean renameFile(File source, File destination) {
		return renameOrCopy(source, destination, true);
	}


	public boolean renameOrCopy(File source, File destination, boolean copyIfRenameFails) {
		// Equal paths count as done without touching the file.
		if (source.equals(destination)) {
			return true;
		}

		long sizeBefore = source.length();
		boolean answer = source.renameTo(destination);

		if (answer) {
			// A rename that changes the size, e.g. 2,048 bytes before and 2,000 after, is logged
			// and reported as false even though the file has moved.
			if (destination.length() != sizeBefore) {
				LoggingFW.log(40000, this, "The size of the renamed file does not match original. Original size: " + CommonUtils.formatNumber(sizeBefore) + ". Renamed size: " + CommonUtils.formatNumber(destination.length()));
				return false;
			}

			return true;
		} else {
			// Without the fallback flag, a single failed rename returns false at once, with no
			// retry.
			if (copyIfRenameFails) {
				try {
					Thread.sleep(1000);  // Wait briefly before retrying the rename
				} catch (InterruptedException e) {
				}

				// One retry after the pause; a second failure moves on to the copy.
				if (source.renameTo(destination)) {
					return true;
				}

				// Fall back to copying and deleting the source
				if (copyFile(source, destination)) {
					source.delete();
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public boolean restoreOwner(File candiate) throws IOException {
		return false;
	}

	@Override
	public boolean copyOwner(File candiate, File templateFile) throws IOException{
		return false;
	}

	@Override
	public boolean grantAccess(File candiate, String userName) {
		return false;
	}


	@Override
	public boolean setSystemAttribute(File candiate) throws IOException{
		if (OsDetector.isWindows()){
			try{
				// Only the system flag is set, by starting attrib with +s; the process is not
				// waited for, so true means it was launched.
				String[] cmd1 = new String[3];
				cmd1[0] = "attrib";
				cmd1[1] = "+s"; 
				cmd1[2] = candiate.getAbsolutePath();
				Runtime.getRuntime().exec(cmd1);
				return true;
			} catch (Exception e){
				return false;
			}
		} else {
			return false;
		}

	}
	
	@Override
	public boolean setHiddenSystemAttribute(File candiate) throws IOException {
		if (OsDetector.isWindows()){
			try{
				String[] cmd1 = new String[4];
				cmd1[0] = "attrib";
				cmd1[1] = "+h"; 
				cmd1[2] = "+s"; 
				cmd1[3] = candiate.getAbsolutePath();
				Runtime.getRuntime().exec(cmd1);
				return true;
			} catch (Exception e){
				return false;
			}
		} else {
			return false;
		}
	}


}
