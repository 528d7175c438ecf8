package com.talnolio.liverebel.api.update;

/**
 * An update that waits to be resumed or cancelled.
 */
public interface PausedUpdate {

    /**
     * Activates the update's version.
     */
    public void resume();

    /**
     * Cancels the update; the active version stays.
     */
    public void cancel();
}
