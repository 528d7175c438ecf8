package com.talnolio.liverebel.api;

/**
 * The version is already uploaded.
 */
public class DuplicationException extends Conflict {

    /**
     * A Conflict, so a catch of Conflict also takes it.
     */
    public DuplicationException(String message) {
        super(message);
    }
}
