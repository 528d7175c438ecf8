package com.talnolio.liverebel.api.update;

/**
 * An update of an application to a version, not started yet.
 */
public interface ConfigurableUpdate {

    /**
     * Adds a server to update. If none is added, the update goes to the servers where the
     * application is active.
     * @return this update
     */
    public ConfigurableUpdate on(String serverId);

    /**
     * Runs the update.
     */
    public void execute();

    /**
     * Starts the update paused; nothing changes until it is resumed.
     * @return the paused update
     */
    public PausedUpdate executePaused();
}
