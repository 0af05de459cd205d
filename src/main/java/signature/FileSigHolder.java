/*
 * Holds a file's identity, its name and parent folder path as UTF-8 bytes, plus its last-modified
 * time, built either from a File or from the text written by serialize. serialize emits a
 * length-prefixed record "N#lastModified|name|folder". parse reads one such record from the start
 * of a string and returns the number of characters it used, which lets records be placed one after
 * another on one line and read back one by one.
 */
package signature;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.UnsupportedEncodingException;

import app.util.DelimitedTokens;

public class FileSigHolder extends SigHolderBase {

    /**
     * Saved and restored with the record but left out of equals and hashCode, which come from the
     * base class.
     */
    protected long  lastModified;

    
    public FileSigHolder(String  stringified) {
        // Null or empty input leaves every field null.
        if ( stringified == null || stringified.isEmpty()) return;

        parse(stringified);
    }

    public FileSigHolder( File aFile ) {
        if ( aFile == null ) return;

        try {
            fileName   = aFile.getName().getBytes("UTF-8");
            if ( aFile.getParentFile() != null ) {
                folderPath = aFile.getParentFile().getAbsolutePath().getBytes("UTF-8");
            } else {
                folderPath = "".getBytes("UTF-8"); // not expected to be this way. root's without folders
            }
        } catch (UnsupportedEncodingException e) {
            fileName   = aFile.getName().getBytes();
            if ( aFile.getParentFile() != null ) {
                folderPath = aFile.getParentFile().getAbsolutePath().getBytes();
            } else {
                folderPath = "".getBytes(); // not expected to be this way. root's without folders
            }
        }
        lastModified= aFile.lastModified();
    }

    public File getFile() {
        // Without a folder path, the File is built from the name alone and so resolves against the
        // working directory.
        if (folderPath == null || folderPath.length == 0) {
            return new File(getFileName());
        }
        return new File(getFolderPath(), getFileName() );
    }
    
    
    public String serialize() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(lastModified)
              .append('|')
              .append( getFileName() )
              .append('|')
              .append(getFolderPath());

        StringBuffer finalRes = new StringBuffer();
        // The prefix counts the characters in the record body; for example, the body "5|a|/x"
        // becomes "6#5|a|/x".
        finalRes.append(buffer.length()).append('#').append(buffer.toString());
        return finalRes.toString();
    }
    

    public int parse(String input) {
        if ( input == null || input.isEmpty() ) {
            return 0;
        }
        try {
            // We need to get the length of the payload
            //
            int sepPos = input.indexOf('#');
            int length = Integer.parseInt(input.substring(0,sepPos));
            // For "6#5|a|/x…", sepPos is 1 and length is 6, so characters 2 to 7 give "5|a|/x" and
            // the method returns 8, the start of the next record.
            String remainingData = input.substring(sepPos + 1, (length+sepPos+1) );

            DelimitedTokens tokens = new DelimitedTokens( remainingData, '|', true );

            lastModified       = Long.parseLong(tokens.getToken(0));
            fileName           = tokens.getToken(1).getBytes("UTF-8");
            folderPath         = tokens.getToken(2).getBytes("UTF-8");

            return (sepPos + length + 1);

        } catch( Exception e  ) {
            LoggingFW.log( 10000, "FilSigHolder", "Invalid stringified value encountered. [" + input + "] Error: " + e.getMessage() );
            return 0;
        }
    }
}
