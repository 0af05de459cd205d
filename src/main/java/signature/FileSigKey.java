/*
 * Identifies file content by the bytes of an MD5 string together with the file length. equals and
 * hashCode both use just these two values, so the class can serve as a Hashtable key. serialize
 * writes "md5-size"; parse reads a key from the start of a line, expecting exactly 32 digest
 * characters, one separator character, the size, and a ')' after it.
 */
package signature;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FileSigKey {
    protected byte[]  md5Bytes;
    protected long    fileSize;

    public FileSigKey( String  stringified ) {
        parse(stringified);
    }
    
    public FileSigKey( String signature, long fileSize ) {
        this.md5Bytes  = signature.getBytes();
        this.fileSize  = fileSize;
    }

    @Override
    public boolean equals(Object o) {
        if ( o instanceof FileSigKey ) {
            FileSigKey other = (FileSigKey) o;

            if ( Arrays.equals( other.md5Bytes, md5Bytes)  ) {
                if ( other.fileSize == fileSize  ) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    
    public String   getMd5() {
        try {
            return new String(md5Bytes, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            return new String(md5Bytes);
        }
    }

    
    public int hashCode() {
        // Equal digest and size give equal strings, so the hash agrees with equals.
        return (""+getMd5()+fileSize).hashCode();
    }


    
    public int parse(String stringified) {
        try {

            // Inputs shorter than 32 characters are rejected before any substring call.
            if ( stringified == null || stringified.length() < 32 ) {
                return -1;
            }

            // md5-fileSize
            md5Bytes          = stringified.substring(0,32).getBytes("UTF-8");
            // For 32 digest characters followed by "-1024)…", endOfSize is 37, the size is read
            // from characters 33 to 36, and the method returns 38. Character 32 is skipped without
            // being checked. With no ')', indexOf gives -1, the substring call throws, and -1 is
            // returned.
            int endOfSize     = stringified.indexOf(')',32);
            fileSize          = Long.parseLong(stringified.substring(33, endOfSize));
            return endOfSize + 1;
            
        } catch ( StringIndexOutOfBoundsException se ) {
            LoggingFW.log( 10000, "FileSigKey", "Unable to parse: " + stringified + ". Error: " + se.getMessage() );
            return -1;
        } catch ( UnsupportedEncodingException ue ) {
            LoggingFW.log( 10000, "FileSigKey", "Unable to parse: " + stringified + " because UTF-8 is not supported. Error: " + ue.getMessage() );
            return -1;
        } catch ( Throwable t ) {
            LoggingFW.log( 10000, "FileSigKey", "Unable to parse: " + stringified + " because a generic error. Error: " + t.getMessage() );
            return -1;
        }

    }
    
    
    public String     serialize() {
        // The ')' that parse expects is not part of this string; save appends it when writing a
        // line.
        return ""+getMd5()+"-"+fileSize;
    }


}
