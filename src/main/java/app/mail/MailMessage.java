package app.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import app.util.CommonUtils;

public class MailMessage {
	/**
	 * Only the first value is returned. "" stands for empty input, a missing header or a parse
	 * error, so the result is never null.
	 */
	public static String getHeaderValue( String entireHeader, String headerParam  ) {
		try {
			if( entireHeader == null || entireHeader.isEmpty() ) {
				return "";
			}
		
			InternetHeaders iHeader = new InternetHeaders( app.util.CommonUtils.stringStream( entireHeader ));
			String[] hValues = iHeader.getHeader( headerParam );
			if( hValues == null || hValues.length == 0 ) {
				return "";
			} else {
				return hValues[ 0 ];
			}
		} catch( MessagingException e ) {
			return "";
		}
	}
	protected byte[] rawMessage;
  
  public String messageId = null;
	
	public MailMessage() {}

	public MailMessage( byte[] rawEmail ) {
		rawMessage = rawEmail;
	}
	
	// Replaces the whole header section of the message with newHeader, keeping the body
	public void replaceHeader( String newHeader ) {
		
		int headerPos = findHeaderEnd();
		
		// The trimmed header always ends with exactly one empty line before the body.
		newHeader = new StringBuilder( newHeader.trim() ).append( "\r\n\r\n" ).toString();
		ByteArrayOutputStream output = new ByteArrayOutputStream( newHeader.length() + rawMessage.length - headerPos );
		
		try {
			byte[] theBytes = newHeader.getBytes( "UTF-8" );
			output.write( theBytes );
			// headerPos lies after the old empty line, so that line is not copied a second time.
			output.write( rawMessage, headerPos, rawMessage.length - headerPos );
			int expectedSize = newHeader.length() + rawMessage.length - headerPos;

			rawMessage = output.toByteArray();
			
			if( rawMessage.length != expectedSize ) {
				
				if(LoggingFW.isDebugEnabled(this)) {
					LoggingFW.log( 10000, this, 
							new StringBuilder( "Tried to append new header but the expected size did not match. Expected size = " )
						.append( expectedSize ).append( ", actual size = " ).append( rawMessage.length ).append( "\r\nHeader Pos = " )
						.append( headerPos ).append( "\r\nNew Header = " ).append( newHeader )
						.append( "\r\nFinal body = " ).append( rawMessage.length > 4096 ? new String( rawMessage, 0, 4096 ) : new String( rawMessage )).toString() );
				}
			}
		} catch( IOException ex ) {
			LoggingFW.log( 40000, this,
					new StringBuilder( "Unable to build new message. " ).append( ex.getMessage() ).toString(), ex );
		}

	}
	
	// Returns the position right after the first empty line (CRLFCRLF or LFLF), or the message length if there is none
	public int findHeaderEnd() {
		int state = 0;
		// 0 = noop
		// 1 = first CR so far
		// 2 = first LF so far
		// 3 = second CR
		// 4 = second LF, must return 
		
  	int rLength = rawMessage.length;
		for( int i = 0; i < rLength; i++) {
			
			if( rawMessage[ i ] == '\r' ) {
				if( state == 0 ) {
					state++;
				} 
				
				if( state == 2 ) {
					state++;
				}
				
			} else if( rawMessage[ i ] == '\n' ) {
				if( state == 2 || state == 3 ) {
					return i + 1;
				}
				
				state = 2;
			} else {
				state = 0;
			}
		} 
		return rLength;
	}
	
	/**
	 * Method used to write this email to an OutgoingStream. Line endings are normalized to CRLF, lines starting with a dot
	 * get an extra dot and the data is terminated with a line holding a single dot
	 * @param output stream
	 * @return bytes written
	 */
	public long writeSmtpData( OutputStream output ) throws IOException {
		ByteArrayInputStream input = new ByteArrayInputStream( rawMessage );
		
		final byte DOT = 46;
		final byte CR = 13;
		final byte LF = 10;
		
		//if the line is only a dot AND linefeed, simply changing the last byte should be fine. Same should work for only a DOT
		final byte[] fixedLine = new byte[] { DOT, DOT, CR, LF };
		
		//If the last line ends in CRLF followed by a dot, then the dot can be written to the NEW output stream. If the message does not end in CRLF, then we need to add one before writing the dot. The content length thus will change. 
		final byte[] dotCRLF = new byte[] { DOT, CR, LF };
		final byte[] CRLFDotCRLF = new byte[] { CR, LF, DOT, CR, LF };
		
		boolean lastLineEndedWithCRLF = false;
		long bytesWrittenSoFar = 0;
		byte[] oneLine;
		byte[] lastLineBytes = null;
		
		while( ( oneLine = readLine( input ))!= null ) {
			// Check if the line starts with a dot. If it does, then make a copy and add a second dot
			
			if( oneLine.length >= 2 && oneLine[ 0 ] == DOT ) {
				byte[] lineWithExtraDot = new byte[ oneLine.length + 1 ];
				System.arraycopy( oneLine, 0, lineWithExtraDot, 1, oneLine.length );
				lineWithExtraDot[ 0 ]= DOT;
				oneLine = lineWithExtraDot;
			}
			
			// Must ALWAYS end in CRLF, so if the last line didn't end with that sequence, make it so
			// Verify if the line ends with CRLF or not. This is a very important check
			lastLineEndedWithCRLF = ( oneLine.length >= 2 && oneLine[ oneLine.length - 2 ] == CR && oneLine[ oneLine.length - 1 ] == LF );
			
			if( ( oneLine.length == 2 && oneLine[ 0 ] == DOT && oneLine[ 1 ] == CR ) || // Dot and CR only
				( oneLine.length == 3 && oneLine[ 0 ] == DOT && oneLine[ 1 ] == CR && oneLine[ 2 ] == LF )   // Dot and CRLF only
			){// Output ..\r\n
				output.write( fixedLine );
				bytesWrittenSoFar += fixedLine.length;
			} else {
				output.write( oneLine );
				bytesWrittenSoFar += oneLine.length;
			}
			
			lastLineBytes = oneLine;
		}
		
		if( LoggingFW.isDebugEnabled( "LastEmailLine" )) {
			LoggingFW.log( 10000, "LastEmailLine", new StringBuilder( "Last line: [" ).append( CommonUtils.toEscapedString( lastLineBytes, "," ) ).append( "]" ).toString() );
		}
			
		// The terminator depends on how the last line ended: "bye\r\n" gets ".\r\n", while "bye"
		// gets "\r\n.\r\n".
		if( lastLineEndedWithCRLF ) {
			output.write( dotCRLF );
			bytesWrittenSoFar += dotCRLF.length;
		} else {
			output.write( CRLFDotCRLF );
			bytesWrittenSoFar += CRLFDotCRLF.length;
		}
		
		// Counts the added dots and the terminator, so it is normally larger than the raw message
		// length.
		return bytesWrittenSoFar;
	}
	
	public String getHeaders() {
		int headerEndPos = findHeaderEnd();
		// Bytes up to and including the empty line are decoded with the charset named by
		// xeams.default.email.charset, UTF-8 by default. An unsupported name makes Charset.forName
		// throw.
		String charsetName = System.getProperty("xeams.default.email.charset", "UTF-8");
		
		return new String( rawMessage, 0, headerEndPos, Charset.forName(charsetName) );
	}
	
	public byte[] getRawBytes() {
		return rawMessage;
	}
	
	
	/**
	 * @param recipient (optional). If specified, its domain is checked if it can be an exception to the TLSRequired header (if present)
	 * @return the value of the X-SM_TLSRequired header, or 0 if missing or the recipient's domain is an exception
	 */
	public int getTlsRequired( String recipient ) {
		String header = getHeaders();
		if( header == null ) {
			return 0;
		} else {
			if( recipient != null ) {
				String domain = EmailSender.extractDomain( recipient );
				// Recipients whose domain is on the MtaStsExceptions list get 0 whatever the
				// header says.
				if( domain != null && domain.length() > 2 ) {
					
					// This is a case where it is a known failure domain. Always send in unencrypted mode.
					if( MtaStsExceptions.getInstance().isListed( domain )) {
						return 0;
					}
				}
			}
		}
		
		String hv = getHeaderValue( header, "X-SM_TLSRequired" );
		// A missing or non-numeric value gives 0.
		return CommonUtils.parseIntOrDefault2( hv, 0 );	
	}
	
	/**
	 * Read a line up to and including <LF>. A simple <LF> is translated to <CRLF> by preceeding it with <CR>
	 * @return the line, or null at the end of the stream
	 */
	public byte[] readLine( ByteArrayInputStream input ) {		
		int oneByte, byteCount;
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		final byte CR = 0xd;
		final byte LF = 0xa;

		byteCount = 0;
		int state = 0;
		// state 0 noop
		// state 1 cr found
		
		while( ( oneByte = input.read() ) != -1 ) {
			byteCount++;
		
			if( oneByte == CR ) {
				state = 1;
				output.write( oneByte );
				// Marks the byte after a CR so that a non-LF byte can be pushed back. "a\rb\n" is
				// returned as "a\r" and then "b\r\n".
				input.mark( 1 );
			} else if( oneByte == LF ) {
				if( state == 0 ) {
					output.write( CR );
				}
				output.write( oneByte ); 
				return output.toByteArray();
			} else {
				if (state == 1) {
					LoggingFW.log(40000, this, "Expected bytes were CRLF but another character found after CR");
					input.reset();
					return output.toByteArray();
				}
				output.write( oneByte );
			}
		}
		// Returns null only once the stream is exhausted. A last line without LF comes back
		// unchanged, with no CRLF added.
		return byteCount == 0 ? null : output.toByteArray();
	}
	
	public boolean removeHeader(String headerKey) {
		
		if (headerKey == null || headerKey.length() == 0 ) {
			return false;
		}
		
		// Accepts "Name: value" and uses only the name. Every header with that name is removed.
		int colonPos = headerKey.indexOf(':');
		if (colonPos >= 0) {
			headerKey = headerKey.substring(0, colonPos);
		}
		
		String theHeader = getHeaders();
		
		try {
			InternetHeaders iHeader = new InternetHeaders(  app.util.CommonUtils.stringStream( theHeader ));
			// When the header is absent, the message is left untouched and false is returned.
			if (iHeader.getHeader(headerKey) == null) {
				return false;
			}
			iHeader.removeHeader(headerKey);
			Enumeration<String> lines = iHeader.getAllHeaderLines();
			StringBuffer buffer = new StringBuffer();
			while(lines.hasMoreElements()) {
				// The remaining lines are rejoined with CRLF and written back through
				// replaceHeader.
				buffer.append(lines.nextElement()).append("\r\n");
			}
			replaceHeader(buffer.toString());
			return true;
			
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, "Unable to remove header "+headerKey+". "+e.getMessage());
			return false;
		}
	}
 }
