package app.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientException;

import app.config.XmlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base class for various backup managers. Derived classes supply the folder
 * to back up and the filter that decides which files get archived.
 */
public abstract class BackupManager {

	/**
	 * Subclasses supply the folder to archive. The archives folder is created inside it.
	 */
	protected abstract File getConfigFolder();
	/**
	 * Decides which files go into the zip. It is applied to the folder that also contains the
	 * archives subfolder.
	 */
	protected abstract FilenameFilter getArchiveFilter();
	
	/**
	 * Method that runs the backup. This method can be invoked periodically to
	 * save a config.
	 */
	public void runBackup() {

		// Every failure is logged and swallowed, so a periodic caller is never interrupted.
		try {	
			
			final File configFolder = getConfigFolder();
			final File archivesFolder = getArchivesFolder();
	
			// The archive is named from CommonUtils.currentDayName(). An existing archive with
			// that name is replaced only once it is more than 24 hours old.
			File archiveZip = new File( archivesFolder, CommonUtils.currentDayName() + ".zip");
			if ( !isBackupDue(archiveZip)){
				return;
			}

			// File was either not found or it is time to create it. So, go ahead.
			try {
				ZipArchiver.zipFolderFiltered( configFolder.getAbsolutePath(), archiveZip.getAbsolutePath(), getArchiveFilter());
				
			} catch (Exception e) {
				LoggingFW.log( 40000, this, 
						"Unable to backup config folder. " + e.getMessage());
			}

		} catch ( Throwable e ){
			LoggingFW.log( 40000, this, 
					"Unable to create backup of the config folder due to " + 
				e.getClass().getName() + " exception. Error: " + e.getMessage());
		}
	}

	/** 
	 * Given the path to a file, returns the path that should be used. e.g. Suppose
	 * the file name is SLA.xml, it will return SLA-2016-01-01 09_00_00.xml
	 **/
	protected String buildBackupName( String original ){
		
		String stripped = CommonUtils.removeExtension( original );
		String extension = CommonUtils.getExtension( original, false );

		String extraName = CommonUtils.formatTimestamp(System.currentTimeMillis(), true );
		// Colons in the timestamp become underscores because they are not allowed in Windows file
		// names.
		extraName = extraName.replace(':', '_');

		return new StringBuilder().append( stripped )
				.append( "-")
				.append( extraName )               
				.append( extension )
				.toString();		
	}

	/**
	 * Returns the folder where the the archives will be created. If the folder doesn't
	 * exist, it will be created.
	 * @return Archive folder
	 */
	protected File getArchivesFolder() {
		
		File rv = new File( getConfigFolder(), "archives");			
		if ( !rv.exists() ){ 
			rv.mkdirs();
		}
		
		return rv;
	}
	
	/**
	 * Checks if the file was last backed up at least 1 day ago, or if the file doesn't exist. 
	 * @return True, if the file was last backed up at least 1 day ago, or if the file doesn't exist. False otherwise.
	 */
	private boolean isBackupDue(File archiveZip) {
			
		// If file was not found, then we need to proceed with the backup
		if ( !archiveZip.exists() ){
			return true;
		}
		
		// If file is older than a day, return true
		long aDayAgo = System.currentTimeMillis() - 86400000L;
		// 86,400,000 ms is 24 hours. An archive modified more recently than that blocks a new
		// backup.
		if ( archiveZip.lastModified() < aDayAgo ){
			return true;
		}

		// Otherwise, the backup was done in the last 24 hrs
		return false;
	}

	/**
	 * Extracts the named file from a ZIP archive into the config folder.
	 * @param zippedArchive Archive to extract from
	 * @return True, if the file was extracted (and, if requested, parsed as XML). False otherwise.
	 */
	protected boolean restoreFromArchive( File zippedArchive, String fileName, boolean checkXml ){
		
		// Fetch the file
		try {
			// Only the named entry is extracted. Any count other than exactly 1 counts as a
			// failure for this archive.
			int count = ZipArchiver.extractNamed( zippedArchive.getAbsolutePath(), getConfigFolder().getAbsolutePath(), fileName );
			if ( count != 1 ){
				return false;
			}
			
			// Verify the integrity of the file. e.g. If it was an XML file, see if the file can be parsed. If not, don't declare
			// it as successful restoration.
			if ( checkXml ){

				InputStream is = null;
				File candidate = new File ( getConfigFolder(), fileName );
				try {
					is = new FileInputStream( candidate );
					XmlConfig xReader = new XmlConfig(is);
					if ( xReader.isLoaded()){
						LoggingFW.log( 20000, this, "Successfully restored " + fileName + " from " + zippedArchive.getName());
						return true;
					} 
					LoggingFW.log( 20000, this, "Wanted to restore " + fileName + " from " + zippedArchive.getName() + " but that appears corrupted.");
					// The stream is closed before the delete, since an open stream can stop the
					// delete on some platforms. The second close in finally is harmless.
					is.close();
					// An unparsable file is removed so the caller can try an older archive. When
					// an exception is thrown instead, the extracted file is left in place.
					candidate.delete();
					return false;
					
				} catch ( FileNotFoundException e ){
					LoggingFW.log( 20000, this, "Wanted to restore " + fileName + " from " + zippedArchive.getName() + " but was not found.");
					return false;
					
				} catch ( Throwable e ){
					
					LoggingFW.log( 20000, this, "Wanted to restore " + fileName + " from " + zippedArchive.getName() + " but that appears corrupted due to " + e.getClass().getName() + ": " + e.getMessage());
					return false;
					
				} finally {

					if ( is != null ){
						try { is.close(); } catch ( IOException e ){;} 
					}

				}
				
			} else {	
				LoggingFW.log( 20000, this, "Successfully restored " + fileName + " from " + zippedArchive.getName());
				return true;
			}
				
		} catch ( ClientException e ) {
			// A failed extraction only rules out this archive, and restoreFile moves on to the
			// next one.
			LoggingFW.log( 30000, this, "Unable to extract " + fileName + " from " + zippedArchive.getName() + ". Error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Fetches a file from the archives and restores the file in the configuration folder. Returns 
	 * false if the file could not be restored from any of the archives, for whatever reason.
	 * @param fileName Name of the file in the configuration folder
	 * @param checkXml True to verify that the restored file can be parsed as XML
	 * @return True, if the file was restored
	 */
	public boolean restoreFile( String fileName, boolean checkXml ){
		
		ExtensionFileFilter filter = new ExtensionFileFilter(".zip" );
		File[] availableFiles = getArchivesFolder().listFiles(filter);
		
		// Sort on last modified stamp, newest first
		Arrays.sort( availableFiles, new Comparator(){

			@Override
			public int compare(Object o1, Object o2) {
				return compareFiles( (File) o1, (File) o2);
			}

			// The newest archive comes first, so the most recent archive holding a usable copy
			// wins.
			private int compareFiles( File o1, File o2) {		
				return Long.compare ( o2.lastModified(), o1.lastModified());
			}} );
		
		File candidateFile = new File( getConfigFolder(), fileName ); 
		if ( candidateFile.exists() ){
			
			// The current file is renamed with a timestamp before anything is extracted. If no
			// archive succeeds, only that renamed copy remains.
			File backupFile = new File( getConfigFolder(), buildBackupName( fileName ));
			if ( !candidateFile.renameTo( backupFile ) ){	
				LoggingFW.log( 40000, this, "Wanted to restore " + fileName + " but could not create a backup" );
				return false;
			}
		}
		
		// There may be multiple archives. So, loop thru all of them
		for ( File aFile : availableFiles ){
			// The loop stops at the first archive that yields the file. Any corrupted copy found
			// earlier has already been deleted.
			if ( restoreFromArchive( aFile, fileName, checkXml )){
				return true;
			}
		}
		return false;
	}
}
