package com.velronia.syncrify.client;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;

/**
 * The texts of the client in the user's language, by key, from the LocalizedMessages bundle beside this class.
 * LocalizedMessages.properties holds English; LocalizedMessages_xx.properties adds the language xx, picked by
 * ClientBranding.getLanguage(). A key that is not found is shown as the key itself.
 */
public class LocalizedManager {
	private static final String BUNDLE_NAME = "com.velronia.syncrify.client.LocalizedMessages";
	/** Keys the callers ask for by number rather than by name; 1 is the "profile limit reached" message */
	private static final String[] HIDDEN_KEYS = { null, "ERROR_PROFILE_LIMIT_REACHED" };

	private static LocalizedManager instance = null;

	private final ResourceBundle bundle;
	private final Locale locale;

	public static synchronized LocalizedManager getInstance() {
		if (instance == null)
			instance = new LocalizedManager();
		return instance;
	}

	private LocalizedManager() {
		String language;
		try {
			language = ClientBranding.getInstance().getLanguage();
		} catch (RuntimeException | LinkageError e) {
			language = Locale.getDefault().getLanguage();
		}
		ResourceBundle found = null;
		try {
			// No fallback to the JVM's default locale: the branding language, else English
			found = ResourceBundle.getBundle(BUNDLE_NAME, Locale.forLanguageTag(language.replace('_', '-')),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		} catch (MissingResourceException e) {
			LoggingFW.log(40000, this, "Message bundle " + BUNDLE_NAME + " not found; message keys are shown instead", e);
		}
		bundle = found;
		// The base bundle is English
		locale = (found == null || found.getLocale().getLanguage().isEmpty()) ? Locale.ENGLISH : found.getLocale();
	}

	/**
	 * Returns the text of <code>key</code>, or the key itself if the bundle has no such key.
	 */
	public String getMessage(String key) {
		if (key == null)
			return "";
		if (bundle != null && bundle.containsKey(key))
			return bundle.getString(key);
		LoggingFW.log(10000, this, "No message for key " + key);
		return key;
	}

	/**
	 * Returns the text of <code>key</code> with its {0}, {1}... placeholders filled by <code>args</code> in order.
	 */
	public String getPatternMessage(String key, Object... args) {
		if (key == null || bundle == null || !bundle.containsKey(key))
			return getMessage(key);
		String pattern = bundle.getString(key);
		try {
			return new MessageFormat(pattern, locale).format(args);
		} catch (IllegalArgumentException e) {
			LoggingFW.log(10000, this, "Unable to format message " + key + ": " + e.getMessage());
			return pattern;
		}
	}

	/**
	 * Returns every key of the bundle.
	 */
	public Enumeration<String> getAllKeys() {
		return bundle == null ? Collections.<String>emptyEnumeration() : bundle.getKeys();
	}

	/**
	 * Returns the key of the message known by <code>index</code> (1: the profile limit on the server is reached).
	 */
	public String getHiddenKey(int index) {
		return (index > 0 && index < HIDDEN_KEYS.length) ? HIDDEN_KEYS[index] : "HIDDEN_KEY_" + index;
	}

	/**
	 * Returns the suffix that names the language of a localized resource, e.g. "_de" for
	 * FileDiffReportHeader_de.htm. English, the default, has none ("") unless <code>includeDefault</code>.
	 */
	public String getExtenstionString(boolean includeDefault) {
		String language = locale.getLanguage();
		if (!includeDefault && language.equals(Locale.ENGLISH.getLanguage()))
			return "";
		return "_" + language;
	}
}
