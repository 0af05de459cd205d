package rsync;

import java.io.Serializable;

import app.util.Md5Utils;

/**
 * This class holds the information about a single block of file 
 * 
 */
public class FileBlock implements Serializable {
	int		 rollingChecksum = 0;
	byte[]	 strongChecksum = new byte[16];
	

	void setStrongChecksum(byte[] input) {
		// Copies exactly 16 bytes, the MD5 digest length. Shorter input throws, and longer input
		// is cut off.
		System.arraycopy(input, 0, strongChecksum, 0, 16);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("rolling: ");
		sb.append(rollingChecksum);
		sb.append(", strong: ");
		sb.append(Md5Utils.toHex(strongChecksum));
		return sb.toString();
	}
}
