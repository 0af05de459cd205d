package rsync;

import com.velronia.syncrify.client.CacheCapacityException;

/**
 * The last bytes read, up to a fixed capacity: adding to a full buffer drops the oldest byte.
 */
public class DataBuffer {
	private final byte[] data;
	private int start = 0;
	private int size = 0;

	public DataBuffer(int capacity, byte[] initial) throws CacheCapacityException {
		if (capacity <= 0 || initial.length > capacity) {
			throw new CacheCapacityException("Invalid buffer capacity " + capacity + " for " + initial.length + " bytes.");
		}
		data = new byte[capacity];
		for (byte oneByte : initial) {
			add(oneByte);
		}
	}

	public void add(byte oneByte) {
		data[(start + size) % data.length] = oneByte;
		if (size < data.length) {
			size++;
		} else {
			start = (start + 1) % data.length;
		}
	}

	public int size() {
		return size;
	}

	/** The buffered bytes, oldest first. */
	public byte[] getData() {
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = data[(start + i) % data.length];
		}
		return result;
	}

	public void clear() {
		start = 0;
		size = 0;
	}
}
