package com.talnolio.liverebel.api;

/**
 * The Command Center can't be reached, or the server there is not one.
 */
public class ConnectException extends RuntimeException {

    /**
     * The message starts with the server URL and ": ", then the cause.
     */
    public ConnectException(String serverUrl, String message) {
        super(serverUrl + ": " + message);
    }
}
