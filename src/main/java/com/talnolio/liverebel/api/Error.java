package com.talnolio.liverebel.api;

/**
 * An error reply of the Command Center; the message is the reply body.
 */
public class Error extends RuntimeException {

    /**
     * Shadows java.lang.Error wherever imported; it is a RuntimeException, so it is unchecked.
     */
    public Error(String message) {
        super(message);
    }
}
