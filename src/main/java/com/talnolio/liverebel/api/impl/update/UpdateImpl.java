/*
 * Builder for an update of one application to one version. The on method collects server ids, then
 * execute or executePaused posts a single activation/start request and reads the new update's id
 * from the reply. The server list is kept across calls, so a second execute starts another update
 * with the same servers, and on may add the same id twice.
 */
package com.talnolio.liverebel.api.impl.update;

import com.talnolio.liverebel.api.impl.JsonParser;
import com.talnolio.liverebel.api.impl.RestConnection;
import com.talnolio.liverebel.api.update.ConfigurableUpdate;
import com.talnolio.liverebel.api.update.PausedUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateImpl implements ConfigurableUpdate {

    private final RestConnection con;
    private final JsonParser parser;
    private final String applicationId;
    private final String versionId;
    private final List<String> serverIds = new ArrayList<String>();

    public UpdateImpl(RestConnection con, JsonParser parser, String applicationId, String versionId) {
        this.con = con;
        this.parser = parser;
        this.applicationId = applicationId;
        this.versionId = versionId;
    }

    @Override
    public ConfigurableUpdate on(String serverId) {
        serverIds.add(serverId);
        return this;
    }

    @Override
    public void execute() {
        start(false);
    }

    @Override
    public PausedUpdate executePaused() {
        return new UpdateContextImpl(con, parser, start(true));
    }

    /** Starts the update and returns its id. */
    private Long start(boolean pause) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", applicationId);
        params.put("verId", versionId);
        // No server named leaves the parameter out: the servers where the application is active.
        if (!serverIds.isEmpty()) {
            params.put("serverIds", serverIds);
        }
        // RestConnection sends the boolean as its text, true or false. The id is read as Long
        // because json-simple returns integer numbers as Long.
        params.put("pause", pause);
        return (Long) parser.parseJSONObject(con.post("activation/start", params)).get("id");
    }
}
