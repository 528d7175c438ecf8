package com.talnolio.liverebel.api;

/**
 * HTTP 409 reply of the Command Center.
 */
public class Conflict extends Error {

    /**
     * Extends the Error of this package, not java.lang.Error, so it is unchecked.
     */
    public Conflict(String message) {
        super(message);
    }
}
