/*
 * Captures a file's path, last-modified time, length and directory flag, and converts them to and
 * from one '|'-delimited line whose first field is the format version "1". A wrong version, too
 * few tokens or a bad number is reported as CacheCapacityException.
 */
package ping;

import java.io.File;

import com.velronia.syncrify.client.CacheCapacityException;
import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 *
 * A wrapper on java.io.File to facilitate serializing its data
 */
public class FileInfo {

	private String path;
	private long lastModified;
	private long length;
	private boolean directory;

	public FileInfo(File sourceFile) {
		// A null file leaves every field at its default, so path stays null.
		if (sourceFile == null)
			return;
		path = sourceFile.getAbsolutePath();
		if (sourceFile.exists()) {
			lastModified = sourceFile.lastModified();
			length = sourceFile.length();
			directory = sourceFile.isDirectory();
		} else {
			// A value of -1 marks a file that did not exist when this object was built.
			lastModified = -1;
			length = -1;
		}
	}

	public FileInfo(String fileInfo) throws CacheCapacityException {
		deserialize(fileInfo);
	}

	private void deserialize(String fileInfo) throws CacheCapacityException {
		// Data format:   Version|Lmd|Length|IsDirectory|Path
		DelimitedTokens tokens = new DelimitedTokens(fileInfo, "|");
		if (tokens.countTokens() < 2)
			throw new CacheCapacityException("A deserialized file cannot have less than two tokens");

		// Only version "1" is accepted, and any other value fails before a field is read.
		if (!tokens.getToken(0).equals("1")) {
			throw new CacheCapacityException("Invalid serialized string. " + fileInfo);
		}

		try {
			lastModified = Long.parseLong(tokens.getToken(1));
			length = Long.parseLong(tokens.getToken(2));
			directory = Integer.parseInt(tokens.getToken(3)) == 1 ? true : false;
			// The path is the last field and is read with getRemainder(3), after the three numeric
			// fields.
			path = tokens.getRemainder(3);
		} catch (NumberFormatException nfe) {
			throw new CacheCapacityException("Either LMD or length is invalid. " + fileInfo);
		}

	}

	public String getPath() {
		return path;
	}

	public String serialize() {
		// Example: a 12-byte file at /a/b.txt with lastModified 5000 serializes to
		// 1|5000|12|0|/a/b.txt.
		return "1|" + lastModified + "|" + length + "|" + (directory ? "1" : "0") + "|" + path;
	}

	/**
	 * This method is reformatted version of serialize() to display it
	 */
	@Override
	public String toString() {

		StringBuffer answer = new StringBuffer();

		answer.append(CommonUtils.padRight(CommonUtils.formatDateAndTime(lastModified), 22, ' '));
		if (directory) {
			answer.append(CommonUtils.padLeft("<DIR>", 14, ' '));
		} else {
			answer.append(CommonUtils.padLeft(CommonUtils.formatNumber(length), 14, ' '));
		}
		answer.append("  ").append(path);

		return answer.toString();
	}
}
