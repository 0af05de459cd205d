package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Allows the trusting of unsigned SSL certs
 *
 */


public class SslTrustConfigurer {

	//***************************************************************************
	//* Data items
	//***************************************************************************
    
	private static SSLSocketFactory trustedSocketFactory;
	/**
	 * Both hold the defaults captured before trust-all mode was installed. They are shared by all
	 * instances and stay null until trustAllIfAllowed succeeds.
	 */
	private static HostnameVerifier originalVerifier;
	
	//***************************************************************************
	//* Public Interface
	//***************************************************************************

    /**
     * Sets the socket factory and host name verifier that were the defaults before
     * trust-all mode was installed on the given connection.
     */
    public void applyTrustSettings( HttpsURLConnection conn ){
        // Each setting is applied only if it was captured, so before a successful
        // trustAllIfAllowed the connection is left unchanged.
        if (trustedSocketFactory != null) {
        	conn.setSSLSocketFactory(trustedSocketFactory);
        }
        if (originalVerifier != null) {
        	conn.setHostnameVerifier(originalVerifier);
        }        
    }
	
    /**
     * Makes HTTPS connections trust all certificates and host names, unless one of the
     * system properties make.client.gullable or make.client.gullible is "false" or the
     * strict file exists.
     * 
     * @param strictFile - Pass a non-null reference to provide explicit strict file name. 
     * Pass null to check for strictSSL.dat in the working directory.
     */
	public void trustAllIfAllowed(File strictFile) {
        // Setting either spelling to "false", in any case, keeps the default checks. Both default
        // to "true".
        if (System.getProperty("make.client.gullable", "true").equalsIgnoreCase("false") || 
        		System.getProperty("make.client.gullible", "true").equalsIgnoreCase("false") ) {
        	return;
        }
        
        // A null strictFile means strictSSL.dat in user.dir. If the file exists, nothing is
        // changed.
        if (strictFile == null) {
        	if (new File(System.getProperty("user.dir"), "strictSSL.dat").exists()) return;
        } else {
        	if (strictFile.exists()) return;
        }
        
        try {
        	// Replaces JVM-wide defaults, so every HttpsURLConnection created afterwards is
        	// affected. A second call records the verifier installed by the first call as the
        	// original.
        	installTrustAllManager();
        	
        	// Create all-trusting host name verifier
            HostnameVerifier hv = new HostnameVerifier() {
        		@Override
            	public boolean verify(String urlHostName, SSLSession session) {
                	return true;
            		}
            };
            
            // Install the all-trusting host verifier
            originalVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
            // Set even when installTrustAllManager failed, because it handles its own exceptions.
            System.setProperty("untrusted.ssl.certs.are.allowed", "true");  // give other apps a way of knowing
            
        } catch (Throwable t) {
        	LoggingFW.log(40000, this, "Unable to trust SSL clients with self-signed certs. " + t.getMessage());
        }
	}
	
	//***************************************************************************
	//* Private/Internal
	//***************************************************************************
	
    /**
     * install the all-trusting trust manager which trusts self-signed certs.
     */
    private static void installTrustAllManager(){
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            	LoggingFW.log(10000, this, "Checking if client is trusted");
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            	LoggingFW.log(10000, this, "Checking if server is trusted");
            }
        }};

        // Install the all-trusting trust manager
        try {
            // The previous default factory is captured just before it is replaced. On failure the
            // message goes to standard output and both the default factory and
            // trustedSocketFactory stay unchanged.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            trustedSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
			System.out.println( e.getMessage() );
		}
    }
    
}
