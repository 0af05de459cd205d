package app.util;

import com.velronia.commons.util.logging.LoggingFW;

import com.velronia.syncrify.client.CacheCapacityException;
import com.velronia.syncrify.client.ClientException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Generic zip archiver that can zip files. 
 */
public class ZipArchiver {

	private boolean deleteAfterArchive	= false;
	/**
	 * These files are deleted in finish, only after the archive has been renamed into place.
	 */
	private List<File> filesToDelete	= new ArrayList<File>();
	/**
	 * When above 0, only the last tailLimit bytes of each file are archived.
	 */
	private long tailLimit				= 0;
	/**
	 * Writes to tempPath. The target file is only replaced in finish.
	 */
	private ZipOutputStream zipOut;
	private boolean storeRelativePaths	= true;
	private String basePath;
	
	private String tempPath;
	private String targetPath;

	private int compressionMethod;


	/**
	 * Creates parent paths in the target path for the given zip entry name.
	 * 
	 * @param zippedSnapshotOfFile Entry name in the zip file, e.g. "webapps/WebEvent/"
	 * @param targetPath Target path under which the folders are created
	 */
	protected static void createParentDirs( String zippedSnapshotOfFile, String targetPath ) throws IOException {

		if ( zippedSnapshotOfFile == null ){
			return;
		}
		
		zippedSnapshotOfFile = CommonUtils.replaceFirst( zippedSnapshotOfFile, "\\", "/", true );

		// Parse incoming entry up to individual paths
		StringTokenizer st	= new StringTokenizer( zippedSnapshotOfFile, "/" );
		// "a/b/c.txt" gives 3 tokens and 2 levels, so "a/b/" is created. "webapps/WebEvent/" keeps
		// both levels. Empty tokens, such as from a leading "/", are not counted.
		int levels 			= st.countTokens();
		if ( ! zippedSnapshotOfFile.endsWith( "/" ) ){
			levels--; // If the string ends with / then no need to subtract by a level
		}

		StringBuffer directory = new StringBuffer();
		for ( int i = 0; i < levels; i++ ){
			directory.append( st.nextToken() + "/" );
		}

		// Create a tree of folders in the target folder
		File newDir = new File( targetPath + directory.toString() );
		newDir.mkdirs();
	}

	/**
	 * Zips the file identified by originalFile and writes the zipped stream in zippedFile.
	 * Both files must be full, absolute path.
	 * 
	 * @param originalFile Original full path of the file
	 * @param zippedFile Path of the zipped file. The zippedFile will be the stored file name of the original file. Will contain only one file, and no path names
	 * @throws ClientException
	 * @throws IOException
	 */
	public static void zipFile( File originalFile, File zippedFile ) throws ClientException, IOException {

		ZipArchiver zipper = new ZipArchiver( zippedFile.getAbsolutePath(), true );
		// Stores the entry under the file name alone, with no folders.
		zipper.setStoreRelativePaths( false );
		zipper.addFile( originalFile.getAbsolutePath() );
		zipper.finish();
	}

	/**
	 * Checks the file name to see if it is valid for unzipping. The file name is checked for any relative
	 * paths that might done using ../ or / or \ depending on OS. An attacker might try to overwrite 
	 * any existing file on the file system using the zip file. 
	 */
	private static void validateEntryName( String fName ) throws ClientException{
		
		if ( fName == null ) return;
		// Any property value other than "true" turns this check off.
		if ( System.getProperty( "check.tricky.filenames.b4.unzipping", "true" ).equals( "true" )){
			if ( fName.indexOf( "../" ) >= 0 || fName.indexOf( "..\\" ) >= 0 || fName.startsWith( "/" ) || fName.startsWith( "\\" )){
				throw new ClientException( "Invalid/tricky file name encountered when trying to extract a zipped file. " + fName );
			}
		}
	}

	/**
	 * Extract a file from within the zip file (e.g., x.zip) into a target folder (e.g. someDirectory)
	 * @param zippedFileName The path of a zip file (e.g., c:/x.zip)
	 * @param targetFolderName Path to a folder into which the zip file's contents will be written to (e.g. c:/someDirectory)
	 * @throws ClientException
	 */
	public static int extractAll( String zippedFileName, String targetFolderName ) throws ClientException {
		return  extractNamed( zippedFileName, targetFolderName, (String) null );
	}


	/**
	 * Extract a named file within the zip file (e.g., x.zip) into a target folder (e.g. someDirectory). If no name is provided then it will
	 * extract all.
	 * @param zippedFileName The path of a zip file (e.g., c:/x.zip)
	 * @param targetFolderName Path to a folder into which the zip file's contents will be written to (e.g. c:/someDirectory)
	 * @param fileNameToExtract Name of a file (name only) which needs to be extracted from the zip file and then written out to the target folder
	 * @throws ClientException
	 */
	public static int extractNamed( String zippedFileName, String targetFolderName, String fileNameToExtract ) throws ClientException {
		return extractFiles( zippedFileName, targetFolderName, fileNameToExtract, null );
	}


	/**
	 * Extract a named file within the zip file (e.g., x.zip) into a target folder. If no name is provided then it will
	 * extract all.
	 * 
	 * @param zippedFileName The path of a zip file (e.g., c:/x.zip)
	 * @param targetFolderName Path to a folder into which the zip file's contents will be written to (e.g. c:/someDirectory)
	 * @param fileNameToExtract Name of a file (name only) which needs to be extracted from the zip file and then written out to the target folder
	 * @param extractedFileNames Optional list. Can be passed if the caller expects to know the name of the extracted files. Put the files 
	 * 		  in the list for each file extracted from the zipped stream. 
	 * @throws ClientException
	 */
	public static int extractFiles( String zippedFileName, String targetFolderName, String fileNameToExtract, List<String> extractedFileNames ) throws ClientException {

		int filesCount = 0;

		// Adds a separator so entry names can be appended directly.
		if ( targetFolderName != null && targetFolderName.length() > 0 ){
			if ( ! targetFolderName.endsWith( "/" ) && ! targetFolderName.endsWith( "\\" ) ){
				targetFolderName += CommonUtils.fileSeparator;
			}
		}

		FileInputStream fis 		= null;
		ZipInputStream sourceZipStream	= null;
		FileOutputStream fos 		= null;
		ZipEntry e 				= null;		
		String entryName 		= null;

		try {
			fis 					= new FileInputStream( zippedFileName );
			sourceZipStream 			= new ZipInputStream( fis ); 
			while ( (e = sourceZipStream.getNextEntry()) != null ){
				
				entryName	= e.getName();
				// A null entry name ends the whole extraction and returns 0, even if files were
				// already written.
				if ( entryName == null ){
					return 0;
				}

				// Every entry is checked before the name filter, so one rejected name aborts the
				// extraction even when a different file was requested.
				validateEntryName( entryName );
				
				// Matches only the last path part, ignoring case. Every matching entry is
				// extracted to its own path.
				if ( fileNameToExtract != null ){
					File f = new File( entryName );
					if ( ! f.getName().equalsIgnoreCase( fileNameToExtract )){
						continue;
					}
				}

				// Runs for directory entries too, so empty folders are recreated.
				createParentDirs( entryName, targetFolderName );
				
				/* 
				 * Only write out actual files. Directory entries are skipped.  
				 */
				if ( ! entryName.endsWith( "/" )) {

					String targetFileName	= targetFolderName + entryName;
					// An existing file at this path is overwritten.
					fos 					= new FileOutputStream( targetFileName );

					BufferedOutputStream targetStream 	= new BufferedOutputStream( fos, 2048 ); 
					byte data[] = new byte[ 2048 ];
					
					int byteCount;

					// read returns -1 at the end of the current entry, not of the whole archive.
					while ( (byteCount = sourceZipStream.read( data, 0, 2048 )) != -1 ){
						targetStream.write( data, 0, byteCount );
					}

					targetStream.flush();
					// Closing the buffer also closes fos.
					targetStream.close();
					
					if ( extractedFileNames != null ){
						extractedFileNames.add( targetFileName );
					}
					filesCount++;
				}
			}

		} catch ( IOException io ){			
			// A ClientException from validateEntryName is not caught here and propagates
			// unchanged.
			throw new ClientException( io.getMessage(), io );
		}
		finally {

			// Closing the zip stream also closes fis.
			try {
				if ( sourceZipStream != null ){
					sourceZipStream.close();
				}
			} catch (IOException io){}
		}

		return filesCount;
	}

	/**
	 * Extracts the named file from the zipped stream directly into the provided output stream. 
	* 
	* @param zippedInput Stream to a zip file that contains one or more files (directories will be ignored)
	* @param output Where all the uncompressed output will be written. It is closed after writing 
	* @param fileNameToExtract Name of the file without path that needs to be extracted from the zippedInput
	* @return the number of files extracted
	* @throws ClientException
	*/
	public static int extractStream( InputStream zippedInput, OutputStream output, String fileNameToExtract ) throws ClientException {

		int filesCount 			= 0;

		// Unlike extractFiles, this method requires a name.
		if ( fileNameToExtract == null || fileNameToExtract.trim().length() == 0 ){
			throw new ClientException( "File name to extract is null. You must provide a file name" );
		}
		
		ZipEntry e 				= null;
		String entryName 		= null;

		try {
			ZipInputStream sourceZipStream 			= new ZipInputStream( zippedInput );
			
			while ( (e = sourceZipStream.getNextEntry()) != null ){

				entryName	= e.getName();
				if ( entryName == null ){
					return 0;
				}

				File f = new File( entryName );
				if ( ! f.getName().equalsIgnoreCase( fileNameToExtract )){
					continue;
				}
					
				/* 
				 * Will not recurse the zipped stream for directories. Only dealing with files
				 */
				if ( ! entryName.endsWith( "/" )) {

					// Closing this buffer closes output, so output is closed after the first
					// matching file.
					BufferedOutputStream targetStream 	= new BufferedOutputStream( output, 2048 ); 
					byte data[] = new byte[ 2048 ];
					int byteCount;

					while ( (byteCount = sourceZipStream.read( data, 0, 2048 )) != -1 ){
						targetStream.write( data, 0, byteCount );
					}

					targetStream.flush();
					targetStream.close();
					
					filesCount++;
				}
			}

			// This also closes the caller's zippedInput, but only when no exception occurs.
			sourceZipStream.close();

		} catch ( IOException io ){			
			throw new ClientException( io.getMessage(), io );
		}

		return filesCount;
	}
			
	/**
	 * Writes out all files under a path into a single zipped file. 
	 * @param sourceFolder Path to the folder/directory that will be zipped
	 * @param targetFileName Resulting zip file name
	 * @throws ClientException
	 * @throws IOException
	 */
	public static void zipFolder( String sourceFolder, String targetFileName ) throws ClientException, IOException, CacheCapacityException {
				
		// Accepts every other name, including hidden files.
		FilenameFilter aFilter = new FilenameFilter(){
			public boolean accept( File dir, String name ){
				if ( name != null && ( name.equals( "." ) || name.equals( ".." ))){
					return false;
				}
				
				return true;
			}
		};
				
		zipFolderFiltered( sourceFolder, targetFileName, aFilter );
	}
	
	/**
	 * Writes out all files under a path into a single zipped file. 
	 * @param sourceFolder Path to the folder/directory that will be zipped
	 * @param targetFileName Resulting zip file name
	 * @param aFilter Optional file name filter to exclude or accept specific file names. 
	 * @return Total number of files written into the zip file
	 * @throws ClientException
	 * @throws IOException
	 */
	public static int zipFolderFiltered( String sourceFolder, String targetFileName, FilenameFilter aFilter ) throws ClientException, IOException, CacheCapacityException{		
		return zipFolderTracked( sourceFolder, targetFileName, aFilter, null );
	}
	
	/**
	 * Writes out all files under a path into a single zipped file. 
	 * 
	 * @param sourceFolder Path to the folder/directory that will be zipped
	 * @param targetFileName Resulting zip file name
	 * @param aFilter Optional file name filter to exclude or accept specific file names. 
	 * @param addedFiles Optional list that receives the files added to the zip file. 
	 * @return Total number of files written into the zip file
	 * @throws ClientException
	 * @throws IOException
	 */
	public static int zipFolderTracked( String sourceFolder, String targetFileName, FilenameFilter aFilter, List<File> addedFiles ) throws ClientException, IOException, CacheCapacityException {

		ZipArchiver zipper = new ZipArchiver( targetFileName, true );
		zipper.setDeleteAfterArchive( false );
		zipper.setStoreRelativePaths( true );
		// Makes entry names relative to sourceFolder.
		zipper.setBasePath( sourceFolder );

		// Add all files in the source dir to ZIP container
		int totalFiles = zipper.addDirectory( sourceFolder, aFilter, addedFiles );

		// Finish the zip container
		zipper.finish();
		
		return totalFiles;
	}

	/**
	 * Instantiate a new archiver instance to be archiving files to specified target archive file
	 */
	public ZipArchiver( String fName, boolean compress ) throws ClientException {

		targetPath 	= fName;
		// For example, "out.zip" is built in "out.zip.tmp" until finish.
		tempPath	= targetPath + ".tmp";

		if ( compress ){
			compressionMethod = ZipEntry.DEFLATED;
		}
		else{
			compressionMethod = ZipEntry.STORED;
		}

		try {
			String vmSpec = System.getProperty( "java.specification.version" );

			// The constructor taking a Charset is not available on these older JVMs
			if ( vmSpec.equals( "1.6" ) || vmSpec.equals( "1.5" ) || vmSpec.equals( "1.4" ) || vmSpec.equals( "1.3" )){
				zipOut = new ZipOutputStream(new FileOutputStream( tempPath ));
			}
			else {				
				zipOut = new ZipOutputStream(new FileOutputStream( tempPath), Charset.forName( "UTF-8" ));
			}

			// The level only affects DEFLATED entries.
			zipOut.setLevel( Deflater.BEST_COMPRESSION);

		} catch (FileNotFoundException e) {
			throw new ClientException( e.getMessage(), e );
		}
	}

	/**
	 * Adds a single file to the archive.
	 * 
	 * @param fileName File name to add to the archive
	 * @return True if the file had successfully been added and false otherwise
	 */
	public boolean addFile( String fileName ) throws IOException {

		File input = new File( fileName );
		LoggingFW.log( 10000, "Zipper", "Adding " + input.getPath());

		// Create ZIP entry and add it to the output stream	
		ZipEntry anEntry = null;
		if ( storeRelativePaths ){
			String path = input.getPath();
			if ( basePath != null && basePath.length() > 0 ){
				// Only the length of basePath is used, so fileName must start with it. For
				// "/data/src/" and "/data/src/a/b.txt" the entry is "a/b.txt". An empty basePath
				// strips nothing.
				path = path.substring( basePath.length(), path.length());
			}

			// Zip entry names use forward slashes.
			path = path.replace('\\', '/');
			anEntry = new ZipEntry( path );			
		}
		else {
			anEntry = new ZipEntry( input.getName());
		}

		if ( input.exists()){

			// Set compression method
			anEntry.setMethod( compressionMethod );
			// STORED entries need size, compressed size and CRC before putNextEntry, or
			// ZipOutputStream throws.
			if ( compressionMethod == ZipEntry.STORED ){
				setStoredSizeAndCrc( input, anEntry );
			}

			zipOut.putNextEntry( anEntry );

			// Copy input stream bytes to output stream
			writeFile( input, zipOut );

			zipOut.flush();
			zipOut.closeEntry();

			if ( deleteAfterArchive ){
				filesToDelete.add( input );
			}
			return true;
		}
		else {
			// A missing file is only logged and is not counted.
			LoggingFW.log( 30000, this, "Input file " + fileName + " not found" );
			return false;
		}
	}

	/**
	 * Archives all files in the directory specified independent of the depth.
	 * @param directoryName Path of the directory that will be archived (recursively)
	 * @return Total files in the folder that were archived
	 * @throws IOException
	 * @throws CacheCapacityException
	 */
	public int addDirectory(  String directoryName, FilenameFilter aFilter, List<File> addedFiles ) throws CacheCapacityException, IOException{

		if ( aFilter == null ){
			aFilter = new FilenameFilter(){
				public boolean accept( File dir, String name){
					return true;
				}
			};
		}

		File directory = new File( directoryName );
		if ( directory.exists() == false ){
			throw new CacheCapacityException( "Directory " + directoryName + " is invalid" );
		}

		if ( directory.isDirectory() == false ){
			throw new CacheCapacityException( directoryName + " must be a directory, not a file" );
		}

		// The filter also applies to folders, so a rejected folder is skipped with everything
		// inside it.
		File[] files = directory.listFiles( aFilter );
		if ( files == null ){
			throw new IOException( "Could not list files in " + directoryName );
		}

		int totalFilesAdded = 0;

		for ( int i = 0; i < files.length; i++ ){

			try {
				if ( files[i].isDirectory()){

					// Take a recursive dive in since it is a directory
					totalFilesAdded += addDirectory( files[i].getPath(), aFilter, addedFiles );
				}
				else {

					// A file that fails is logged below and skipped, so it is not counted.
					if ( addFile( directory.getPath()+ CommonUtils.fileSeparator + files[i].getName())){
						totalFilesAdded++;
						if ( addedFiles != null ){
							addedFiles.add( files[i] );
						}
					}

				}
			}
			catch ( IOException io ){
				LoggingFW.log( 30000, this, "Could not add " + files[i] + ". " + io.getMessage()); 
			}
		}

		return totalFilesAdded;
	}

	/**
	 * Finishes any final work to write out the archive. 
	 */
	public void finish() throws ClientException {

		try {
			// The temp archive is complete before the target is touched.
			zipOut.finish();
			zipOut.close();

			// Delete the target archive if it already exists
			File originalFile = new File( targetPath );
			// renameTo does not replace an existing file on every platform, so the target is
			// removed first.
			if ( originalFile.exists()){
				if ( ! originalFile.delete()){
					throw new ClientException( "Could not overwrite " + targetPath );
				}
			}

			// Rename the temp archive file with desired name
			File tmpFile = new File( tempPath );
			if ( ! tmpFile.renameTo( originalFile )){
				throw new ClientException( "Could not overwrite " + targetPath + ". Failed to write tmp file to original");
			}

			// Delete all the files that were instructed to delete after archiving	
			for ( int i = 0; i < filesToDelete.size(); i++ ){
				File aFile = filesToDelete.get( i );
				if ( ! aFile.delete()){
					LoggingFW.log( 30000, this, "Unable to delete " + aFile.getAbsolutePath() + " after archiving it");
				}				
			}

		} catch (IOException e) {
			throw new ClientException( e.getMessage(), e);
		}

	}

	/**
	 * Control whether files must be deleted after archiving them. Default value is false
	 * @param newValue If set to true, files added to the archive will be deleted
	 */
	public void setDeleteAfterArchive( boolean newValue ){
		deleteAfterArchive = newValue;
	}

	/**
	 * If set to true then we shall maintain relative paths of folders/files while adding them to the zip.
	 */
	public void setStoreRelativePaths( boolean newValue ){
		storeRelativePaths = newValue;
	}

	/**
	 * Supply archive manager the actual physical path up to which we shall be archiving stuff
	 * @param startingFolderPath Path to the folder which if provided will be considered as the source folder/directory. 
	 */
	public void setBasePath( String startingFolderPath){
		if ( startingFolderPath.length() > 0 ){
			if ( ! startingFolderPath.endsWith( "/" ) && ! startingFolderPath.endsWith( "\\" ) ){
				startingFolderPath += CommonUtils.fileSeparator;
			}
		}

		basePath = startingFolderPath;
	}

	/**
	 * Sets size and CRC on an uncompressed entry from the bytes that writeFile will write.
	 */
	private void setStoredSizeAndCrc( File input, ZipEntry anEntry ) throws IOException {
		CRC32 crc = new CRC32();
		long size = 0;
		long fileSize = input.length();
		InputStream in = new BufferedInputStream( new FileInputStream( input ) );
		try {
			// Must skip exactly as writeFile does so the CRC and size match the written bytes.
			// With tailLimit 100 and a 1000-byte file, 900 are skipped and 100 are counted.
			if ( tailLimit > 0 && fileSize > tailLimit ){
				in.skip( fileSize - tailLimit);
			}
			byte[] buffer = new byte[1024];
			int got = 0;
			while ( (got = in.read( buffer, 0, buffer.length )) > 0 ){
				crc.update( buffer, 0, got );
				size += got;
			}
		}
		finally {
			in.close();
		}
		anEntry.setSize( size );
		// Stored entries are not compressed, so both sizes are equal.
		anEntry.setCompressedSize( size );
		anEntry.setCrc( crc.getValue() );
	}

	/**
	 * Writes bytes from the input file onto the outputstream.
	 * 
	 * @param input File to pick up data from
	 * @param out Output stream where data will be dumped into
	 * @throws IOException
	 */
	private void writeFile( File input, OutputStream out ) throws IOException {		

		long fileSize = input.length();
		InputStream in = new BufferedInputStream( new FileInputStream( input ) );

		// Same tail rule as setStoredSizeAndCrc, which STORED entries depend on.
		if ( tailLimit > 0 && fileSize > tailLimit ){
			in.skip( fileSize - tailLimit);
		}

		try {			
			byte[] buffer = new byte[1024];
			int got = 0;
			while ( (got = in.read( buffer, 0, buffer.length )) > 0 ){
				out.write( buffer, 0, got );
			}
		}
		finally {
			in.close();
			in = null;
		} 
	}
}
