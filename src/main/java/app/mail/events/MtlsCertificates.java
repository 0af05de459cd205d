/*
 * Supplies client-certificate SSL socket factories for Mutual TLS. On first use, the singleton
 * reads mtls-config.xml from the first location where it exists. It keeps only key stores that
 * load and hold at least one private key. createSocketFactory then picks the first stored
 * certificate whose domain matches and builds a TLS context from that key store. Null is returned
 * when nothing is configured, nothing matches, or building fails.
 */
package app.mail.events;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.XmlConfigStore;
import com.velronia.syncrify.client.ClientException;
import app.util.KeyStoreReader;

/**
 * Provides SSL socket factories for Mutual TLS, using the key stores listed in a file named mtls-config.xml.
 * A key store is used for a domain when one of its certificates matches that domain.
 */
public class MtlsCertificates {
	/**
	 * Created lazily by getInstance, so the configuration file is read once, on the first call.
	 */
	private static MtlsCertificates instance = null;
	/**
	 * Null when no configuration file is found or it cannot be read, and empty when no listed key
	 * store is valid.
	 */
	private List<CertFile> certFiles = null;
	/**
	 * When false, createSocketFactory returns null regardless of the configured stores.
	 */
	private boolean enabled = true;
	
	public static MtlsCertificates getInstance() {
		if ( instance == null ) {
			instance = new MtlsCertificates();
		}
		return instance;
	}
	
	private MtlsCertificates() {
		// Read configuration file!		
		certFiles = new CertConfigParser().readCertFiles( findConfigFile() );
	}
	
	/**
	 * Locations are tried in the listed order, and the first existing regular file wins.
	 */
	public File findConfigFile() {
		// Find the first existing mtls-config.xml; null if there is none
		String mtlsConfigLocations [] = new String [] {			
			System.getProperty("user.dir") + File.separator + "mtls-config.xml",			
			System.getProperty("user.home") + File.separator + "mtls-config.xml",
			System.getProperty("user.dir") + File.separator + "config" + File.separator + "mtls-config.xml",
			System.getProperty("user.home") + File.separator + "config" + File.separator + "mtls-config.xml",
			System.getProperty("java.io.tmpdir") + File.separator + "mtls-config.xml"
		};
		for ( String configLocation : mtlsConfigLocations ) {
			File f = new File(configLocation);
			if ( f.exists() && f.isFile()) {
				return f;
			}
		}
		return null;		
	}
	
	/**
	 * One configured key store file and its password. The certificates are read at construction,
	 * and valid is set only when loading succeeds.
	 */
	public static class CertFile {
		public File certFile;
		public String password; 
		List<KeyStoreReader.CertificateInfo> certs;
		private String errorMessage = null;
		private boolean valid = false;
		
		public CertFile( File certFile, String certPassword ) {
			this.certFile = certFile;
			this.password = certPassword;
			loadCertificates();
		}
		
		public boolean isValid() {
			return valid;
		}
		
		private void loadCertificates() {
			if ( certFile == null || !certFile.exists() || !certFile.isFile() ) {
				this.valid = false;
			}
			
			try {
				// Each returned CertificateInfo carries a keystore type and a flag saying whether
				// the entry holds a private key.
				certs = new KeyStoreReader().readCertificates( certFile.getAbsolutePath(), password.toCharArray() );
				if ( certs != null && certs.size() > 0 ) {
					// Check if any of the certificate has private keys
					boolean keyFound = false;
					// A store without any private key cannot present a client certificate, so it
					// is marked invalid.
					for ( KeyStoreReader.CertificateInfo oneCert : certs ) {
						if ( oneCert.keyFound ) {
							keyFound = true;
							break;
						}
					}
					
					if ( !keyFound ) {
						this.valid = false;
						errorMessage = "No private key found in certificate file.";
					}
					else {
						this.valid = true;
					}
				}
				else {
					this.valid = false;
					errorMessage = "No valid certificates found in file.";
				}
			} catch (ClientException e) {
				LoggingFW.log( 40000, this, "Error validating certificate file: " + certFile.getAbsolutePath() + " " + e.getMessage(), e );
				errorMessage = e.getMessage();
			}
		}
	}
	
	/**
	 * Each element child of the top-level node describes one store, with the file name in "fn" and
	 * the password in "pwd". Stores that fail validation are dropped from the list.
	 */
	class CertConfigParser extends XmlConfigStore {
		List<CertFile> readCertFiles( File configFile ) {
			if ( configFile == null || !configFile.exists() || !configFile.isFile() ) {
				return null;
			}
			
			if ( !readConfigFile( configFile ) ) {
				return null;
			}
			
			List<CertFile> certificateFiles = new ArrayList<>();
			NodeList children = getTopMostNode().getChildNodes();
			for ( int i=0; i<children.getLength(); i++ ) {
				if ( children.item(i).getNodeType() == Node.ELEMENT_NODE ) {
					Node child = children.item(i);
					String fileName = getEmbeddedNodeValue(child, "fn");
					String password = getEmbeddedPassword(child, "pwd");
					// Constructing CertFile loads the store immediately, so an unreadable file is
					// detected at configuration time.
					CertFile certFile = new CertFile( new File(fileName), password );
					if ( certFile.isValid() ) {
						certificateFiles.add( certFile );
					}
				}
			}
			return certificateFiles;
		}
	}
	/**
	 * @param domainName
	 * @return SSLSocketFactory configured for Mutual TLS
	 */
	public SSLSocketFactory createSocketFactory( String domainName ) {
		// Null covers three cases: disabled, no configured stores, or no match for the domain.
		if ( certFiles == null || certFiles.size() == 0 || !enabled ) {
			return null;
		}
		
		try {		
			// Matching order follows the configuration file: the first store in file order and the
			// first matching certificate within it win.
			for ( CertFile certFile : certFiles ) {				
				if ( certFile.isValid() ) {
					// Match the certificate hosts against the range
					List<KeyStoreReader.CertificateInfo> certs = certFile.certs;
					for ( KeyStoreReader.CertificateInfo certInfo : certs ) {
						if ( certInfo.matchesDomain( domainName )) {
							// The key store is read again from disk, using the type recorded when
							// it was validated.
							return createSslFactory( certFile.certFile, certFile.password, certInfo.keystoreType );
						}						
					}
				}
			}
		}
		catch ( Exception e ) {
			LoggingFW.log( 40000, this, "Error creating Mutual TLS SSLSocketFactory: " + e.getMessage(), e );
		}
		return null;
	}

	/**
	 * One password unlocks both the store and its keys. Passing null trust managers to init keeps
	 * the default trust decisions. Any Throwable is logged and turned into a null return.
	 */
	private SSLSocketFactory createSslFactory( File ksFile, String ksPwd, String ksType ) {
		try {
			KeyStore keyStore = KeyStore.getInstance(ksType);
			try (FileInputStream fis = new FileInputStream(ksFile)) {
				keyStore.load(fis, ksPwd.toCharArray());
			}
			
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, ksPwd.toCharArray());
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);
			
			return sslContext.getSocketFactory();
		} catch ( Throwable t ) {
			LoggingFW.log( 40000, this, "Unable to create SSL factory from  " + ksFile.getName() + " due to " + t.getClass().getName() + " : " + t.getMessage() );
		}
		return null;
	}
}
