package com.talnolio.liverebel.api;

/**
 * A reply of the Command Center that is not the JSON expected.
 */
public class ParseException extends RuntimeException {

    /**
     * The whole reply text goes into the message.
     */
    public ParseException(String json, String message) {
        super(message + " in reply: " + json);
    }
}
