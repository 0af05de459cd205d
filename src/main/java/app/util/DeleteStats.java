package app.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * A helper class to store stats for a folder
 *
 * </pre>
 */
public class DeleteStats {

	protected long totalBytes;
	protected int deletedCount;
	/**
	 * Number of subfolders. Does not count the target folder
	 */
	protected int folderCount;

	/**
	 * Created by the first addChild call and null until then. Maps each subfolder to its own
	 * stats.
	 */
	protected Map<File, DeleteStats> children;

	/**
	 * Values are set directly, so a negative byte total is kept here, unlike in addBytes.
	 */
	public DeleteStats(int totalDeletedFiles, long totalBytes) {
		setTotalBytes(totalBytes);
		setDeletedCount(totalDeletedFiles);
	}

	/**
	 * <pre>
	 * Adds another stats to this one
	 * 
	 * </pre>
	 * 
	 * @param another
	 */
	public void merge(DeleteStats another) {
		// Adds the other object's totals but not its children. A negative byte total is dropped by
		// addBytes. Counts are added without an overflow check.
		addBytes(another.totalBytes);
		addCount(another.deletedCount);
		addFolders(another.folderCount);
	}

	/**
	 * <pre>
	 * Adds a new child to the result
	 * 
	 * </pre>
	 * 
	 * @param parent
	 * @param deeperFolder
	 */
	public void addChild(File parent, DeleteStats deeperFolder) {
		if (children == null) this.children = new HashMap<File, DeleteStats>();
		// Adding the same folder again replaces its earlier stats.
		this.children.put(parent, deeperFolder);

	}

	/**
	 * <pre>
	 * Returns total number of bytes deleted.
	 * 
	 * </pre>
	 * 
	 * @return the totalBytes
	 */
	public long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * <pre>
	 * Returns the number of files deleted 
	 * </pre>
	 * 
	 * @return the deletedCount
	 */
	public int getDeletedCount() {
		return deletedCount;
	}

	/**
	 * <pre>
	 * Adds the specified number of bytes to the delete stats
	 * 
	 * 
	 * @param newBytes negative values are ignored.
	 * </pre>
	 * 
	 */
	public void addBytes(long newBytes) {
		if (newBytes > 0) this.totalBytes += newBytes;
	}

	/**
	 * <pre>
	 * Increments delete count by one.
	 * 
	 * </pre>
	 */
	public void incrementDeleted() {
		this.deletedCount++;
	}

	/**
	 * <pre>
	 * Adds the specified number of deletions. 
	 * 
	 * </pre>
	 */
	public void addCount(int count) {
		this.deletedCount += count;
	}

	/**
	 * <pre>
	 * Increments folder count by one.
	 * 
	 * </pre>
	 */
	public void incrementFolders() {
		this.folderCount++;
	}

	/**
	 * <pre>
	 * Adds the specified number of folders.
	 * 
	 * </pre>
	 */
	public void addFolders(int count) {
		this.folderCount += count;
	}

	/**
	 * @param totalBytes the totalBytes to set
	 */
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	/**
	 * @param totalDeletedFiles the deletedCount to set
	 */
	public void setDeletedCount(int totalDeletedFiles) {
		this.deletedCount = totalDeletedFiles;
	}

	@Override
	public String toString() {
		return "Total files: " + deletedCount + ", total bytes: " + CommonUtils.formatNumber(totalBytes);
	}
}
