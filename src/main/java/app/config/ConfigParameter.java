package app.config;

/**
 * One &lt;parameter&gt; of a configuration: its name, its value and whether the
 * value is stored encrypted.
 */
public class ConfigParameter {

	private final String name;
	private final String value;
	private final boolean encrypted;

	public ConfigParameter(String name, String value, boolean encrypted) {
		this.name = name;
		this.value = value == null ? "" : value;
		this.encrypted = encrypted;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
