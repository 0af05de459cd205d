/*
 * Authenticates users against an LDAP or Active Directory server using settings from AdConfig.xml
 * in the application config folder. The shared instance reads that file once, in its constructor,
 * and login then uses the stored settings to pick and run an authenticator. On success login
 * returns an AuthUser filled with the configured defaults; on failure it returns null, which lets
 * AuthManager try the next provider.
 */
package auth;

import config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ldap.Authenticator2;
import ldap.LdapAuthenticator;
import ldap.LdapWizardFactory;
import ldap.LdapUser;

import app.config.XmlConfig;
import app.mail.EmailSender;
import app.util.CommonUtils;

public class LdapAuthProvider extends AuthProvider {

	private static LdapAuthProvider instance = null;
	
	/**
	 * Lazily creates the instance; the constructor's call to loadConfig happens only on this first
	 * call.
	 */
	public static LdapAuthProvider getInstance() {
		if (instance == null) {
			instance = new LdapAuthProvider();
		}
		return instance;
	}
	
	/**
	 * These defaults remain when AdConfig.xml is absent, and ldapEnabled then stays false, so
	 * login returns null for everyone.
	 */
	String adDomain	= "";
	String adHost		= "";
	String baseDN		= "";
	boolean ldapEnabled;
	String ldapType	= "ltActiveDirectory";
	String memberOf	= "";
	String rdnAttr	= "";
	String uidAttr	= "uid";
	String userFilter	= "(objectclass=inetorgperson)";
	
	private LdapAuthProvider() {
		loadConfig();
	}
	
	public File getConfigFile() {
		return new File(AppConfig.getInstance().getConfigPath(), "AdConfig.xml");
	}
	
	@Override
	public AuthUser login(String userId, String password, String ipAddress, StringBuffer errorMsg) {
		if (!this.ldapEnabled) { return null; }
		
		String uidForLdap = userId;
		Authenticator2 ldapWiz;
		// The Active Directory type uses the Exchange authenticator with no extra setup; any other
		// value uses the generic one, configured with the uid attribute, RDN attribute and user
		// filter.
		if (this.ldapType.equals("ltActiveDirectory")) {
			ldapWiz = LdapWizardFactory.getInstance().getAuthenticator(LdapWizardFactory.AuthenticatorType.ltExchange);
		} else {
			ldapWiz = LdapWizardFactory.getInstance().getAuthenticator(LdapWizardFactory.AuthenticatorType.ltGeneric);
			((LdapAuthenticator) ldapWiz).configure(this.uidAttr, this.rdnAttr, this.userFilter);
			
			// For Generic LDAP, we sometimes have to use just the user name part
			// In case of email addresses, only the part before the @ is used
			if (System.getProperty("remove.email.domain.before.ldap.auth", "true").equalsIgnoreCase("true")) {
				// Only the name sent to LDAP is shortened; the AuthUser below keeps the full
				// userId as typed.
				uidForLdap = EmailSender.extractLocalPart(userId);
			}
		}
		
		final LdapUser theUser = ldapWiz.authenticate(uidForLdap, password, this.adDomain, this.adHost, this.baseDN);
		// A null user is the only failure signal here; errorMsg may be null, and then no message
		// is written.
		if (theUser == null) {
			if (errorMsg != null) { errorMsg.append("Unable to authenticate user. Please refer to Syncrify.log for details."); }
			return null;
		}
		
		/*
		 * Authentication is successful. Create user object and fill in the
		 * default settings
		 */
		final AuthUser dUser = new AuthUser();
		dUser.displayName = theUser.getDisplayName();
		dUser.email = theUser.getEmail();
		if (dUser.email == null || dUser.email.isEmpty()) { dUser.email = theUser.getPrimaryEmail(); }
		dUser.diskQuota = defaultDiskQuota;
		dUser.maxVersions = defaultMaxVersions;
		dUser.notifyByEmail = defaultNotifyByEmail;
		dUser.repositoryPath = defaultRepositoryPath;
		dUser.userId = userId;
		
		return dUser;
	}
	
	/**
	 * A missing file returns silently, and unreadable XML is logged and returns before any field
	 * is set, so the defaults stay in both cases.
	 */
	protected void loadConfig() {
		
		File configFile = getConfigFile();
		if (!configFile.exists()) { return; }
		
		InputStream input = null;
		
		try {
			input = new FileInputStream(configFile);
			XmlConfig reader = new XmlConfig(input);
			if (!reader.isLoaded()) {
				LoggingFW.log(40000, this, "Unable to read " + configFile + ". XML file appears to be corrupted.");
				return;
			}
			
			this.adDomain = reader.getNodeValue("adDomain");
			this.adHost 	= reader.getNodeValue("adHost");
			this.baseDN	  = reader.getNodeValue("baseDN");
			this.defaultDiskQuota = reader.getNodeValue("defDiskQuota");
			this.defaultMaxVersions = CommonUtils.parseIntOrDefault2(reader.getNodeValue("defMaxVersions"), 0);        
			this.defaultNotifyByEmail  = reader.getNodeValue("defNotifyUserViaEmail").equalsIgnoreCase("true");
			this.defaultRepositoryPath = reader.getNodeValue("defRepositoryPath");
			this.ldapEnabled   = reader.getNodeValue("enabled").equalsIgnoreCase("true");
			this.ldapType = reader.getNodeValue("ldapType");
			this.memberOf	= reader.getNodeValue("memberOf");
			this.rdnAttr = reader.getNodeValue("rdnattr");
			this.uidAttr  = reader.getNodeValue("unattr");
			this.userFilter = reader.getNodeValue("uofilter");
			
			// An absent or empty defDiskQuota falls back to -1, the same value used when no config
			// is read.
			if (this.defaultDiskQuota == null || this.defaultDiskQuota.isEmpty()) { defaultDiskQuota = "-1"; }
			
		} catch (final IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + configFile + ". Error: " + e.getMessage());
			
		} finally {
			// The stream is closed on every path, including the early return for corrupted XML; a
			// failed close is ignored.
			if (input != null) { try {input.close();} catch (final IOException e) {} }
		}
	}

}
