package app.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;

/**
 * Checks the owner of a file and the access to a folder.
 */
public class AccessChecker {

	/**
	 * Returns the owner of the file, or null if it can't be read or the owner is an
	 * account that no longer exists (shown as a bare SID on Windows, a bare uid elsewhere).
	 */
	public UserPrincipal findEntry(File candidate) {
		try {
			UserPrincipal owner = Files.getOwner(candidate.toPath(), LinkOption.NOFOLLOW_LINKS);
			String name = owner.getName();
			if (name == null || name.startsWith("S-1-") || name.matches("\\d+")) {
				return null;
			}
			return owner;
		} catch (IOException | InvalidPathException | UnsupportedOperationException e) {
			return null;
		}
	}

	/**
	 * Returns why the folder's content can't be read, or null if it can (or if it isn't a readable
	 * folder for another reason than access).
	 */
	public static String checkAccess(File folder) {
		Path path;
		try {
			path = folder.toPath();
		} catch (InvalidPathException e) {
			return null;
		}
		if (!Files.isDirectory(path)) {
			return null;
		}
		try {
			Files.newDirectoryStream(path).close();
			return null;
		} catch (AccessDeniedException e) {
			return "Access denied to " + folder.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
