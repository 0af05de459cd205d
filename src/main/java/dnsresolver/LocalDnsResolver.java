package dnsresolver;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import app.net.StringMapper;
import app.util.CommonUtils;
import app.util.DelimitedTokens;

/**
 * Checks the availability of a file sitting by the name of hosts.txt in the current
 * directory. If this file exists, reads it and populates the hostMap variables. The
 * entries in this file are comma separated host names or IP address that a given domain
 * name should resolve to, written as domain = host1,host2.
 */

public class LocalDnsResolver {
  private static LocalDnsResolver instance = null;
  /**
   * Keys are lower-case domain names, plus "ALLDOMAINS" as a catch-all. Values are the raw
   * comma-separated entries from the file.
   */
  private Hashtable<String, String> hostMap;

  private long mxFileTimestamp = 0;
  private List<MxRecord> mxRecords = null;

  public static LocalDnsResolver getInstance() {
    if (instance == null)
      instance = new LocalDnsResolver();
    return instance;
  }

  /**
   * Consulted in list order before the hosts map. The first non-null mapping wins.
   */
  private List<StringMapper> downstreamResolvers = new ArrayList<StringMapper>();

  private LocalDnsResolver() {
    hostMap = new Hashtable<String, String>();
    loadHostFile();
  }

  public String resolveAddress(final String domainName) {
    return resolve(domainName, true);
  }

  /**
   * Returns "" when there is no downstream answer, no entry for the domain and no ALLDOMAINS
   * entry. The domain is lower-cased before the map lookup.
   */
  public String resolve(final String domainName, final boolean queryDownstreamers) {
    if (queryDownstreamers) {
      String candidate;
      for (int i = 0; i < downstreamResolvers.size(); i++) {
        candidate = downstreamResolvers.get(i).map(domainName);
        if (candidate != null) {
          if (LoggingFW.isDebugEnabled("LocalDNS"))
            LoggingFW.log(10000, "LocalDNS",
                "Resolving IP for " + domainName + " from a downstream process. Answer: " + candidate);
          return candidate;
        }
      }
    }
    String answer = hostMap.get(domainName.toLowerCase());
    if (answer == null)
      answer = hostMap.get("ALLDOMAINS");
    if (answer == null)
      return "";
    // If there is more than one IP address listed, choose randomly
    if (answer.indexOf(",") > 0) {
      // Each call may return a different entry. A comma at position 0 does not trigger random
      // selection.
      final DelimitedTokens tokens = new DelimitedTokens(answer, ",");
      final int randomIndex = CommonUtils.randomInt(0, tokens.countTokens() - 1);
      LoggingFW.log(10000, "LocalDNS", "Selection index number " + randomIndex + " for " + domainName);
      String candidate = tokens.getToken(randomIndex).trim();
      candidate = toIpAddress(candidate);
      return candidate;
    } else {
      answer = toIpAddress(answer);
    }
    return answer;
  }

  /**
   * Keeps a ":port" suffix, e.g. "mail.local:2525" resolves the host part and returns
   * "address:2525". IP literals and names that cannot be resolved come back unchanged.
   */
  String toIpAddress(final String hostName) {
    // If the entry is not an IP address, then get the IP address for the entry
    int colonIndex = hostName.lastIndexOf(':');
    String nameWithoutPort = hostName;
    if (colonIndex > 0) {
      nameWithoutPort = hostName.substring(0, colonIndex);
    }
    if (CommonUtils.isIpAddress(nameWithoutPort, true))
      return (hostName);

    try {
      final InetAddress address = InetAddress.getByName(nameWithoutPort);
      String candidate = address.getHostAddress();
      if (colonIndex > 0) {
        candidate = candidate + hostName.substring(colonIndex);
      }
      return candidate;
    } catch (final UnknownHostException e) {
      return hostName;
    }
  }

  /**
   * Loads the local file for this mail server into memory and returns the MX records for the given
   * domain name. If the local file is not found or cannot be read, a null is returned. The file is
   * not reloaded into memory unless it has been modified since the last time it was loaded.
   * 
   * @param domain
   *          The domain for which the MX record is required
   * @return List of MX records.
   */
  public List<MxRecord> getLocalMxRecords(final String domain) {
    // The path comes from local.mx.file and defaults to config/localMXRecs.txt, relative to the
    // working directory. A missing file returns null, so the caller goes to DNS.
    final File mxFile = new File(System.getProperty("local.mx.file", "config/localMXRecs.txt"));
    if (!mxFile.exists())
      return null;

    // Reload the MX records, if the cache is stale or does not exist
    if (mxFileTimestamp < mxFile.lastModified() || mxRecords == null) {
      mxRecords = readMxRecords(mxFile);
      // The load time is stored, not the file's modification time, so only a later change triggers
      // a reload. A failed read leaves mxRecords null, and the next call retries.
      mxFileTimestamp = System.currentTimeMillis();
    }
    if (mxRecords == null)
      return null; // Already logged in readMxRecords method

    // Iterate through the MX records and pick the ones that match the domain
    final List<MxRecord> answer = new ArrayList<MxRecord>();
    MxRecord candidate;
    for (int i = 0; i < mxRecords.size(); i++) {
      candidate = mxRecords.get(i);
      if (candidate.getDomainName().equalsIgnoreCase(domain)) {
        // The list is new on every call, but the MxRecord objects are the cached ones, shared
        // across calls.
        candidate.setFromLocalFile(true);
        answer.add(candidate);
      }
    }
    // Sorted by MxRecord's natural order.
    Collections.sort(answer);
    return answer;
  }

  /**
   * Loads the local file for this mail server into memory
   * 
   * @param mxFile
   *          The File objects that specifies the local MX file
   * @return List of MxRecords for all MX entries located in the local file.
   */
  private List<MxRecord> readMxRecords(final File mxFile) {
    try {
      final List<MxRecord> records = new ArrayList<MxRecord>();
      final List<String> lines = CommonUtils.readLines(mxFile, true);
      String oneLine;
      MxRecord aRec;
      for (int i = 0; i < lines.size(); i++) {
        oneLine = lines.get(i);
        aRec = new MxRecord();
        // Lines that parseLine rejects are skipped without logging.
        if (aRec.parseLine(oneLine))
          records.add(aRec);
      }
      return records;
    } catch (final IOException e) {
      LoggingFW.log(40000, this, "Unable to read local MX file. Error: " + e.getMessage());
    }
    return null; // Nothing found
  }

  /**
   * Reads local.dns.file (default hosts.txt) in Java Properties syntax, so "domain = host1,host2"
   * and # comments work. Entries are merged into hostMap unless clear.local.dns.map.during.refresh
   * is true. A missing file leaves the map as it is.
   */
  public void loadHostFile() {
    final String dnsFileName = System.getProperty("local.dns.file", "hosts.txt");
    final File localDnsFile = new File(dnsFileName);

    if (!localDnsFile.exists()) {
      LoggingFW.log(10000, this, "No local DNS file found will use the default DNS server to resolve IP addresses. ");
      return; // Will use the default DNS server to resolve IP addresses.
    }
    final Properties prop = new Properties();
    try {
      // load a properties file.

      InputStream fis = new BufferedInputStream(new FileInputStream(localDnsFile));
      prop.load(fis);
      Enumeration<?> names = prop.propertyNames();
      String key, value;
      // The map is cleared only after the file has loaded, so a load failure keeps the previous
      // entries.
      if (System.getProperty("clear.local.dns.map.during.refresh", "false").equalsIgnoreCase("true"))
        hostMap.clear();
      while (names.hasMoreElements()) {
        key = (String) names.nextElement();
        if (key.trim().length() == 0)
          continue;
        value = prop.getProperty(key);

        // ALLDOMAINS is accepted in any case; other keys are stored in lower case.
        if (key.equalsIgnoreCase("ALLDOMAINS"))
          key = "ALLDOMAINS";
        else
          key = key.toLowerCase();
        hostMap.put(key, value);
      }
      fis.close();
    } catch (final IOException ex) {
      LoggingFW.log(30000, this, "Could not load local dns file for MX records");
    }
  }
}
