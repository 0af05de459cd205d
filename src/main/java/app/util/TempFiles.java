package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the client's temporary files. They live in the temp folder (java.io.tmpdir, which the
 * client points at the configured temp folder at start-up) and their names start with the prefix
 * registered for this instance, so that the ones left behind by earlier runs can be removed
 * once they are older than the maximum age.
 */
public class TempFiles {
	private static final TempFiles instance = new TempFiles();

	private final List<String> prefixes = new ArrayList<String>();
	private final AtomicLong counter = new AtomicLong();
	private volatile String namePrefix = "SyncTmp_";
	private volatile long maxAgeMillis = 4 * 86400000L;

	private TempFiles() {
	}

	public static TempFiles getInstance() {
		return instance;
	}

	/** The temp folder; it is created if missing. */
	public File getTempDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		dir.mkdirs();
		return dir;
	}

	public long getTotalSpace() {
		return getTempDir().getTotalSpace();
	}

	public long getFreeSpace() {
		return getTempDir().getFreeSpace();
	}

	public File createTempFile() throws IOException {
		return createTempFile("tmp", false, null);
	}

	public File createTempFile(String prefix) throws IOException {
		return createTempFile(prefix, false, null);
	}

	public File createTempFile(String prefix, boolean deleteOnExit) throws IOException {
		return createTempFile(prefix, deleteOnExit, null);
	}

	/**
	 * Creates a new empty file with a unique name in the temp folder.
	 * @param suffix file extension such as ".zip"; null for ".tmp"
	 */
	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) throws IOException {
		File answer = File.createTempFile(namePrefix + prefix, suffix, getTempDir());
		if (deleteOnExit) answer.deleteOnExit();
		return answer;
	}

	/** Returns an unused file name in the temp folder; the file is not created. */
	public File getTempFile() {
		return new File(getTempDir(), namePrefix + System.currentTimeMillis() + "_" + counter.incrementAndGet() + ".tmp");
	}

	/** Returns the temp file with this name for this instance; the same name gives the same file. */
	public File getTempFile(String name, boolean deleteOnExit) {
		File answer = new File(getTempDir(), namePrefix + name);
		if (deleteOnExit) answer.deleteOnExit();
		return answer;
	}

	/**
	 * Names the files of this instance <code>prefix + instanceId + "_"</code>; files of other
	 * instances starting with <code>prefix</code> are removed by the clean-up.
	 */
	public void registerPrefix(String prefix, int instanceId) {
		synchronized (prefixes) {
			if (!prefixes.contains(prefix)) prefixes.add(prefix);
		}
		namePrefix = prefix + instanceId + "_";
	}

	/**
	 * Sets the age after which temp files left behind by earlier instances are removed, and removes
	 * them in the background. 0 or less turns the clean-up off.
	 */
	public void setMaxAgeMillis(long ms) {
		maxAgeMillis = ms;
		if (ms <= 0) return;
		Thread cleaner = new Thread(new Runnable() {
			public void run() {
				removeOldFiles();
			}
		}, "TempFileCleaner");
		cleaner.setDaemon(true);
		cleaner.start();
	}

	private void removeOldFiles() {
		List<String> known;
		synchronized (prefixes) {
			known = new ArrayList<String>(prefixes);
		}
		File dir = getTempDir();
		File[] files = dir.listFiles();
		if (files == null || known.isEmpty()) return;
		long cutoff = System.currentTimeMillis() - maxAgeMillis;
		int count = 0;
		for (File oneFile : files) {
			String name = oneFile.getName();
			if (!oneFile.isFile() || name.startsWith(namePrefix) || oneFile.lastModified() >= cutoff) continue;
			for (String onePrefix : known) {
				if (name.startsWith(onePrefix)) {
					if (oneFile.delete()) count++;
					break;
				}
			}
		}
		if (count > 0) LoggingFW.log(20000, this, "Removed " + count + " old temp files from " + dir.getAbsolutePath());
	}
}
