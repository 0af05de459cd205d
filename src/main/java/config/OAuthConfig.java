/*
 * Reads the OAuth server URL, client ID, client secret and Enabled flag from OAuthConfig.xml in
 * the configuration directory. This happens once, when the shared instance is first requested, and
 * the values are stored in the fields inherited from OAuthFields; isEnabled reports the flag read
 * here.
 */
package config;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

import app.config.XmlConfig;

import app.util.CommonUtils;

public class OAuthConfig extends OAuthFields {

	private static OAuthConfig instance = null;
	private boolean enabled2;

	private OAuthConfig() {
		load();
	}

	public static OAuthConfig getInstance() {
		if (instance == null) {
			instance = new OAuthConfig();
		}
		return instance;
	}

	File getConfigFile() {
		return new File(AppConfig.getInstance().getConfigPath(), "OAuthConfig.xml");
	}

	public boolean isEnabled() {
		return enabled2;
	}

	private void load() {

		File cFile = getConfigFile();
		// A missing file leaves OAuth disabled and the inherited string fields null. A read error
		// is logged and also leaves the flag false.
		if (!cFile.exists()) {
			enabled2 = false;
			return;
		}

		try {
			String data = CommonUtils.readFileToString(cFile);

			XmlConfig reader = new XmlConfig(data);

			serverUrl = reader.getNodeValue("OAuthServerUrl");
			clientId = reader.getNodeValue("ClientID");
			clientSecret = reader.getPassword("ClientSecret");
			enabled2 = reader.getNodeValue("Enabled").equalsIgnoreCase("true");

		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read data from " + cFile + ". Cannot continue with OAuth.");
		}

	}
}
