package app.util;

import java.io.File;

/**
 * <pre>
 * Similar to {@link java.io.FileFilter}.
 * 
 *
 * </pre>
 */
public interface FileAcceptor {
	/**
	 * <pre>
	 * Method to determine whether the file should be accepted or not
	 * </pre>
	 * 
	 * @param file
	 * @return
	 */
	public boolean accept(File file);
}
