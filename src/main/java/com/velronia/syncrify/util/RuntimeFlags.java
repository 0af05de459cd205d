package com.velronia.syncrify.util;

import java.util.HashSet;
import java.util.Set;

import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * Numbered switches set at start-up through the system property syncrify.runtime.flags, a comma
 * separated list of flag numbers (for example "2,5"). Flag 2 makes the server skip delta merges.
 */
public class RuntimeFlags {

	private static RuntimeFlags instance = null;
	private final Set<Integer> flags = new HashSet<Integer>();

	private RuntimeFlags() {
		DelimitedTokens tokens = new DelimitedTokens(System.getProperty("syncrify.runtime.flags", ""), ",");
		for (int i = 0; i < tokens.countTokens(); i++) {
			int flag = CommonUtils.parseIntOrDefault2(tokens.getToken(i), -1);
			if (flag >= 0) flags.add(flag);
		}
	}

	public static synchronized RuntimeFlags getInstance() {
		if (instance == null) {
			instance = new RuntimeFlags();
		}
		return instance;
	}

	/**
	 * @return true if the given flag number was set
	 */
	public boolean isFlagSet(int flag) {
		return flags.contains(flag);
	}
}
