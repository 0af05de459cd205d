/*
 * Builds, starts and stops an embedded Tomcat server from a TomcatConfig and from many system
 * properties. startTomcat creates the SynTomcat8 instance, adds an optional localhost-only
 * failover port, adds one plain or secure connector per requested port through startHttpConnector
 * and createConnector, adds the web application contexts through the addContext methods, attaches
 * valves and starts the server. The embedded field is null until startTomcat runs, so await,
 * reloadSSLCertificate, startAJPConnector and stopTomcat all depend on startTomcat having been
 * called first. Port availability is probed with connect, where a successful client connection
 * means the port is already taken. Several system properties are written back, such as
 * embedded.tc.random.port, so other code in the JVM can read which ports were actually used.
 */
package com.velronia.embeddedtc;

import fentenex.JvmVersion;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Manager;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

import app.util.CommonUtils;
import app.util.KeyStoreReader;

public class EmbeddedTomcat8
{

	/**
	 * Base directory that webapp folders are resolved against; while it is null, new File(null,
	 * child) resolves the folder relative to the process working directory.
	 */
	private String path = null;
    /**
     * Created in startTomcat; reloadSSLCertificate checks it for null, while the other public
     * methods dereference it directly.
     */
    private SynTomcat8 embedded = null;
	/**
	 * Source of custom filters, SSL configurations, the failover port, AJP settings and valve
	 * class names for every setup step.
	 */
	private TomcatConfig config;

    public EmbeddedTomcat8(TomcatConfig config) {
		super();
		this.config = config;
	}

	/**
	 * Adds the root webapp from webapps/ROOT at context path "", then registers each configured
	 * extra filter. It returns whatever the three-argument addContext returned, including null on
	 * failure, which startTomcat uses to abort startup.
	 */
	private Context addContext()
	{
        Context ct = addContext("webapps/ROOT", "", "TheOneAndOnly");
        
        // Applying any additional custom servlet filters.
        List<Filter>additionalFilters = this.config.getFilters();
        // A null or empty filter list leaves the context with only the filters set up by the
        // three-argument addContext.
        if ((additionalFilters != null) && (additionalFilters.size() > 0)) {
        	// Gives each filter a unique name: with two filters the names are SynaCustomFilter0
        	// and SynaCustomFilter1. The index is only incremented at the mapping, so the
        	// definition and its mapping share the same name.
        	int filterIndex = 0;
        	for (Filter theFilter:additionalFilters) {
        		// Filters can only be registered on a StandardContext; for any other context type,
        		// or a null context, every filter is skipped.
        		if (!(ct instanceof org.apache.catalina.core.StandardContext))
        			continue;
                org.apache.catalina.core.StandardContext sCon = (org.apache.catalina.core.StandardContext)ct;
                org.apache.tomcat.util.descriptor.web.FilterDef csrfFilterDef = new org.apache.tomcat.util.descriptor.web.FilterDef();
                csrfFilterDef.setFilter(theFilter);
                csrfFilterDef.setDescription("Examplesoft Custom filter");
                csrfFilterDef.setDisplayName("ExamplesoftCustom Filter");
                csrfFilterDef.setFilterName("SynaCustomFilter" + filterIndex);
                csrfFilterDef.setFilterClass(theFilter.getClass().getName());
                csrfFilterDef.addInitParameter("entryPoints", "/*");
                // The definition has to be registered before the mapping that refers to it by
                // name; each filter is mapped to every URL of the context.
                sCon.addFilterDef(csrfFilterDef);

                // Create a Filter mapping and populate it.
                org.apache.tomcat.util.descriptor.web.FilterMap filterMap = new org.apache.tomcat.util.descriptor.web.FilterMap();
                filterMap.setFilterName("SynaCustomFilter" + filterIndex++);
                filterMap.addURLPattern("/*");
                sCon.addFilterMap(filterMap);
        	}
        }
		
        return ct;
    }

    /**
     * Resolves baseFolder under path, creates the webapp with embedded.addWebapp and then applies
     * settings driven by system properties. These cover the session manager, parent class loader,
     * HttpOnly flag, allowed HTTP methods, error pages, JAR scanning, the CSRF filter, SameSite
     * cookies, the context name and the request encoding. It returns null when the webapp cannot
     * be added.
     */
    private Context addContext(String baseFolder, String webAppName, String contextName) {
        File base	= new File(path, baseFolder);
        Context addedContext = null;
        
        try {
            // Option for using special location for static files
        	String basePath = base.getAbsolutePath();
            // Only the root context (empty webAppName) may take the static-file override. A path
            // that does not exist falls back to the normal folder, so startup continues either
            // way.
            if (webAppName.isEmpty() && (System.getProperty("path.for.static.files") != null)) {
                basePath = System.getProperty("path.for.static.files");
                LoggingFW.log(20000, this, "Using custom path for static files: " + basePath);
                if (!new File(basePath).exists()) {
                    LoggingFW.log(40000, this, "Custom path for static files does not exist: " + basePath +
                    		                                   ". Will use default path: " + base.getAbsolutePath());
                    basePath = base.getAbsolutePath();
                }
            }
			// The first argument is the context path, so "" serves the webapp at the server root.
			addedContext = embedded.addWebapp(webAppName, basePath);
		} catch (Exception ex) {
    		LoggingFW.log(40000, this, "Unable to add context: " + base.getAbsolutePath() +
    				                              ". Exception: " + ex.getClass().getName() +
    				                              ". Error: " + ex.getMessage());
			// A null return is the only failure signal; the error has already been logged here.
			return null;
		}
        
        // Disabling session serialization to prevent automatic restore of sessions.
        if (System.getProperty("prevent.session.serialization.between.restarts", "true").equalsIgnoreCase("true")) {
        	// A StandardManager with an empty pathname has no file to save sessions to or to
        	// reload them from, so sessions do not survive a restart. Any property value other
        	// than true, in any case, keeps the context's own manager.
        	Manager mgr = new StandardManager();
        	((StandardManager)mgr).setPathname("");
        	addedContext.setManager(mgr);
        }
        
        // Use the custom class loader as parent if one is set.
        if (CustomTCClassLoader.getInstance().getTheLoader() != null) {
        	addedContext.setParentClassLoader(CustomTCClassLoader.getInstance().getTheLoader());
        	LoggingFW.log(20000, this, "Setting custom class loader");
        }

        // Disabling HttpOnly cookies only if configured to do so.
        if (System.getProperty("disable.httponly.cookies", "false").equals("true"))
        	addedContext.setUseHttpOnly(false);
        
        // The logic is inverted relative to the property name: PUT, DELETE and OPTIONS are denied
        // while the property is the default "false", and any other value, for example "true",
        // leaves them allowed.
        boolean disablePutDelete = System.getProperty("allow.put.delete.options.http", "false").equals("false");
        // Only the exact value "true" enables WebDAV; in that case the deny block below is skipped
        // even if the PUT/DELETE property is still "false".
        boolean allowWebDav		 = System.getProperty("allow.webdav.options.http", "false").equals("true");
        if (allowWebDav) // WebDav can't run properly without the PUT and DELETE methods.
        	disablePutDelete = false;
        
        // Disabling PUT, DELETE and OPTIONS methods
        if (disablePutDelete) {
            Collection<HttpMethodConstraintElement> httpMethodConstraints = new ArrayList<HttpMethodConstraintElement>();
            httpMethodConstraints.add(new HttpMethodConstraintElement("PUT", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("DELETE", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("OPTIONS", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));

            ServletSecurityElement secElement = new ServletSecurityElement(httpMethodConstraints);
            SecurityConstraint[] constraints = SecurityConstraint.createConstraints(secElement, "/*");
            for (int i = 0; i < constraints.length; i++) {
                addedContext.addConstraint(constraints[i]);
            }
        }

        // Enabling WebDav methods if selected by user.
        if (allowWebDav) {
            Collection<HttpMethodConstraintElement> httpMethodConstraints = new ArrayList<HttpMethodConstraintElement>();
            httpMethodConstraints.add(new HttpMethodConstraintElement("COPY", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("LOCK", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("MKCOL", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("MOVE", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("PROPFIND", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT))); 
            httpMethodConstraints.add(new HttpMethodConstraintElement("PROPPATCH", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            httpMethodConstraints.add(new HttpMethodConstraintElement("UNLOCK", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
            ServletSecurityElement secElement = new ServletSecurityElement(httpMethodConstraints);
            SecurityConstraint[] constraints = SecurityConstraint.createConstraints(secElement, "/*");
            for (int i = 0; i < constraints.length; i++) {
                addedContext.addConstraint(constraints[i]);
            }
        }
       
    	// Custom error pages
	    org.apache.tomcat.util.descriptor.web.ErrorPage errorPage = new org.apache.tomcat.util.descriptor.web.ErrorPage(); 
	    // Only the 404 page location can be overridden through a property. The 500 and 403 pages
	    // are fixed paths, relative to the context root.
	    errorPage.setErrorCode(404); 
	    errorPage.setLocation(System.getProperty("custom.page.for.404.error", "/PageNotFound.jsp"));
	    addedContext.addErrorPage(errorPage);

	    errorPage = new org.apache.tomcat.util.descriptor.web.ErrorPage(); 
	    errorPage.setErrorCode(500); 
	    errorPage.setLocation("/InternalServerError.jsp"); 
	    addedContext.addErrorPage(errorPage); 

	    errorPage = new org.apache.tomcat.util.descriptor.web.ErrorPage(); 
	    errorPage.setErrorCode(403); 
	    errorPage.setLocation("/ForbiddenAccess.jsp"); 
	    addedContext.addErrorPage(errorPage); 	    

	    // Disabling scanning of JARs by default.
	    org.apache.tomcat.JarScanner jarScanner = addedContext.getJarScanner();
	    // The four scan switches are turned off when the property is "true", which is its default.
	    // Any other value leaves the scanner's defaults untouched, and a non-standard scanner is
	    // never changed.
	    if ((System.getProperty("allow.tc.to.scann.jar", "true").equalsIgnoreCase("true"))
	    	&& (jarScanner instanceof org.apache.tomcat.util.scan.StandardJarScanner)) {
	    	org.apache.tomcat.util.scan.StandardJarScanner sScanner = (org.apache.tomcat.util.scan.StandardJarScanner)jarScanner;
	    	sScanner.setScanAllDirectories(false);
	    	sScanner.setScanAllFiles(false);
	    	sScanner.setScanBootstrapClassPath(false);
	    	sScanner.setScanClassPath(false);
	    }
	    
	    // Applying any CRSF filter if requested
	    if (addedContext instanceof org.apache.catalina.core.StandardContext) {
	        org.apache.catalina.core.StandardContext sCon = (org.apache.catalina.core.StandardContext)addedContext;
	        if (System.getProperty("enable.CSRF.prevention", "false").equalsIgnoreCase("true")) {
	        	Filter theFilter = this.config.createCsrfFilter();

	        	// Create and add the FilterDef
	    		org.apache.tomcat.util.descriptor.web.FilterDef csrfFilterDef = new org.apache.tomcat.util.descriptor.web.FilterDef();
	    		System.out.println ("CRSF is enabled...");
	            if (theFilter != null) {
					csrfFilterDef.setFilter(theFilter); // theFilter has to be a javax.servlet.Filter instance 
		    		csrfFilterDef.setDescription("Examplesoft CSRF prevention filter");
		    		csrfFilterDef.setDisplayName("CSRF Filter");
		    		csrfFilterDef.setFilterName("SynCSRFFilter");
		    		csrfFilterDef.setFilterClass(theFilter.getClass().getName());
		    		csrfFilterDef.addInitParameter("entryPoints", "/app");
		    		sCon.addFilterDef(csrfFilterDef);

		            // Create a Filter mapping and populate it.
		            org.apache.tomcat.util.descriptor.web.FilterMap filterMap = new org.apache.tomcat.util.descriptor.web.FilterMap();
		            filterMap.setFilterName("SynCSRFFilter");
		            filterMap.addURLPattern("/app");
		    		System.out.println ("Filter map added");
		            sCon.addFilterMap(filterMap);
	            }
	            else {
	            	System.out.println ("Filter is null");
	            }
	        }
	    }
	    
	    // SameSite cookie support
        if (System.getProperty("custom.value.for.samesite.cookie") != null) {
        	try {
        		String ssValue = System.getProperty("custom.value.for.samesite.cookie");
	    		org.apache.tomcat.util.http.CookieProcessor cProcessor = addedContext.getCookieProcessor();
	    		if (cProcessor == null) {
	    			org.apache.tomcat.util.http.Rfc6265CookieProcessor newProcessor = new org.apache.tomcat.util.http.Rfc6265CookieProcessor();
	    			newProcessor.setSameSiteCookies(ssValue);
	    			addedContext.setCookieProcessor(newProcessor);
	    			LoggingFW.log(20000, this, "Adding SameSite cookie to [" + ssValue + "]");
	    		}
	    		else {
	    			if (cProcessor instanceof org.apache.tomcat.util.http.Rfc6265CookieProcessor) {
		    			org.apache.tomcat.util.http.Rfc6265CookieProcessor newProcessor = (org.apache.tomcat.util.http.Rfc6265CookieProcessor)cProcessor;
		    			newProcessor.setSameSiteCookies(ssValue);
		    			LoggingFW.log(20000, this, "Setting SameSite cookie to [" + ssValue + "]");
	    			}
	    		}
        	}
        	catch (Throwable t) {
            	LoggingFW.log(40000, this, "Unable to set SameSite cookie. Error: " + t.getMessage());
        	}
        }

        // The context name and the request character encoding (UTF-8 by default) are set last, on
        // every context that was added successfully.
        addedContext.setName(contextName);
        addedContext.setRequestCharacterEncoding(System.getProperty("http.request.char.encoding", "UTF-8"));
        return addedContext;
    }

    /**
     * Blocks the calling thread in the server's await until it returns.
     */
    public void await() {
        this.embedded.getServer().await();
    }

    /**
     * Reports true when something accepts a TCP connection at the address, which callers read as
     * the port being in use. A null or blank IP probes the local host address. Any IOException
     * means "free", including a refusal, the 500 ms timeout or an UnknownHostException.
     */
    private boolean connect(String bindingIP, int port) {
        try {
        	Socket clientSocket = new Socket();

        	InetSocketAddress address = null;
        	if ((bindingIP == null) || (bindingIP.trim().length() == 0))
        		address = new InetSocketAddress(InetAddress.getLocalHost(), port);
        	else
        		address = new InetSocketAddress(bindingIP, port);

        	// Time out immediately after 500 milliseconds
        	clientSocket.connect(address, 500);
        	clientSocket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


	/**
	 * Builds an HTTP/1.1 connector for one port. It applies the address, size, header, thread and
	 * timeout settings, and for secure connectors it also applies the keystore, protocol, cipher
	 * and alias settings, plus one extra SSLHostConfig per additional SSL configuration.
	 */
	private Connector createConnector(String listeningIP, int port, boolean secure, File certificateFile, TomcatSSLConfig defaultSSLConfig, List<TomcatSSLConfig> additionalSSLHostConfigs) {
		
		// This lookup only decides whether binding to listeningIP is attempted; the local host
		// address itself is never applied to the connector.
		InetAddress address = null;

		Connector connector = new Connector("HTTP/1.1");
		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LoggingFW.log(40000, this, "Unable to get the address for localhost. Won't be able to bind to an IP. Error: " + e.getMessage());
		}
		
		if (address != null) {
			// Only a value that CommonUtils.isIpv4 accepts is bound. Otherwise the address
			// property stays unset, so the connector listens on every interface of the machine.
			if ((listeningIP != null) && (CommonUtils.isIpv4(listeningIP))) {
				String actualIP = listeningIP;
				connector.setProperty("address", actualIP);
			}
			else {
				// Using hostname is irrelevant to the listener. This makes the listener to listen to all IPs for the
				// machine, which is desired in some configurations.
				@SuppressWarnings("unused")
				String actualIP = address + "";
			}
		}

		// The 10 MB limit evaluates to 10 * 1024 * 1024 = 10,485,760 bytes of POST body.
		connector.setPort(port);

		// force limit at 10M
		connector.setMaxPostSize(10*1024*1024);

		// Set 'https://' to appear in the redirect links, or in many other auto-generated tags (e.g. forms)
		connector.setSecure(secure);
		
		// Disabling DNS lookups helps performance if you don't need the client hostname.
		connector.setEnableLookups(false);

		// Set 'Server' HTTP header to expected value
		if (System.getProperty("web.server.header.value", "Examplesoft Web Server v7").equals("REMOVEIT"))
			connector.setXpoweredBy(false);
		else
			connector.setProperty("server", System.getProperty("web.server.header.value", "Examplesoft Web Server v7"));
		
		// Controls the max number of Threads in the thread-pool used by this connector. Note that the
		// default is 200
		if (System.getProperty("max.http.connector.threads") != null) {
			// The thread count is overridden only when the property exists; the fallback 200
			// matches the connector default noted above.
			int maxThreads = CommonUtils.parseIntOrDefault2(System.getProperty("max.http.connector.threads", "200"), 200);
			connector.setProperty("maxThreads", maxThreads + "");
		}
		
		// If it's a secure connection, then set the certificate 
		if (secure) {
			// On Java 7 or later the NO_SETTING marker leaves sslEnabledProtocols unset, so the
			// connector and JVM defaults apply. Older JVMs get an explicit list. A property value
			// such as "TLSv1.2" replaces either choice and is passed through unchanged.
			String defaultSslProtocol = (JvmVersion.isJava7OrLater()) ?"NO_SETTING" : "SSLv2Hello,TLSv1,TLSv1.1"; 
			String sslProtocol = System.getProperty("velronia.https.sslProtocol", defaultSslProtocol);
			// defaultSSLConfig must be non-null whenever secure is true; startHttpConnector always
			// passes the first SSL configuration in that case.
			String certPassword    = defaultSSLConfig.getCertPassword();
			String certType        = defaultSSLConfig.getCertType();
			
			connector.setProperty("sslProtocol", "TLS");
			if (!sslProtocol.equals("NO_SETTING"))
				connector.setProperty("sslEnabledProtocols", sslProtocol);
			// The keystore file, password and type come from the default configuration, and client
			// certificates are not requested.
			connector.setProperty("keystoreFile", certificateFile.getAbsolutePath());
			connector.setProperty("keystorePass", certPassword);
			connector.setProperty("keystoreType", certType);
			connector.setProperty("clientAuth", "false");
			connector.setProperty("SSLEnabled", "true");
			LoggingFW.log(20000, this, "SSLProtocols: " + sslProtocol);
			
			// Reading the certificates only produces log output. Any failure while reading is
			// logged and connector creation continues.
			if (certificateFile != null && certificateFile.exists()) {
	            KeyStoreReader certExtractor = new KeyStoreReader();
	            try {
	            	// Reading certificate information
	            	List<KeyStoreReader.CertificateInfo> certsInfo = certExtractor.readCertificates(certificateFile.getAbsolutePath(), certPassword.toCharArray());
	            	// Entries without a private key are skipped, and the warning below is logged
	            	// only if no entry had one.
	            	boolean pkFound = false;
	            	for (KeyStoreReader.CertificateInfo ci:certsInfo) {
	            		if (!ci.isKeyFound())
	            			continue;
	            		pkFound = true;
	                	// The log line shows the SAN host names when the certificate has any, and
	                	// the subject DN otherwise.
	                	if ((ci.sanDomains != null) && (ci.sanDomains.size() != 0))
	        				LoggingFW.log(20000, this, "Using SSL Certificate - Issuer: " + ci.issuer + ", Expires on: " + CommonUtils.formatDate(ci.expirationDate.getTime()) + ", Host name(s): " + CommonUtils.join(ci.sanDomains));
	                	else
	        				LoggingFW.log(20000, this, "Using SSL Certificate - Issuer: " + ci.issuer + ", Expires on: " + CommonUtils.formatDate(ci.expirationDate.getTime()) + ", Subject: " + ci.subjectDN);
	            	}
	            	if (!pkFound)
	            		LoggingFW.log(30000, this, "No private key found in the keystore.");
	            	
	            } catch (Throwable e) {
    				LoggingFW.log(40000, this, "Unable to extract SSL certificate information. Error: " + e.getMessage());
	            }
			}
			
        	// The JVM-wide javax.net.ssl properties are filled in only when they are unset, so
        	// values given on the command line win. Because they are system properties, they also
        	// apply to other SSL use in the same JVM.
        	if ((System.getProperty("javax.net.ssl.keyStore") == null) && (certificateFile != null)) {
				System.setProperty("javax.net.ssl.keyStore", certificateFile.getPath());
				LoggingFW.log(20000, this, "Certificate keystore: " + certificateFile.getPath());
        	}
        	else
				LoggingFW.log(10000, this, "KeyStore: " + System.getProperty("javax.net.ssl.keyStore"));

        	// The keystore password is never logged; only a masked placeholder appears when one
        	// already exists.
        	if (System.getProperty("javax.net.ssl.keyStorePassword") == null)
				System.setProperty("javax.net.ssl.keyStorePassword", certPassword);
        	else
				LoggingFW.log(10000, this, "KeyStorePassword: ********");
        	
        	if (System.getProperty("javax.net.ssl.keyStoreType") == null) {
				System.setProperty("javax.net.ssl.keyStoreType", certType);
				LoggingFW.log(20000, this, "Keystore type: " + certType);
        	}
        	else
				LoggingFW.log(10000, this, "KeyStoreType: " + System.getProperty("javax.net.ssl.keyStoreType"));

	        // A null or empty cipher setting ends as the SkipCiphers marker, which leaves the
	        // connector's cipher list at its default. A configured list is passed through as
	        // written.
	        String ciphers = defaultSSLConfig.getCertCiphers();

	        if (ciphers == null) ciphers = "";

	        if (ciphers.length() == 0) {
	        	ciphers = "SSL_RSA_WITH_RC4_128_MD5, SSL_RSA_WITH_RC4_128_SHA, TLS_RSA_WITH_AES_128_CBC_SHA, TLS_DHE_DSS_WITH_AES_128_CBC_SHA, SSL_RSA_WITH_3DES_EDE_CBC_SHA, SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA";
		        ciphers = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA";
	        	ciphers = "SkipCiphers";
	        }
	        
	        if (!ciphers.equalsIgnoreCase("SkipCiphers"))
	        	connector.setProperty("ciphers", ciphers);
	        
			// A non-empty SSLCertificateAlias selects which key entry in the keystore the
			// connector uses; an empty value leaves the choice to the connector.
			String certificateAlias = System.getProperty("SSLCertificateAlias", "");
	        if (certificateAlias.length() > 0) {
	        	connector.setProperty("keyAlias", certificateAlias);
	        }
	        // The https scheme, together with setSecure, makes generated URLs and redirects use
	        // https.
	        connector.setScheme("https");
			
		    // Multiple SSL certificates
			
		    // The default SSL configuration is set through the properties above. Every further
			// configuration (from the second one on) is added as its own SSL host config.
			if (additionalSSLHostConfigs != null) {
				// Index 0 is skipped because it is the default configuration already applied
				// above. With three configurations, entries 1 and 2 become two SSLHostConfig
				// objects, each with one RSA keystore certificate.
				for (int i = 1; i < additionalSSLHostConfigs.size(); i++) {
					TomcatSSLConfig additionalConfig = additionalSSLHostConfigs.get(i);
					SSLHostConfig hostConfig = new SSLHostConfig();
					SSLHostConfigCertificate cert = new SSLHostConfigCertificate(hostConfig, SSLHostConfigCertificate.Type.RSA);
					cert.setCertificateKeystoreFile(additionalConfig.getCertFileName());
					cert.setCertificateKeystorePassword(additionalConfig.getCertPassword());
					cert.setCertificateKeystoreType(additionalConfig.getCertType());
					// A null hostname leaves the SSLHostConfig's default host name in place.
					if (additionalConfig.getHostname() != null)
						hostConfig.setHostName(additionalConfig.getHostname());
					hostConfig.addCertificate(cert);
					connector.addSslHostConfig(hostConfig);
				}
			}

		}

		// Both values are passed to the connector as raw strings, without being checked here.
		if (System.getProperty("web.server.connection.timeout") != null)
			connector.setProperty("connectionTimeout", System.getProperty("web.server.connection.timeout"));
		if (System.getProperty("web.server.max.header.count") != null)
			connector.setProperty("maxHeaderCount", System.getProperty("web.server.max.header.count"));

	    return connector;
	}

    /**
     * Returns the first port, starting at the configured failover port, that has no listener,
     * trying at most 20 consecutive ports. For example, if 8080 and 8081 are busy, it returns
     * 8082. A negative setting, or 20 busy ports, yields 0, which startTomcat treats as no
     * failover port.
     */
    protected int getAlwaysOnPort() {
    	int candidate = config.getFailoverPort();
    	if (candidate < 0)
    		return 0;

    	// Repeat 20 times in case I need to examine sequential ports.
    	for (int i = 0; i < 20; i++) {
	        if (!connect(null, candidate))
	            return candidate;
	        LoggingFW.log(30000, this, "Unable to start default HTTP server on " + candidate + ". Will attempt listening on: " + (candidate+1));
	        candidate++;
    	}
    	
    	return 0;
	}

	/**
	 * Probes up to 200 randomly drawn ports in the range 1024 to 40000, drawing again after each
	 * busy one. It returns -1 when every probe finds a listener.
	 */
	protected int getARandomPort()
    {
        int candidate = CommonUtils.randomInt(1024, 40000);
        
        // Try up to 200 random ports.
        for (int i = 0; i < 200; i++) {
	        if (!connect(null, candidate))
	            return candidate;
	        candidate = CommonUtils.randomInt(1024, 40000);
        }
		return -1;

    }
    
	/*
	 * Reloads the latest version of the SSL certificate Assumes the certificate file
	 * is the same, but time-stamp is different.
	 */
	public boolean reloadSSLCertificate() {
		// A null host name makes the overload reload every SSL host config on every secure
		// connector.
		return reloadSSLCertificate(null);
		
	}

	/*
	 * Reloads the latest version of the SSL certificate Assumes the certificate file
	 * is the same, but time-stamp is different. Only the connectors with the
	 * matching hostname is reloaded with the new certificate. If a host name is not
	 * provided, all the connectors are reloaded.
	 */
	public boolean reloadSSLCertificate(String hostName) {
		
        if (embedded == null) {
            LoggingFW.log(40000, this, "Unable to reload SSL certificate. Tomcat is not initialized.");
            return false;
        }
        // This stays false when Tomcat has no secure NIO connector, when the certificate file is
        // missing or when no host name matched.
        boolean atLeastOneReloaded = false;
        
        // Looking for connector (may not be the only one)
        Connector[] connectors = embedded.getService().findConnectors();
		for (Connector c:connectors) {
			if (c.getSecure()) {
				// The match is only computed when a host name is given, and it compares each
				// SSLHostConfig host name case-insensitively.
				boolean hostNameMatched = false;
				if (hostName != null) {
					SSLHostConfig hosts[] = c.findSslHostConfigs();
					for (SSLHostConfig sslHostConfig:hosts) {
						if ((hostName == null) || (hostName.equalsIgnoreCase(sslHostConfig.getHostName()))) {
							hostNameMatched = true;
							break;
						}
					}
				}
				LoggingFW.log(20000, this, "Reloading SSL certificate for connector on port " + c.getPort());
				// Whatever host is being reloaded, the existence check uses the first SSL
				// configuration's file in the certificate folder; the list must be non-empty. A
				// missing file means nothing is reloaded on that connector.
				List<TomcatSSLConfig> sslConfigs = this.config.getSSLConfigs();
	        	File certificateFile = new File(this.config.getSSLCertFolderPath(), sslConfigs.get(0).getCertFileName());
				if (certificateFile.exists()) {
					ProtocolHandler protoHandler = c.getProtocolHandler();
					// Only NIO HTTP/1.1 handlers can be reloaded here; connectors with any other
					// protocol handler are skipped.
					if (protoHandler instanceof Http11NioProtocol) {
						Http11NioProtocol httpProto = (Http11NioProtocol)protoHandler;
						// If the host name is not provided, then all the connector need to be modified.
						if (hostName == null) {
							// reloadSslHostConfigs re-reads every host config of this connector,
							// while reloadSslHostConfig below re-reads only the named one.
							httpProto.reloadSslHostConfigs();
							atLeastOneReloaded = true;
						}
						else if (hostNameMatched) {
							httpProto.reloadSslHostConfig(hostName);
							atLeastOneReloaded = true;
						}

						LoggingFW.log(20000, this, "SSL certificate reloaded successfully.");
					}
				}
			}
		}
		// True if at least one reload call was made, on any connector.
		return atLeastOneReloaded;
	}

    public void setPath(String webRootDirectory)
    {
        path = webRootDirectory;
    }

    /**
     * Adds an AJP/1.3 connector on the given port to the service. It must run after startTomcat
     * has created embedded, and the connector starts together with the server.
     */
    private void startAJPConnector(int port)
    {
        Connector retobj = null;
        try
        {
            retobj = new Connector("AJP/1.3");
        } catch(Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
        }
        retobj.setPort(port);
        embedded.getService().addConnector(retobj);
    }
    
	/**
	 * Returns false only when the port already has a listener. A secure request with no SSL
	 * configuration falls back to a plain HTTP connector on that port. A missing certificate file
	 * adds no connector but still returns true.
	 */
	private boolean startHttpConnector(String listeningIP, int port, boolean secure) {
        
        if (connect(listeningIP, port)) {
            LoggingFW.log(40000, this, "Could not start HTTP server on port " + port + ". Another process is already listening on this port.");
			return false;
		}
        
		List<TomcatSSLConfig> sslConfigs = this.config.getSSLConfigs();        
		// Create a connector according to whether or not there's a certificate.

		// Standard HTTP configuration - may have optionally a secure port but no certificate
		if ((sslConfigs == null) || (sslConfigs.size() == 0) || (!secure)) {
			Connector connector = this.createConnector(listeningIP, port, false, null, null, null);
			embedded.getService().addConnector(connector);
			if (secure) // Secure port requested but no SSL configuration exists.
				LoggingFW.log(30000, this, "No SSL Config found. Starting web server without SSL.");
		}
		else { // HTTP and HTTPS configuration
        	// The first SSL configuration's file is resolved against the certificate folder. The
        	// whole list is also passed on, so createConnector turns entries 1 and later into
        	// extra host configs.
        	File certificateFile = new File(this.config.getSSLCertFolderPath(), sslConfigs.get(0).getCertFileName());
			if (certificateFile.exists()) {
				Connector connector = this.createConnector(listeningIP, port, secure, certificateFile, sslConfigs.get(0), sslConfigs);
				embedded.getService().addConnector(connector);
				connector.getProtocolHandler();
			    
			} 
			else
				LoggingFW.log(40000, this, "No SSL certificate is found at " + certificateFile + ". Cannot start the web server in SSL mode.");
		}
		
		return true;
	}

    /**
     * port1 and port2 are plain HTTP ports and sslPort is HTTPS. The steps run in order: temp dir,
     * failover port, random port, connectors, contexts, AJP, valves, start, session timeout.
     * Connectors and valves must be added before embedded.start().
     */
    public void startTomcat(String listeningIP, int port1, int port2, int sslPort) throws ClientException
    {
        embedded = new SynTomcat8();

        // If a path was specified for temporary work files, the set it
        String tcTempPath = System.getProperty("temp.working.path.for.tc");
        // The temp working folder is applied only if it already exists; it is never created here.
        if (tcTempPath != null) {
        	if (new File(tcTempPath).exists())
        		embedded.setBaseDir(tcTempPath);
        	else
        		LoggingFW.log(40000, this, "Unable to set temp folder for Tomcat. Path does not exist - " + tcTempPath);
        }
        
        // Always-on port, bound to localhost only.
        if (getAlwaysOnPort() > 0) {
        	// Setting the port and calling getConnector produces Tomcat's default connector on the
        	// failover port, and the address property limits it to localhost.
        	embedded.setPort(getAlwaysOnPort());
        	embedded.getConnector().setProperty("address", "localhost");
        }
        
        // No port configured: pick a random free one.
        if ((port1 <= 0) && (port2 <= 0) && (sslPort <= 0)){
            port1 = getARandomPort();
            if (port1 == -1)
                LoggingFW.log(40000, this, "Unable to get a free random port. Will not be able to launch web server.");
            else
                LoggingFW.log(20000, this, "Using random TCP/IP port " + port1);
            System.setProperty("embedded.tc.random.port", port1 + "");
        }

        // Bitmask of ports that are unset or failed: 1 for port1, 2 for port2 and 4 for sslPort.
        // For example, port1=80 busy, port2=0 and a working sslPort give 1|2 = 3, so startup
        // continues. Only 7, meaning nothing is listening, aborts startup.
        int portStatus = 0;
        // The test is > 1 rather than > 0, so a port1 of 1 counts as unset.
        if (port1 > 1) {
	        if (!startHttpConnector(listeningIP, port1, false))
	        	portStatus = portStatus | 1;
	        else {
	        	// Tracking, for diagnostic purposes, in case port 80 was not available
	        	// and an alternate port was used.
	        	if (port1 == 80)
	        		System.setProperty("http.successfully.listening.on.port.80", "true");
	            // Records the most recently started plain port, so a successful port2 below
	            // overwrites the value set for port1.
	            System.setProperty("embedded.tc.random.port", port1 + "");
	        }
        }
        else
        	portStatus = portStatus | 1;
        
        if (port2 > 0) {
	        if (!startHttpConnector(listeningIP, port2, false))
	        	portStatus = portStatus | 2;
	        else {
	        	// Tracking, for diagnostic purposes, in case port 80 was not available
	        	// and an alternate port was used.
	        	if (port2 == 80)
	        		System.setProperty("http.successfully.listening.on.port.80", "true");
	            System.setProperty("embedded.tc.random.port", port2 + "");
	        }
        }
        else
        	portStatus = portStatus | 2;
        
        // If a port for HTTPS or SSL-secured HTTP is specified
        if (sslPort > 0) {
	        if (!startHttpConnector(listeningIP, sslPort, true))
	        	portStatus = portStatus | 4;
	        else
	            System.setProperty("embedded.tc.random.secure.port", sslPort + "");
        }
        else
        	portStatus = portStatus | 4;
        	
        if (portStatus == 7) {
            LoggingFW.log(30000, this, "Every configured HTTP port is busy.");
            throw(new ClientException("Every configured HTTP is busy. Will attempt again. "));
        }
        
        // The contexts are kept so the session timeout can be applied to them after the server has
        // started.
        List<Context> addedContexts = new ArrayList<Context>(); 
        try
        {
            // A null primary context ends startTomcat without starting the server and without an
            // exception; the connectors already added stay unstarted.
            Context lastAddedContext = addContext();
            // Stop if the primary context could not be added.
            if (lastAddedContext == null) return;
            else addedContexts.add(lastAddedContext);

            // Optional second webapp
            if ((System.getProperty("tc.base.folder.path") != null) && (System.getProperty("tc.webapp.name") != null))
            {
                // The optional second webapp needs both properties. When it is present, it is the
                // context that TomcatObjects receives below.
                lastAddedContext = addContext(System.getProperty("tc.base.folder.path"), System.getProperty("tc.webapp.name"), "SecondContext");
                addedContexts.add(lastAddedContext);
            }
            TomcatObjects.getInstance().setTheContext(lastAddedContext);
            TomcatObjects.getInstance().setTomcat(this);
            if(config.isAjpEnabled())
            	startAJPConnector(this.config.getAjpPort());

            // Enabling HTTP traffic logging. By default, Tomcat does not log the traffic.
            if (System.getProperty("velronia.enable.http.access.logging", "false").equals("true")) {
                // The access log directory defaults to logs/ relative to the working directory and
                // is created when it is missing. Files are named httpAccess*.log, written in the
                // combined pattern unless configured otherwise, and renamed on rotation.
                String logsDirName = System.getProperty("velronia.http.log.filedir", "logs/");
                File logsDir = new File(logsDirName);
                if (!logsDir.exists())
                	logsDir.mkdirs();
            	
                AccessLogValve accessLog = new DesiredAccessLogValve();
                accessLog.setDirectory(logsDir.getAbsolutePath());
                accessLog.setPattern(System.getProperty("velronia.http.log.pattern", "combined"));
                accessLog.setRenameOnRotate(true);
                accessLog.setSuffix(".log");
                accessLog.setPrefix("httpAccess");
    			embedded.getEngine().getPipeline().addValve(accessLog);
            }
            
            // Custom valves
            if ((config.getValveClassNames() != null) && (config.getValveClassNames().size() > 0)) {
                try {
                	// Each valve is created by its no-argument constructor. Because the try
                	// surrounds the whole loop, one failing class also stops every valve after it;
                	// blank names are skipped.
                	for (String valveClassName:config.getValveClassNames()) {
                		if ((valveClassName == null) || (valveClassName.trim().length() == 0))
                			continue;
            			org.apache.catalina.Valve aValve = (org.apache.catalina.Valve)Class.forName(valveClassName).newInstance();
                		embedded.getEngine().getPipeline().addValve(aValve);
                	}
                }
                catch (Exception e) {
                	LoggingFW.log(40000, this, e.getMessage(), e);
                }
            }

            // Setting the custom error report valve.
            org.apache.catalina.Host theHost = embedded.getHost();
            // Tomcat instantiates the error report valve from the class name, so only the name is
            // set here.
            if ((theHost != null) && (theHost instanceof org.apache.catalina.core.StandardHost)) {
            	org.apache.catalina.core.StandardHost sHost = (org.apache.catalina.core.StandardHost)theHost;
            	sHost.setErrorReportValveClass(SynErrorReportValve.class.getName());
            }
            
            // Knowing what valves are being used, useful for diagnostics.
            org.apache.catalina.Valve[] availableValves = embedded.getEngine().getPipeline().getValves();
            for (org.apache.catalina.Valve valve:availableValves) {
				LoggingFW.log(20000, this, "Valve:  " + valve.getClass().getName());            	
            }
            
            // The session timeout is in minutes and is applied after start. The default -1, and
            // any value of 0 or less, leave each context's own timeout unchanged.
            this.embedded.start();
            int sessionTimeout = Integer.parseInt(System.getProperty("velronia.http.session.timeout", "-1"));
            if (sessionTimeout > 0) {
            	for (Context context:addedContexts)
            		context.setSessionTimeout(sessionTimeout);
				LoggingFW.log(20000, this, "Session timeout: " + sessionTimeout + " minutes");            	
            }
            // Marks HTTPS in use whenever an SSL port was requested and the server started.
            if (sslPort > 0)
            	System.setProperty("https.server.is.using.ssl", "true");
        }
        catch(LifecycleException e)
        {
            // Lifecycle failures reach callers as ClientException, with the original exception
            // kept as the cause.
            throw new ClientException(e.getMessage(), e);
        }
        
    }

    public void stopTomcat() throws ClientException
    {
        try
        {
            // stop has to come before destroy in Tomcat's lifecycle; both need embedded to have
            // been created by startTomcat.
            this.embedded.stop();
            this.embedded.destroy();
            return;
        }
        catch(LifecycleException e)
        {
            throw new ClientException(e.getMessage(), e);
        }
    }

}
