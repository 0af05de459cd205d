/*
 * Carries one certificate's host, type, file, ciphers and password to the embedded Tomcat SSL
 * setup through TomcatSSLConfig getters.
 */
package web;

import com.velronia.embeddedtc.TomcatSSLConfig;

public class SslCertEntry implements TomcatSSLConfig {
/**
 * Package-private fields, set directly by same-package code after construction.
 */
String hostName;
String certType;
String fileName;
String ciphers;
String password;
long issuedOn;

    SslCertEntry () {
    }

@Override
public String getCertFileName() {
return fileName;
}

@Override
public String getCertPassword() {
return password;
}

@Override
public String getCertCiphers() {
return ciphers;
}

@Override
public String getCertType() {
return certType;
}

@Override
public String getHostname() {
return hostName;
}

}
