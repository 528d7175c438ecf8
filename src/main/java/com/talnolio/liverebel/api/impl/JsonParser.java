/*
 * Turns reply text into json-simple objects. Both public methods go through parse, which checks
 * the parsed value against the expected top-level type. It converts syntax errors and type
 * mismatches into the API's ParseException, printing the stack trace first when verbose.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ParseException;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Parses the Command Center's replies; a reply that is not the JSON expected gives a
 * {@link ParseException}.
 */
public class JsonParser {

    private final boolean verbose;

    public JsonParser(boolean verbose) {
        this.verbose = verbose;
    }

    public JSONObject parseJSONObject(String json) {
        return parse(json, JSONObject.class);
    }

    @SuppressWarnings("unchecked")
    public List<JSONObject> parseJSONArray(String json) {
        return parse(json, JSONArray.class);
    }

    private <T> T parse(String json, Class<T> type) {
        try {
            // A new JSONParser per call keeps no parser state between replies. The literal null
            // parses to null, which Class.cast lets through without an exception.
            return type.cast(new JSONParser().parse(json));
        } catch (org.json.simple.parser.ParseException | ClassCastException e) {
            if (verbose) {
                e.printStackTrace();
            }
            throw new ParseException(json, e.toString());
        }
    }
}
