/*
 * Starts an embedded Tomcat by hand for testing. An inline TomcatConfig turns AJP off, supplies no
 * filters, valves or CSRF filter, and lists two certificates for one host name: a JKS keystore and
 * a PKCS12 file whose path can be set with testtc.sni.cert.path. Files are served from htdocs, and
 * the main thread waits in await until the server stops.
 */
package com.velronia.embeddedtc;

import com.velronia.syncrify.client.ClientException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

public class TestTC8 
{
	public static void main(String[] args) 
	{
		TomcatConfig config = new TomcatConfig() {
			
			@Override
			public boolean isAjpEnabled() {
				return false;
			}
			
			@Override
			public List<String> getValveClassNames() {
				return null;
			}
			
			@Override
			public String getSSLCertFolderPath() {
				return "htdocs/sslCert";
			}
			
			@Override
			public int getFailoverPort() {
				return 53222;
			}
			
			@Override
			public int getAjpPort() {
				return 0;
			}

			@Override
			public Filter createCsrfFilter() {
				return null;
			}

			@Override
			public List<TomcatSSLConfig> getSSLConfigs() {
				List<TomcatSSLConfig> answer = new ArrayList<>();
				
				TomcatSSLConfig aConf = new TomcatSSLConfig() {
					
					@Override
					public String getCertType() {
						return "JKS";
					}
					
					@Override
					public String getCertPassword() {
						return "password";
					}
					
					@Override
					public String getCertFileName() {
						return "synaman.keystore";
					}
					
					@Override
					public String getCertCiphers() {
						return "SkipCiphers";
					}

					@Override
					public String getHostname() {
						return "testhost.example";
					}
				};
				answer.add(aConf);

				// The variable is reused for the second entry, and the first one is already in the
				// list.
				aConf = new TomcatSSLConfig() {
					
					@Override
					public String getCertType() {
						return "PKCS12";
					}
					
					@Override
					public String getCertPassword() {
						return "password";
					}
					
					@Override
					public String getCertFileName() {
						return System.getProperty("testtc.sni.cert.path", "/tutorial/java/EmbeddedTC8/htdocs/sslCert/letenc.pfx");
					}
					
					@Override
					public String getCertCiphers() {
						return "SkipCiphers";
					}

					@Override
					public String getHostname() {
						return "testhost.example";
					}
				};
				answer.add(aConf);
				
				return answer;
			}

			@Override
			public List<Filter> getFilters() {
				return null;
			}
		};
		
		EmbeddedTomcat8 et =  new EmbeddedTomcat8(config);
		et.setPath("htdocs");
		try {
			// The listening IP is null, and 9999, 9998 and 9997 are passed as the first, second
			// and secure HTTP ports.
			et.startTomcat(null, 9999, 9998, 9997);
			System.out.println("Start TC on 9999, 9998 & 9997 (secure)");
			et.await();
		} catch (ClientException e) {
			e.printStackTrace();
		}
	}
}
