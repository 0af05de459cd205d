package com.velronia.commonfx;

import javafx.collections.ObservableList;

/**
 * Interface to manage the indexes of checked items.
 * 
 * 
 * @param <T>
 *            the type of item
 */
public abstract interface IndexedCheckModel<T> extends CheckModel<T> {

    /**
     * Returns the item at the specified index.
     *
     * @param index
     *            the index of the item to be queried from this model
     * @return the item at the specified index
     */
    T getItem(int index);

    /**
     * Returns the item index for the given item.
     * 
     * @param t
     *            the item to look up
     * @return the index of the item given t
     */
    int getItemIndex(T t);

    /**
     * Returns an ObservableList representing the indices in this model that are checked.
     * 
     * @return a list of checked indices.
     */
    ObservableList<Integer> getCheckedIndices();

    /**
     * Checks all the given indices
     * 
     * @param indices
     *            the indices to check
     */
    void checkIndices(int... indices);

    /**
     * Clears the checked state of the given index.
     * 
     * @param index
     *            the index of the item to clear the checked state for
     */
    void clearCheck(int index);

    /**
     * Returns <code>true</code> if the given index is currently checked.
     * 
     * @param index
     *            the index of the item to query the check state for
     */
    boolean isChecked(int index);

    /**
     * Sets the item at the specified index to checked.
     *
     * @param index
     *            the index of the item to check
     */
    void check(int index);
}
