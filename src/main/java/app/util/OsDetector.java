package app.util;

/**
 * Detects the type of Operating System and makes the results available
 * through static methods. 
 * 
 */

public class OsDetector {

	/**
	 * Values are -1 not yet checked, 0 false, 1 true. Concurrent first calls only repeat the
	 * lookup and store the same value.
	 */
	private static int[] osCache = new int[] {-1,-1,-1,-1,-1}; // osCache[0] -> isWindows, osCache[1] -> isMac, osCache[2] -> isLinux, osCache[4] -> isBsd
	
	/**
	 * Returns whether the operating system is a BSD variant or not
	 */
	public static boolean isBsd() {
		if(osCache[4] == -1) {
			String tmpOS = System.getProperty("os.name").toLowerCase();
			osCache[4] = (tmpOS.indexOf("bsd")>=0) ? 1: 0;			
		}
		if (osCache[4] == 1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns whether the operating system is Linux or not
	 */
	public static boolean isLinux() {
		if( osCache[2] == -1) {
			String tmpOS = System.getProperty("os.name").toLowerCase();
			// Matches the lowercased "linux".
			osCache[2] = (tmpOS.indexOf("inux")>=0) ? 1: 0;			
		}
		if (osCache[2] == 1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns whether the operating system is MAC or not
	 */
	public static boolean isMac() {
		if( osCache[1] == -1) {
			String tmpOS = System.getProperty("os.name").toLowerCase();
			// Either "mac os" or "os x" in the lowercased name counts as Mac.
			osCache[1] = (tmpOS.indexOf("mac os")>=0 || tmpOS.indexOf("os x")>=0) ? 1: 0;			
		}
		if (osCache[1] == 1) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns the OS name as reported by the JRE
	 */
	public static String getOsName() {
		return System.getProperty("os.name");
	}
	
	/**
	 * Returns whether the screens use their compact sizes: on Windows, as the dialogs do
	 */
	public static boolean useCompactLayout() {
		// Compact layout follows the Windows check alone.
		return isWindows();
	}

	/**
	 * Returns whether the operating system is Windows or not
	 */
	public static boolean isWindows() {
		if( osCache[0] == -1) {
			String tmpOS = System.getProperty("os.name").toLowerCase();
			osCache[0] = (tmpOS.indexOf("windows")>=0) ? 1: 0;			
		}
		if (osCache[0] == 1) {
			return true;
		}else {
			return false;
		}
	}
}
