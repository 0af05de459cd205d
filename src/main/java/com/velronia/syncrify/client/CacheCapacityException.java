package com.velronia.syncrify.client;

/**
 * A value is out of its allowed range or can't be parsed.
 */
public class CacheCapacityException extends Exception {

    public CacheCapacityException(String message) {
        super(message);
    }
}
