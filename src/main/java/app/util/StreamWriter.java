package app.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A helper class aimed to help write strings and integers to an output stream.
 */
public class StreamWriter {

    /**
     * Writes the bytes an integer into the output stream.
     * @param outputStream Output stream to write to
     * @param data Integer to write
     */
    public static void writeInt( OutputStream outputStream, int data ) throws IOException {
        // The byte layout of the int is whatever ByteCodec.toBytes produces, so readers must
        // decode it with the same scheme.
        outputStream.write( ByteCodec.toBytes(data) );
    }

    /**
     * A convenience method that serializes the length of the string and the string. <br/>
     * @param outputStream Output stream
     * @param data String to serialize
     */
    public static void writeString( OutputStream outputStream, String data ) throws IOException {

        // The prefix is the UTF-8 byte count, not the character count. For example, "é" writes a
        // length of 2. Passing a null string throws before anything is written.
        byte[] dataBytes = data.getBytes( "UTF-8" );
        writeInt( outputStream, dataBytes.length );
        outputStream.write( dataBytes );

    }

}
