/*
 * Implements the file operations on java.nio.file: copying, moving and renaming, symbolic links,
 * attribute checks, ownership, and Windows ACL and DOS attributes. renameFile delegates to
 * moveFile, which can fall back to copyFile on an I/O failure. grantAccess and checkPermission
 * share one permission set from fullPermissions. saveOwner and restoreOwner share the owner and
 * ownedFile fields, so restoreOwner works only after saveOwner on the same file, and the instance
 * holds one saved owner at a time. Most failures are reported by a false or 0 result, a log entry
 * or lastError text; saveOwner, restoreOwner, copyOwner and setSystemAttribute let IOException
 * through.
 */
package app.file;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import app.util.OsDetector;
import app.util.CommonUtils;

public class NioFileOperations extends FileOperationsBase implements FileOperations {

	/**
	 * Owner recorded by saveOwner and written back by restoreOwner; null until saveOwner runs.
	 */
	private UserPrincipal owner = null;
	/**
	 * File whose owner is held in owner; restoreOwner acts only when given a file equal to this
	 * one.
	 */
	private File ownedFile = null;
	private String lastError;


	@Override
	public boolean copyFile(File source, File target) {
		try {

			if (!source.exists()) {
				this.lastError = source + " not found. Cannot copy";
				return false;	
			}
			
			// Missing parent folders are created first, because Files.copy does not create them; a
			// target with no parent path skips this step.
			if (target.getParentFile() != null && !target.getParentFile().exists()){
				if (!target.getParentFile().mkdirs()){
					this.lastError = "Unable to create folder " + target.getParentFile() + ". Cannot copy " + source + " to " + target;
					return false;	
				}
			}
			
			// REPLACE_EXISTING overwrites an existing target file, and COPY_ATTRIBUTES carries
			// over attributes such as the last modified time. A target that is a non-empty
			// directory still fails and lands in the DirectoryNotEmptyException branch.
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING );
			return true;
		} catch (FileAlreadyExistsException faee){
			this.lastError = "Target file " + target + " already exists. " + faee.getMessage();
			return false;
		} catch (DirectoryNotEmptyException dnee){
			this.lastError = "Target directory " + target + " is not empty. " + dnee.getMessage();
			return false;
		} catch (IOException e) {
			this.lastError = e.getMessage();
			// The cause's message is appended so the stored error keeps the underlying reason,
			// e.g. "x. Caused by: y".
			if (e.getCause() != null){
				this.lastError += ". Caused by: " + e.getCause().getMessage();
			}
			
			return false;
		}
	}

	@Override
	public boolean createSymbolicLink(File link, File target) {
		try {
			Path result = Files.createSymbolicLink(link.toPath(), target.toPath());
			// exists() follows the new link, so this returns false when the link was created but
			// its target does not exist.
			return result.toFile().exists();
		} catch (IOException e) {
			this.lastError = e.getMessage();
			return false;
		}
	}


	/**
	 * Returns true if the file is neither a regular file, a directory nor a symbolic link.
	 */
	@Override
	public boolean isSpecialFile(File candiate) {
		try {
			Path filePath = candiate.toPath();
			// NOFOLLOW_LINKS makes a symbolic link report as a link, not as what it points to, so
			// only entries such as devices or pipes count as other.
			BasicFileAttributes attrs = 	Files.readAttributes(
					filePath, 
					BasicFileAttributes.class, 
					LinkOption.NOFOLLOW_LINKS);

			return attrs.isOther();
		} catch (InvalidPathException e) {
			// Read failures are printed to standard output rather than logged, and the file is
			// treated as not special.
			System.out.println("Unable to get file attributes. " + e.getMessage());
			return false;
		} catch (IOException e) {
			System.out.println("Unable to get file attributes. " + e.getMessage());
			return false;
		}
	}


	@Override
	public boolean isSymbolicLink(File candiate) {
		try {
			return Files.isSymbolicLink(candiate.toPath());
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	public boolean isWritable(File candiate) {
		Path filePath = candiate.toPath();
		return Files.isWritable(filePath);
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
		// The owner of the entry itself is read, not that of a link's target; a later call
		// replaces the single saved owner and file.
		owner = Files.getOwner(candiate.toPath(), LinkOption.NOFOLLOW_LINKS);
		ownedFile = candiate;
		return true;
	}


	@Override
	public boolean renameFile(File oldName, File newName) {
		return moveFile(oldName, newName, true);
	}


	/**
	 * Moves the file onto the target, replacing it. When that fails, the target is left as it was.
	 */
	public boolean replaceFile(File source, File target) {
		try {
			// With REPLACE_EXISTING the move overwrites the target in a single call; failures are
			// logged and give false.
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, "Unable to replace " + target + " with " + source + ". Error: " + ioe.getMessage());
			return false;
		}
	}

	/**
	 * Moves the file, falling back to a copy if the move fails and copyIfRenameFails is set.
	 */
	public boolean moveFile(File source, File target, boolean copyIfRenameFails){
		try {
			long sizeBefore = source.length();
			// The move has no REPLACE_EXISTING, so an existing target raises
			// FileAlreadyExistsException and the method returns false without trying the copy.
			Path targetPath = Files.move(source.toPath(), target.toPath());
			if (!targetPath.toFile().exists()){
				return false;
			} else {
				// The size recorded before the move must equal the target's size afterwards. For
				// example, 1,024 bytes before and 0 after gives a logged mismatch and false,
				// though the file has already moved.
				if (target.length() != sizeBefore){
					LoggingFW.log(40000, this, "The size of the renamed file does not match original. Original size: " + CommonUtils.formatNumber(sizeBefore) + ". Renamed size: " + CommonUtils.formatNumber(targetPath.toFile().length()));
					return false;
				}

				return true;	
			}
		} catch (FileAlreadyExistsException fae){  // Thrown by the move operation
			return false;
		} catch (UnsupportedOperationException uoe){ // Thrown by the move operation
			return false;
		} catch (IOException ioe){  // Thrown by move operation
			// Only other I/O errors reach the copy fallback; a successful copy returns true and
			// leaves the source file in place.
			if (copyIfRenameFails){
				if (copyFile(source, target)){
					return true;
				}
			}

			LoggingFW.log(40000, this, "Unable to rename " + source + " to " + target + ". Error: " + ioe.getMessage());
			return false;
		}
	}



	@Override
	public boolean restoreOwner(File candiate) throws IOException {
		// saveOwner must have run first for an equal file, since ownedFile is compared here before
		// owner is checked.
		if (ownedFile.equals(candiate) && owner != null){
			Files.setOwner(candiate.toPath(), owner);
			return true;
		} else {
			return false;
		}	
	}

	@Override
	public boolean copyOwner(File candiate, File templateFile) throws IOException{
		UserPrincipal templateOwner = Files.getOwner(templateFile.toPath(), LinkOption.NOFOLLOW_LINKS);
		UserPrincipal candiateOwner = Files.getOwner(candiate.toPath(), LinkOption.NOFOLLOW_LINKS);
		
		// Returns false when the owners already match, so true means the owner was changed to the
		// template's.
		if (candiateOwner.equals(templateOwner)){
			return false;
		} else {
			Files.setOwner(candiate.toPath(), templateOwner);
			return true;
		}
		
	}

	@Override
	public boolean grantAccess(File candiate, String userName) {
		if (!OsDetector.isWindows()){
			return false;
		}
		try {
			Path file = candiate.toPath(); // Note, path can also be a directory
			AclFileAttributeView aclAttr =	Files.getFileAttributeView(file, AclFileAttributeView.class);

			// The user name is resolved through the file's own file system; an unknown name raises
			// UserPrincipalNotFoundException, handled below.
			UserPrincipalLookupService upls = file.getFileSystem().getUserPrincipalLookupService();
			UserPrincipal user = upls.lookupPrincipalByName(userName);
			AclEntry.Builder builder = AclEntry.newBuilder();
			Set<AclEntryPermission> neededPermissions= fullPermissions();
			builder.setPermissions(neededPermissions);
			builder.setPrincipal(user);
			builder.setType(AclEntryType.ALLOW);
			AclEntry entry = builder.build();
			// The new ALLOW entry is appended after the existing entries and the whole list is
			// written back; any existing entries for the same user stay.
			List<AclEntry> acl = aclAttr.getAcl();
			acl.add(entry);
			aclAttr.setAcl(acl);
			return true;
		} catch (UserPrincipalNotFoundException upnf){
			LoggingFW.log(30000, this, "User " + userName + " not found. Could not set file permissions for " + candiate + ". ");
			return false;
		} catch (Throwable t){
			LoggingFW.log(30000, this, "Unable to set file permissions of " + candiate + " for " + userName + ". " + t.getMessage());
			return false;
		}
	}

	
	
	@Override
	public boolean setSystemAttribute(File candiate) throws IOException{
		if (OsDetector.isWindows()){
			// Sets only the DOS system flag through the dos attribute view; an IOException from it
			// reaches the caller.
			Files.setAttribute(candiate.toPath(), "dos:system", true);
			return true;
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
				// The attrib process is started but not waited for, so true means the command was
				// launched, not that the flags were set.
				Runtime.getRuntime().exec(cmd1);
				return true;
			} catch (Exception e){
				return false;
			}
		} else {
			return false;
		}
	}



	/**
	 * Fourteen permissions, used both for the entry grantAccess adds and for the full-access test
	 * in checkPermission.
	 */
	private Set<AclEntryPermission> fullPermissions(){
		return EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.EXECUTE, AclEntryPermission.READ_ACL, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_NAMED_ATTRS,
				AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE, AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS,
				AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE,AclEntryPermission.DELETE_CHILD, AclEntryPermission.WRITE_OWNER );
	}

	
	
	/**
	 * Returns 1 if an ACL entry of the user grants full permissions, 2 if none does,
	 * and 0 if the check is not possible.
	 */
	@Override
	public int checkPermission(File candiate, String user){
		if (OsDetector.isWindows()){
			try {
				Path file = candiate.toPath(); // Note, path can also be a directory
				AclFileAttributeView aclAttr =	Files.getFileAttributeView(file, AclFileAttributeView.class);

				List<AclEntry> aclList = aclAttr.getAcl();
				for (AclEntry aclEntry : aclList){
					// Principal names match case-insensitively, with or without a leading
					// backslash; for user svc, the names svc, SVC and \svc all match.
					if (aclEntry.principal().getName().equalsIgnoreCase(user) || aclEntry.principal().getName().equalsIgnoreCase("\\" + user)){
						Set<AclEntryPermission> actualPermissions = aclEntry.permissions();

						Set<AclEntryPermission> desiredPermissions = fullPermissions();
						// A single matching entry must hold all fourteen permissions. Permissions
						// split across two entries of the same user do not count, and the loop
						// moves on.
						if (actualPermissions.containsAll(desiredPermissions)){
							return 1;
						}
					}
				}
				// Reached when no matching entry holds full permissions, including when the user
				// has no entry at all.
				return 2;
			} catch (IOException e){
				LoggingFW.log(30000, this, "Unable to check permissions for " + candiate + ". " + e.getMessage());
				return 0;
			}
		}

		// Non-Windows platforms get no ACL check and report 0, the same as a failed check.
		return 0;

	}

}
