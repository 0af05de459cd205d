package shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The items a visitor has picked, kept in the session (WorkerHandler.getShoppingCart).
 */
public class ShoppingCart implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Object> items = new ArrayList<Object>();

	/** Removes every item */
	public void clear() {
		items.clear();
	}
}
