/*
 * Generic class that holds a private LinkedList of its element type.
 */
package app.util;

import java.util.LinkedList;

/**
 * Java Generic Collection
 */


public class GenericList<E>{

	private LinkedList<E> items = new LinkedList<E>();
    
}
