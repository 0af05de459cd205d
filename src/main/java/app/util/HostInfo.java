/*
 * Reports this machine's network identity: interface addresses, a preferred IPv4 address, a MAC
 * address, the host name, and whether an address belongs to this host. Every lookup walks
 * NetworkInterface enumerations. Failures are logged through LoggingFW and turned into fallback
 * values such as null, an empty string or 127.0.0.1. getLocalIPAddresses keeps a shared static
 * copy of the unfiltered address list for an hour, and isLocalIP compares against that copy.
 */
package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HostInfo {

	/**
	 * Read once at class load; any value other than true, ignoring case, disables the cache.
	 */
	private static final boolean cacheEnabled = System.getProperty("cache.local.ip.addresses.values", "true").equalsIgnoreCase("true");
	private static String[] cachedIPs = null;
	private static long cacheTime = 0L;

	/**
	 * Returns the IP Addresses of all interface cards (NICs) on this machine
	 * 
	 * @return One IP Address per array element.
	 */
	public static String[] getLocalIPAddresses() {

		// The cached list is reused while now is less than cacheTime plus 3,600,000 ms. A null
		// result from getIPAddresses leaves cachedIPs null, so the next call queries again.
		if (cachedIPs != null && cacheEnabled && cacheTime > System.currentTimeMillis() - (1000L*3600)) {
			return cachedIPs;
		}

		cachedIPs = getIPAddresses(false, false, false, 0);
		cacheTime = System.currentTimeMillis();
		return cachedIPs;
	}

	/**
	 * ipType 1 keeps IPv4 only, 2 keeps IPv6 only, and any other value keeps both. A
	 * SocketException from any interface query aborts the whole walk and returns null rather than
	 * a partial list.
	 */
	public static String[] getIPAddresses(boolean excludeLoopback, boolean excludeDisabled, boolean excludePointToPoint, int ipType) {

		Enumeration<NetworkInterface> en = null;
		List<String> resultBuf = new ArrayList<String>(10);
		String[] resultType = new String[1];

		try {
			en = NetworkInterface.getNetworkInterfaces();

			// Go through each card (NIC) to read the IP associated with it.
			while (en.hasMoreElements()) {
				NetworkInterface oneFace = en.nextElement();

				// Get the address associated with the card.
				Enumeration<InetAddress> en2 = oneFace.getInetAddresses();

				if ((oneFace.isLoopback() && excludeLoopback) || (!oneFace.isUp() && excludeDisabled) || (oneFace.isPointToPoint() && excludePointToPoint)) {
					continue;
				}

				while (en2.hasMoreElements()) {
					InetAddress oneAdd = en2.nextElement();
					if (ipType == 1) { // IPv4 only
						if (oneAdd instanceof Inet4Address) {
							resultBuf.add(oneAdd.getHostAddress());
						}
					} else if (ipType == 2) { // IPv6 only
						if (oneAdd instanceof Inet6Address) {
							resultBuf.add(oneAdd.getHostAddress());
						}
					} else {
						resultBuf.add(oneAdd.getHostAddress());
					}
				}
			}
		} catch (SocketException ex) {
			return null;
		}
		return resultBuf.toArray(resultType);
	}

	public static String getLocalIP() {
		String[] allIP = getIPAddresses(true, true, true, 1); // IPv4 only.
		if (allIP == null) {
			return "127.0.0.1";
		}
		for (int i = 0; i < allIP.length; i++) {
			if (CommonUtils.isIpv4(allIP[i])) {
				return allIP[i];
			}
		}
		return "127.0.0.1";
	}

	/**
	 * Returns the upper-case hex of the first interface in enumeration order that is up and not
	 * loopback, point-to-point or virtual and that reports a hardware address. The result is an
	 * empty string when none qualifies or enumeration fails.
	 */
	public static String getMacAddress() {
		String firstNonNull = "";
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface oneNic = nics.nextElement();
				if (oneNic.isLoopback()) {
					LoggingFW.log(10000, "HostInfo", "Skipping " + oneNic.getName() + " - Loopback");
					continue;
				}
				if (oneNic.isPointToPoint()) {
					LoggingFW.log(10000, "HostInfo", "Skipping " + oneNic.getName() + " - PointToPoint");
					continue;
				}
				if (!oneNic.isUp()) {
					LoggingFW.log(10000, "HostInfo", "Skipping " + oneNic.getName() + " - Not UP");
					continue;
				}
				if (oneNic.isVirtual()) {
					LoggingFW.log(10000, "HostInfo", "Skipping " + oneNic.getName() + " - Virtual");
					continue;
				}
				byte[] nicBytes = oneNic.getHardwareAddress();
				if (nicBytes != null) {
					String hexAddr = Md5Utils.toHex(nicBytes);
					firstNonNull = hexAddr.toUpperCase();
					break;
				}
			}
		} catch (SocketException se) {
			LoggingFW.log(40000, "HostInfo", se.getMessage());
		}
		return firstNonNull;
	}

	public static String getHostName2() {
		return HostInfo.getHostName3(false);
	}

	/**
	 * Returns the host name of this machine, or an empty string if it cannot be determined.
	 */
	public static String getHostName3(boolean logError) {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			if (logError) {
				LoggingFW.log(40000, "HostInfo", "Unable to get retrieve machine's host name from the OS. " + e.getMessage());
			}
			return "";
		}
	}

	public static InetAddress getLoopbackAddress() {
		try {
			// A numeric literal is parsed without a name lookup, so null comes back only if
			// parsing throws.
			return InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			LoggingFW.log(40000, "HostInfo", "Wierd - Loopbackup IP 127.0.0.1 cannot be resolved. " + e.getMessage());
		}
		return null;
	}

	/**
	 * Unlike the no-argument form, this search applies no interface filters. A stored value
	 * differing only in letter case still matches and is returned upper-cased. A blank or
	 * unmatched value falls back to the first qualifying interface.
	 */
	public static String getMacAddress(String existingNIC) {
		if (existingNIC == null || existingNIC.trim().length() == 0) {
			return HostInfo.getMacAddress();
		}
		try {
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics.hasMoreElements()) {
				NetworkInterface oneNic = nics.nextElement();
				byte[] nicBytes = oneNic.getHardwareAddress();
				if (nicBytes != null) {
					String hexAddr = Md5Utils.toHex(nicBytes);
					if (hexAddr.equalsIgnoreCase(existingNIC)) {
						return hexAddr.toUpperCase();
					}
				}
			}
		} catch (SocketException se) {
			LoggingFW.log(40000, "HostInfo", se.getMessage());
		}
		return HostInfo.getMacAddress();
	}

	public static boolean isLocalIP(String ipInQuestion) {

		// make sure that the passed in parameters are correct
		if (ipInQuestion == null || ipInQuestion.trim().length() < 1) {
			return false;
		}

		// The local loopback address "0:0:0:0:0:0:0:1%0" helps in IPv6 testing.
		// If there is a scope ID, discard and only check for original address.

		int scopeLocationForIPv6 = ipInQuestion.indexOf('%');
		// Example: fe80::1%eth0 is cut to fe80::1. The test is > 0, so a string starting with % is
		// left whole.
		if (scopeLocationForIPv6 > 0) {
			ipInQuestion = ipInQuestion.substring(0, scopeLocationForIPv6);
		}

		// Check if the OS thinks that it is a local address
		try {
			// getByName also resolves host names, so a name can cost a DNS lookup, and an
			// unresolvable name counts as not local.
			InetAddress addr = InetAddress.getByName(ipInQuestion);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException e) {
			return false;
		}

		// Check if it matches any of the known local IP addresses
		if (ipInQuestion.equals("127.0.0.1")) {
			return true;
		}

		if (ipInQuestion.startsWith("0:0:0:0:0:0:0:1")) {
			return true; // localhost
		}

		String[] allIP = HostInfo.getLocalIPAddresses();
		if (allIP == null) {
			return false;
		}

		// Comparisons are textual, first exact and then, for IPv6 entries carrying a scope suffix,
		// with that suffix removed and case ignored.
		for (int i = 0; i < allIP.length; i++) {
			if (allIP[i].equals(ipInQuestion)) {
				return true;
			}
			String oneIP = allIP[i];
			if (oneIP.indexOf(':') >= 0) {
				int hashPos = oneIP.indexOf('%');
				if (hashPos > 0) {
					oneIP = oneIP.substring(0, hashPos);
					if (oneIP.equalsIgnoreCase(ipInQuestion)) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
