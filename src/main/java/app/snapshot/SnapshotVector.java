package app.snapshot;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class SnapshotVector implements Serializable {

	private Vector items = new Vector();

	/**
	 * Produces a snapshot (a copy) of all objects in the list and returns an enumeration of them. Later changes to the
	 * list do not affect the returned enumeration, but the objects themselves are shared with the list.
	 * 
	 * @return Enumeration
	 */
	public synchronized Enumeration snapshot() {

		// The clone is taken under this object's lock, so the enumeration sees a fixed copy. The
		// elements themselves are shared.
		return ((Vector) items.clone()).elements();

	}


	/**
	 * Returns the number of elements in the list
	 * 
	 * @return Integer returns the number of elements in the list
	 */
	public int size() {

		return items.size(); 

	}

}
