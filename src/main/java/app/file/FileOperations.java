package app.file;

import java.io.File;
import java.io.IOException;

/**
 * File system operations whose implementation depends on the platform and the JRE.
 * Get one from FileMover.getInstance().
 */
public interface FileOperations {

	boolean copyFile(File source, File target);

	boolean createSymbolicLink(File link, File target);

	/** Returns true for a file that is neither a regular file, a directory nor a symbolic link (e.g. a junction point). */
	boolean isSpecialFile(File candidate);

	boolean isSymbolicLink(File candidate);

	boolean isWritable(File candidate);

	boolean isOwnerUnknown(File candidate);

	/** Remembers the owner of the file so that restoreOwner can set it again. */
	boolean saveOwner(File candidate) throws IOException;

	/** Moves the file, falling back to a copy if it can't be renamed. */
	boolean renameFile(File source, File target);

	boolean restoreOwner(File candidate) throws IOException;

	/** Gives the file the owner of templateFile; returns false if it has it already. */
	boolean copyOwner(File candidate, File templateFile) throws IOException;

	/** Grants the user full access to the file (Windows ACL). */
	boolean grantAccess(File candidate, String userName);

	boolean setSystemAttribute(File candidate) throws IOException;

	boolean setHiddenSystemAttribute(File candidate) throws IOException;

	/** Returns 1 if the user has full access, 2 if not, 0 or -1 if it can't be checked. */
	int checkPermission(File candidate, String user);
}
