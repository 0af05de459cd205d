/*
 * Callback that receives a certificate chain with two string identifiers.
 */
package app.mail.events;

public interface CertMonitor {

    void onCertificate(String emailAddress, String dalleto, CertificateChainInfo info);

}
