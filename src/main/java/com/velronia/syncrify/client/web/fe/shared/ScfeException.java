package com.velronia.syncrify.client.web.fe.shared;

import com.velronia.syncrify.client.ClientException;

/**
 * An error of the web client's front end, with its code.
 */
public class ScfeException extends ClientException {

    public ScfeException(String message, int code) {
        super(message, code);
    }
}
