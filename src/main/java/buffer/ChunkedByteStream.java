package buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Output stream that grows by adding buffers instead of copying old data. Bytes fill buffers in
 * list order; count is the total written and bufferStart is the stream offset of currentBuffer's
 * first byte.
 */
public class ChunkedByteStream extends OutputStream {
    private static final byte[] emptyBytes = new byte[0];
    private final List<byte[]> buffers = new ArrayList<byte[]>();
    private int bufferIndex;
    private int bufferStart;
    private int count;
    private byte[] currentBuffer;

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param   size   the initial size.
     * @exception  IllegalArgumentException if size is negative.
     */
    public ChunkedByteStream(final int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                                               + size);
        }
        // A size of 0 is allowed: the first write then adds a buffer of at least the length it
        // needs.
        synchronized (this) {
            ensureCapacity(size);
        }
    }

    /**
     * Creates a new byte array output stream. The buffer capacity is
     * initially 1024 bytes, though its size increases if necessary.
     */
    public ChunkedByteStream() {
    	this(1024);
    }

    /**
     * Moves on to the next buffer, allocating a new one when no further
     * buffer is left.
     *
     * @param      newcount   the total number of bytes that must fit.
     */
    private void ensureCapacity(final int newcount) {
    	if (bufferIndex < buffers.size() - 1) {
    		//Need to get the next buffer...
    		//Get the next buffer in the buffers list
    		bufferStart += currentBuffer.length;
    		bufferIndex++;
    		currentBuffer = buffers.get(bufferIndex);                
    	} else {
    		//No buffers left - need to allocate a new buffer
    		int newBufferSize;
    		if (currentBuffer == null) {
    			// The first buffer gets exactly the requested size.
    			newBufferSize = newcount;
    			bufferStart = 0;
    		} else {
    			// Each new buffer at least doubles the last one. Example: after a 1024-byte first
    			// buffer with bufferStart 0, reaching newcount 5000 gives max(2048, 5000) = 5000
    			// bytes.
    			newBufferSize = Math.max(currentBuffer.length << 1, newcount - bufferStart);
    			bufferStart += currentBuffer.length;
    		}
    		bufferIndex++;
    		currentBuffer = new byte[newBufferSize];
    		buffers.add(currentBuffer);
    	}	
    }
    
    /**
     * Writes <code>len</code> bytes from the specified byte array starting
     * at offset <code>off</code> to this byte array output stream.
     *
     * @param   b     the data.
     * @param   off   the start offset in the data.
     * @param   len   the number of bytes to write.
     */
    public void write(final byte b[], final int off, final int len) {
    	// (off + len) < 0 catches int overflow when the sum passes Integer.MAX_VALUE.
    	if ((off < 0) || (off > b.length) || (len < 0) ||
			    ((off + len) > b.length) || ((off + len) < 0)) {
    		throw new IndexOutOfBoundsException();
    	} else if (len == 0) {
    		return;
    	}
    	synchronized (this) {
    		final int newcount = count + len;
    		int remaining = len;            
    		// Offset of the next free byte inside currentBuffer.
    		int inBufferPos = count - bufferStart;
    		while (remaining > 0) {
    			// A new buffer is added only while bytes remain, so a write ending exactly at a
    			// buffer's end allocates nothing yet.
    			final int part = Math.min(remaining, currentBuffer.length - inBufferPos);
    			// off + len - remaining is the source offset of the first byte not yet copied.
    			System.arraycopy(b, off + len - remaining, currentBuffer, inBufferPos, part);
    			remaining -= part;
    			if (remaining > 0) {
    				ensureCapacity(newcount);
    				inBufferPos = 0;
    			}
    		}
    		count = newcount;
    	}
    }    

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param   b   the byte to be written.
     */
    public synchronized void write(final int b) {
		int inBufferPos = count - bufferStart;
		// A full buffer is replaced only when a byte must actually be stored.
		if (inBufferPos == currentBuffer.length) {
		    ensureCapacity(count + 1);
		    inBufferPos = 0;
		}
		currentBuffer[inBufferPos] = (byte)b;
		count++;
    }    

    /**
     * Closing this stream has no effect. The methods in this class can be
     * called after the stream has been closed without generating an
     * <tt>IOException</tt>.
     *
     */
    public void close() throws IOException {
    }

    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return  the current contents of this output stream, as a byte array.
     */
    public synchronized byte[] toByteArray() {
		int remaining = count;
		if (remaining == 0) {
		    // Returns one shared empty array whenever nothing was written.
		    return emptyBytes;
		}
		byte newbuf[] = new byte[remaining];
		int pos = 0;
		// Copying min(length, remaining) from each buffer in order rebuilds the stream and skips
		// unused capacity at the end.
		for (byte[] buf : buffers) {
		    final int c = Math.min(buf.length, remaining);
		    System.arraycopy(buf, 0, newbuf, pos, c);
		    pos += c;
		    remaining -= c;
		    if (remaining == 0) {
		    	break;
		    }
		}
		return newbuf;
    }

    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the platform's default character encoding.
     *
     * @return String translated from the buffer's contents.
     */
    public String toString() {
    	// Uses the platform default charset, so non-ASCII bytes can decode differently between
    	// machines.
    	return new String(toByteArray());
		
    }
}
