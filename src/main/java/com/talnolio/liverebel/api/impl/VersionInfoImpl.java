/*
 * Immutable holder of a version id and the date it was added, both returned exactly as passed in,
 * null included.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.VersionInfo;

import java.util.Date;

class VersionInfoImpl implements VersionInfo {

    final String id;
    final Date addedOn;

    public VersionInfoImpl(String id, Date addedOn) {
        this.id = id;
        this.addedOn = addedOn;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getAddedOn() {
        return addedOn;
    }
}
