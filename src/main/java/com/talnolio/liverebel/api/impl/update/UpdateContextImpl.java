/*
 * Handle on a paused update. Resume and cancel each post the stored id as the form field id to
 * their activation path and ignore the reply body. Failures therefore surface only as the
 * exceptions RestConnection throws, such as Conflict for a 409 reply.
 */
package com.talnolio.liverebel.api.impl.update;

import com.talnolio.liverebel.api.impl.JsonParser;
import com.talnolio.liverebel.api.impl.RestConnection;
import com.talnolio.liverebel.api.update.PausedUpdate;

import java.util.HashMap;
import java.util.Map;

/**
 * A paused update known by its id only.
 */
public class UpdateContextImpl implements PausedUpdate {

    private final RestConnection con;
    private final Long id;

    public UpdateContextImpl(RestConnection con, JsonParser parser, Long id) {
        this.con = con;
        this.id = id;
    }

    @Override
    public void resume() {
        post("activation/resume");
    }

    @Override
    public void cancel() {
        post("activation/cancel");
    }

    private void post(String path) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        con.post(path, params);
    }
}
