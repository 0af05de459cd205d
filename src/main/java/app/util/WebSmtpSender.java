package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import app.net2.HttpClient;
import app.config.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Sends emails through the websmtp web service using plain HTTP requests.
*/
public class WebSmtpSender {
	
	/*
	 * Builds the token sent with the first request to websmtp.
	 */
	protected  String generateToken() {
		
		/* 
		 * The current system time is reversed and two random letters are inserted after every third character. 
		 */
		String buffer =  ("" + System.currentTimeMillis());		
		
		// Letters go after the first digit and then after every third one. A 13-digit time
		// "3210..." becomes "3xx210xx..." with 5 letter pairs, 23 characters in all.
		StringBuffer result = new StringBuffer();
		char [] chars = CommonUtils.reverseString( buffer ).toCharArray();
		for ( int i=0; i<chars.length; i++ ){
					
			result.append( chars[ i ] );
			
			if ( i % 3 == 0 ){
				result.append( CommonUtils.randomLetters( 2 ));
			}
		}
						
		return result.toString();
	}
	
	/**
	 * Subtracts a fixed constant. The result is sent as the aa value in the first request.
	 */
	protected long offsetTime( long time ){
		return time - 432000000000L;
	}
	
	/**
	 * Reversing a token from generateToken and keeping only digits gives back the original time,
	 * as long as the inserted characters are not digits. Returns -1 for null and -2 when the
	 * digits do not parse.
	 */
	protected long toNumericValue( String str ){
		
		if ( str == null ){
			return -1;
		}
		
		StringBuffer buffer = new StringBuffer();
		str 		= CommonUtils.reverseString( str );
		char[] arr 	= str.toCharArray();
		for ( char c : arr ){
			if ( Character.isDigit( c )){
				buffer.append( c );
			}
		}
		
		return CommonUtils.parseLongOrDefault( buffer.toString(), -2 );
	}
	
	/**
	* Sends an email using websmtp, once for every recipient in the list. It is synchronous and returns only after the last 
	* recipient has been handled. 
	* 
	* <pre>
	* List of possible return values
	* 
	* statusCode 0: Recipient list is null
	* statusCode 1: Success
	* statusCode -100: No recipient found in the list.
	* statusCode -101: Invalid response received from websmtp. 
	* statusCode -102: Unable to send HTTP request.
	* statusCode -103: Response received, but the status code could not be read. 
	* statusCode -104: An attachment was not found or is larger than 10MB. 
	* Any other value is the status code returned by websmtp.
	* </pre>
	* 
	* @param appId app id allocated for this app
	* @param companyName Registered company name
	* @param serialNumber Serial number sent with the first request
	* @param senderEmail Email address used in the From field. 
	* @param senderName Optional, user friendly name of the sender. Value used in the From field. 
	* @param commaSeparatedRecipientsList Mandatory. Valid email address(es) of the recipient(s)
	* @param subject Mandatory subject line
	* @param body Content of the email. 
	* @param isHtml Indicates whether the body has HTML or not
	* @param licenseVerified Optional grantor. When granted, an access code is sent instead of the serial number
	* @param fileAttachments Optional attachments. Each attachment is limited to 10MB. 
	* @return status code
	*/
	public int sendEmail( int appId, String companyName, String serialNumber, String senderEmail, String senderName, String commaSeparatedRecipientsList, String subject, String body,
			boolean isHtml, Grantor licenseVerified, List<File> fileAttachments  ){
		
		// A null list returns before any request is made.
		if ( commaSeparatedRecipientsList == null ){
			return 0;
		}
		
		// Stays -100 only when parseCsv yields no entries. Otherwise the last recipient's status
		// wins, earlier results are overwritten, and a failure does not stop later recipients.
		int retValue = -100;
		
		List<String> recipients = CommonUtils.parseCsv( commaSeparatedRecipientsList );		
		for ( String oneRecipient : recipients ){
			retValue = sendSingle( appId, companyName, serialNumber, senderEmail, senderName, oneRecipient, subject, body, fileAttachments, isHtml, licenseVerified );
		}
		
		return retValue;
	}

	/** 
	* Sends one email to one recipient. Attachments are uploaded one request at a time before the message itself is sent. 
	* 
	* @param body Not allowed to be null, but blank or empty allowed.  
	* @param licenseVerified Optional grantor deciding whether the access code is sent
	* */
	private int sendSingle( int appId, String companyName, String serialNumber, String senderEmail, String senderName, String recipient, String subject, String body, List<File> attachments, boolean isHtml, Grantor licenseVerified ){
	
		HttpClient client = new HttpClient();
				
		// A new token is generated for every recipient.
		String magicNumber 		= generateToken();
		String host 			= "https://websmtp.example/WebSmtp/mail.jsp";
		
		
		try {
			String url =  host + "?ct=" + magicNumber + "&ai=" + appId + "&sn=" + serialNumber + "&cn=" +  URLEncoder.encode( companyName, "UTF-8" ); 
			
			if ( licenseVerified != null ){
				if ( licenseVerified.isGranted() ){
					// When granted, serial number and company name are dropped. aa is derived from
					// this same token: its time digits minus the fixed offset.
					url =  host +  "?ct=" + magicNumber + "&ai=" + appId + "&aa=" + offsetTime( toNumericValue( magicNumber ));
				}
			}
			
			/* 
			 * REQ 1
			 * Ask websmtp whether the email can be sent 
			 */
			String xmlData 			= client.getText( url, 50000 ); 
			XmlConfig reader 		= new XmlConfig( xmlData );
			// An unparseable reply stops here, so no attachment or message is sent.
			if ( ! reader.isLoaded() ){
				LoggingFW.log( 40000, this, "Invalid response received from websmtp for req1" );
				return -101;
			}
			
			// A missing or unreadable status becomes -103. Any status other than 1 is returned
			// unchanged.
			int statCode = CommonUtils.parseIntOrDefault2( reader.getNodeValue( "statusCode" ), -103 );
			if ( statCode != 1 ){
				return statCode;
			}						
	
			/* REQ 1 returns with a token that is sent with all following requests. 
			 */
			String token = reader.getNodeValue( "token" );
			
			
			/* 
			 * REQ 2
			 *  ------------------------------------------------------------------------
			 * Upload any attachments one at a time
			 * --------------------------------------------------------------------------
			 */
			if ( attachments != null ){
				
						
				for ( File oneAttachment : attachments ){
					
					// Checks run just before each upload, so earlier attachments are already
					// uploaded when a later one fails with -104. The limit is 10*1024*1024 =
					// 10,485,760 bytes, and exactly that size passes.
					if ( ! oneAttachment.exists() ){
						LoggingFW.log( 40000, this, "Expected attachment file not found. " + oneAttachment.getAbsolutePath() );
						return -104;
					}
										
					/* 
					 * Max attachment size is 10MB		
					 */
					if ( oneAttachment.length() > (10*1024*1024)){
						LoggingFW.log( 40000, this, "Attachment is too big. Max allowed size is 10MB. " + oneAttachment.getAbsolutePath() );
						return -104;
					}
				
					/* 
					 * Prepare the HTTP parameters. The attachment content is sent encoded as text.
					 */
					Map<String, String>		parameters 	= new HashMap<String, String>();
					parameters.put( "st", 	token 		);
					parameters.put( "att", 	"1" 		);
					// sz is the raw file length, not the length of the encoded text.
					parameters.put( "sz", 	""+ oneAttachment.length());
					parameters.put( "fn", 	oneAttachment.getName());
					// The whole file is read into memory, and Base64 grows it by a third:
					// 10,485,760 bytes become 13,981,016 characters.
					parameters.put( "dt", 	new String( Base64Codec.encode( CommonUtils.readBytes( oneAttachment ))));
					
					client 					= new HttpClient(); 
					// 600000 ms is ten minutes per upload, compared with 50000 ms for the first
					// request.
					xmlData 				= client.postWithCharsetTimeout( host, parameters, "UTF-8", 600000 ); 
					reader 					= new XmlConfig( xmlData );
					if ( ! reader.isLoaded() ){
						LoggingFW.log( 40000, this, "Invalid response received from websmtp for req2" );
						return -101;
					}
					
					statCode = CommonUtils.parseIntOrDefault2( reader.getNodeValue( "statusCode" ), -103);

					if ( statCode != 1 ){
						return statCode;
					}
					
				}
			}
			
			
				
			
			/* 
			 * REQ 3
			 * Actual body and other data
			 */
			Map<String, String> parameters = new HashMap<String, String>();
			// The token from the first request links this message to the uploaded attachments.
			parameters.put( "st", 	token 					);
			parameters.put( "fe", 	senderEmail 			);
			// A null sender name is sent as an empty string.
			parameters.put( "fn", 	senderName == null ? "" : senderName );
			parameters.put( "r", 	recipient 				);
			parameters.put( "sj",	subject 				);			
			parameters.put( "bd",   body 					);
			parameters.put( "rc", 	isHtml ? "1" : "0" 	    );
			
			client 					= new HttpClient();
			xmlData 				= client.postForText( host, parameters ); 
			reader 					= new XmlConfig( xmlData );
			if ( reader.isLoaded() == false ){
				LoggingFW.log(  40000, this, "Invalid response received from websmtp for req3" );
				return -101;
			}
			
			// This status is the final result for the recipient, and 1 means sent.
			return CommonUtils.parseIntOrDefault2( reader.getNodeValue( "statusCode" ), -103);				
				
		} catch (IOException e) {
			// An IOException from any of the three steps maps to -102.
			LoggingFW.log( 40000, this, "Unable to send email. " + e.getClass().getName() + " - " + e.getMessage() );
			return -102;
		}
		
	}


}
