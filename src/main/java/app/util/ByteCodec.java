package app.util;

/**
 * Converts numbers to and from their big-endian (network order) bytes.
 */
public class ByteCodec {

	public static byte[] toBytes(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] toBytes(long value) {
		byte[] answer = new byte[8];
		for (int i = 7; i >= 0; i--) {
			answer[i] = (byte) value;
			value >>>= 8;
		}
		return answer;
	}

	public static short toShort(byte high, byte low) {
		return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	/** Reads a short from the first two bytes. */
	public static short toShort(byte[] bytes) {
		return toShort(bytes[0], bytes[1]);
	}

	/** Reads an int from the first four bytes. */
	public static int bytesToInt(byte[] bytes) {
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	/** Reads a long from the first eight bytes. */
	public static long toLong(byte[] bytes) {
		long answer = 0;
		for (int i = 0; i < 8; i++) {
			answer = (answer << 8) | (bytes[i] & 0xFF);
		}
		return answer;
	}
}
