package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ParseException;

import org.json.simple.JSONObject;

/**
 * The "about" reply; one without a version is not a Command Center's.
 */
class AboutImpl {

    final String version;

    public AboutImpl(JSONObject obj) {
        // A missing or null version is refused; a value that is not a string throws
        // ClassCastException.
        this.version = (String) obj.get("version");
        if (version == null) {
            throw new ParseException(obj.toJSONString(), "No version");
        }
    }
}
