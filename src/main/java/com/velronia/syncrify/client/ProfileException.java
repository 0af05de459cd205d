package com.velronia.syncrify.client;

/**
 * A profile is missing or holds an invalid setting.
 */
public class ProfileException extends Exception {

    public ProfileException(String message) {
        super(message);
    }
}
