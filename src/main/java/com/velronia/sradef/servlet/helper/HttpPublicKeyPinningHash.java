/*
 * Builds, once per process, the value of an HTTP Public Key Pinning header from the keystore named
 * by the javax.net.ssl.keyStore system property. getKey hashes each certificate's public key with
 * SHA-256 and Base64-encodes it into a pin-sha256 entry. It then appends a one-day max-age. The
 * result is cached in the singleton, or null if the property is unset, the file is missing or any
 * step fails.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

import app.util.Base64Codec;

public class HttpPublicKeyPinningHash {
	private static HttpPublicKeyPinningHash singleton = null;
	
	private boolean keyComputed=false;
	private String keyValue = null;
	
	private HttpPublicKeyPinningHash() {}
	
	public static HttpPublicKeyPinningHash getInstance() {
		if (singleton==null) {
			singleton = new HttpPublicKeyPinningHash();
		}
		return singleton;
	}
	
	public String getKey() {
		if (keyComputed) return keyValue;
		
		// Set before the work starts, so a failed attempt is not repeated: later calls return the
		// cached null instead of retrying.
		keyComputed=true;
		
		String keyStoreFileName = System.getProperty("javax.net.ssl.keyStore");
		// The keystore type defaults to JKS when KeystoreTypeForTC is unset.
		String keyStoreType = System.getProperty("KeystoreTypeForTC", "JKS");
		String keyStorePassword = System.getProperty("SSLCertificatePassword", "password");

		if (keyStoreFileName!=null && keyStorePassword!=null) {
			
			 File keyStoreFile = new File(keyStoreFileName);
			 if (keyStoreFile.exists()) {
				 try {
					 KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					 InputStream is = new FileInputStream(keyStoreFile);
					try {
						keyStore.load(is, keyStorePassword.toCharArray());
					} catch (Exception e) {
						LoggingFW.log(30000, this, "Unable to load SSL certficate for HPKP. " + e.getMessage());
						// Returning here leaves keyValue null, and keyComputed makes that null the
						// answer for every later call.
						return null;
					} finally {
						is.close();					
					}

					StringBuffer pins = new StringBuffer();
					Enumeration<String> aliases = keyStore.aliases();
					while (aliases.hasMoreElements()) {
						String oneAlias = aliases.nextElement();
						Certificate cert= keyStore.getCertificate(oneAlias);
						MessageDigest md = MessageDigest.getInstance("SHA-256");
						byte[] digest = md.digest(cert.getPublicKey().getEncoded());
						// Each alias adds one entry ending in a semicolon; for example, two
						// aliases give pin-sha256="…";pin-sha256="…"; followed by max-age=86400.
						pins.append("pin-sha256=\"" + (new String( Base64Codec.encode(digest) ) + "\";"));
					}

					// 24*60*60 = 86400 seconds.
					int oneDayInSeconds = 24*60*60;
					pins.append(" max-age=" + oneDayInSeconds);
					
					keyValue = pins.toString();
					
					
				} catch (Exception e) {
					LoggingFW.log(40000, this, "Unable to load HPKP header. " + e.getMessage());		
				}
			 }
		}
		
		return keyValue;
	}

}
