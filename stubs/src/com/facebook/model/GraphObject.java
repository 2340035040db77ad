/*
 * Stand-in for the Facebook Android SDK 3 type com.facebook.model.GraphObject: a Graph API
 * object's fields.
 */
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

public class GraphObject {

    private final Map<String, Object> map;

    public GraphObject(Map<String, Object> map) {
        this.map = map;
    }

    public Map<String, Object> asMap() {
        return map;
    }

    /** The fields as an org.json object. */
    public JSONObject getInnerJSONObject() {
        return new JSONObject(map);
    }
}
