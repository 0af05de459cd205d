package com.velronia.embeddedtc;

/**
 * One SSL certificate for the HTTPS connector: the keystore file, its password and type, the ciphers to allow
 * and the host name (SNI) it is used for; a null host name means the default certificate.
 */
public interface TomcatSSLConfig 
{
	public String getCertFileName();
	public String getCertPassword();
	public String getCertCiphers();
	public String getCertType();
	public String getHostname();
}
