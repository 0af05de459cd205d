package paths;

import java.nio.file.Paths;

/**
 * Brings a local path to one form, so that two spellings of the same path compare equal:
 * the platform's separators, no "." or ".." segments, no doubled or trailing separator.
 */
public class PathNormalizer {

	public static String normalize(String path) {
		return path == null ? null : Paths.get(path).normalize().toString();
	}
}
