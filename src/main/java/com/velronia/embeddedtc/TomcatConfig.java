/*
 * Settings an embedded Tomcat reads: AJP and failover ports, SSL certificate folder and entries,
 * filters, valve class names and a CSRF filter.
 */
package com.velronia.embeddedtc;

import java.util.List;

import javax.servlet.Filter;

public interface TomcatConfig 
{
	public boolean isAjpEnabled();
	public int getAjpPort();
	public int getFailoverPort();
	public String getSSLCertFolderPath();
	public List<TomcatSSLConfig> getSSLConfigs();
	public List<Filter> getFilters();
	public List<String> getValveClassNames();
	Filter createCsrfFilter();
}
