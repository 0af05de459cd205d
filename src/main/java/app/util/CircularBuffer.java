package app.util;

import com.velronia.syncrify.client.CacheCapacityException;

/**
 * <pre>
 * A fixed length buffer that never goes beyond certain maximum
 * size.
 * 
 *             head = 2
 *  capacity = 0, 1, 2, 3, 4
 *            |  |   |
 * values =>  we  ach afw
 *            |        ^
 *            ---------|
 *                     |
 *            next = 3 [fw] - this will overwrite what exists
 *                           so far and head will become 0
 *
 * </pre>
 */
public class CircularBuffer<T> {
	/**
	 * Becomes true the first time head wraps to 0 and never returns to false. Until then size() is
	 * head and slots at or past head are still empty.
	 */
	private boolean full = false;
	private int capacity;

	private Object[] items;

	/**
	 * points at the next position to be used. This is not the index of the first
	 * added element
	 */
	private int head;

	public CircularBuffer(int size) throws CacheCapacityException {
		if (size < 1) throw new CacheCapacityException("Size of a circular array must be greater than 0");
		this.capacity = size;
		this.items = new Object[size];
		this.head = 0;
	}

	/**
	 * Index is logical, with 0 the oldest element. With capacity 5, full and head 2, index 0 reads
	 * slot 2.
	 */
	public T get(int index) {
		if (index >= capacity) throw new ArrayIndexOutOfBoundsException("Index is greater than the array size");
		// The cast is unchecked, so a wrong element type only fails where the caller uses the
		// result.
		return (T) items[toPhysicalIndex(index)];
	}

	/**
	 * @return {@link Object} even if the array contains elements of a different
	 *         type.
	 */
	public synchronized Object[] toArray() {
		Object[] results = new Object[this.size()];
		for (int i = 0; i < results.length; i++) {
			results[i] = get(i);
		}
		return results;
	}

	/**
	 * @return number of elements filled in the array. Not the size of the array
	 */
	public int size() {
		if (this.full) return this.capacity;
		return this.head;
	}

	/**
	 * <pre>
	 * capacity = 0, 1, 2, 3, 4
	 * values =>  we  ach afw 
	 * index  =>  0   1   2
	 *  
	 * Which index is given:          Returning index
	 *         0                          2
	 *         1                          3
	 *         2                          4
	 *         3                          WRAP - 0
	 * </pre>
	 */
	private int toPhysicalIndex(int index) {
		if (!this.full) return index;
		// full
		if (this.head + index < this.capacity) {
			return this.head + index;
		}
		// wrapped around
		return this.head + index - this.capacity;
	}

	public synchronized void add(T something) {
		// Once full, head is the oldest slot, so this write overwrites the oldest element.
		this.items[this.head] = something;
		this.head++;
		// Wrapping back to 0 is what marks the buffer full.
		if (this.head >= this.capacity) {
			this.head = 0;
			this.full = true;
		}
	}
}
