package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ServerInfo;

import org.json.simple.JSONObject;

/**
 * Built from one server object of the JSON reply.
 */
class ServerInfoImpl implements ServerInfo {

    final String id;

    public ServerInfoImpl(JSONObject obj) {
        // A missing id gives null; a value that is not a string throws ClassCastException.
        this.id = (String) obj.get("id");
    }

    @Override
    public String getId() {
        return id;
    }
}
