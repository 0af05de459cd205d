package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into tokens at any of the delimiter characters.
 * Empty tokens (two delimiters in a row, or at either end) are skipped unless
 * <code>returnEmpty</code> is true. With a quote character, delimiters between
 * quotes do not split and the quotes themselves are dropped (command lines).
 * Token indexes are 0-based; a token beyond the last one is returned as "".
 */
public class DelimitedTokens {
	private final String text;
	private final List<String> tokens = new ArrayList<String>();
	private final List<Integer> ends = new ArrayList<Integer>(); // position of the delimiter after each token

	public DelimitedTokens(String text, String delims) {
		this(text, delims, (char) 0, false);
	}

	public DelimitedTokens(String text, String delims, boolean returnEmpty) {
		this(text, delims, (char) 0, returnEmpty);
	}

	public DelimitedTokens(String text, char delim, boolean returnEmpty) {
		this(text, String.valueOf(delim), (char) 0, returnEmpty);
	}

	public DelimitedTokens(String text, String delims, char quote, boolean returnEmpty) {
		this.text = text == null ? "" : text;
		if (this.text.length() == 0) return;
		StringBuilder current = new StringBuilder();
		boolean quoted = false, started = false;
		for (int i = 0; i < this.text.length(); i++) {
			char c = this.text.charAt(i);
			if (quote != 0 && c == quote) {
				quoted = !quoted;
				started = true;
			} else if (!quoted && delims.indexOf(c) >= 0) {
				add(current, started || returnEmpty, i);
				started = false;
			} else {
				current.append(c);
				started = true;
			}
		}
		add(current, started || returnEmpty, this.text.length());
	}

	private void add(StringBuilder current, boolean keep, int end) {
		if (keep) {
			tokens.add(current.toString());
			ends.add(end);
		}
		current.setLength(0);
	}

	public int countTokens() {
		return tokens.size();
	}

	/** Returns token #index, or "" if there is no such token. */
	public String getToken(int index) {
		return index >= 0 && index < tokens.size() ? tokens.get(index) : "";
	}

	/** Returns token #index, or <code>def</code> if it is missing or empty. */
	public String getTokenOrDefault(int index, String def) {
		String answer = getToken(index);
		return answer.length() == 0 ? def : answer;
	}

	/** Returns token #index as an int, or <code>def</code> if it is missing or not a number. */
	public int getIntToken(int index, int def) {
		try {
			return Integer.parseInt(getToken(index).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Returns the raw text after token #index and its delimiter, later delimiters included:
	 * for "lmd|size|path" getRemainder(1) is "path". Returns "" if there is nothing after it.
	 */
	public String getRemainder(int index) {
		if (index < 0 || index >= ends.size() || ends.get(index) >= text.length()) return "";
		return text.substring(ends.get(index) + 1);
	}

	public String[] toArray() {
		return tokens.toArray(new String[tokens.size()]);
	}

	public List<String> getTokens() {
		return new ArrayList<String>(tokens);
	}
}
