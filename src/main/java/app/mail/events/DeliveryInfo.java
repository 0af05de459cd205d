/*
 * Mutable result of one delivery attempt: the address, a status byte, any exception, and
 * certificate chain details.
 */
package app.mail.events;

public class DeliveryInfo {

    public String address;
    public byte status;
    public Exception error;
    private CertificateChainInfo certInfo;

    public CertificateChainInfo getCertInfo() {
        return certInfo;
    }

    public void setCertInfo(CertificateChainInfo info) {
        certInfo = info;
    }

}
