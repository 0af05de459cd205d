package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import config.AppConfig;

/**
 * Loads system properties at start-up from system.properties: first the one in the working
 * (installation) folder as defaults, then the one in the config folder, which overrides.
 */
public class SystemPropertyLoader {

	private static final String FILE_NAME = "system.properties";

	/**
	 * Sets the properties of ./system.properties that are not already set (e.g. with -D).
	 */
	public void loadDefaults() {
		Properties props = load(new File(FILE_NAME));
		for (String name : props.stringPropertyNames()) {
			if (System.getProperty(name) == null) {
				System.setProperty(name, props.getProperty(name));
			}
		}
	}

	/**
	 * Sets every property of system.properties in the config folder, replacing the values already set.
	 */
	public void applyOverrides() {
		System.getProperties().putAll(load(new File(AppConfig.getInstance().getConfigPath(), FILE_NAME)));
	}

	private Properties load(File file) {
		Properties props = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to load system properties from " + file.getAbsolutePath() + ". " + e.getMessage());
			}
		}
		return props;
	}
}
