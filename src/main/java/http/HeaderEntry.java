package http;

/**
 * One HTTP header, read from a "Name: value" line.
 */
public class HeaderEntry {
	private String name;
	private String value;

	public HeaderEntry() {
	}

	/**
	 * Splits the line at the first separator into a name and a value, both trimmed.
	 * @return false if the separator is missing or the name is empty
	 */
	public boolean parse(String line, String separator) {
		int pos = line.indexOf(separator);
		if (pos <= 0) return false;
		name = line.substring(0, pos).trim();
		value = line.substring(pos + separator.length()).trim();
		return name.length() > 0;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
