package com.velronia.syncrify.client;

/**
 * The server's reply does not suit the mode the client runs in.
 */
public class ServerModeException extends RuntimeException {

    public ServerModeException(String message) {
        super(message);
    }
}
