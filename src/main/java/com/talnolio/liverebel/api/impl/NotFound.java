package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.Error;

/**
 * HTTP 404 reply of the Command Center.
 */
public class NotFound extends Error {

    /**
     * This class sits in impl, not api, but catching Error also takes it.
     */
    public NotFound(String message) {
        super(message);
    }
}
