package com.talnolio.liverebel.api;

/**
 * An application server known to the Command Center.
 */
public interface ServerInfo {

    public String getId();
}
