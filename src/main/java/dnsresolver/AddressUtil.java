package dnsresolver;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import app.net2.CidrMatcher;
import app.util.CommonUtils;

public class AddressUtil {

	/**
	 * Returns false on null input and on ranges that raise IllegalArgumentException.
	 */
	public static boolean matchesAddress ( String desiredAddress, String rangeInCIDR ) {
		if ( rangeInCIDR == null || desiredAddress == null )
			return false;
		try {
			// This is a plain text prefix test. Without the dot, "192.168.1*" would also match
			// 192.168.10.5.
			if ( rangeInCIDR.endsWith("*")) {
				// Format: <ip address>.*
				// Example:  192.168.1.*, means 192.168.1.0 to 192.168.1.255
				int starPos = rangeInCIDR.indexOf('*');
				String remaining = rangeInCIDR.substring(0, starPos);
				return desiredAddress.startsWith(remaining);

			}
			else {

				// While the property is unset or "true", every range without a star goes to
				// CidrMatcher, and the branches below are skipped.
				if ( System.getProperty("use.ipaddress.matcher.for.range", "true").equals("true")) {
					CidrMatcher ipMatcher = new CidrMatcher( rangeInCIDR );
					return ipMatcher.matches(desiredAddress);
				}
				
				if ( rangeInCIDR.indexOf('/') > 0 ) {
					try {
						CidrMatcher utils = new CidrMatcher( rangeInCIDR );
						return utils.matches(desiredAddress);
					}
					catch ( Exception e ) {
						LoggingFW.log(40000, "NetworkCalculator", "CIDR format is invalid: " + rangeInCIDR + ". Error: " + e.getMessage() );
						return false;
					}
				}
				else {
					// If the range is not formed as CIDR, then it must be a host name or an IP address
					if ( CommonUtils.isIpv6(rangeInCIDR)) {
						// This is an IPv6 address without the subnet mask
						return CommonUtils.isSameHost(desiredAddress, rangeInCIDR);
					}
					else {
						// This is an IPv4 address or a host name
						return desiredAddress.equalsIgnoreCase(rangeInCIDR);
					}
				}
			}
		}
		catch ( IllegalArgumentException iae ) {

		}
		return false;
	}

	/**
	 * This method will normalize the IP address to make sure that it is in proper format
	 * This method will also deal with proxy address, with port numbers appended to the IP address
	 * @param ip the address to normalize
	 */
	public String normalizeAddress ( String ip ) {
		if ( ip == null ) {
			return null;
		}
		// Check if this is IPv4 or IPv6 proxy IP address
		String port = "";
		if ( CommonUtils.countChar(ip, ':') == 1 ) {
			// This could be IPv4 address with port number
			int portPos = ip.indexOf(':');
			port = ip.substring(portPos);
			ip = ip.substring(0, portPos);
		}

		if ( CommonUtils.isIpAddress(ip, true) ) {
			return ip + port;
		}

		if ( ip.indexOf(',') > 0 ) {
			// The field contains a comma separated list of addresses; one of them is picked at random
			List<String> ipies = CommonUtils.parseCsv(ip);
			// The pick is random, so repeated calls on the same list may return different
			// addresses.
			return ipies.get(CommonUtils.randomInt(0, ipies.size()-1)) + port;
		}

		// Is this IPv6 address?
		if ( CommonUtils.countChar(ip, ':') > 1 ) {
			// This must be an IPv6 address
			return ip;
		}

		// At this point, it seems like we are left with a domain name. Resolve it to IP address
		String candidate = DnsLookup.getInstance().lookupAddress( null, ip );
		if ( CommonUtils.isIpv4(candidate)) {
			return candidate + port;
		}

		return ip + port;
	}

}
