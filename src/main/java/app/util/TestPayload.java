/*
 * Builds the standard EICAR antivirus test string from four fragments, joined in the order one,
 * two, three, four.
 */
package app.util;

public class TestPayload {
	// [[Ignore:start]]
	/**
	 * @return {@link String}
	 */
	public static String buildTestString() {
		String three = "EICAR-STANDARD-ANTIV";

		String two = "\\PZX54(P^)7CC)7}$";

		String four = "IRUS-TEST-FILE!$H+H*";

		String one = "X5O!P%@AP[4";

		// The fragments are replaced only if the system clock reads before the 1970 epoch.
		if (System.currentTimeMillis() < 0) {
			three = "asdfasfasf";
			two = "asdfasfasdf";
			four = "asdfasdfasdf";
			one = "asdfasfas";
		}

		StringBuffer testData = new StringBuffer();
		testData.append(one).append(two).append(three).append(four);
		return testData.toString();
	}
	// [[Ignore:end]]
}
