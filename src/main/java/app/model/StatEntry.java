package app.model;

import java.util.Objects;

/**
 * Common class holding statistics data for app. It holds stats data such as
 * total number of errors, total bytes and total hits. There are only
 * 2 attributes that go together and make this class unique: 'name' and 'host'
 *
 */
public class StatEntry implements Comparable {

	private String name;
	private long hits;
	private long errors;
	private long bytes;
	private String host;

	/**
	 * Orders by the "host - name" label. A null host or name appears in the label as "null".
	 */
	public int compareByLabel(StatEntry o) {
		return this.toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof StatEntry) {
			if (Objects.equals(this.name, ((StatEntry) o).name)
					&& Objects.equals(this.host, ((StatEntry) o).host))
				return true;

			return false;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Entries that are equal always share a hash. A null field is hashed as the text "null".
		return (name + host).hashCode();
	}

	public long incrementHits() {
		hits++;
		return hits;
	}

	synchronized public void incrementErrors() {
		errors++;
	}

	/**
	 * Zero and negative counts are ignored, so failure codes such as -1 or -2 never reduce the
	 * total.
	 */
	synchronized public long addBytes(long byteCount) {
		if (byteCount > 0)
			bytes += byteCount;

		return bytes;
	}

	public String toString() {
		return host + " - " + name;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareByLabel((StatEntry) o);
	}
}
