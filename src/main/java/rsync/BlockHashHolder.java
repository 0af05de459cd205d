package rsync;

import app.util.Md5Utils;

/**
 * Class to hold Hash of one of the blocks of a file identified
 * by its line number. 
 * 
 * Note: This class has a natural ordering that is inconsistent with equals
 * 
 * 
 */
public class BlockHashHolder implements Comparable {
	 byte[] strongHash;
	 int serverBlockIndex=-1; // index of the block as originally appeard on server
	 /**
	  * -2 is the unset value that reset() restores. -1 is a real client index and must not be used
	  * as "unset".
	  */
	 int clientBlockIndex=-2; // index of the block on the client (could be -1 indicating first block)
	 boolean matched=false;
	 
	 // The start offset and length and file offset is the new "block" we have
	 long startOffset=-1; // starting point in the boundary infile
	 long fileOffset=0;
	 int length=0; // span of this hash
	 
	public BlockHashHolder() {
	}
	 
	/**
	 * This is the actual comparison part that is consistent with the natural ordering.
	 */
	public int compareServerIndex(BlockHashHolder other) {
		if (other.serverBlockIndex == this.serverBlockIndex) {
			return 0;
		}
		// The indexes are compared directly rather than subtracted, so extreme values cannot
		// overflow the result.
		return this.serverBlockIndex > other.serverBlockIndex ? 1 : -1;	
	}
	
	public boolean isExactMatch() {
		// Matched bytes at a different client index are a move, not an exact match.
		if (matched && serverBlockIndex == clientBlockIndex) {
			return true;
		}else {
			return false;
		}
	}
	public boolean isMatched(){
		return matched;
	}

	/** True when the block was found in the client file, also where changed bytes come before it (then not matched: they are sent with it). */
	public boolean isFound() {
		return startOffset >= 0;
	}
	 
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ServerBlockIndex: ");
		sb.append(serverBlockIndex);
		
		sb.append(", clientBlockIndex: ");
		sb.append(clientBlockIndex);
		
		sb.append(", starts at: ");
		sb.append(startOffset);
		sb.append(", length: ");
		sb.append(length);
		sb.append(", ");
		sb.append(matched? "MATCH" : "NOMATCH");
		
		sb.append(", " + Md5Utils.toHex(strongHash));
		return sb.toString();
	}
	/**
	 * strongHash, serverBlockIndex and fileOffset survive, so the holder can be matched again for
	 * the same server block.
	 */
	public void reset() {
		matched=false;
		startOffset=-1;
		length=0;
		clientBlockIndex=-2;
	}

	/**
	 * This returns 0 when objects are equal. Note that this method is not compatible with the equals method.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Throws ClassCastException for a non-BlockHashHolder and NullPointerException for null.
		return compareServerIndex((BlockHashHolder)o);
	}
	 
	 
} // End of class
