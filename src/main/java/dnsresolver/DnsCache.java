/*
 * Keeps one shared table from domain name to DnsRecord, reached through getInstance, which builds
 * the instance on its first call; construction runs initialize, which registers the cache with
 * CacheRegistry. Readers return null when the domain has no record. Writers create and store a
 * DnsRecord on the first write for a domain and otherwise update the stored one.
 */
package dnsresolver;

import java.util.Hashtable;
import java.util.List;

import app.net.CacheEntry;
import app.util.CacheRegistry;
import app.util.CommonUtils;

public class DnsCache implements CacheEntry {
	private String				callerName;
	private static DnsCache			instance		= null;
	/**
	 * Keys are the domain strings exactly as given, so names differing only in case get separate
	 * entries; 997 is only the starting capacity.
	 */
	private Hashtable<String, DnsRecord>	records			= new Hashtable<String, DnsRecord>(997);

	private DnsCache () {
		initialize ();
	}

	public static DnsCache getInstance () {
		if (instance == null)
			instance = new DnsCache ();
		return instance;
	}

	public String getAddress (final String domain) {
		final DnsRecord aRecord = records.get(domain);
		if (aRecord == null) 
			return null;
		return aRecord.getAddress();
	}

	public List<String> getAddressList (final String domain) {
		final DnsRecord aRecord = records.get (domain);
		if (aRecord == null) 
			return null;
		return aRecord.getAddressList();
	}

	/**
	 * A new DnsRecord is created and put only on the first write for a domain; later calls update
	 * the record already stored.
	 */
	public void addAddress (final String domain, final String ip) {
		DnsRecord aRecord = records.get (domain);
		if (aRecord == null) {
			aRecord = new DnsRecord (domain);
			aRecord.addAddress (ip);
			records.put (domain, aRecord);
		}
		else
			aRecord.addAddress (ip);
	}

	public String  getReverseAddress  (final String domain){
		final DnsRecord aRecord = records.get (domain);
		if (aRecord == null) 
			return null;
		return aRecord.getReverseAddress();
	}

	public void setHostName (final String domain, final String hostName) {
		DnsRecord aRecord = records.get (domain);
		if (aRecord == null) {
			aRecord = new DnsRecord (domain);
			aRecord.setHostName (hostName);
			records.put (domain, aRecord);
		}
		else
			aRecord.setHostName (hostName);
	}

	public void setReverseAddress (final String domain, final String ip) {
		DnsRecord aRecord = records.get (domain);
		if (aRecord == null) {
			aRecord = new DnsRecord (domain);
			aRecord.setReverseAddress (ip);
			records.put (domain, aRecord);
		}
		else
			aRecord.setReverseAddress (ip);
	}

	public void initialize () {
		// Records the current call stack as text at the moment the cache registers itself.
		callerName = CommonUtils.stackTraceToString(new Throwable()); // This is to identify the caller of the cache
		CacheRegistry.getInstance().register (this);
	}

}
