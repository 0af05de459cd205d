package config;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velronia.syncrify.client.CacheCapacityException;

import events.ConfigListener;

/**
 * Process-wide parameter table keyed by lowercased name. Each value is kept as text with a type
 * code from 1 to 4.
 */
public class AppSettings {
	/**
	 * Created on first getInstance call. Construction reads, and may write, the configuration
	 * file.
	 */
	private static AppSettings instance = null;

	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/**
	 * This set is shared with every AppConfigStore created here, so encrypted names found by a
	 * load carry over to later saves and reloads.
	 */
	private Set<String> encryptedParamNames;
	private String flags;
	private Hashtable<String, ParamHolder> params;
	private Hashtable<String, String> values;
	private List<ConfigListener> listeners;

	/**
	 * Initializes the parameter objects.
	 * 
	 * <p>
	 * 
	 * The configuration is read from disk; if that fails, a default
	 * configuration file is written and read again. Afterwards the defaults
	 * are registered for all parameters not yet present.
	 */
	private AppSettings() {
		values = new Hashtable<String, String>();
		listeners = new ArrayList<ConfigListener>();
		flags = "flags";

		encryptedParamNames = new HashSet<String>();
		params = new Hashtable<String, ParamHolder>(51);

		// -----------------------------------------------------------------------
		// First, try to load from XML file. If that fails, create a default
		// one and try again. We always read from XML file.
		// -----------------------------------------------------------------------
		AppConfigStore store = new AppConfigStore(encryptedParamNames);

		// Load the settings from file
		if (!store.load(this)) {

			// Could not load. Create and save defaults
			LoggingFW.log(20000, this,
					"Could not read configuration file. Generating default configuration");

			// Save the defaults and load again. If this too fails
			// settings can't be read and written on this machine,
			// so exit.
			store.save(this);
			if (!store.load(this)) {
				LoggingFW.log(50000, this,
						"Could not read configuration file. Server will now exit");
				System.exit(0);
			}
		}

		// Defaults are added after loading, so values from the file win: addParam never overwrites
		// an existing entry.
		registerDefaults();
	}

	/**
	 * <P>
	 * Adds a parameter.
	 * </P>
	 * 
	 * @param name
	 *            The name of the parameter. The name must be unique and is case
	 *            insensitive.
	 * @param initialValue
	 *            The value of the parameter when it is first added.
	 * @param type
	 *            What type of values will be stored in this parameter.
	 *            Restricted to string (1), long (2), double (3) and boolean (4)
	 * @throws CacheCapacityException
	 *             Thrown if the parameter type is invalid.
	 * @return True if the value was added; false if the value already exists.
	 */
	public boolean addParam(String name, String initialValue, short type)
			throws CacheCapacityException {

		// The type is checked before anything is stored, so an invalid type leaves params
		// unchanged.
		if (type != 4 && type != 3 && type != 2 && type != 1) {
			throw new CacheCapacityException("Parameter type is invalid");
		}

		ParamHolder oneHolder = new ParamHolder();
		oneHolder.setName(name);
		oneHolder.setValue(initialValue);
		oneHolder.setType(type);

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this,
					"Adding: " + name + ", value: " + initialValue);
		}

		// The key is lowercased but the holder keeps the name as given. For example, "httpPort" is
		// stored under "httpport" and saved back as name="httpPort".
		if (params.get(name.toLowerCase()) == null) {
			params.put(name.toLowerCase(), oneHolder);
			return true;
		}
		return false;
	}

	/**
	 * Registers defaults for all values in the configuration file.
	 */
	private void registerDefaults() {

		try {
			addParam("jvmPath", "", (short) 1);
			addParam("ntServiceCommand", "", (short) 1);
			addParam("vmParams", "", (short) 1);

			addParam("httpIP", "", (short) 1);
			addParam("httpPort", "", (short) 2);
			addParam("httpPort2", "-1", (short) 2);
			addParam("httpPortSSL", "-1", (short) 2);
			addParam("defaultOperation", "0", (short) 1);

			// Default path to pick images from
			addParam("imagePath", "images/", (short) 1);

			addParam("lastSelectedTab", "1", (short) 1);

			addParam("smtpServer", "localhost", (short) 1);
			addParam("smtpUser", "", (short) 1);
			addParam("smtpPassword", "", (short) 1);
			addParam("smtpPort", "25", (short) 2);
			addParam("smtpSecurity", "None", (short) 1);

			addParam("mimicHtmlFiles", "true", (short) 4);

			addParam("emailServerWebServiceHost", "localhost", (short) 1);
			addParam("emailServerWebServicePort", "7860", (short) 2);
		} catch (CacheCapacityException ex) {
			// Not going to happen.
		}

	}

	/**
	 * Registers a listener that is told after every save.
	 */
	public void addListener(ConfigListener listener) {
		listeners.add(listener);
	}

	public boolean getBoolean(String name) {
		// Only the exact text "true" counts. "TRUE" and a missing parameter both give false.
		return getStringOrDefault(name, "false").equals("true");
	}

	/**
	 * Returns all the internal parameter holders.
	 */
	public Map<String, ParamHolder> getParams() {
		// Returns the live table, not a copy. reload swaps in a new table, so a reference obtained
		// earlier keeps showing the old one.
		return params;
	}

	/**
	 * Retrieves an integer value from a parameter.
	 * 
	 * @param name
	 *            Name of the parameter to retrieve the value of
	 * @param defaultValue
	 *            Default value to return
	 * @return value of the parameter converted to an int; if it could not be
	 *         converted then defaultValue is returned.
	 */
	public int getInt(String name, int defaultValue) {
		try {
			// A missing parameter returns the default. A value that is a valid long but too large
			// for an int, e.g. "3000000000", also returns the default.
			return Integer.parseInt(getStringOrDefault(name, defaultValue + ""));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public long getLong(String name) {
		// A missing parameter gives 0. Unlike getInt, a non-numeric value throws
		// NumberFormatException.
		return Long.parseLong(getStringOrDefault(name, "0"));
	}

	/**
	 * Retrieves a string value from a parameter.
	 * 
	 * @param name
	 *            Name of the parameter to retrieve the value of.
	 */
	public String getString(String name) {
		return getStringOrDefault(name, "");
	}

	/**
	 * Retrieves a string value from a parameter.
	 * 
	 * @param name
	 *            Name of the parameter to retrieve the value of.
	 */
	public String getStringOrDefault(String name, String defaultValue) {
		ParamHolder oneHolder = params.get(name.toLowerCase());
		if (oneHolder == null) {
			return defaultValue;
		}
		return oneHolder.getValue();
	}

	// Listeners get code 2 after a successful save and 3 after a failed one
	private void notifyListeners(boolean success) {
		for (int i = 0; i < listeners.size(); i++) {
			if (success) {
				listeners.get(i).onChange(2, this);
			} else {
				listeners.get(i).onChange(3, this);
			}
		}
	}

	/**
	 * Reload user configuration from disk.
	 * 
	 * @return True if the reload was successful; false otherwise.
	 */
	public boolean reload() {
		// The table is cleared before loading, but encryptedParamNames is not, so a name once seen
		// encrypted is still saved encrypted.
		params = new Hashtable<String, ParamHolder>(51); // reinitialize
		AppConfigStore store = new AppConfigStore(encryptedParamNames);
		boolean answer = store.load(this);
		registerDefaults();
		// Defaults are registered even when the load failed. Only the load result is returned.
		return answer;
	}

	/**
	 * Save user configuration to disk.
	 * 
	 * @return True if the config save was successful; false otherwise.
	 */
	public boolean save() {
		AppConfigStore store = new AppConfigStore(encryptedParamNames);
		boolean answer = store.save(this);
		notifyListeners(answer);
		return answer;
	}

	/**
	 * Allows us to set the value in a parameter.
	 * 
	 * @param name
	 *            Name of the parameter
	 * @param value
	 *            New value to set.
	 * @return Returns true if we were able to successfully set the value;
	 *         otherwise, returns false.
	 */
	public boolean setValue(String name, String value) throws CacheCapacityException {
		ParamHolder oneHolder = params.get(name.toLowerCase());
		if (oneHolder == null) {
			return false;
		}
		// Type 4 accepts only lowercase "true" or "false". The checks below throw before any
		// change, so a rejected value leaves the old one in place.
		if (oneHolder.getType() == 4 && !value.equals("true")
				&& !value.equals("false")) {
			throw new CacheCapacityException(value + " must be either true or false");
		}

		if (oneHolder.getType() == 3) {
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException ex) {
				throw new CacheCapacityException(value + " must be a valid double");
			}
		}

		if (oneHolder.getType() == 2) {
			try {
				// Type 2 accepts any long, e.g. 3000000000, which getInt would then replace with
				// its default.
				Long.parseLong(value);
			} catch (NumberFormatException ex) {
				throw new CacheCapacityException(value + " must be a valid Integer");
			}
		}
		oneHolder.setValue(value);
		return true;
	}

	/**
	 * Allows us to set the value in a parameter. If the parameter does not yet
	 * exist then it is created.
	 * 
	 * @param name
	 *            Name of the parameter
	 * @param value
	 *            New value to set.
	 * @return Returns true if we were able to successfully set the value or add
	 *         it if it did not already exist.
	 * @throws CacheCapacityException
	 *             Thrown if the value does not fit the parameter type or the
	 *             parameter type is invalid.
	 */
	public boolean setOrAddParam(String name, String value, short pType)
			throws CacheCapacityException {
		// setValue returns false only when the name is absent. A validation failure throws, so
		// nothing is added. pType only applies to new parameters, and an existing one keeps its
		// type.
		if (!setValue(name, value)) {
			return addParam(name, value, pType);
		}
		return true;
	}

}
