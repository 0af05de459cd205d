package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import dnsresolver.AddressUtil;
import dnsresolver.DnsLookup;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * AttackerIpBlocker provides functionality to maintain a list of blocked IPs.
 */
public class AttackerIpBlocker {

	public static enum AttackType { atSmtp420, atImapIncorrectPwd, atPop3IncorrectPwd, atSmtpIncorrectPwd, 
		atImapPlainOnSSLPort, atPop3PlainOnSSLPort, atInvalidOperation, atSQLInjection};

	/**
	 * Identifies one IP and one attack type, so each type is counted separately for the same IP.
	 * Both equals and hashCode depend on the ip and type fields, so neither may be changed after
	 * the key is put in attemptCounts.
	 */
	public class AttackKey {
		String ip; 
		AttackType attackType;
		
		public AttackKey(String ip, AttackType aType){
			this.ip = ip;
			this.attackType = aType;
		} 
		
		/**
		 * Two keys are equal only when the type and the IP string both match. The IP comparison is
		 * exact, so differently formatted forms of the same address count separately.
		 */
		public boolean equals(Object other){
			if ( other instanceof AttackKey ){
				AttackKey dip = (AttackKey) other;
				if ( this.attackType == dip.attackType
						&& ip.equals(dip.ip)){
					return true;
				}
				return false;
			}
			return false;
		}
		
		public int hashCode(){
			return toString().hashCode();
		}
		
		public String toString(){
			return ip + "-" + attackType.ordinal();
		}
	}

	class WhitelistFile extends FileBackedList  {
		
		public WhitelistFile() {
			super(false, false, false);
		}

		protected File getFile() {
			// This relative path resolves against the process working directory.
			return new File( "config", "whitelistsHostsForAttacker.txt");
		}
	}
	
	
	// The instance of this class
	private static AttackerIpBlocker instance = null;

	/**
	 * Factory method that returns the singleton instance of this class.
	 * @return The singleton instance of this class.
	 */
	public static AttackerIpBlocker getInstance() {
		if (instance == null)
			instance = new AttackerIpBlocker();
		return instance;
	}

	// The set of attacker IPs
	private Set<String> attackerIps = new HashSet<String>();

	// Reporter
	private StatusListener reporter = null;

	// List of CIDR ranges for IPs
	private List<String> cidrRanges = new ArrayList<String>();
	
	// A map of the attack key vs counter
	private Hashtable<AttackKey, Integer> attemptCounts = new Hashtable<AttackKey, Integer>();

	// Number of attempts after which an IP gets blocked
	private int threshold = Integer.parseInt( System.getProperty( "ip.blacklisted.threshold", "10"));
	
	// Path to the attacker IP files
	private String attackerFilePath = new StringBuilder().
		append( "config" ).
		append( CommonUtils.fileSeparator ).
		append( "AttackerIP.txt" ).
		toString();

	// Host names that are never blocked
	private WhitelistFile whitelistFile = new WhitelistFile();
	
	/**
	 * Constructor
	 */
	private AttackerIpBlocker() {

		// Reading the block file here means the first getInstance call already knows the blocked
		// IPs. A missing file leaves both collections empty.
		loadAttackerIps();

		LoggingFW.log( 10000, this, "Total attacker IP address: " + attackerIps.size());
	}

	/**
	 * Add an IP to the list of blocked IPs.
	 * @param ipAddress IP address to add to the list of blocked IPs.
	 */
	public void addBlockedIp(String ipAddress){
		if ( ipAddress == null ){
			return;
		}
		attackerIps.add(ipAddress);
	}

	/** 
	 * Records an attempt, based on the attack type.
	 * @param ipAddress IP Address
	 * @param type Type of attack
	 * @return -1 if the recording was not successful, else, number of times this attack was attemped.
	 */
	public int recordAttempt(String ipAddress, AttackType type, String message ) {

		// The property is read on every call, so it can be switched at runtime. Any value other
		// than "true" (in any case) stops all counting.
		boolean enabled = System.getProperty( "delayed.ip.blacklisting.enabled", "true").equalsIgnoreCase("true");
		if ( !enabled ){
			return -1;
		}
		
		// If the IP is whitelisted, then return -1
		if (IpWhitelist.getInstance().isWhitelisted(ipAddress)) {
			return -1;
		}
		
		AttackKey dip = new AttackKey( ipAddress, type );
		Integer existingCount = attemptCounts.get( dip );

		int theCount = -1; 
		// A missing count and a stored zero both start again at 1.
		if ( existingCount == null || existingCount == 0 ){
			theCount = 1;
			attemptCounts.put( dip, theCount );
		} else {
			theCount = existingCount.intValue() + 1;
			attemptCounts.put( dip, theCount );
		}

		// The block triggers only once the count exceeds the threshold, for example on the 11th
		// attempt with the default of 10. An IP that is already blocked keeps being counted, but
		// it is not reported again.
		if ( theCount > threshold && !attackerIps.contains(ipAddress) ){
			
			// This property only picks the log level and whether the message is logged. Blocking
			// happens either way.
			if ( System.getProperty( "block.ip.for.too.many.invalid.operations", "false").equalsIgnoreCase("true") ){
				LoggingFW.log( 40000, this, "Adding " + ipAddress + " to block list. Total encounters: " + theCount + ". Type: " + type + ", message: " + (message == null ? "None" : message ));
			} else {
				LoggingFW.log( 20000, this, "Adding " + ipAddress + " to block list. Total encounters: " + theCount + ". Type: " + type );
			}
			
			// Check if the ip is whitelisted
			if ( isWhitelisted( ipAddress ) ){
				// Dropping the key restarts the count, so the host whitelist is checked again only
				// after another threshold-plus-one attempts.
				attemptCounts.remove( dip );
			} else {
				if (reporter != null) {
					reporter.onEvent(ipAddress, type, "Occurence count: " + theCount);
				}
				addBlockedIp(ipAddress);
			}
		}

		return theCount;

	}
	
	/**
	 * Checks if the passed in IP address is in the list or not.
	 * @param ipAddress IP address to check
	 * @return True, if the passed in IP address is in the list. False otherwise.
	 */
	public boolean isBlocked(String ipAddress){

		// First check quickly if the string is directly in the hashset
		boolean answer = attackerIps.contains(ipAddress);

		// If not found, then, loop thru the list of CIDR ranges
		if ( !answer ){
			// CIDR lines are also in attackerIps, but a plain address never equals them there. The
			// ranges are scanned in order, and the first match wins.
			for ( String oneCidr : cidrRanges ){
				if ( AddressUtil.matchesAddress(ipAddress, oneCidr)){
					answer = true;
					break;
				}
			}
		}

		if ( answer ){
			LoggingFW.log( 10000, "IPAttacker", ipAddress ); 
		}
		return answer;
	}
	
	/**
	 * Checks if the IP is whitelisted or not.
	 * @param ipAddress IP Address to check the whitelist for
	 * @return True, if the IP address is whitelisted, false otherwise
	 */
	private boolean isWhitelisted(String ipAddress) {
		// A host is accepted only when it matches a whitelist entry and IpWhitelist.resolvesTo
		// also accepts the host for this IP.
		String host = DnsLookup.reverseLookup(ipAddress);
		
		List<String> list = whitelistFile.getData( false ); 
		
		for ( String oneHost : list ){
			if ( IpWhitelist.matchesDomain( host, oneHost ) && IpWhitelist.resolvesTo( host, ipAddress ) ){
				LoggingFW.log(20000, this, "Skipping blocking an IP since it is whitelisted. IP: " + ipAddress + ", host: " + host );
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads (or reloads) the list of attacker IPs into the collection
	 * @return The size of the attacker IP list or -1 if the file does not exist.
	 */
	public int loadAttackerIps() {

		// List attacker IPs
		attackerIps = new HashSet<>();
		// New collections replace the old ones. This means IPs added through addBlockedIp since
		// the last load are dropped on reload.
		cidrRanges = new ArrayList<String>();
		final File attackerIPFile = new File( attackerFilePath );
		if ( !attackerIPFile.exists() ){
			return -1;
		}

		String oneLine = null;
		try {

			FileReader fReader = new FileReader(attackerIPFile);
			LineNumberReader reader = new LineNumberReader(fReader);
			while ((oneLine = reader.readLine()) != null) {
				// Blank lines and lines whose first non-space character is # are skipped.
				if (oneLine.trim().startsWith("#") || oneLine.trim().length() == 0) {
					continue;
				}
				String trimmedIP = oneLine.trim();
				attackerIps.add(trimmedIP);
				
				// Check if the string is in the CIDR format
				if ( trimmedIP.indexOf('/') > 0 ){
					cidrRanges.add( trimmedIP ); 
				}
			}
			fReader.close();
			
		} catch ( IOException e ){

			// On a read error, the lines read before the failure stay loaded, and their count is
			// returned.
			LoggingFW.log( 40000, this, "Unable to read AttackerIP.txt. " + e.getMessage());
		}

		// Return the size of the attacker IP list
		return attackerIps.size();

	}	

}
