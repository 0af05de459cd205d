/*
 * Sends a report email through a server's web SMTP relay, looking up that server's cached settings
 * by its base URL. The send is skipped, returning false, when no settings are cached or the server
 * turns the relay off; otherwise the result is true only for status codes 1 or 2.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.ServerSettings;
import app.util.CommonUtils;
import app.util.DelimitedTokens;
import app.util.Grantor;
import app.util.WebSmtpSender;

import java.net.MalformedURLException;

public class WebEmailSender {

    public boolean sendEmailViaWeb(String serverHost, String emailRecipients, String subject, String logText, boolean html) {
        try {
            // On a malformed URL the error is logged and the unchanged host string is used for the
            // lookup below.
            serverHost = CommonUtils.baseUrl(serverHost);
        } catch (MalformedURLException e) {
            LoggingFW.log(30000, this, "Unable to send email via web. Server host is invalid. " + e.getMessage());
        }

        WebSmtpSender wClient = new WebSmtpSender();

        ServerSignatureStore sst = ServerSignatureStore.getInstance();
        ServerSettings si = sst.getConnectionInfo(serverHost);
        if (si == null) {
            LoggingFW.log(30000, this, "Will not be able to send email via WebSmtp - serverInfo is missing");
            return false;
        }

        if (!si.getUseWebSmtp())// if the server has opted NOT to use web-smtp, do not send email.
        {
            LoggingFW.log(20000, this, "Skipping WebSmtp upon server's request");
            return false;
        }

        DelimitedTokens tokens = new DelimitedTokens(si.getServerAddress(), "-");

        // Anonymous sending needs all three: support not yet expired, a server address of exactly
        // six dash-separated tokens, and a fourth token (index 3) read as a positive number.
        final boolean allowAnonymous = (System.currentTimeMillis() < si.getSupportExpirationDate()) && tokens.countTokens() == 6 && CommonUtils.parseIntOrDefault2(tokens.getToken(3), 232) > 0;

        if (allowAnonymous)
            LoggingFW.log(20000, this, "A-Msg turned ON");

        String senderEmail = si.getSenderEmail();
        ClientBranding cBrand = ClientBranding.getInstance();

        String title = cBrand.getAppTitle("Syncrify Client");

        int statusCode = wClient.sendEmail(1, si.getServerPath(), si.getServerAddress(), senderEmail, title,
                emailRecipients, subject, logText, html, new Grantor() {

                    // The sender asks this grantor for permission, and it answers with the flag
                    // fixed before the call.
                    @Override
                    public boolean isGranted() {
                        return allowAnonymous;
                    }
                }, null);

        // We take success as statusCodes of 1 and 2
        if ((statusCode == 1) || (statusCode == 2)) {
            return true;
        }

        return false;
    }
}
