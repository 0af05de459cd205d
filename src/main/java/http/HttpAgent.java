package http;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;
import app.net.DownloadListener;
import app.util.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import http.request.GetRequest;
import http.request.PostRequest;
import http.request.PutRequest;

public class HttpAgent {
	public enum HttpMethod { get, post, put }
	
	protected static String lastUserAgent = null;
	protected InputStream responseStream = null;
	protected AppPaths client = new AppPaths();
	protected HttpRequest request;
	protected HttpHeader[] responseHeaders;
	
	/**
	 * Downloads a file from a web server
	 * @param outputFile the target file into which these contents are saved
	 * @param resourceUrl the full HTTP url
	 * @return true if the resource was successfully downloaded and false otherwise
	 */
	public static boolean downloadFile( File outputFile, String resourceUrl ) {
		return downloadFile( outputFile, resourceUrl, null, null );
	}
	
	/**
	 * Downloads a file from a web server 
	 * @param outputFile the target file into which these contents are saved
	 * @param resourceUrl the full HTTP url
	 * @param errorMessage optionally save main error message. Can be null
	 * @param viewer class responsible for receiving progress bar updates. Can be null
	 * @return true if the resource was successfully downloaded and false otherwise
	 */
	public static boolean downloadFile( File outputFile, String resourceUrl, 
			StringBuffer errorMessage, DownloadListener viewer ) {

		int fileSize = 0;
		HttpAgent agent = null;
		FileOutputStream fos = null;
		try {
			// Uses 60 seconds for both connecting and reading.
			agent = new HttpAgent( 60000 );
			agent.fetch( resourceUrl  );					
			
			int responseCode = agent.getStatusCode();
			// Non-2xx answers fail before the output file is opened, so the target is neither
			// created nor overwritten.
			if( responseCode < 200 || responseCode >= 300 ) {
				if( errorMessage != null ) {
					errorMessage.append( new StringBuilder( "Server returned a " ).append(agent.getStatusCode()).append( " code for response" ).toString() );
				}
				return false;
			}
			
			// A missing Content-Length gives 0, which disables the short-download check below.
			fileSize = agent.getContentLength();
			if( fileSize < 0 ) {
				fileSize = 0;
			}
			
			InputStream is = agent.getResponseStream();
			BufferedInputStream bfInput = new BufferedInputStream( is );
			fos = new FileOutputStream( outputFile );
			BufferedOutputStream bfOutput = new BufferedOutputStream( fos );
			
			int b, totalBytesReadSoFar = 0;
			byte[] data = new byte[ 4096 ];
			long currentIteration = 0;
			do {					
				b = bfInput.read( data );						
				if (b != -1 ) {
					totalBytesReadSoFar += b;
					bfOutput.write( data, 0, b );
					currentIteration++;
					
					/* Update only one update for 15 packets */
					if( viewer != null && currentIteration % 15 == 0 ) {
						viewer.onProgress( fileSize, totalBytesReadSoFar );
					}
				}
			} while( b != -1 );
			
			LoggingFW.log( 10000, "HttpAgent", new StringBuilder( "Total bytes download: " ).append( totalBytesReadSoFar ).toString() );
			
			bfOutput.flush();
			bfOutput.close();			
			fos.close();
			agent.close();

			if( viewer != null ) {
				viewer.onProgress( totalBytesReadSoFar, totalBytesReadSoFar );
			}

			// Data download did not complete. 
			if( totalBytesReadSoFar < fileSize ) {
				if( errorMessage != null ) {
					errorMessage.append( new StringBuilder( "Download ended prematurely. Expected size: " )
					.append(fileSize).append(", downloaded size: ").append(totalBytesReadSoFar).toString() );
				}
				return false;
			}
			
			return true;
		} catch(ClientException ex) {
			LoggingFW.log( 30000, "HttpAgent", new StringBuilder( "Could not download resource: " ).append( outputFile.getName() )
			.append( ". Error detail: " ).append( ex.getMessage() ).toString() );
			
			if( errorMessage != null ) {
				errorMessage.append( new StringBuilder( "Error downloading " ).append( outputFile.getName() )
				.append( ". Details: " ).append( ex.getMessage() ).toString() );
			}
			return false;
		} catch(IOException ex ) {
			LoggingFW.log( 30000, "HttpAgent", new StringBuilder( "Could not download resource: " ).append( outputFile.getName() )
			.append( ". Error detail: " ).append( ex.getMessage() ).toString() );
			
			if( errorMessage != null ) {
				errorMessage.append( new StringBuilder( "Error downloading " ).append( outputFile.getName() )
				.append( ". Details: " ).append( ex.getMessage() ).toString() );
			}
			return false;
		} finally {
			if( fos != null ) {
				try {
					fos.close();
				} catch(IOException ex) {}
			}
			if( agent != null ) {
				agent.close();
			}
		}
	}
	
	/**
	 * Closes the connection
	 */
	public void close() {
		try {
			if( responseStream != null ) {
				responseStream.close();
			}
		} catch(IOException ex) {}
		
		if( request != null ) {
			request.disconnect();
		}
	}
	
	/**
	 * Constructor
	 * @param timeout in milliseconds
	 */
	public HttpAgent( int timeout ) {
		client.setConnectTimeout(timeout);
		client.setReadTimeout(timeout);
	}
	
	/**
	 * Fetches an url following upto a maximum of 5 redirects and returns the response body. If "textOnly" is set to true, 
	 * only text or xml content is returned.
	 * @param urlStr the fully qualified url, e.g. https://www.google.com/search?q=cars
	 * @param textOnly true to return the body only for text contents (an empty string otherwise) and false to return any body
	 * @param userAgent user agent to use. Can be null.
	 * @return the http response
	 * @throws ClientException on any error
	 */
	public String fetchText( String urlStr, boolean textOnly, String userAgent ) throws ClientException {
		try {
			LoggingFW.log( 10000, "HttpAgent", new StringBuilder( "Fetching: " ).append( urlStr ).toString() );
			
			fetchWithAgent( urlStr, userAgent );
			
			// Status 400 and above logs the body and returns "" rather than throwing. A redirect
			// without Location falls through like any other response.
			if( getStatusCode() >= 400 ) {
				//Read the response text for evaluation
				String errorResponse = "";
				try {
					errorResponse = request.getResponseBody();
				} catch( Throwable t ) {}
				LoggingFW.log( 30000, this, new StringBuilder("Fetching url: ")
						.append( urlStr ).append( ". Server returned " )
						.append(getStatusCode()).append(". Response body: ").append( errorResponse ).toString() );
				return "";
			}
			
			String cType = getContentType();
			LoggingFW.log( 10000, "HttpAgent", new StringBuilder( "Content-Type: " ).append( cType ).toString() );
			
			if( textOnly ) {
				// A missing type counts as text. "text/html; charset=utf-8" passes the startsWith
				// check, but "application/xml" must match exactly, so a charset parameter on it
				// yields "".
				if( cType == null || cType.isEmpty() ) {
					cType = "text/plain";
				}
				if( cType.toLowerCase().startsWith("text") || cType.equalsIgnoreCase("application/xml") ) {
					return request.getResponseBody();
				} else {
					return "";
				}				
			} 
			return request.getResponseBody();
		} catch( Exception e ) {		
			String message = e.getMessage();
			if( e.getCause() != null ) { 
				message += ". Cause: " + e.getCause().getMessage();	
			}
			throw new ClientException( new StringBuilder( "Unable to fetch url " )
					.append(urlStr).append(" - ERROR: " ).append(message).toString() );
		}
	}
	
	/**
	 * Fetch using curl like headers
	 * @param urlStr
	 * @param userAgent
	 * @param headers, if passed in, then response headers are only populated. Note that the headers are all lower case
	 * @return the response
	 * @throws ClientException
	 */
	public String fetchWithHeaders( String urlStr, String userAgent, Map<String, List<String>> headers ) 
			throws ClientException {
		// Header names are lower-cased and repeated headers append to the same list; entries
		// already in the map are kept. The map is also filled for 400+ responses, for which answer
		// is "".
		String answer = fetchText( urlStr, false, userAgent );
		
		if( headers != null ) {
			HttpHeader[] rHeaders = getResponseHeaders();
			for( HttpHeader oneHeader: rHeaders ) {
				String name = oneHeader.getName().toLowerCase();
				String value = oneHeader.getValue();
				List<String> values = headers.get( name );
				if( values == null ) {
					values = new ArrayList<String>();
					headers.put( name, values );
				}
				values.add( value );
			}
			return answer;
		} else {
			return answer;
		}		
	}
	
	/**
	 * Retrieves the content length as returned by the server if it exists. Returns 0 otherwise
	 * @return the value of the content length header or 0 if it does not exist
	 */
	public int getContentLength() {
		if( request != null && request.getHeader( "Content-Length" ) != null ) {
			return Integer.parseInt( request.getHeader( "Content-Length" ).getValue() );
		} else {
			return 0;
		}
	}
	
	/**
	 * Retrieves the content type if specified by the server or an empty string if missing
	 * @return the value of the contents
	 */
	public String getContentType() {
		if( request != null && request.getHeader( "Content-Type" ) != null  ) {
			return request.getHeader("Content-Type").getValue();
		} else {
			return "";
		}
	}
	
	/**
	 * @return gets the response stream after the "fetch" method has stored it
	 * @throws IOException
	 */
	public InputStream getResponseStream() throws IOException {
		// Only meaningful after fetch has created a request.
		return request.getResponseStream();
	}
	
	/**
	 * @return status code returned by the http protocol handler
	 */
	public int getStatusCode() {
		if( request == null ) {
			return 0;
		} else {
			return request.getStatusCode();
		}		
	}

	/**
	 * Returns all response headers in a key/value pair
	 * @return all headers as Name value pairs
	 */
	public HttpHeader[] getResponseHeaders() {
		// Null until a request has been executed; afterwards it holds the last hop's headers.
		return responseHeaders;
	}
	
	/**
	 * Fetches the requested URL using an HTTP protocol handler
	 * @param urlStr the complete url
	 * @throws ClientException on any error in opening or retrieving the url
	 */
	public void fetch( String urlStr ) throws ClientException {
		sendRequest( HttpMethod.get, urlStr, 0, null );
	}
	
	/**
	 * Method used to actually send a request. This together with {@link #prepareRequest()} is the core of the class
	 * @param urlStr the url to hit
	 * @param attemptNumber redirect attempt number. Only 5 redirects are allowed
	 * @param userAgent user agent to use. Can be null
	 * @throws ClientException
	 */
	protected void sendRequest( HttpMethod mName, String urlStr, int attemptNumber, String userAgent ) throws ClientException {
		// Attempt 0 is the first request, so at most five redirects are followed and the sixth
		// throws.
		if( attemptNumber > 5 ) {
			throw new ClientException( "Unable to fetch url after 5 redirects. Giving up." );
		} 
		
		if( mName == HttpMethod.put ) {
			request = new PutRequest( urlStr );
		} else if( mName == HttpMethod.post ) {
			request = new PostRequest( urlStr );
		} else {
			request = new GetRequest( urlStr );
		}

		
		request.setInstanceFollowRedirects( true );
		request.setUseCaches( false );
		// Subclasses adjust the fresh request here, before the URL, user agent and proxy are
		// applied.
		prepareRequest();
		
		try
		{
			if( !request.getUrl().isEmpty() ) {
				request.getUrl().set( urlStr );
			}
			
			if( userAgent != null && userAgent.length() > 0 ) {
				request.setHeader( "user-agent", userAgent );
			} 

			// Proxy settings are reread from system properties on every request, including each
			// redirect hop.
			applySystemProxy();
			
			client.execute( request );

			responseHeaders = request.getAllHeaders();

			// Follows the redirect recursively with the same method and user agent. request and
			// responseHeaders are replaced on each hop, so status, headers and body afterwards
			// belong to the last response. An empty or missing Location leaves the redirect
			// response in place.
			if( request.isRedirect()) {
				HttpHeader locationHeader = request.getHeader( "location" );				
				if( locationHeader != null ) {
					String redirectLocation = locationHeader.getValue();
					if( redirectLocation != null && redirectLocation.length() > 0 ) {
						sendRequest( mName, redirectLocation, attemptNumber + 1, userAgent );
					}
				}
			}
		} catch( java.net.ProtocolException he ) {
			throw new ClientException( he.getMessage(), he );
		} catch( UnknownHostException ex ) {
			throw new ClientException( new StringBuilder( "Unknown host "  ).append( ex.getMessage() ).toString(), ex ) ;
		} catch( java.net.SocketTimeoutException ex ) {
			throw new ClientException( new StringBuilder( "Connection timed out. "  ).append( ex.getMessage() == null ? 
					"" : ex.getMessage() ).toString(), ex ) ;
		} catch( IOException ex ) {
			throw new ClientException( ex.getMessage(), ex ) ;
		}
	}
	
	/**
	 * Fetches the requested URL using an HTTP protocol handler
	 * @param urlStr the complete url
	 * @param userAgent user agent to use. Can be null
	 * @throws ClientException for any  possible error in the redirection
	 */
	public void fetchWithAgent( String urlStr, String userAgent ) throws ClientException {
		sendRequest( HttpMethod.get, urlStr, 0, userAgent );
	}

	protected void prepareRequest() {
		// NOOP to be overridden by others
	}
	
	/**
	 * An empty host leaves the proxy unset, and credentials are added only when a user name is
	 * given.
	 */
	protected void setProxy( String proxyHost, int proxyPort, String proxyUid, String proxyPwd ) {
		if( proxyHost == null || proxyHost.length() == 0 ) {
			return;
		}
		client.getProxy().setHostPort(proxyHost, proxyPort);
		
		if( proxyUid != null && proxyUid.length() > 0 ) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials( proxyUid, proxyPwd );
			client.getCredentials().setCredentials( null, null, creds );
		}
	}
	
	// Applies the proxy configured through system properties, if any
	private void applySystemProxy() {
		try {
			// A proxy is used only when proxySet is "true" in any case and http.proxyPort is an
			// integer. Errors here are logged and the request continues without a proxy set by
			// this method.
			if( System.getProperty( "proxySet" ) == null || !System.getProperty( "proxySet" ).equalsIgnoreCase( "true" ) ) {
				return;
			}
			
			String host = System.getProperty( "http.proxyHost" );
			String port = System.getProperty( "http.proxyPort" );
			String user = System.getProperty( "velronia.http.proxy.user" );
			String pass = System.getProperty( "velronia.http.proxy.pwd" );
			
			if( host != null && CommonUtils.isInt( port )) {
				setProxy( host, Integer.parseInt( port ), user, pass );
			} 
		} catch( Throwable t ) {
			LoggingFW.log( 40000, this, new StringBuilder( "Unable to set proxy settings. Error: " ).append( t.getMessage() ).toString() );
		}
	}
}
