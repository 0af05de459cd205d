/*
 * Identifies a file by the UTF-8 bytes of its name and of its folder path, and equality and
 * hashing use only these two arrays. Because of that, a subclass instance and a plain base
 * instance with the same name and folder match in a Hashtable. copy makes a plain base instance
 * that shares the same arrays and carries no subclass fields, such as lastModified.
 */
package signature;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SigHolderBase {

    protected byte[]  fileName;
    protected byte[]  folderPath;

    public boolean equals(Object o) {
        if ( o instanceof SigHolderBase ) {

            SigHolderBase    other = (SigHolderBase) o;

            if ( Arrays.equals( other.fileName, fileName) && Arrays.equals( other.folderPath, folderPath) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    public SigHolderBase copy() {
        SigHolderBase candidate = new SigHolderBase();
        candidate.fileName      = fileName;
        candidate.folderPath    = folderPath;
        return candidate;
    }

    public int hashCode() {
        // Folder then name, decoded and joined, so equal byte arrays always give the same hash.
        return (""+getFolderPath() + getFileName() ).hashCode();
    }

    public String   getFileName() {
        try {
            return new String(fileName, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return new String(fileName );
        }
    }

    public String   getFolderPath() {
        try {
            return new String(folderPath, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return new String(folderPath );
        }
    }


}
