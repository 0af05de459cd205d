/*
 * Holds an untyped object list, open to subclasses, which clear() empties.
 */
package buffer2;

import java.util.ArrayList;
import java.util.List;

public class ObjectBuffer {

	protected List<Object> items;
	
	public ObjectBuffer() {
		items = new ArrayList<Object>();
	}
	
	public void clear() {
		items.clear();
	}
}
