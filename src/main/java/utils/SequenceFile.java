package utils;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named counters kept in a properties file (e.g. seq.dat); each nextId returns the next value of a counter.
 */
public class SequenceFile {
	private static SequenceFile instance;
	private final File file;
	private final Properties counters = new Properties();
	private boolean unreadable = false; // the stored values could not be read; save() keeps them

	private SequenceFile(String path) {
		file = new File(path);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				counters.load(in);
			} catch (IOException e) {
				LoggingFW.log(30000, this, "Unable to read sequence file " + path + ". " + e.getMessage());
				unreadable = true;
			}
		}
	}

	public static synchronized void init(String path) {
		instance = new SequenceFile(path);
	}

	public static SequenceFile getInstance() {
		return instance;
	}

	public synchronized int nextId(String name) {
		int next;
		try {
			next = Integer.parseInt(counters.getProperty(name, "0").trim()) + 1;
		} catch (NumberFormatException e) {
			next = 1;
		}
		counters.setProperty(name, String.valueOf(next));
		return next;
	}

	public synchronized void save() {
		if (unreadable) return;
		try (OutputStream out = new FileOutputStream(file)) {
			counters.store(out, null);
		} catch (IOException e) {
			LoggingFW.log(30000, this, "Unable to save sequence file " + file.getAbsolutePath() + ". " + e.getMessage());
		}
	}
}
