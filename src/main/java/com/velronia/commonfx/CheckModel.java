package com.velronia.commonfx;

import javafx.collections.ObservableList;

/**
 * Interface to manage the states of checked items.
 * 
 * 
 * @param <T>
 *            the type of item
 */
public interface CheckModel<T> {

    /**
     * Returns the number of total items.
     * 
     * @return the number of items
     */
    int getItemCount();

    /**
     * Returns an ObservableList representing the items in this model that are checked.
     * 
     * @return a list of checked items.
     * @see IndexedCheckModel#getCheckedIndices()
     */
    ObservableList<T> getCheckedItems();

    /**
     * Checks all items.
     */
    void checkAll();

    /**
     * Clears the checked state of the given object.
     * 
     * @param obj
     *            the item to clear the checked state for
     */
    void clearCheck(T obj);

    /**
     * Clears the checked state - i.e., sets checked false for all elements.
     */
    void clearChecks();

    /**
     * Returns <code>true</code> if nothing is checked.
     * 
     * @return a boolean value representing if nothing is checked.
     */
    boolean isEmpty();

    /**
     * Returns <code>true</code> if the given item is currently checked.
     * 
     * @param obj
     *            the item to query the check state for
     */
    boolean isChecked(T obj);

    /**
     * Sets the item specified to checked.
     *
     * @param obj
     *            the item to set as checked
     */
    void check(T obj);

}
