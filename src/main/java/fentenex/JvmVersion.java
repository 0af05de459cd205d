package fentenex;

import app.util.CommonUtils;

public class JvmVersion {

	/**
	 * Are you using jvm 1.7 or 7 and beyond.
	 */

	public static boolean isJava7OrLater () {
		// Anything other than the listed 1.x versions counts as 7 or later, including "9" or "17".
		final String vmSpec = System.getProperty("java.specification.version");
		if (vmSpec.equals("1.6") ||
				vmSpec.equals("1.5") ||
				vmSpec.equals("1.4") ||
				vmSpec.equals("1.3"))
			return false;
		else

			return true;
	}

	/**
	 * Are you using jvm 1.8 or later.
	 */
	public static boolean isJava8OrLater () {
		final String vmSpec = System.getProperty("java.specification.version");
		if (vmSpec.equals("1.7") ||
				vmSpec.equals("1.6") ||
				vmSpec.equals("1.5") ||
				vmSpec.equals("1.4") ||
				vmSpec.equals("1.3"))
			return false;
		else

			return true;
	}

	/**
	 * Is the java.specification.version a number greater than 2. Returns false if it cannot be
	 * read as a number.
	 */
	public static boolean isModernJava () {
		try {
			final String vmSpec = System.getProperty("java.specification.version");
			// "1.8" parses as 1.8 and "11" as 11, so only versions numbered after 1.x pass. "2"
			// itself does not.
			final float version = Float.parseFloat(vmSpec);
			if (version > 2f)
				return true;
			return false;
		}
		catch (final Throwable t) {
			return false;
		}
	}
	
	/**
	 * Which update # of Java 8 do you have, returns -1 if not running Java 8 or above,
	 * -2 if the update number cannot be read and 1000000 for versions after Java 8.
	 */
	public static int getJava8UpdateNumber () {
		if (!isJava8OrLater()) 
			return -1;
		final String javaVersion = System.getProperty("java.version");
		
		// Java 8 versions start with 1.8.0_ followed by the update number
		final String matchingPrefix = "1.8.0";
		
		if (javaVersion.startsWith(matchingPrefix)) {
			// For example, "1.8.0_292" gives 292. A tail that is not a number gives -2.
			return CommonUtils.parseIntOrDefault2(javaVersion.substring ("1.8.0_".length()), -2);
		}
		// Java 8 or later without a 1.8.0 prefix, e.g. "11.0.2".
		return 1000000;
	}
	
}
