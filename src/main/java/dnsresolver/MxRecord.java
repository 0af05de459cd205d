package dnsresolver;

import app.util.DelimitedTokens;

/**
 * Ordered by priority only, lowest value first, so sorting puts the preferred MX host first.
 * Comparing with anything that is not an MxRecord throws ClassCastException.
 */
public class MxRecord implements Comparable {
	private String domainName;
	private String hostName;
	private String ipAddress;
	private boolean fromLocalFile;
	private int priority;
	
	public MxRecord() {
		
	}

	public MxRecord( int prio, String domain, String host, String ip ) {
		priority = prio;
		this.domainName = domain;
		this.hostName = host;		
		ipAddress = ip;
	}
	
	@Override
	public int compareTo(Object o) {
		return comparePriority((MxRecord)o);
	}

	public int comparePriority( MxRecord o ) {
		// Explicit comparisons avoid the overflow that subtracting two ints could cause.
		if ( o.priority < this.priority )
			return 1;
		if ( o.priority > this.priority )
			return -1;
		
		return 0;
	}
	
	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}
	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Removes the DNS root dot, e.g. "mx1.example.com." becomes "mx1.example.com".
	 */
	public String getHostNameWithoutDot() {
		if ( hostName == null )
			return null;
		if ( hostName.endsWith(".") )
			return hostName.substring(0, hostName.length()-1);
		return hostName;
	}
	
	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	public boolean parseLine(String token) {
		// Expects "domain,priority,host,ip"; extra fields are ignored. Fields read before a
		// failure stay set even when false is returned.
		DelimitedTokens dt = new DelimitedTokens( token, ',', true );
		if ( dt.countTokens() < 4 ) {
			// Not enough tokens found. The string we are trying to parse is not in the proper format
			return false;
		}
		domainName = dt.getToken(0);
		priority = dt.getIntToken(1, -1 );
		// -1 marks a priority that could not be parsed, so a literal priority of -1 is rejected
		// too.
		if ( priority == -1 ) {
			// Seems like the second field is not valid. We really need a priority
			return false;
		}
		hostName = dt.getToken(2);
		ipAddress = dt.getToken(3);
		return true;
	}
	
	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * @param hostName the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @param ip the ipAddress to set
	 */
	public void setIpAddress(String ip) {
		this.ipAddress = ip;
	}
	
	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		// Only the IP address is shown, or an empty string if it is not set.
		if ( ipAddress == null )
			return "";
		return ipAddress;
	}
	
	public void setFromLocalFile( boolean loadedFromLocalFile ) {
		fromLocalFile = loadedFromLocalFile;
	}
}
