package com.velronia.syncrify.client;

public class ClientException extends Exception {
    /**
     * Stays 0 unless the (String, int) constructor was used, because the other constructors never
     * set it.
     */
    private int code;

    /**
     * @param arg0 Details of the exception
     */
    public ClientException(String arg0) {
        super(arg0);
    }

    /**
     * @param message Details of the exception
     * @param code The error code, such as the server's reply code
     */
    public ClientException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getCode() {
        return code;
    }
}
