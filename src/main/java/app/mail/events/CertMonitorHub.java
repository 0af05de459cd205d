/*
 * Keeps one shared list of certificate listeners and forwards a TLS certificate chain to each of
 * them, after stamping the chain with the negotiated protocol and cipher.
 */
package app.mail.events;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

public class CertMonitorHub {

    private static CertMonitorHub instance = null;
    private List<CertMonitor> monitors = new ArrayList<>();

    private CertMonitorHub() {
    }

    public static CertMonitorHub getInstance() {
        if (instance == null)
            instance = new CertMonitorHub();
        return instance;
    }

    public void addCertMonitor(CertMonitor monitor) {
        monitors.add(monitor);
    }

    public void notifyCertMonitors(String to, String from, CertificateChainInfo certInfo, String sslProtocol, String sslCipher) {

        try {

            // Returns early when there is no chain or no listener, so certInfo is left unchanged
            // in those cases.
            if (certInfo == null || monitors.isEmpty()) return;

            // Writes onto the caller's certInfo object, so each listener sees these two values and
            // so does the caller after the call.
            certInfo.sslCipher = sslCipher;
            certInfo.sslProtocol = sslProtocol;

            for (CertMonitor one : monitors)
                one.onCertificate(to, from, certInfo);

        } catch (Throwable t) {
            // A throw from any listener ends the loop, so listeners later in the list are not
            // called for this certificate.
            LoggingFW.log(40000, this, "Unable to call SSLCertMonitor. Error: " + t.getMessage());
        }

    }

}
