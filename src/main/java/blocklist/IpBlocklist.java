/*
 * Keeps one hit record per IP address, tagged with a numeric source code, and lists the records as
 * lines with HTML bold tags. A single lazily created instance holds the map, and its constructor
 * loads Tor exit addresses when a system property enables Tor blocking. recordHit drops
 * whitelisted addresses, local addresses and verified search-engine addresses before counting.
 * refreshTorNodes feeds each Tor address through recordHit with source 5, which skips the reverse
 * DNS check, and reads the list from a temp-dir cache or a URL at most once every 30 minutes.
 */
package blocklist;

import dnsresolver.DnsLookup;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import app.util.CommonUtils;
import app.util.HostInfo;
import app.util.IpWhitelist;
import app.util.TempFiles;

public class IpBlocklist {

	/**
	 * hits starts at 1 and both timestamps start at creation, so a new record already counts its
	 * first hit.
	 */
	public class HitRecord {
		int hits = 1;
		long firstSeen = System.currentTimeMillis();
		long lastSeen = firstSeen;
		int source;
		
		HitRecord() {
			
		}
		
		/**
		 * Codes 1 to 7 get labels; any other code, including the default 0, gives Unknown.
		 */
		private String sourceName() {
			if (source == 4) return "DNSBL";
			if (source == 6) return "Hacker";
			if (source == 3) return "Manual";
			if (source == 2) return "StopSpam";
			if (source == 1) return "Acme";
			if (source == 5) return "Tor Node";
			if (source == 7) return "SQL Injection";
			return "Unknown";
		}
		
		@Override
		public String toString() {
			return "Hits: " + hits + ", first encounter: " + CommonUtils.formatDateAndTime(firstSeen)
				  + ", last encounter: " + CommonUtils.formatDateAndTime(lastSeen)
				  + ", source = " + sourceName();
		}
	}
	
	private static IpBlocklist instance = null;
	
	/**
	 * The object is created on the first call, and every later call returns the same one, so all
	 * callers share one hit map.
	 */
	public static IpBlocklist getInstance() {
		if (instance == null)
			instance = new IpBlocklist();
		return instance;
	}
	
	private Hashtable <String, HitRecord> holdersByIp = new Hashtable<String, HitRecord>();
	private Hashtable <String, HitRecord> reportedHolders = new Hashtable<String, HitRecord>();
	private int [] sourceCounts = new int[7];
	private int torEntryCount = 0;
	private long lastRefreshMillis = 0;
	
	/**
	 * Only the value false, in any letter case, disables blocking, and an unset property counts as
	 * false; any other value, even no, turns it on.
	 */
	public static boolean isTorBlockingEnabled() {
		if (System.getProperty("block.torred.ip", "false").equalsIgnoreCase("false"))
			return false;
		return true;
	}
	
	
	private IpBlocklist() {
		for (int i = 0; i < sourceCounts.length; i++) {
			sourceCounts[i] = 0;
		}
		if (isTorBlockingEnabled())
			LoggingFW.log(20000, this, "Initializing Tor Nodes...");
		refreshTorNodes();
	}
	
	/**
	 * The first hit fixes the record's source, and later hits only raise the count and lastSeen,
	 * whatever source they pass.
	 */
	public void recordHit(final String ipAddress, final int source) {
		
		// Check if it is in the whitelist.
		if (System.getProperty("enable.friendlyIP.b4.blacklisting.ip", "false").equals("true")) {
			// The whitelist is consulted only when enable.friendlyIP.b4.blacklisting.ip is exactly
			// true.
			if (IpWhitelist.getInstance().isWhitelisted(ipAddress)) {
				return;  // Get out
			}
		}
	
		if (HostInfo.isLocalIP(ipAddress)) return;
		
		// Sometimes trusted search engine bots are wrongly treated as hackers.
		// Skip them based on their reverse DNS name.
		if (source != 5) {
			// A crawler-style reverse name is skipped only if IpWhitelist.resolvesTo maps it back
			// to the same address, so a matching name alone is not enough.
			String reverseIP = DnsLookup.reverseLookup(ipAddress).toLowerCase();			

			reverseIP = DnsLookup.reverseLookup(ipAddress).toLowerCase();
			if (
				reverseIP.endsWith(".msn.com") || 
				reverseIP.endsWith(".googlebot.com") ||
				reverseIP.endsWith(".yahoo.net") || 
				reverseIP.endsWith(".baidu.com") || 
				reverseIP.endsWith(".baidu.jp") || 
				reverseIP.endsWith(".google.com") || 
				reverseIP.endsWith(".yandex.com") || 
				reverseIP.endsWith(".yandex.net") || 
				reverseIP.endsWith(".yandex.ru")
			)
			{
				if (IpWhitelist.resolvesTo(reverseIP, ipAddress)) return;
			}
		}
		
		HitRecord holder = holdersByIp.get(ipAddress);
		// Three calls for one address give hits 3, with firstSeen taken from the first call.
		if (holder == null) {
			holder = new HitRecord();
			holder.source = source;
			holdersByIp.put(ipAddress, holder);
		} else {
			holder.hits++;
			holder.lastSeen = System.currentTimeMillis();
		}
	}

    public List<String> listAll() {
		return listBySource(-1);
	}

    /**
     * Passing -1 lists every address; any other value keeps only records whose first-hit source
     * matches.
     */
    public List<String> listBySource(final int source) {
		List<String> answers = new ArrayList<>(holdersByIp.size());
				
		HitRecord oneHolder;
		Enumeration <String> ipAddresses = holdersByIp.keys();
		while (ipAddresses.hasMoreElements()) {
			String oneIp = ipAddresses.nextElement();
			oneHolder = holdersByIp.get(oneIp);	
			
			// -1 lists every source
			if (source != -1)
				if (oneHolder.source != source) continue;
				
			answers.add("<b>" + oneIp + "</b>: " + oneHolder.toString());
		}
		return answers;		
	}

	/**
	 * lastRefreshMillis starts at 0, so the first call with blocking enabled always passes the
	 * 30-minute guard.
	 */
	synchronized private void refreshTorNodes() {
		
		if (!isTorBlockingEnabled()) return;

		// No refresh needed. We just did it recently!
		if ((lastRefreshMillis + (1000l * 60 * 30)) > System.currentTimeMillis()) return;
		
		String varUrl = "https://torlist.example/torlist/?exit";			
		try {
			String tors = "";
			File torCache = new File(TempFiles.getInstance().getTempDir(), "torCache.txt");
			
			// If the cache is newer than 5 hours, we read from it. Otherwise,
			// we fetch from the internet and save to the cache.
			if (torCache.exists() && (torCache.length() > 0) && (torCache.lastModified() + (1000 * 60 * 60 * 5) > System.currentTimeMillis())) {
				tors = CommonUtils.readFileToString(torCache);
			} else {
				
				// Save to the cache only if the result seems to make sense (length > 1000)
				tors = CommonUtils.fetchUrl(varUrl);				
				// A fetch of 1000 characters or fewer is still parsed but is not cached, so a
				// later refresh fetches again.
				if ((tors != null) && (tors.length() > 1000))
					CommonUtils.writeString(torCache, tors);			
			}
				
			String oneIP;
			// Each line holds one address, and blank lines are skipped; recording an address that
			// is already present raises its hit count.
			LineNumberReader lineIn = new LineNumberReader(new StringReader(tors));
			while (true) {
				oneIP = lineIn.readLine();
				if (oneIP == null) break;
				if (oneIP.isEmpty()) continue;
				recordHit(oneIP, 5);
			}
			// This is set only after a successful parse, so a failed fetch leaves the guard open
			// and the next call retries.
			lastRefreshMillis = System.currentTimeMillis();
		} catch (ClientException e) {
			LoggingFW.log(40000, this, "Unable to fetch list of TOR exits. Error: " + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to fetch list of TOR exits due to IOException. Error: " + e.getMessage());
		}
	}
}
