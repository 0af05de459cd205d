package events;

import config.AppSettings;

/**
 * Told when the settings were saved: code 2 after a successful save, 3 after a failed one.
 */
public interface ConfigListener {

	void onChange(int code, AppSettings settings);
}
