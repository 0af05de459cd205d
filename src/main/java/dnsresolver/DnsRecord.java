package dnsresolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached answers for one domain: the values of its A and MX queries, and its TXT text.
 */
public class DnsRecord {
	private final String domain;
	private final List<String> addresses = new ArrayList<String>();
	private String reverseAddress = null;

	public DnsRecord(String domain) {
		this.domain = domain;
	}

	public synchronized String getAddress() {
		return addresses.isEmpty() ? null : addresses.get(0);
	}

	/** All values cached for the domain, or null when there are none. */
	public synchronized List<String> getAddressList() {
		return addresses.isEmpty() ? null : new ArrayList<String>(addresses);
	}

	public synchronized void addAddress(String value) {
		if (!addresses.contains(value)) {
			addresses.add(value);
		}
	}

	/** An MX answer: a mail host, kept with the domain's other values. */
	public void setHostName(String hostName) {
		addAddress(hostName);
	}

	public String getReverseAddress() {
		return reverseAddress;
	}

	public void setReverseAddress(String reverseAddress) {
		this.reverseAddress = reverseAddress;
	}

	@Override
	public String toString() {
		return domain + " " + addresses;
	}
}
