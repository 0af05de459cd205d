/*
 * Cuts a byte array into fixed-size packet slices.
 */
package transfer;

import java.util.Arrays;

public class ByteChunks {
	
	/**
	 * packetNumber is zero-based: for length 10 and size 4, packet 2 gives 2 bytes and packet 3
	 * gives an empty array. A copy failure prints the bounds and returns null.
	 */
	public static byte [] slice(final byte [] input, final int packetNumber, final int packetSize) {
		final int from = packetNumber * packetSize;
		int to = from + packetSize;
	
		if (from >= input.length)
			return new byte[0];
		
		if (to > input.length)
			to = input.length;
		
		byte [] answer = null;
		
		try {
			answer = Arrays.copyOfRange(input, from, to);
		} catch (Throwable t) {
			System.out.println("From: " + from + ", TO: " + to + ", Input length: " + input.length);
		}
		
		return answer;
	}
}
