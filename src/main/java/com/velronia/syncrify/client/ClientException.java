package com.velronia.syncrify.client;

public class ClientException extends Exception {

    /**
     * @param arg0 Details of the exception
     */
    public ClientException(String arg0) {
        super(arg0);
    }
}
