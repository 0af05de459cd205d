package app.file;

import java.io.File;
import java.io.IOException;

import app.util.CommonUtils;
import app.util.OsDetector;

/**
 * Locates the user's well-known folders (home, desktop, documents, music, videos, pictures) on
 * Windows, macOS and Linux. On Linux, the XDG settings in ~/.config/user-dirs.dirs win over the
 * default folder names.
 */
public class SharedFolderResolver {

	public enum SharedPathType { SP_USER_HOME, SP_DESKTOP, SP_DOCUMENTS, SP_MUSIC, SP_VIDEOS, SP_PICTURES }

	/**
	 * Returns the path of the requested folder, whether or not it exists.
	 */
	public String resolve(SharedPathType type) {
		String home = System.getProperty("user.home", "");
		if (type == SharedPathType.SP_USER_HOME)
			return home;

		String xdg = OsDetector.isLinux() ? readXdgFolder(home, type) : null;
		if (xdg != null)
			return xdg;

		String name;
		switch (type) {
		case SP_DESKTOP: name = "Desktop"; break;
		case SP_DOCUMENTS: name = "Documents"; break;
		case SP_MUSIC: name = "Music"; break;
		case SP_VIDEOS: name = OsDetector.isMac() ? "Movies" : "Videos"; break;
		default: name = "Pictures"; break;
		}
		return new File(home, name).getAbsolutePath();
	}

	/**
	 * Returns the requested folder, or null if it does not exist.
	 */
	public File getSharedFolder(SharedPathType type) {
		File candidate = new File(resolve(type));
		return candidate.isDirectory() ? candidate : null;
	}

	/**
	 * Reads a line such as XDG_DESKTOP_DIR="$HOME/Desktop" from the user's XDG settings.
	 */
	private String readXdgFolder(String home, SharedPathType type) {
		String key = "XDG_" + type.name().substring(3) + "_DIR=";
		try {
			for (String line : CommonUtils.readLines(new File(home, ".config/user-dirs.dirs"), true)) {
				line = line.trim();
				if (line.startsWith(key)) {
					String value = line.substring(key.length()).replace("\"", "").replace("$HOME", home);
					return new File(value).getAbsolutePath();
				}
			}
		} catch (IOException e) {
			// no XDG settings, use the default names
		}
		return null;
	}
}
