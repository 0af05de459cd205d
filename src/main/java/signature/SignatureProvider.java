/*
 * Contract for a file-signature database: add files, folders or already computed signatures, find
 * files whose signature matches, and store everything in a folder set by setDatabaseFolder through
 * exists, load, save and clear.
 */
package signature;

import com.velronia.syncrify.client.ClientException;
import app.net.ReportListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public interface SignatureProvider {

    public int addFile(File aFile) throws ClientException;
    
    public int addSignature(File aFile, String signature) throws ClientException;
    
    public int addFolder(File aFolder, boolean recurse, FilenameFilter ff, ReportListener viewer, List<String> excludedPaths) throws ClientException;
    
    /**
     * In DefaultSignatureProvider, a non-empty foundSig is taken as the file's signature, and a
     * signature it computes is appended to the buffer.
     */
    public List<FileSigHolder> findMatches( File aFile, StringBuffer foundSig ) throws ClientException;

    boolean exists();
    
    int load() throws ClientException;
    
    void clear() throws ClientException;

    public void save() throws ClientException;
    
    void setDatabaseFolder(File databaseLocation);
    
    
}
