package com.talnolio.liverebel.api.diff;

/**
 * The outcome of comparing two versions of an application.
 */
public interface DiffResult {

    /**
     * @return the compatibility of the two versions, e.g. "compatible" or "incompatible".
     */
    public String getCompatibility();
}
