/*
 * Keeps an in-memory database of file signatures, keyed by MD5 string plus file length, in two
 * maps: signaturesByKey maps each key to the files with that content, and keysByFile maps each
 * file (name and folder) back to its key. addFile and addFolder hash files and pass them to
 * addSignature, which updates both maps and prunes stale entries. findMatches looks the file up in
 * keysByFile first, hashes it only if it is unknown, and returns the other files under the same
 * key. load rebuilds both maps from a UTF-8 text file with one line per key, and save writes them
 * back after keeping the previous file as a .bak. setDatabaseFolder decides where exists, load,
 * save and clear look; save throws if the folder was never set.
 */
package signature;

import com.velronia.syncrify.client.ClientException;
import app.net.ReportListener;

import app.util.Md5Utils;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DefaultSignatureProvider implements SignatureProvider {
   
    /**
     * Name of the database file inside databaseFolder; the system property can override the
     * default.
     */
    protected String          signatureFileName        = System.getProperty("velronia.md5.signature.file.name", "signatureFile.dat");

    protected File            databaseFolder;

    /**
     * Set to true by each addSignature call that changes the maps.
     */
    protected boolean         modified;
    
    /**
     * One key can map to many files, namely every known file with the same digest and length.
     */
    protected Hashtable<FileSigKey, List<FileSigHolder>>   signaturesByKey  = new Hashtable<FileSigKey, List<FileSigHolder>> ();

    /**
     * File property and associated signature
     */
    protected Hashtable<SigHolderBase, FileSigKey>  keysByFile  = new Hashtable<SigHolderBase, FileSigKey>();

    
    @Override
    public int addFile( File theFile ) throws ClientException {
        // Hashes the file with Md5Utils and returns addSignature's result code unchanged.
        String sig = Md5Utils.md5( theFile );
        return addSignature( theFile, sig );
    }

    
    @Override
    public int addSignature( File theFile, String sig ) {
        
        // Paths with the \\?\ prefix are refused: the call logs with a stack trace and returns -1
        // without touching either map.
        if ( isVirtualPath( theFile ) ) {
            LoggingFW.log( 40000, this, "Wanted to add " + theFile + " in SignatureDb but the path is virtual. ", new Throwable() );
            return -1;
        }
        
        // First check if sig exists
        FileSigKey key = new FileSigKey( sig, theFile.length() );
        // The holder records name, folder and the current lastModified, but equality and hashing
        // use only name and folder.
        FileSigHolder holder = new FileSigHolder( theFile );

        // Results: -1=Virtual path 1=Inflated 2=NewEntry
        int result = 2; // assume a brand new entry 

        // Update the one-way Hashtable, i.e. [Signature --> List of Files]
        List<FileSigHolder> keyList = signaturesByKey.get(key);
        
        // Walking the list backward keeps the indices valid while removing. Any holder whose file
        // no longer exists is dropped, and the result becomes 1, even though the new file is still
        // appended.
        if ( keyList != null ) {
            // Remove deleted entries in the old key list, even if the item we're adding is new
            for ( int i = keyList.size() - 1; i >= 0 ; i --  ) {
                FileSigHolder aPrevHolder = keyList.get( i );

                File prevFile = aPrevHolder.getFile();
                if ( prevFile.exists() == false ) {
                    keyList.remove( i );
                    result = 1; // INFLATED
                }
            }

        } else {
            keyList = new ArrayList<FileSigHolder> ();
        }
        
        // Add file to the list for this key
        keyList.add( holder );
        // For a new key this stores the fresh list; for an existing key it stores the same list
        // again.
        signaturesByKey.put( key, keyList );
        
        // Now update the reverse Hashtable, i.e. [File --> Signature]
        FileSigKey previousKey = keysByFile.put( holder.copy(), key );
        // A non-null previousKey means this file was already known. The loop removes from that
        // key's list every entry equal to the new holder by name and folder, except the new holder
        // itself. When the same file is added again with unchanged content, previousKey equals
        // key, so the older duplicate in the same list goes. When the content has changed, the
        // file leaves its old key's list.
        if ( previousKey != null ) {
            // We'll do a clean up
            List<FileSigHolder> prevMd5 = ( List ) signaturesByKey.get(previousKey);

            // Start from the bottom of the list comparing each item with the
            // item we just put in. If there's a match, drop the older entry
            for ( int i = prevMd5.size() - 1; i >= 0 ; i-- ) {
                FileSigHolder aPrevHolder = prevMd5.get( i );
                // The identity check keeps the holder that was just appended when previousKey is
                // the same key.
                if ( aPrevHolder != holder && aPrevHolder.equals( holder ) ) {
                    //
                    // Previous entry found, remove it
                    prevMd5.remove( i );
                }
            }
        }

        LoggingFW.log( 10000, "DefaultSignatureProvider", "Total entries in signatureHash: " + signaturesByKey.size() + ", fileHash: " + keysByFile.size() );
        
        modified = true;
        
        // 2 means a plain new entry, and 1 means stale entries were pruned from this key's list
        // along the way.
        return result;
    }

    
    /**
     * This is a plain string prefix test on the absolute path, so an excluded path "/data/a" also
     * excludes "/data/ab".
     */
    private boolean isExcluded(File theFolder, List<String> excludedPath) {
        if (excludedPath == null || excludedPath.size() == 0 )
            return false;

        for ( String path : excludedPath ) {
            if ( theFolder.getAbsolutePath().startsWith(path)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int addFolder(File theFolder, boolean recursive, FilenameFilter ff, ReportListener viewer, List<String> excludedPaths) throws ClientException {
        
        // An excluded folder adds nothing, and neither does anything beneath it, because recursion
        // starts from here.
        if ( isExcluded( theFolder, excludedPaths ) ) {
            return 0;
        }

        File[] children;
        if ( ff == null ) {
            children = theFolder.listFiles();
        } else {
            children = theFolder.listFiles(ff);
        }

        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is handled like an empty folder.
        if ( children == null || children.length == 0 ) // empty folder
            return 0;
        
        int fileCount = 0;
        for ( File child : children ) {
            // Files added in subfolders are not counted in fileCount, so the returned number
            // covers only this folder's direct files.
            if (child.isDirectory() && recursive ) {
                addFolder( child, recursive, ff, viewer, excludedPaths );
            } else if (child.isFile()){
                FileSigHolder aHolder = new FileSigHolder(child);
                // Files already present in keysByFile are skipped without being hashed again, even
                // if their content has changed since they were added.
                if ( keysByFile.get( aHolder ) == null ) {
                    //.. file record doesn't exist
                    int retVal  = addFile( child );
                    // A positive code (1 or 2) is reported and counted; -1 from a \\?\ path is
                    // reported with an "ERROR - " prefix and is not counted.
                    if ( retVal > 0 ) {
                        // retVal = 1 or 2, inflation (1) or new entry (2)
                        if ( viewer != null ) viewer.report( 1, child.getAbsolutePath(), 0 );
                        fileCount ++;
                    } else {
                        if ( viewer != null ) viewer.report( 1, "ERROR - " + child.getAbsolutePath(), 0 );
                    }
                }
            }
        }
        return fileCount;
    }
    

    private File getSignatureFile() {
        return new File( databaseFolder, signatureFileName );
    }

    
    private boolean isVirtualPath(File aFile) {
        return aFile.getAbsolutePath().startsWith("\\\\?\\");
    }

    private boolean isVirtualPath(String aFilename) {
        return aFilename.startsWith("\\\\?\\");
    }
    
    @Override
    public List<FileSigHolder> findMatches(File aFile, StringBuffer md5Buffer) throws ClientException {

        // Returns null here, not an empty list, so callers must handle both.
        if( isVirtualPath(aFile) ) {
            LoggingFW.log( 30000, this, "A virtual path encounted when trying to match a file. " + aFile.getAbsolutePath(), new Throwable() );
            return null;
        }

        FileSigHolder aHolder = new FileSigHolder( aFile );

        
        // A non-empty buffer passed in by the caller is taken as the file's MD5 and is not
        // recomputed. When the file is hashed here, the digest is appended to the buffer so the
        // caller can reuse it, but only if the caller passed a buffer.
        if ( md5Buffer == null ) {
            md5Buffer     = new StringBuffer();
        }

        // First get the signature
        FileSigKey md5Key = keysByFile.get( aHolder );
        // A known file uses its stored key without any check for changes since it was added.
        if ( md5Key == null ) {
            // new file, not found in database
            if ( !aFile.exists() ) return null;

            if ( md5Buffer.length() == 0 ) md5Buffer.append( Md5Utils.md5(aFile) );
            md5Key = new FileSigKey( md5Buffer.toString(), aFile.length() );
        }

        List<FileSigHolder> files   = signaturesByKey.get( md5Key );
        List<FileSigHolder> results   = new ArrayList<FileSigHolder>();

        if ( files != null ) {
            // At this point, there are files that have the same signature as what we are looking for.
            // Collect all of them except the file itself
            Iterator<FileSigHolder> it = files.iterator();
            while ( it.hasNext() ) {

                FileSigHolder candidateHolder = it.next();
                // The file itself is left out by name-and-folder equality, so only other copies
                // are returned.
                if ( !aHolder.equals( candidateHolder ) ) {
                    results.add(candidateHolder);
                }
            }
        }

        // This branch only logs; both paths return the same list.
        if ( results.size() > 0 && isVirtualPath( results.get(0).getFileName() ) ) {
            LoggingFW.log( 30000, this, "A virtual path encountered in SignatureProvider. Total results: " + results.size()  );
            for ( FileSigHolder holder : results ) {
                LoggingFW.log( 20000, this, "HolderResult: " + holder.getFileName() );
            }
            LoggingFW.log( 20000, this, "Total holders: " + results.size()  );
            return results;
        }
        return results;
    }

    /**
     * Each record in the payload has the form "length#lastModified|name|folder". For example,
     * "6#5|a|/x" is consumed whole (parse returns 8), the remainder is empty, and the next parse
     * returns 0, which ends the loop. A malformed record also returns 0, so it and everything
     * after it are dropped.
     */
    public List<FileSigHolder> parseHolders(String payload) {
        List<FileSigHolder> results = new ArrayList<FileSigHolder>();
        while (true) {
            // With an empty string the constructor returns at once, so the fields stay unset until
            // parse fills them.
            FileSigHolder oneHolder = new FileSigHolder("");
            int nextPos = oneHolder.parse( payload );
            
            // The following condition occurs when it reaches the end of the payload, so there's no more
            // holders to return
            if ( nextPos <= 0 ) {
                break;
            }
            results.add(oneHolder);
            payload = payload.substring(nextPos);
        }
        return results;
    }
    

    @Override
    public boolean exists() {
        File sourceFile = getSignatureFile();
        return sourceFile.exists();
    }


    @Override
    public int load() throws ClientException {
        File sourceFile = getSignatureFile();

        // Both maps are cleared first, so a load that fails partway leaves only the lines read
        // before the failure.
        signaturesByKey.clear();
        keysByFile.clear();

        //.. load the file
        try {
            InputStream fis = new BufferedInputStream(new FileInputStream(sourceFile));
            InputStreamReader in = new InputStreamReader(fis, "UTF-8");
            LineNumberReader reader = new LineNumberReader(in);

            int lineNumber = 0;
            //.. let's load it
            for ( ; ; ) {
                String oneLine = reader.readLine();
                if ( oneLine == null ) {
                    reader.close();
                    break;
                }
                lineNumber ++;
                // Format: md5-fileSize)length#lastModified|fileName|folderPath...
                FileSigKey key = new FileSigKey(null);
                // Returns the index just after the ')' that ends the key, or -1 if the key part is
                // malformed.
                int remainingPosition = key.parse(oneLine);
                // Returns -1 if errored out 
                if ( remainingPosition == -1 ) {
                    LoggingFW.log( 40000, this, "Invalid line encountered in " + sourceFile.getAbsolutePath() + ". Line number: " + lineNumber );
                    reader.close();
                    return -1;
                }

                String remainingPayload = oneLine.substring(remainingPosition);
                List<FileSigHolder> holders = parseHolders(remainingPayload);
                // The parsed list itself becomes the key's list, and keysByFile gets copies of
                // each holder as keys.
                signaturesByKey.put( key, holders );

                // Now load the keysByFile as well
                for ( FileSigHolder oneHolder : holders ) {
                    keysByFile.put( oneHolder.copy(), key );
                }
            }

        } catch ( IOException e ) {
            throw new ClientException( "Unable to read " + sourceFile + ". Cannot inflate FileSignatureDb. " + e.getMessage(), e );
        }
        // The count is of distinct keys, not of files.
        return signaturesByKey.size();
    }


    @Override
    public void clear() throws ClientException {
        // Only the current database file is deleted; a .bak left by save stays on disk.
        getSignatureFile().delete();
        
        keysByFile.clear();
        signaturesByKey.clear();
    }
    
    @Override
    public void save() throws ClientException {

        // There is no default location, so save needs setDatabaseFolder to have been called first.
        if ( databaseFolder == null ) {
            throw new ClientException( "Target folder not set for FileSignatureDb. Cannot continue." );
        }

        if ( !databaseFolder.exists() ) {
            // attempt to create folder
            if ( !databaseFolder.mkdirs() ) {
                throw new ClientException( "Unable to create necessary folders for FileSignatureDb. Cannot continue." );
            }
        }

        File targetFile = getSignatureFile();

        // Keep the previous file as a backup
        File lastBackup = new File( targetFile.getAbsolutePath() + ".bak" );
        // Deleting the old backup and then renaming the current file to .bak leaves at most one
        // backup, holding the contents of the previous save.
        if ( lastBackup.exists() ) {
            lastBackup.delete();
        }

        targetFile.renameTo( lastBackup );

        try {
            //.. write out to the file
            FileOutputStream fos = new FileOutputStream( targetFile );
            OutputStreamWriter osw = new OutputStreamWriter( fos, "UTF-8" );
            BufferedWriter writer = new BufferedWriter(osw);

            StringBuffer partialLine = new StringBuffer(); 

            // Hashtable enumeration order is unspecified, so line order in the file can differ
            // from one save to the next.
            Enumeration<FileSigKey>  keys = signaturesByKey.keys();

            while (keys.hasMoreElements()) {
                FileSigKey oneKey = keys.nextElement();
                List<FileSigHolder> values = signaturesByKey.get(oneKey);

                // Go over the list and skip files that no longer exist
                // as well as files that have a different length
                partialLine.setLength(0);

                Iterator<FileSigHolder> it = values.iterator();
                while (it.hasNext() ) {
                    FileSigHolder oneValue = it.next();
                    File theFile = oneValue.getFile();

                    // Only holders whose file still exists and whose current length equals the
                    // key's fileSize are written. The in-memory lists are left as they are.
                    if ( theFile.exists() ) {
                    	if ( theFile.length() == oneKey.fileSize ) {
                    		String serialized = oneValue.serialize();
                    		partialLine.append(serialized);
                    	}
                    	continue;
                    }
                }

                // At this point, the partial line is complete; write it only if non-empty.
                if ( partialLine.length() > 0 ) {
                    // Each line is the key's "md5-size", then ")", then the holders' records run
                    // together, for example the 32 digest characters followed by "-1024)6#5|a|/x".
                    // A key with no surviving holders writes no line at all.
                    String payload = oneKey.serialize() + ")" + partialLine.toString();
                    writer.write( payload );
                    writer.newLine();
                }
            }
            writer.close();

        } catch ( IOException e ) {
            throw new ClientException( "Unable to save FileSignatureDb due to IOException. " + e.getMessage(), e );
        }
    }


    @Override
    public void setDatabaseFolder(File databaseLocation) {
        this.databaseFolder = databaseLocation;
    }

}
