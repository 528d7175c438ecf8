/*
 * Keeps the compatibility string of a diff reply. A missing key gives null, and a non-string value
 * throws ClassCastException on construction.
 */
package com.talnolio.liverebel.api.impl.diff;

import com.talnolio.liverebel.api.diff.DiffResult;

import org.json.simple.JSONObject;

/**
 * Built from the diff reply.
 */
public class DiffResultImpl implements DiffResult {

    final String compatibility;

    public DiffResultImpl(JSONObject obj) {
        this.compatibility = (String) obj.get("compatibility");
    }

    @Override
    public String getCompatibility() {
        return compatibility;
    }
}
