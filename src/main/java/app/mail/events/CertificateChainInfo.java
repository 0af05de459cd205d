/*
 * Holds what a TLS handshake exposed: client and server certificate chains, their auth types, and
 * protocol and cipher fields. toString renders the chains as CRLF-separated text.
 */
package app.mail.events;

import java.security.cert.X509Certificate;

/**
 * The fields are package-private so that CertCollectingTrustManager can fill them directly.
 */
public class CertificateChainInfo {
	X509Certificate [] clientChain;
	X509Certificate [] serverChain;
	String serverAuthType;
	String clientAuthType;
	String sslProtocol;
	String sslCipher;

	@Override
	public String toString() {
		StringBuffer answer = new StringBuffer();
		if ( clientChain != null ) {
			answer.append("Client Certificate\r\n==================");
			for ( X509Certificate cert : clientChain ) {
				answer.append( "Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: " + cert.getSubjectX500Principal().getName() ).append("\r\n");
			}
		}

		if ( serverChain != null ) {
			for ( X509Certificate cert : serverChain ) {
				answer.append( "Issued by: " + cert.getIssuerX500Principal().getName() + ", valid until: " + cert.getNotAfter() + ", Host: " + cert.getSubjectX500Principal().getName() ).append("\r\n");
			}
			// The count is written after the server entries, for example "Total certificates: 3"
			// for a leaf, an intermediate and a root.
			answer.append( "Total certificates: " + serverChain.length ).append("\r\n");
		}
		else {
			// A null server chain means checkServerTrusted never ran on the collecting trust
			// manager.
			answer.append( "Server certs are null" ).append("\r\n");
		}
		return answer.toString();
	}
}
