/*
 * Decides which directory entries a listing keeps, using hidden and read-only state, entry kind,
 * modification time and name patterns. Callers configure an instance through the constructors and
 * setters, then pass it to a File listing call, which invokes accept once per name. Each pattern
 * is either a plain suffix tested with endsWith or, in regex mode, a pattern handed to
 * RegexUtils.search. Suffix tests ignore case when OsDetector reports Windows or Mac, and that
 * choice is fixed once at class load.
 */
package app.util;

import app.file.FileMover;
import app.regex.RegexUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ExtensionFileFilter implements FilenameFilter {

	public static final boolean caseInsensitive;
	static {
		caseInsensitive = OsDetector.isWindows() || OsDetector.isMac();
	}

	// true if unmatched files should be accepted.
	private boolean acceptUnmatched = false;

	// Accepted file extensions. e.g. ".jpg" and/or ".gif"
	private ArrayList<String> acceptedExtensions = new ArrayList<String>(10);

	private boolean excludeHidden = false;
	private boolean excludeReadonly = false;
	// 1: files only, 2: directories only
	private int fileType = 1;
	private boolean regex;

	// Rejected file extensions. e.g. ".bmp" and/or ".imz"
	private ArrayList<String> rejectedExtensions = new ArrayList<String>(10);
	/**
	 * Cutoff compared with File.lastModified, so it uses the same milliseconds-since-epoch units;
	 * 0 or less turns the date check off.
	 */
	private long modifiedAfter = 0L;

	private boolean acceptAllDirectories = false;

	public ExtensionFileFilter() {
		this.regex = false;
	}

	public ExtensionFileFilter(boolean regex) {
		this.regex = regex;
	}

	public ExtensionFileFilter(String oneExtension) {
		this.regex = false;
		this.addAcceptedExtension(oneExtension);
	}

	/**
	 * Returns false at the first failing check and true at the first matching accepted pattern, so
	 * a name matching both a rejected and an accepted pattern is rejected; with no accepted match
	 * the result is acceptUnmatched, which starts false.
	 */
	@Override
	public boolean accept(File dir, String name) {

		// Prepare item accordingly
		File candidate = new File(dir.getAbsolutePath(), name);

		if (excludeHidden && candidate.exists() && candidate.isHidden()) {
			return false;
		}

		// Writability is asked of FileMover only for existing plain files, so a directory is never
		// dropped as read-only.
		if (excludeReadonly && candidate.exists() && candidate.isFile() && !FileMover.getInstance().isWritable(candidate)) {
			return false;
		}

		// Check if it is a file or directory.
		if (candidate.isDirectory() && fileType == 1) {
			return false;
		}
		// Any fileType other than 1 or 2 passes both checks, so files and directories both get
		// through.
		if (!candidate.isDirectory() && fileType == 2) {
			return false;
		}

		if (candidate.isDirectory() && name != null && name.length() == 0) {
			name = candidate.getName();
		}

		// Replace trailing "\" with "/"
		if (name.endsWith("\\")) {
			name = name.substring(0, name.length() - 1) + "/";
		}

		// Add "/" to mark the item as directory. Necessary when checking patters like "/*.*"
		if (candidate.isDirectory() && !name.endsWith("/")) {
			name = name + "/";
		}

		// Take care of the rejected extensions first
		for (int i = 0; i < rejectedExtensions.size(); i++) {
			String oneExt = rejectedExtensions.get(i);
			if (regex) {
				// In regex mode this one pattern becomes a literal prefix test: it rejects only
				// names starting with a dot, such as .git/.
				if (oneExt.equals("\\..*")) {
					if (name.startsWith(".")) {
						return false;
					}
				} else {
					if (RegexUtils.search(name, oneExt)) {
						return false;
					}
				}
			} else {
				// Example: with suffix .JPG on Windows, PHOTO.jpg is rejected by the lower-cased
				// test; on other systems only the exact-case test applies.
				if (name.endsWith(oneExt) || (caseInsensitive && name.toLowerCase().endsWith(oneExt.toLowerCase()))) {
					return false;
				}
			}
		}

		// Based on given date filter.
		if (modifiedAfter > 0L) {
			// Only files are dated; with a cutoff of 1000, a file modified at 1000 is rejected and
			// one modified at 1001 goes on.
			if (candidate.isFile()) {
				if (candidate.lastModified() <= modifiedAfter) {
					return false;
				}
			}
		}

		// Directories skip the extension filters when requested.
		if (acceptAllDirectories && candidate.isDirectory()) {
			// Directories have already passed the attribute, rejected-pattern and date steps; only
			// the accepted patterns are skipped.
			return true;
		}

		// Now look for accepted extensions.
		for (int i = 0; i < acceptedExtensions.size(); i++) {
			String oneExt = acceptedExtensions.get(i);

			if (regex) {
				if (oneExt.equals("\\..*")) {
					if (name.startsWith(".")) {
						return true;
					}
				} else {
					if (RegexUtils.search(name, oneExt)) {
						return true;
					}
				}
			} else {

				if (caseInsensitive && name != null && oneExt != null) {
					if (name.toLowerCase().endsWith(oneExt.toLowerCase())) {
						return true;
					}
				} else {
					if (name.endsWith(oneExt)) {
						return true;
					}
				}
			}

		}
		return acceptUnmatched;
	}

	public void addAcceptedExtension(String extension) {
		if (extension != null) {
			acceptedExtensions.add(extension);
		}
	}

	/**
	 * Example: *.jp? becomes .*\.jp. because a dot is escaped, ? becomes any one character and *
	 * any run. Other characters, regex metacharacters included, are copied unchanged, and no
	 * anchors are added.
	 */
	public String wildcardToRegex(String dosFilter) {
		StringBuffer answer = new StringBuffer(dosFilter.length() + 10);
		char[] chars = dosFilter.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case '.':
				answer.append("\\.");
				break;
			case '?':
				answer.append(".");
				break;
			case '*':
				answer.append(".*");
				break;
			default:
				answer.append(chars[i]);
			}
		}
		return answer.toString();
	}

	public void addRejectedExtension(String extension) {
		if (extension != null) {
			rejectedExtensions.add(extension);
		}
	}

	public void setModifiedAfter(long dateAfter) {
		modifiedAfter = dateAfter;
	}

	public void setExcludeHidden(boolean excludeHidden) {
		this.excludeHidden = excludeHidden;
	}

	public void setExcludeReadonly(boolean excludeReadonly) {
		this.excludeReadonly = excludeReadonly;
	}

	public void setFileType(int newType) {
		fileType = newType;
	}

	public void setRegex(boolean regex) {
		this.regex = regex;
	}

	// If true, directory filters are no longer needed and all directories will be "included".
	public void setAcceptAllDirectories(boolean skipFiltersForDirectories) {
		acceptAllDirectories = skipFiltersForDirectories;
	}

	@Override
	public String toString() {
		return ("Accepted Ext: [" + CommonUtils.join(acceptedExtensions) + "] Rejected Ext: [" + CommonUtils.join(rejectedExtensions) + "] regex: " + regex + ", fileType: " + fileType);
	}
}
