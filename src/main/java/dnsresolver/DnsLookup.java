package dnsresolver;

import com.velronia.commons.util.logging.LoggingFW;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

import com.velronia.syncrify.client.CacheCapacityException;
import app.util.CommonUtils;

/**
 * Resolves DNS data through dnsjava when present, otherwise through the cache and JNDI. Failures
 * come back as "ERROR" or "NOTFOUND" entries in the result list, not as exceptions.
 */
public class DnsLookup {
    private static DnsLookup instance = null;
    private static MxPriorityComparator mxComparator = new MxPriorityComparator ();

    /**
     * Returns the MX records for the given domain, each with a resolved IP address. Entries from the local MX file
     * or the local hosts map are used before the DNS is queried.
     * 
     * @param dnsHostName
     *            The DNS host name or IP address, comma separated for more than one.
     * @param domainName
     *            The domain name.
     */
    public static List<MxRecord> lookupMxRecords (final String dnsHostName, final String domainName) {
	// Entries in the local MX file take precedence. An empty or null list falls through to the
	// hosts map and then DNS.
	List<MxRecord> resultRecord = LocalDnsResolver.getInstance ().getLocalMxRecords (domainName);
	if (resultRecord != null && resultRecord.size () > 0)
	    return resultRecord;

	resultRecord = new ArrayList<MxRecord> (10);

	// First, check if the domain entry is mapped to the host name.
	// If found, make the domain name the default MX entry.
	// This is where we figure out if a domain name should get resolved
	// via a mapping in a file, or via DNS.
	String cp = LocalDnsResolver.getInstance ().resolveAddress (domainName);
	// resolveAddress returns "" when nothing is mapped. A non-empty value pins the domain locally
	// as a single MX at priority 10, with the domain itself as the mail host.
	if (cp.length () > 0) {
	    final MxRecord newRec = new MxRecord (10, domainName, domainName, cp);
	    resultRecord.add (newRec);
	    return resultRecord;
	}
	final String[] typeMX = { "MX" };
	// The cache is bypassed here. Each answer has the form "priority host", e.g. "10
	// mail.example.com.".
	final List<String> mxRecords = DnsLookup.getInstance ().queryDns (dnsHostName, domainName, typeMX, false);

	if (mxComparator == null)
	    mxComparator = new MxPriorityComparator ();
	// Sorting by the numeric priority puts the lowest value first. Entries whose priority cannot
	// be parsed compare as equal.
	Collections.sort (mxRecords, mxComparator);

	String mxRecord, mailServer = "";
	for (int i = 0; i < mxRecords.size (); i++) {
	    MxRecord aRec = new MxRecord ();
	    mxRecord = mxRecords.get (i);
	    if (mxRecord == null || mxRecord.length () == 0 || mxRecord.equals ("ERROR") || mxRecord.equals ("NOTFOUND"))
		continue;

	    // Everything after the first space is the mail host.
	    mailServer = mxRecord.substring (mxRecord.indexOf (" ") + 1, mxRecord.length ());
	    aRec.setDomainName (domainName);
	    aRec.setHostName (mailServer);

	    try {
		// A priority that is not a number is logged and falls back to 10.
		aRec.setPriority (Integer.parseInt (mxRecord.substring (0, mxRecord.indexOf (" "))));
	    } catch (final NumberFormatException ex) {
		aRec.setPriority (10);
		LoggingFW.log (30000, "com.velronia.commons.util.net.DNSLookup", "Invalid priority found for MX record. " + mxRecord);
	    }

	    final String[] typeA = { "A" };
	    List<String> allARecords;
	    // The trailing root dot is dropped only for the IPv4 test. The A query still uses the name
	    // with the dot.
	    final String possibleAnswer = mailServer.endsWith (".") ? mailServer.substring (0, mailServer.length () - 1) : mailServer;

	    if (CommonUtils.isIpv4 (possibleAnswer)) {
		allARecords = new ArrayList<String> (1);
		allARecords.add (possibleAnswer);
	    } else {
		allARecords = DnsLookup.getInstance ().queryDns (dnsHostName, mailServer, typeA, false);
	    }

	    // Adds one MxRecord per address. After each add, aRec becomes a fresh copy with an empty
	    // IP, so a host with two A records yields two entries with the same priority and host. A
	    // host with no usable address adds nothing.
	    for (int index = 0; index < allARecords.size (); index++) {
		final String result = allARecords.get (index);
		if (result == null || result.length () == 0)
		    continue;
		if (result.equals ("ERROR") || result.equals ("NOTFOUND"))
		    continue;
		aRec.setIpAddress (result);
		resultRecord.add (aRec);
		final MxRecord nrec = new MxRecord (aRec.getPriority (), aRec.getDomainName (), aRec.getHostName (), "");
		aRec = nrec;
	    }
	}
	return resultRecord;
    }

    /**
     * Returns the PTR names joined by CommonUtils.lineSeparator. Null input gives "". The trimmed
     * input is returned unchanged when it is not an address, nothing comes back, or any answer is
     * ERROR or NOTFOUND.
     */
    public static String reverseLookup (String ipAddress) {
	if (ipAddress == null)
	    return "";
	ipAddress = ipAddress.trim ();

	final String[] typePTR = { "PTR" };
	String modifiedIP = null;
	try {
	    modifiedIP = toReverseName (ipAddress, true);
	} catch (CacheCapacityException e) {
	    return ipAddress;
	}

	// An empty server string leaves dnsjava and JNDI on their default servers.
	final List<String> answer = DnsLookup.getInstance ().queryDns ("", modifiedIP, typePTR, false);
	if (answer == null || answer.size () == 0)
	    return ipAddress;

	final StringBuffer buffer = new StringBuffer (512);

	for (int i = 0; i < answer.size (); i++) {
	    if (answer.get (i).equals ("NOTFOUND") || answer.get (i).equals ("ERROR"))
		return ipAddress;
	    if (i > 0)
		buffer.append (CommonUtils.lineSeparator);
	    String oneValue = answer.get (i);
	    // For example, "host.example.com." becomes "host.example.com".
	    if (oneValue != null && oneValue.endsWith ("."))
		oneValue = oneValue.substring (0, oneValue.length () - 1);
	    buffer.append (oneValue);
	}
	return buffer.toString ();
    }

    public static DnsLookup getInstance () {
	if (instance == null)
	    instance = new DnsLookup ();
	return instance;
    }

    public static String toReverseName (final String input, final boolean addArpa) throws CacheCapacityException {
	try {
	    final Name answer = ReverseMap.fromAddress (input);
	    final String buffer = answer.toString (true);
	    if (addArpa)
		return buffer;

	    final String ipv4Suffix = ".in-addr.arpa";
	    final String ipv6Suffix = ".ip6.arpa";

	    if (buffer.endsWith (ipv6Suffix))
		return buffer.substring (0, buffer.length () - ipv6Suffix.length ());
	    else if (!buffer.endsWith (ipv4Suffix))
		return buffer;

	    return buffer.substring (0, buffer.length () - ipv4Suffix.length ());
	} catch (final UnknownHostException e) {
	    throw new CacheCapacityException (input +" - "+ e.getMessage ());
	}
    }

    private DnsLookup () {
    }

    /**
     * Look for the first found IP address/Host name for the given domain. If there is more than one found, only the first
     * that is not ERROR or NOTFOUND is returned.
     * 
     * @param dnsHostName
     *            The IP address or host name of the DNS
     * @param domainName
     *            The name of the domain
     * @param type
     *            The type of the information being queried.We use "MX" or "A" or others
     * @return the IP address or host name that was requested, else ERROR or NOTFOUND, or an empty string if nothing came back.
     */
    public String lookup (final String dnsHostName, final String domainName, final String[] type) {
	final List<String> result = lookupCached (dnsHostName, domainName, type);
	if (result == null || result.size () == 0)
	    return "";
	String ip = "";
	String tip;
	// ERROR and NOTFOUND are remembered but the loop continues, so the first real value wins. If
	// there is none, the last marker is returned.
	for (int i = 0; i < result.size (); i++) {
	    tip = result.get (i);
	    if (tip.equals ("ERROR") || tip.equals ("NOTFOUND"))
		ip = tip;
	    else {
		return tip;
	    }
	}
	return ip;
    }

    public String lookupAddress (final String dnsHostName, final String domainName) {
	final String[] type = { "A" };
	return lookup (dnsHostName, domainName, type);
    }

    /**
     * Returns all resource records found for the requested query, using the cache.
     * 
     * @param dnsHostName
     *            The IP address of the DNS to use, or null if default should be used
     * @param domainName
     *            The domain for which the DNS records need to be found
     * @param type
     *            The type of the record. "MX" or "A" or "TXT" e.g.
     * @return List of the record values, or ERROR or NOTFOUND.
     */
    public List<String> lookupCached (final String dnsHostName, final String domainName, final String[] type) {
	return queryDns (dnsHostName, domainName, type, true);
    }

    public List<String> queryDns (final String dnsHostName, final String domainName, final String[] type, final boolean useCache) {
	// Try the dnsjava method first
	final List<String> result = new ArrayList<String> (10);
	// dnsjava is used unless velronia.disable.jdni4dns is set to something other than "true". Its
	// ERROR and NOTFOUND markers are dropped, so an answer made only of failures falls through to
	// the cache and JNDI. dnsjava answers are never written to the cache.
	if (DnsjavaLookup.getInstance ().isAvailable () && System.getProperty ("velronia.disable.jdni4dns", "true").equals ("true")) {
	    List<String> tempStr;
	    // Every requested type is queried, and results are appended in type order.
	    for (final String oneType : type) {
		tempStr = DnsjavaLookup.getInstance ().lookup (dnsHostName, domainName, oneType);
		if (tempStr != null && tempStr.size () > 0)
		    for (final String oneTemp : tempStr)
			if (!oneTemp.equals ("ERROR") && !oneTemp.equals ("NOTFOUND"))
			    result.add (oneTemp);
	    }
	    if (result.size () > 0)
		return result;
	}

	// Fixed answer for a connectivity probe name, reached only when dnsjava gave nothing.
	if (domainName.equalsIgnoreCase ("test.jnditest.connectivity")) {
	    result.add ("127.0.0.2");
	    return result;
	}

	// Only MX, A and TXT queries are served from and stored in the cache.
	int rType = 0;
	// Only type[0] selects the cache slot. rType 1, 2 and 3 stand for MX, A and TXT and tell
	// queryJndi where to store answers. 0 means answers are not stored.
	if (type != null && type.length > 0) {
	    if (type[0].equals ("MX") && useCache) {
		rType = 1;
		final List<String> aRec = DnsCache.getInstance ().getAddressList (domainName);
		if (aRec != null)
		    return aRec;
	    } else if (type[0].equals ("A") && useCache) {
		rType = 2;
		final String oneIp = DnsCache.getInstance ().getAddress (domainName);
		if (oneIp != null) {
		    result.add (oneIp);
		    return result;
		}
	    } else if (type[0].equals ("TXT") && useCache) {
		rType = 3;
		final String oneIp = DnsCache.getInstance ().getReverseAddress (domainName);
		if (oneIp != null) {
		    result.add (oneIp);
		    return result;
		}
	    }
	}
	return queryJndi (dnsHostName, domainName, type, useCache, rType);
    }

    /**
     * Queries through the JDK DNS provider. No values, or a NamingException, gives ["NOTFOUND"];
     * any other exception gives ["ERROR"]. With useCache, each value is stored as it arrives.
     */
    private List<String> queryJndi (final String dnsHostName, final String domainName, final String[] type, final boolean useCache, final int rType) {
	final List<String> result = new ArrayList<String> ();
	try {
	    String lastValue = "", attribName = "";

	    String host = dnsHostName;
	    // A blank server falls back to the default.dns.server property, and then to "".
	    if (host == null || host.trim ().length () == 0)
		host = System.getProperty ("default.dns.server", "");

	    LoggingFW.log (10000, this, "DNS Server = " + host);

	    final String urlStr = buildDnsUrl (host, domainName);

	    // Configure environment for DNS
	    final Hashtable<String, String> env = new Hashtable<String, String> ();
	    env.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
	    env.put (Context.PROVIDER_URL, urlStr);

	    // Both values are passed as strings to the JNDI DNS provider. When unset, the provider
	    // defaults apply.
	    final String dnsTimeout = System.getProperty ("velronia.dns.timeout");
	    final String dnsRetries = System.getProperty ("velronia.dns.retries");
	    if (dnsTimeout != null) {
		env.put ("com.sun.jndi.dns.timeout.initial", dnsTimeout);
	    }
	    if (dnsRetries != null) {
		env.put ("com.sun.jndi.dns.timeout.retries", dnsRetries);
	    }

	    // Get initial context for DNS.
	    DirContext initialDirectoryContext = new InitialDirContext (env);

	    // attribName is "", so attributes are read for the domain named in the provider URL.
	    final Attributes attributes = initialDirectoryContext.getAttributes (attribName, type);
	    for (final NamingEnumeration<? extends Attribute> all = attributes.getAll (); all.hasMore ();) {
		final Attribute attr = all.next ();

		for (final NamingEnumeration<?> values = attr.getAll (); values.hasMore ();) {
		    lastValue = values.next ().toString ();
		    result.add (lastValue);
		    if (useCache) {
			if (rType == 1)
			    DnsCache.getInstance ().setHostName (domainName, lastValue);
			else if (rType == 2)
			    DnsCache.getInstance ().addAddress (domainName, lastValue);
			else if (rType == 3)
			    DnsCache.getInstance ().setReverseAddress (domainName, lastValue);
		    }
		}
	    }
	    if (result.size () == 0)
		result.add ("NOTFOUND");
	} catch (final NamingException e) {
	    result.add ("NOTFOUND");
	} catch (final Exception e) {
	    LoggingFW.log (40000, this, "Error occurred while communicating with the DNS: " + e.getMessage ());
	    result.add ("ERROR");
	}
	return result;
    }

    private String buildDnsUrl (final String dnsHostName, final String domainName) {
	final String hostName = dnsHostName != null ? dnsHostName : "";
	final StringTokenizer tk = new StringTokenizer (hostName, ",");
	final StringBuffer result = new StringBuffer (64);
	try {
	    String aToken;
	    while (tk.hasMoreTokens ()) {
		aToken = tk.nextToken ().trim ();
		result.append ("dns://").append (aToken).append ("/").append (domainName).append (" ");
	    }
	} catch (Exception e) {
	    LoggingFW.log (40000, this, "Error occurred while parsing DNS names. Input dns = " + hostName + ", domainName = " + domainName + e.getMessage ());
	    // After a parse failure, only the trailing default-server URL remains.
	    result.setLength (0);
	}
	result.append ("dns://").append ("").append ("/").append (domainName);
	return result.toString ();
    }
}
