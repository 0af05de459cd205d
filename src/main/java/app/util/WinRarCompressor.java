/*
 * Compresses one file into a .rar archive beside it by running an external rar executable. On
 * Windows the constructor looks for the executable under the Program Files folders, then in a
 * system property, and isAvailable gates every run. compress delegates to executeRar, which
 * records the process exit code in lastExitCode; compress then reads that code to decide whether
 * to delete the original. Exit code 1 is logged but tolerated, while codes above 1 raise
 * ClientException with a readable description.
 */
package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.ClientException;

import java.io.File;

/**
* Encapsulates WinRar to compress files
*/
public class WinRarCompressor  {

	/**
	 * Stays null off Windows or when no executable is found, so isAvailable returns false and
	 * executeRar throws.
	 */
	File winRarPath = null;
	
	/**
	 * Written by executeRar and read by compress straight after the call; each run overwrites it.
	 */
	private int lastExitCode = 0;
	
	public WinRarCompressor(){
		
		if ( OsDetector.isWindows() ){
			locateWinRar();
		}
		
	}
	
	public File compress( File f, boolean deleteOriginal ) throws ClientException {
		
		// For example, C:/logs/a.txt is archived as C:/logs/a.txt.rar in the same folder.
		File output = new File( f.getParentFile(), f.getName() + ".rar" );
		String stdout = executeRar( f, output ); 
		// The original is deleted only on exit code 0; on warning code 1 the archive is still
		// returned but the original is kept.
		if ( deleteOriginal && lastExitCode == 0 ){
			f.delete();
		}
		
		LoggingFW.log( 10000, "WinRAR", stdout );
		
		return output;
	}
	
	/**
	* Execute winrar 
	* @param deleteFrom Full path to the input file that will be compressed
	* @param dest Output file name that will contain the archive
	*/
	public String executeRar( File deleteFrom, File dest ) throws ClientException{
		
		if ( ! isAvailable() ){
			throw new ClientException( "WinRar not found" );
		}
		
		/*
		0 -	Successful operation
		1 - Warning. Non fatal error(s) occurred.
		*/
		if ( dest.exists() ){
			// Deleted first so the add command starts a new archive instead of updating an old
			// one.
			dest.delete();
		}
		
		ProcessRunner processRunner = new ProcessRunner();
		
		String[] pathWithParams = { winRarPath.getAbsolutePath(), "a", dest.getAbsolutePath(), deleteFrom.getAbsolutePath() };
		StringBuffer stdoutString = new StringBuffer();
		StringBuffer stderrString = new StringBuffer();
		
		int retCode = processRunner.runCommand( pathWithParams, stdoutString, stderrString, 0 );
		lastExitCode = retCode;

		if ( retCode == 0 ){
			return stdoutString.toString();
		}
		
		LoggingFW.log( 30000, this, "Unable to compress file using RAR. Exit code: " + retCode + ". Message: " + stdoutString.toString() + ". " + stderrString.toString());
		
		// Code 1 skips this and returns the output as if it had succeeded.
		if ( retCode > 1 ){
			throw new ClientException( "Error using WinRar. Exit code: " + retCode + " - " + describeExitCode( retCode ));
		}
		
		return stdoutString.toString();
	}
	
	/**
	* Returns a simple human readable string given the WinRAR exit code.
	*/
	public String describeExitCode( int code ){
		
		if ( code == 1 ){
			return "Warning. Non fatal error(s) occurred.";
		}
		else if ( code == 2 ){
			return "A fatal error occurred." ;
		}
		else if ( code == 3 ){
			return "Invalid checksum. Data is damaged";
		}
		else if ( code == 4 ){
			return "Attempt to modify a locked archive";
		}
		else if ( code == 5 ){
			return "Write error.";
		}
		else if ( code == 6 ){
			return "File open error.";
		}
		else if ( code == 7 ){
			return "Wrong command line option.";
		}
		else if ( code == 8 ){
			return "Not enough memory.";
		}
		else if ( code == 9 ){
			return "File create error.";
		}
		else if ( code == 10 ){
			return "No files matching the specified mask and options were found.";
		}
		else if ( code == 11 ){
			return "Wrong password";
		}
		else if ( code == 255 ){
			return "User break.";
		}
		
		// Any unlisted code gives an empty string, so the exception message ends with " - ".
		return "";
	}
	
	
	public boolean isAvailable(){
		
		if ( winRarPath != null && winRarPath.exists() ){
			return true;
		}
		
		return false;
	}
	
	void locateWinRar(){
		
		/* 
		 * 1. Detect ProgramFiles or ProgramFiles(x86)
		 */
		File installedLocation = new File( System.getenv( "ProgramFiles" ), "WinRAR\\rar.exe" );
		// If either environment variable is unset, File treats the child path as relative to the
		// working directory.
		File installedLocation2 = new File( System.getenv( "ProgramFiles(x86)" ), "WinRAR\\rar.exe" );
	
		if ( installedLocation.exists() ){
			winRarPath = installedLocation;
		}
		else if ( installedLocation2.exists() ){
			winRarPath = installedLocation2;
		}
		else {

			/*
			 *  2. Unable to locate the installation files in the standard location. Try reading it from a system property. 
			 */
			String rarInstallationPath = System.getProperty( "installation.path.for.winrar" );
			// The property must name the executable file itself, not its folder.
			if ( rarInstallationPath != null && new File( rarInstallationPath ).exists() ){
				winRarPath = new File( rarInstallationPath );
			}
			
		}
	}
}
