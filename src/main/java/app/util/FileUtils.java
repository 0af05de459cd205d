package app.util;

import app.file.FileMover;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Centralized location for all methods that operate at file level
 * 
 * </pre>
 */
public class FileUtils {

	/**
	 * <pre>
	 * Copies file and folders from one place to another. Returns number of total
	 * files copied. If an error occurs, full path to the source file/folder is
	 * added to the error collection.
	 * 
	 * @param sourceFolder
	 * @param targetFolder
	 * @param errors
	 * @return
	 */
	public static int copyDirectory(File sourceFolder, File targetFolder, List<String> errors) {
		// errors may be null. A missing source, a target that cannot be created or an unreadable
		// source adds one path and returns 0.
		if (!sourceFolder.exists()) {
			if (errors != null) errors.add(sourceFolder.getAbsolutePath());
			return 0;
		}

		if (!targetFolder.exists() && !targetFolder.mkdirs()) {
			if (errors != null) errors.add(targetFolder.getAbsolutePath());
			return 0;
		}
		int totalFiles = 0;
		String sFiles[] = sourceFolder.list();
		if (sFiles == null) {
			// source folder might be owned by windows system and access may have been
			// denied.
			if (errors != null) errors.add(sourceFolder.getAbsolutePath());
			return 0;
		}
		for (String oneFile : sFiles) {
			// Each entry is copied on its own. A failure is recorded and the loop goes on.
			totalFiles += copyEntry(new File(sourceFolder, oneFile), new File(targetFolder, oneFile), errors);
		}
		return totalFiles;
	}

	/**
	 * @param source
	 * @param target
	 * @param errors
	 * @return number of files copied
	 */
	private static int copyEntry(File source, File target, List<String> errors) {
		if (source.isDirectory()) {
			return copyDirectory(source, target, errors);
		} else if (source.isFile()) {
			if (!FileMover.getInstance().copyFile(source, target)) {
				if (errors != null) errors.add(source.getAbsolutePath());
				return 0;
			}
			return 1;
		}
		// neither a file nor a directory
		return 0;
	}

	/**
	 * Deletes a folder including its entire directory structure. Returns the
	 * result of deleting the folder itself; returns false if it is not a folder.
	 */
	public static boolean deleteRecursively(File directory) {
		boolean result = false;
		if (!directory.exists()) return false;

		if (directory.isDirectory()) {
			File files[] = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					// Failures inside the folder are ignored. They show only as a false result
					// from the final delete, because the folder is then not empty.
					if (files[i].isDirectory()) deleteRecursively(files[i]);
					files[i].delete();
				}
			}
			result = directory.delete();
			return result;
		} else {
			// Not a directory, just return false
			return result;
		}
	}

	/**
	 * <pre>
	 * Configurable recursive delete. Does a depth first walk.
	 * 
	 * 
	 * @param directory
	 * @param filter to use in deleting the files. If null, all files will be
	 *               deleted.
	 * @return
	 */
	public static DeleteResult deleteFiltered(File directory, FileFilter filter) {
		// Returns null, not an empty result, when the path is missing.
		if (!directory.exists()) return null;

		int deleteCount = 0;
		long byteCount = 0L;
		if (filter == null) {
			filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return true;
				}
			};
		}
		List<String> errors = new ArrayList<String>();
		// A path that is not a folder is neither deleted nor counted, and gets zero counts.
		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						// depth first
						DeleteResult deeperHolder = deleteFiltered(files[i], filter);
						deleteCount += deeperHolder.getDeletedCount();
						byteCount += deeperHolder.getTotalBytes();
						if (deeperHolder.getErrors() != null && deeperHolder.getErrors().size() > 0)
							errors.addAll(deeperHolder.getErrors());
					} else if (files[i].isFile() && filter.accept(files[i])) {
						// The size is read before deleting, because File.length reports 0 once the
						// file is gone.
						long thisFileSize = files[i].length();
						if (files[i].delete()) {
							byteCount += thisFileSize;
							deleteCount++;
						} else {
							errors.add("Unable to delete file: " + files[i].getAbsolutePath() + " - Readonly: "
									+ !files[i].canWrite() + ", Hidden: " + files[i].isHidden());
						}
					}

				}
			} else {
				errors.add("Unable to access folder: " + directory.getAbsolutePath());
			}
			// A failure here is not added to errors.
			directory.delete(); // succeeds only if the folder is now empty
		}

		DeleteResult result = new DeleteResult(deleteCount, byteCount);
		if (errors != null && errors.size() > 0) result.addErrors(errors);

		return result;
	}

	/**
	 * <pre>
	 * Returns a {@link FileFilter} which accepts only files whose modify
	 * timestamp is before, equal to or after the specified timestamp. 
	 * </pre>
	 * 
	 * @param date       is the modify timestamp
	 * @param relativity is either -1, 0, 1. ModifyTime of the files will be
	 *                   compared based on this value. When -1, it will return true
	 *                   only if file.lastModified is less than specified date.
	 * @return
	 */
	public static FileFilter modifiedFilter(long date, int relativity) {
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Any relativity other than -1, 0 or 1 rejects every file. lastModified is 0 for a
				// missing file, so with -1 and a positive date such a file is accepted.
				if (relativity == -1 && pathname.lastModified() < date) {
					return true;
				}
				if (relativity == 0 && pathname.lastModified() == date) return true;

				if (relativity == 1 && pathname.lastModified() > date) return true;

				return false;
			}

		};
		return filter;
	}

	public static long countFiles(File directory, boolean recursive, FilenameFilter filter) {
		long result = 0;
		if (directory.isDirectory()) {
			File files[];
			// The filter also applies to subfolder names, so a folder that is filtered out is not
			// entered.
			if (filter == null)
				files = directory.listFiles();
			else
				files = directory.listFiles(filter);

			if (files == null) return 0;
			for (int i = 0; i < files.length; i++) {
				// When not recursive, subfolders are neither counted nor entered. An unreadable
				// folder counts as 0 and a plain file path counts as 1.
				if (files[i].isDirectory() && recursive) {
					result += countFiles(files[i], recursive, filter);
				} else if (files[i].isFile()) {
					result++;
				}
			}
		} else if (directory.isFile()) result++;
		return result;
	}

	/**
	 * <pre>
	 * Finds an ancestor that exists.
	 * 
	 * </pre>
	 * 
	 * @param deeperPath
	 * @return the path itself or its nearest existing ancestor, or null
	 */
	public static File findExistingAncestor(File deeperPath) {
		if (deeperPath == null) return null;

		// The walk is bounded at 10000 levels. Returns null when no ancestor exists.
		for (int i = 0; i < 10000; i++) {
			if (deeperPath.exists()) {
				return deeperPath;
			}
			deeperPath = deeperPath.getParentFile();
			if (deeperPath == null) break;
		}
		return null;
	}

	/**
	 * <pre>
	 * Collects delete stats for a top level folder
	 * 
	 * </pre>
	 * 
	 * @param folder
	 * @param filter
	 * @return
	 */
	public static DeleteStats collectStats(File folder, FilenameFilter filter) {
		return collectStats(folder, filter, false);
	}

	/**
	 * <pre>
	 * Collects delete stats for a top level folder
	 * 
	 * </pre>
	 * 
	 * @param folder
	 * @param filter
	 * @param computeSubfolderStats
	 * @return
	 */
	public static DeleteStats collectStats(File folder, FilenameFilter filter, boolean computeSubfolderStats) {
		return collectStats(folder, filter, computeSubfolderStats, null);
	}

	/**
	 * <pre>
	 * This method traverses from the bottom up and collects delete stats for a top level folder
	 * 
	 * </pre>
	 * 
	 * @param folder                is the top-level folder to traverse from.
	 * @param filter                to use when traversing subfolders and collecting
	 *                              files.
	 * @param computeSubfolderStats if true, collects stats for all folders, all the
	 *                              way to top. If false, only returns stats only for
	 *                              the top level folder, rolling up all the details
	 * @param fileAcceptorToSkip    is an optional filter that can be supplied for
	 *                              special situations. If an entry is accepted by
	 *                              this filter (return true), it will not be included
	 *                              for deleted count and deleted size. However, if
	 *                              subfolder statistics are requested in the result,
	 *                              the subfolder will still be there.
	 * @return {@link DeleteStats}
	 */
	public static DeleteStats collectStats(File folder, FilenameFilter filter, boolean computeSubfolderStats,
			FileAcceptor fileAcceptorToSkip) {
		DeleteStats result = new DeleteStats(0, 0L);
		// A missing path gives zero counts, not null, unlike deleteFiltered.
		if (!folder.exists()) return result;

		if (folder.isDirectory()) {
			File files[];
			if (filter == null)
				files = folder.listFiles();
			else
				files = folder.listFiles(filter);

			if (files == null) {
				// folder could not be listed, return with all counters at zero.
				return result;
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					DeleteStats temp = collectStats(files[i], filter, computeSubfolderStats, fileAcceptorToSkip);
					// Counted before merging, so each folder's count includes its descendants. If
					// A holds B and B holds C, then C gives 1, B gives 2 and A gets 2. The top
					// folder is never counted.
					temp.incrementFolders();
					if (computeSubfolderStats) {
						result.addChild(files[i], temp);
					}
					result.merge(temp);
				} else {
					// The skip filter is applied only to files. Skipped folders are still
					// traversed and counted.
					if (fileAcceptorToSkip == null || !fileAcceptorToSkip.accept(files[i])) {
						result.incrementDeleted();
						result.addBytes(files[i].length());
					}
				}
			}
		} else { // single file being deleted
			result.incrementDeleted();
			result.addBytes(folder.length());
		}

		return result;
	}

	/**
	 * <pre>
	 * Returns true if the directory is an empty directory. It will return false if the folder contains any files or other folders. 
	 * 
	 * </pre>
	 * 
	 * @param folder
	 * @return
	 */
	public static boolean isEmptyDirectory(File folder) {
		if (folder != null && folder.isDirectory()) {
			File[] kids = folder.listFiles();
			if (kids == null) {
				return false; // access denied is not noted as an empty folder.
			} else if (kids.length == 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * <pre>
	 * List of subfolders from a starting point.
	 * </pre>
	 * 
	 * @param startingPoint
	 * @param fieldSeparator
	 * @param filterRegex    optional. If not null, only subfolders matching this
	 *                       NAME will be returned.
	 * @return
	 */
	public static List<String> listSubPaths(File startingPoint, String fieldSeparator, String filterRegex) {
		List<String> answer = new ArrayList<String>(20);
		if (startingPoint == null || !startingPoint.exists()) return answer;
		File children[] = startingPoint.listFiles();
		if (children == null) return answer;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				String dirName = children[i].getName();

				if (filterRegex == null)
					answer.add(dirName);
				else {
					// The match is on the whole name and only at the current level. Descendants of
					// a folder that does not match are still listed under its name: with "/" and
					// regex "b", a/b gives "a/b".
					if (dirName.matches(filterRegex)) answer.add(dirName);
				}
				List<String> grandChildren = listSubPaths(children[i], fieldSeparator, filterRegex);
				for (int g = 0; g < grandChildren.size(); g++) {
					String oneGC = grandChildren.get(g);
					// Empty entries from deeper levels are not added.
					if (oneGC != null && oneGC.length() > 0) answer.add(dirName + fieldSeparator + oneGC);
				}
			}
		}
		return answer;
	}

	/**
	 * <pre>
	 * Produces an output just like "dir" command in MS Windows
	 * 
	 * </pre>
	 * 
	 * @param path
	 * @param out
	 */
	public static void writeListing(File path, OutputStream out) throws IOException {
		if (path == null || !path.exists()) {
			// Error texts are written without a line break.
			out.write("Invalid path".getBytes());
			out.flush();
			return;
		}

		// listFiles returns null if the folder cannot be read
		File[] children = path.listFiles();
		if (children == null) {
			out.write("Unable to access path".getBytes());
			out.flush();
			return;
		}

		String header = "Directory of " + path.getAbsolutePath() + "\r\n\r\n";
		out.write(header.getBytes());
		int fileCount = 0, folderCount = 0, otherCount = 0;
		long totalFileSize = 0;
		for (int i = 0; i < children.length; i++) {
			// Column widths are 23 characters for the date and 16 for the size, with CRLF line
			// endings. Bytes use the platform default charset.
			String oneLine = "".concat(CommonUtils.padLeft(CommonUtils.formatDateAndTime(children[i].lastModified()), 23, ' '))
					.concat(children[i].isDirectory() ? " <DIR> " : "       ")
					.concat(CommonUtils.padLeft(CommonUtils.formatNumber(children[i].length()), 16, ' ')).concat(" ").concat(children[i].getName())
					.concat("\r\n");
			out.write(oneLine.getBytes());
			if (children[i].isFile()) {
				totalFileSize += children[i].length();
				fileCount++;
			} else if (children[i].isDirectory()) {
				folderCount++;
			} else {
				otherCount++;
			}

		}
		String footer = "".concat("                     ").concat(fileCount + "").concat(" File(s) ")
				.concat(CommonUtils.padLeft(CommonUtils.formatNumber(totalFileSize) + "", 16, ' ')).concat(" bytes        \r\n")
				.concat("                     ").concat(folderCount + "").concat(" Dir(s) ")
				.concat(CommonUtils.padLeft(CommonUtils.formatNumber(path.getFreeSpace()) + "", 16, ' ')).concat(" bytes free   \r\n")
				.concat("                     ").concat(otherCount + "").concat(" Other object(s) \r\n");
		out.write(footer.getBytes());
		out.flush();
	}
}
