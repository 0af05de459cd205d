package app.eventlog;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util.OsDetector;
import app.util.ProcessRunner;
import app.util.CommonUtils;

/**
 * Wrapper class to log events into Windows Event Log.
 * 
 */
public class WindowsEventLogger {

	/**
	 * What will be logged as event source.
	 */
	protected String source = "ExampleApp";

	/**
	 * Windows Log file to utilize - Default: APPLICATION 
	 */
	protected String logName = "APPLICATION";
	
	/**
	 * Reference to the eventcreate.exe on the file system. Value is 
	 * null if eventcreate.exe cannot be located on this machine.
	 */
	protected static File eventCreateFile = null;
	
	/**
	 * Set only by locateEventCreate. It is true whenever OsDetector reports Windows, even if
	 * eventcreate.exe is then not found.
	 */
	protected static boolean available = false;

	static {
		// Runs once when the class loads, so later changes to PATH or windir are not picked up.
		locateEventCreate();
	}
	
	/**
	 * Locates eventcreate.exe if the current OS is a Windows like operating system.
	 * eventcreate.exe is used by this class. If not found, then events are not logged to Windows event log.
	 */
	protected static void locateEventCreate() {
		available = OsDetector.isWindows();
		if( available ) {

			// The PATH lookup comes first. The System32 fallback below is tried only when this
			// returns null.
			eventCreateFile = CommonUtils.findInPath("eventcreate.exe");
			
			// Not found in the path, try the Windows system folder
			if( eventCreateFile == null) {
				String windowsDir = System.getenv().get("windir");
				if(windowsDir != null ) {
					// For example, windir C:\Windows gives C:\Windows\System32\eventcreate.exe.
					String temp = windowsDir + "\\System32\\eventcreate.exe";
					File eventCreateExe = new File( temp ); 
					if(eventCreateExe.exists())
						eventCreateFile = eventCreateExe;

				}
			}

			// Logged once per class load. After that, every writeEvent call returns -2 without
			// logging.
			if(eventCreateFile == null )
				LoggingFW.log(40000, "WindowsEventLogger", "Unable to locate eventcreate.exe on the machine."  );
		}

	}
	
	/**
	 * For this class to work, Windows's eventcreate.exe should be available on the machine
	 * and Windows OS should be detected. 
	 * @return true if this class is supported, false otherwise.
	 * @see #locateEventCreate()
	 */
	public boolean isSupported() {
		return true;
	}
	
	/**
	 * Logs an error event to the event log.
	 * @param eventID ID of the event
	 * @param message description of the event
	 * @return the result of {@link #writeEvent(String, int, String)}
	 */
	public int logError( int eventID, String message) {
		return writeEvent(  "ERROR", eventID, message);
	}

	/**
	 * Creates an event using eventcreate.exe.
	 * 
	 * @param type Event type
	 * @return 1 on success, a negative value otherwise
	 */
	protected int writeEvent(String type, int eventID, String description ) {

		// Not running on Windows
		if( !available ) {
			// Return codes: -1 not Windows, -2 no eventcreate.exe, -4 unsupported, -3 non-zero
			// exit, 1 success. The checks run in this order, so -1 wins over -2.
			return -1;
		}

		// Ensure that we can find "eventcreate" on the machine
		if( eventCreateFile == null ) {
			return -2;
		}

		// If this class is not supported, then don't do anything.
		if( !isSupported() ) {
			return -4;
		}

		// Format of the command line options required to use eventcreate.exe
		final List<String> commands = new ArrayList<String>();
		// Each option and its value are separate elements. The description stays one element even
		// when it contains spaces.
		commands.add( eventCreateFile.getAbsolutePath() );
		commands.add( "/t" );
		commands.add( type ) ;
		commands.add( "/l" );
		commands.add( logName );
		commands.add( "/so" );
		commands.add( source );
		commands.add( "/id" );
		// For example, 1000 becomes "1000".
		commands.add( eventID + "");
		commands.add( "/d" );
		commands.add( description );
		
		final String arr[] = commands.toArray(new String[0]);
		final ProcessRunner spawner = new ProcessRunner();
		final OutputStream sOut = new ByteArrayOutputStream();
		final OutputStream sErr = new ByteArrayOutputStream();
		spawner.setCloseStdin();
		final int exitCode = spawner.runCommand( arr, sOut, sErr, null );
		final String stdout = sOut.toString();
		final String stderr = sErr.toString();
		// Both streams are logged on every call, including successful ones.
		LoggingFW.log(10000, this, "STDOUT: " + stdout + ", STDERR: " + stderr );
		if( exitCode == 0 )
			return 1;
		else {
			LoggingFW.log(30000, this, "eventcreate.exe did not return 0. It returned " + exitCode + ". Stdout: " + stdout + ", Stderr: " + stderr );
			return -3;
		}
	}
	
	/**
	 *  Logs an information message to Windows Event Log. 
	 *  Some of the parameters shown below are those used by "eventcreate.exe".
	 * 
	 * @param eventID Parameter "eventID" = Unique ID of this message.
	 * @param description description of the event
	 * @return the result of {@link #writeEvent(String, int, String)}
	 */
	public int logInformation( int eventID, String description ) {
		return writeEvent( "INFORMATION", eventID, description );
		
	}
	
}
