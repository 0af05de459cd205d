/*
 * Records the certificate chains and auth types seen during a TLS handshake into one
 * CertificateChainInfo, then hands the trust decision to the platform's default X509 trust
 * manager. Each check call stores its chain before delegating, so the chain is kept even when
 * validation throws. getCertificateInfo returns the same holder that the check methods write into.
 */
package app.mail.events;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertCollectingTrustManager implements X509TrustManager {
	private CertificateChainInfo info = new CertificateChainInfo();
	@Override
	public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
		if ( info != null ) {
			info.clientChain = chain;
			info.clientAuthType = authType;
		}
		// Delegation comes after recording, so a rejected client chain is still available from
		// getCertificateInfo.
		defaultTrustManager().checkClientTrusted( chain, authType );
	}

	@Override
	public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
		if ( info != null ) {
			info.serverAuthType = authType;
			info.serverChain = chain;
		}
		defaultTrustManager().checkServerTrusted( chain, authType );
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return defaultTrustManager().getAcceptedIssuers();
		} catch ( CertificateException e ) {
			// getAcceptedIssuers cannot throw a checked exception, so failing to obtain the
			// default manager yields an empty array.
			return new X509Certificate[0];
		}
	}

	/**
	 * Builds a fresh factory on every call, and init with a null KeyStore selects the JVM's
	 * default trust store. The first X509TrustManager found is returned, and security failures are
	 * rethrown as CertificateException.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
			tmf.init( (KeyStore) null );
			for ( TrustManager tm : tmf.getTrustManagers() ) {
				if ( tm instanceof X509TrustManager ) {
					return (X509TrustManager) tm;
				}
			}
		} catch ( GeneralSecurityException e ) {
			throw new CertificateException( e );
		}
		throw new CertificateException( "No X509TrustManager available" );
	}

	public CertificateChainInfo getCertificateInfo() {
		return info;
	}
}
