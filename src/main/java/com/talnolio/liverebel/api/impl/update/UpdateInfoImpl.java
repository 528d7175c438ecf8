/*
 * Reads an update's status. isPaused is true only for exactly paused, so a missing status counts
 * as not paused.
 */
package com.talnolio.liverebel.api.impl.update;

import org.json.simple.JSONObject;

/**
 * The status reply of one update.
 */
public class UpdateInfoImpl {

    final String status;

    public UpdateInfoImpl(JSONObject obj) {
        this.status = (String) obj.get("status");
    }

    public boolean isPaused() {
        return "paused".equals(status);
    }
}
