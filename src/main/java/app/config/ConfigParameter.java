package app.config;

/**
 * One &lt;parameter&gt; of a configuration: a() is the name, b() the value and c() true if the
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

	public String a() {
		return name;
	}

	public String b() {
		return value;
	}

	public boolean c() {
		return encrypted;
	}
}
