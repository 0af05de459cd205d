package com.velronia.syncrify.client;

/**
 * A profile, or a part of it, could not be fetched from the server; the code tells why.
 */
public class ProfileFetchException extends ClientException {

    public ProfileFetchException(String message, int code) {
        super(message, code);
    }
}
