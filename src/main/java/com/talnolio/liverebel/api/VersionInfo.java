package com.talnolio.liverebel.api;

import java.util.Date;

/**
 * A version of an application.
 */
public interface VersionInfo {

    public String getId();

    /**
     * @return when the version was added, or <code>null</code> if the Command Center did not tell.
     */
    public Date getAddedOn();
}
