/*
 * Serves one socket client of a line-based text console that reports JVM status and runs admin
 * commands. handle() starts a new thread that wraps the socket streams and runs processCommands.
 * That method prints status, then prompts, reads a line and dispatches it until the client quits,
 * the stream ends or an I/O error occurs. The closed flag and the socket field are shared state:
 * closeConnection sets the first and clears the second, which ends the loop. Subclasses extend the
 * console through handleCustomCommand, getDefaultCommand and appendStatus.
 */
package app.status;

import app.net.ConnectionHandler;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

import app.util.CommonUtils;
import app.util.TempFiles;
import app.util.ThreadDumper;
import app.util.FileUtils;
import app.util.HostInfo;

public class StatusClientHandler implements ConnectionHandler {

	/**
	 * Captured once when the class initializes, so every client is shown the same start time.
	 */
	public static final long startTime = System.currentTimeMillis();
	
	protected Socket socket;
	protected boolean closed ;
	
	public StatusClientHandler( Socket socket ) {
		this.socket = socket;
		this.closed = false;
	}
		
	/**
	 * Closes an incoming connection and the associated InputStream and OutputStream.
	 * 
	 * @param in The InputStream object to close. A null is acceptable.
	 * @param out The OutputStream object to close. A null is acceptable.
	 *
	 */
	protected void closeConnection( BufferedReader  in, OutputStream out ) {
		try {
			// Marked closed before any close call, so the command loop stops even if a close
			// throws and the exception is swallowed.
			closed = true;
			if( in != null)
				in.close();
			if( out != null)
				out.close();
			if( socket != null )
				socket.close();
		}
		catch ( Exception ex ) {
		} finally {
			// After this, getRemoteAddress returns null.
			socket = null;	
		}
	}
	
	protected void handleDirectory( OutputStream out, String commandStr ) throws IOException {

		// Listings are refused unless HostInfo.isLocalIP accepts the client's address.
		if( !HostInfo.isLocalIP(getRemoteAddress()) ){
			String temp = "You cannot run this command from machine other than localhost.";
			out.write(temp.getBytes());
			out.flush();
			return;
		}		

		// The first four characters are taken as the command word and separator, so "dir C:\temp"
		// gives the path "C:\temp" after substring(4) and trim, while four or fewer characters
		// leave no path.
		if( commandStr != null && commandStr.length() <= 4 ){
			String message = "Insufficient data.";
			out.write(message.getBytes());
			out.flush();
			return;
		}
		File path = new File(commandStr.substring(4).trim());

		if( path.exists() ){
			if( path.isFile() ){

				// A single file gets a one-line listing: the modification time padded to 23
				// columns, the size padded to 16, then the name.
				String message = "Directory of " + path.getAbsolutePath() + "\r\n\r\n";
				out.write(message.getBytes());
				String report = CommonUtils.padLeft( CommonUtils.formatDateAndTime( path.lastModified() ), 23, ' ') +
				"       " + CommonUtils.padLeft( CommonUtils.formatNumber( path.length() ), 16, ' ') + " " +
				path.getName() + "\r\n";
				out.write(report.getBytes());
				StringBuffer buf = new StringBuffer();
				// canRead checks permission first; checkReadable then tries an actual one-byte
				// read, and its error message becomes the warning.
				if( !path.canRead() ) {
					out.write("WARNING: No permission to read file\r\n".getBytes());
				} else if( !checkReadable( path, buf ) )
					out.write(("WARNING: " + buf.toString() + "\r\n").getBytes());

				out.flush();

			} else {
				FileUtils.writeListing( path, out );
			}
		} else {
			out.write( "Invalid path".getBytes() );
			out.flush();
		}

	}

	protected void handleProperties( OutputStream out, String command ) throws IOException {

		// Text after the first four characters names a single property, so "prop java.version"
		// prints "java.version: " and its value; shorter input lists every system property.
		if( command.length() > 4 ) {
			String name = command.substring(4).trim();
			String value = System.getProperty(name);
			if( value == null ) {
				value = "Property: " + name + " not found\r\n" ;
			} else {
				value = name + ": " + value + "\r\n" ;
			}
			out.write(value.getBytes());
			out.flush();
			return;
		}
		Enumeration<Object>keys = System.getProperties().keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			// The default is used when getProperty returns null, as it does for a non-String
			// value.
			String value = System.getProperty( key, "<EMPTY>" );
			value = key + ": " + value + "\r\n" ;
			out.write( value.getBytes() );
		}
		out.flush();
	}	
	
	protected void saveEnvironment( OutputStream out, String command ) throws IOException {
		// Builds the same "key: value" lines as handleProperties, writes them to a temporary file
		// and sends the client only that file's path.
		Enumeration<Object> keys = System.getProperties().keys();
		StringBuffer sb = new StringBuffer();
		String value;
		while(keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			value = System.getProperty( key, "<EMPTY>" );
			value = key + ": " + value + "\r\n" ;
			sb.append( value );
		}
		
		File file = TempFiles.getInstance().createTempFile("SCEnv");
		String answer = "Environment saved to: " + file.getAbsolutePath();
		CommonUtils.writeString(file, sb.toString() );
		out.write(answer.getBytes());
		out.flush();
	}	

	/**
	 * Print status to the specified OutputStream. Assumes that NL is \r\n
	 * @param out stream to write the status to
	 */
	protected void printStatus( OutputStream out ) {
		StringBuffer data = new StringBuffer(512);
		String NL = "\r\n";

		data.append( "Current Time:             " ).append( CommonUtils.formatDateAndTime(System.currentTimeMillis()) ).append( NL );
		data.append( "Server running since:     " ).append( CommonUtils.formatDateAndTime(startTime)).append( NL );
		data.append( "Total free memory:        " ).append( CommonUtils.freeMemoryText() ).append( NL );
		data.append( "Total allocated memory:   " ).append( CommonUtils.totalMemoryText() ).append( NL );
		data.append( "Total max memory:         " ).append( CommonUtils.maxMemoryText()).append( NL );

		// Write errors are logged rather than thrown, so callers such as runGc and processCommands
		// carry on.
		try {
			out.write( data.toString().getBytes() );
			out.flush();
		} catch( IOException ex ) {
			LoggingFW.log(40000, this, "Unable to print status data to status client. " + ex.getMessage());
		}
	}

	/**
	 * Returns the numeric IP text for an InetSocketAddress, the address's toString for other
	 * types, and null once the socket is cleared or not connected.
	 */
	protected String getRemoteAddress() {
		if( socket == null ) {
			return null;
		}
		SocketAddress cAddress = socket.getRemoteSocketAddress();
		if( cAddress == null ) {
			return null;
		}
		if( cAddress instanceof InetSocketAddress ) {
			return ((InetSocketAddress) cAddress).getAddress().getHostAddress();
		}
		return cAddress.toString();
	}

	/**
	 * Gets the default command to run if someone presses just enter.
	 * @param lastCommand the previous command
	 * @return the command to run
	 */
	protected String getDefaultCommand( String lastCommand ) {
		// With an empty default, a blank line reaches handleCustomCommand and then gets the
		// invalid-command message unless a subclass overrides this.
		return "";
	}


	/**
	 * 
	 * @param fileToCheck file to read
	 * @param messageIfUnreadable receives the error message if the file cannot be read
	 * @return true if the file is readable, false otherwise
	 * @throws IOException
	 */
    protected boolean checkReadable( File fileToCheck, StringBuffer messageIfUnreadable ) throws IOException {
		// The test is to open the file and read one byte; on failure the IOException message plus
		// CRLF is appended to the buffer.
		try {
			FileInputStream sOut = new FileInputStream( fileToCheck );
			sOut.read(); 
			sOut.close();
			return true;
		} catch( IOException ex ) {
			String errorMessage = ex.getMessage() + "\r\n";
			messageIfUnreadable.append( errorMessage );
			return false;
		}
	}
	
    /**
     * Appends additional data to the specified StringBuffer. It is called before the help
     * text is written; a subclass may override it.
     * @param data buffer to append to
     */
    protected void appendStatus( StringBuffer data ) {
    }
    
	protected void writeThreadDump( OutputStream out ) throws IOException {
		String theDump = ThreadDumper.getThreadDump();
		out.write(theDump.getBytes());
		out.flush();

	}
	
	
	/**
	 * Reuses writeThreadDump with a file stream, so the dump goes to a temporary file and the
	 * client receives only its path.
	 */
	protected void saveThreadDump( final OutputStream out ) throws IOException {

		File tFile = TempFiles.getInstance().createTempFile("TDump");
		FileOutputStream fOut = new FileOutputStream( tFile );
		writeThreadDump( fOut );
		fOut.close();
		String message = "Thread dump saved to: " + tFile.getAbsolutePath();
		out.write(message.getBytes());
		out.flush();
	}

	/**
	 * Print help to the specified OutputStream. Assumes that NL is \r\n
	 * @param out stream to write the help to
	 */
	protected void printHelp(  OutputStream out ) {
		StringBuffer data = new StringBuffer(512);
		String NL = "\r\n";

		// Subclass text is placed before the command list.
		appendStatus( data );

		data.append( "status -       Displays status of the server" ).append( NL );
		data.append( "gc -           Run garbage collector" ).append( NL );
		data.append( "cr -           Display information about crawlers" ).append( NL );
		data.append( "killc -        Terminate all crawlers" ).append( NL );
		data.append( "terminate -    Terminate server" ).append( NL );
		data.append( "runtasks -     Run scheduled tasks" ).append( NL );
		data.append( "loop -         Display processes stuck in loop" ).append( NL );
		data.append( "quit -         Exit this client" ).append( NL );
		data.append( "h -            Display help" ).append( NL );

		try {
			out.write( data.toString().getBytes() );
			out.flush();
		} catch( IOException ex ) {
			LoggingFW.log(40000, this, "Unable to write help data to status client. " + ex.getMessage());
		}
	}

	protected void processCommands( BufferedReader in, OutputStream out ) {

		// Status is printed once on connect, before the first prompt.
		printStatus( out );
		String command;
		String lastCommand = "";
		try {
			while( !closed ) {

				String prompt = "\r\nEnter command or h for help>";
				out.write(prompt.getBytes());
				out.flush();
				// readLine returns null at end of stream, which happens when the client
				// disconnects.
				command = in.readLine();
				if( command == null ) {
					closeConnection(in,out);
					return;
				} 

				// A blank line repeats status if the previous command was status; otherwise
				// getDefaultCommand chooses the command.
				if( command.trim().length() == 0 ) {
					if( lastCommand.equals("status"))
						command = "status";
					else
						command = getDefaultCommand(lastCommand);
				}

				// The resolved command is stored, not the blank line, so repeated blank lines
				// after status keep printing status.
				lastCommand = command;
				if( command.equals("status") ) {
					printStatus( out );
				} else if (command.equals("quit")) {
					closeConnection(in,out);
					return;
				} else if( command.equals("tdump") ) {
					// The dump is written to the client, and then the connection is closed.
					writeThreadDump( out );
					closeConnection(in,out);
					return;
				} else if( command.equals("gc") ) {
					runGc( out );
				} else if( command.equals("terminate") ) {
					terminateServer( out );
				} else if( command.equals("h") ) {
					printHelp( out );
				} else {
					// An unknown command goes to the subclass hook first; the invalid-command
					// message is sent only if the hook returns false.
					if( !handleCustomCommand( command, in, out ) ) {
						out.write( ( command + " is an invalid command\r\n").getBytes());
						out.flush();
					}
				}
			} // end of while loop

		} catch( IOException ex) {
			// Only IOException closes the connection here; other exceptions propagate to
			// handleClient.
			closeConnection(in,out);
		}
	}

	/**
	 * Override this method to handle custom commands. 
	 * @param command the command entered by the client
	 * @return true if the custom command was handled, and false if the custom command was not handled.
	 */
	protected boolean handleCustomCommand( String command, BufferedReader in, OutputStream out ) throws IOException {
		return false;
	}

	protected void runGc( OutputStream out ) {
		String before = "--------- BEFORE ----------\r\n";
		String after = "--------- AFTER -----------\r\n";

		try {
			out.write( before.getBytes() );
			printStatus( out );
			// The collection requests run between two status snapshots, so the client can compare
			// memory before and after.
			System.gc();
			System.gc();
			System.gc();

			out.write( after.getBytes() );
			printStatus( out );
		} catch( IOException ex ) {
		}
	}

	protected void handleClient() {
		BufferedReader in ;
		BufferedOutputStream out;
		
		try {
			in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
			// Output is buffered in 255-byte chunks, so text reaches the client only when a
			// handler flushes or the buffer fills.
			out = new BufferedOutputStream( socket.getOutputStream(), 255  );
		} catch( IOException ex ) {
			LoggingFW.log(40000, this, "Unable to create reader/writer for incoming email. " + ex.getMessage()) ;
			// With both streams null, only the socket is closed.
			closeConnection((BufferedReader) null,(OutputStream) null);
			return; // Could not create reader/writer
		}

		try {
			processCommands(in, out);
		} catch( Exception ex ) {
			// Exceptions that processCommands does not catch, such as runtime errors, are logged
			// here, and the client's thread then ends.
			LoggingFW.log(40000, this, ex.getMessage(), ex );
		}
	}

	@Override
	public void handle() {
		// Each client runs on its own new thread, so handle returns to its caller at once.
		Runnable r = new Runnable() {
			public void run() {
				handleClient();
			}
		};	
		new Thread( r ).start();
	}

	protected void terminateServer( OutputStream out ) {
		// The JVM can be stopped only from an address that HostInfo.isLocalIP accepts; any other
		// client gets a refusal message.
		if( !HostInfo.isLocalIP(getRemoteAddress()) ){
			String temp = "You cannot run this command from machine other than localhost.";
			try {
				out.write(temp.getBytes());
				out.flush();
			} catch( IOException ex ) {
				LoggingFW.log(40000, this, "Unable to write to status client. " + ex.getMessage());
			}
			return;
		}
		LoggingFW.log(20000, this, "Received a termination request from " + socket.getRemoteSocketAddress() );
		// Exits the whole JVM with status 0, which ends every thread, not just this client's.
		System.exit( 0 );
	}
	
}
