/*
 * Keeps a single shared list of whitelisted entries, loaded by the FileBackedList base from the
 * file named by the path.4.friendly.ip property, default config/FriendlyIP.txt. readFile expands
 * each line starting with http by fetching that URL and keeping the fetched lines that are IP
 * addresses, and keeps every other line as written. isWhitelisted reloads the file when
 * readIfNecessary decides to, then tests an address against each entry as a domain, by reverse and
 * forward DNS, and as an address or CIDR range.
 */
package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;
import dnsresolver.AddressUtil;
import dnsresolver.DnsLookup;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class IpWhitelist extends FileBackedList {

	private static IpWhitelist instance = null;

	public static IpWhitelist getInstance() {
		if (instance == null) {
			instance = new IpWhitelist();
		}
		return instance;
	}

	private IpWhitelist() {
		super(false, false, true);
		readFile();
	}

	@Override
	public File getFile() {
		return new File(System.getProperty("path.4.friendly.ip", "config/FriendlyIP.txt"));
	}

	@Override
	protected String getFileDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("Contains a list of IP addresses in CIDR format that are exempt from getting blocked").append(CommonUtils.lineSeparator);
		sb.append("when users specify an incorrect password.").append(CommonUtils.lineSeparator);
		sb.append("Lines containing a hash character in the beginning are ignored.").append(CommonUtils.lineSeparator);
		sb.append("For example:").append(CommonUtils.lineSeparator);
		sb.append("192.168.1.0/24").append(CommonUtils.lineSeparator);
		sb.append("203.0.113.89").append(CommonUtils.lineSeparator);
		sb.append("There is no need to restart the application after modifying this file.").append(CommonUtils.lineSeparator);
		return sb.toString();
	}

	@Override
	protected void readFile() {
		// The base read fills data first; the rebuilt collection replaces it only after every line
		// is processed, and a URL that fails is logged and contributes nothing.
		super.readFile();
		Collection<String> tmpData;
		if (duplicatesAllowed) {
			tmpData = new HashSet<String>();
		} else {
			tmpData = new ArrayList<String>();
		}
		for (String oneLine : data) {
			String foreignIP;
			if (oneLine.toLowerCase().startsWith("http")) {

				try {
					foreignIP = CommonUtils.fetchUrl(oneLine.trim(), 5000, "Mozilla/5.0 (Windows NT 10.0; WOW64; Trident/7.0; rv:11.0) like Gecko");
					String[] ss = CommonUtils.splitLines(foreignIP);
					String[] addresses = ss;
					for (String oneAddress : addresses) {
						if (CommonUtils.isIpAddress(oneAddress, true)) {
							tmpData.add(oneAddress);
						}
					}
				} catch (ClientException e) {
					LoggingFW.log(40000, this, "Unable to load whitelisted IPs from " + oneLine + ". Error: " + e.getMessage());
				}

			} else {
				tmpData.add(oneLine);
			}
		}
		// Overwrite original list with new values.
		data = tmpData;
	}

	public boolean isWhitelisted(String oneIP) {

		// Is a refresh necessary?
		readIfNecessary();
		List<String> friendlyIP = getData(false);

		// Check if any of the white listed friendly IPs match the given IP
		for (String rangeInCIDR : friendlyIP) {
			// Check reverse DNS lookup first
			if (rangeInCIDR.matches(".*[a-zA-Z].*")) {
				String hostName = DnsLookup.reverseLookup(oneIP);
				// A missing, empty or identical reverse name means no usable host name, so only
				// the address match is tried.
				if (hostName != null && !hostName.isEmpty() && !hostName.equalsIgnoreCase(oneIP)) {

					// Check for domain match, confirmed by a forward lookup of the host name
					if (matchesDomain(hostName, rangeInCIDR) && resolvesTo(hostName, oneIP)) {
						return true;
					}

				}
			}

			// Check for IP match
			if (AddressUtil.matchesAddress(oneIP, rangeInCIDR)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: for domain example.com, host a.example.com matches but badexample.com does not. A
	 * leading dot, as in .example.com, matches subdomains only, and a blank domain never matches.
	 */
	static boolean matchesDomain(String hostName, String domain) {
		String host = hostName.toLowerCase();
		String dom = domain.trim().toLowerCase();
		if (dom.isEmpty()) {
			return false;
		}
		if (host.equals(dom)) {
			return true;
		}
		if (dom.startsWith(".")) {
			return host.endsWith(dom);
		}
		return host.endsWith("." + dom);
	}

	/**
	 * InetAddress equality compares address bytes, so differing textual forms of one IPv6 address
	 * still match; any UnknownHostException gives false.
	 */
	public static boolean resolvesTo(String hostName, String ip) {
		try {
			InetAddress expected = InetAddress.getByName(ip);
			for (InetAddress oneAddress : InetAddress.getAllByName(hostName)) {
				if (oneAddress.equals(expected)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			return false;
		}
		return false;
	}
}
