/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.opensymphony.webwork.dispatcher.json;

import net.minidev.json.JSONValue;

/** A JSON object parsed by json-smart. */
public class JSONObject {
    private final net.minidev.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            json = (net.minidev.json.JSONObject) JSONValue.parseWithException(source);
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean has(String key) {
        return json.containsKey(key);
    }

    public String getString(String key) throws JSONException {
        if (!json.containsKey(key)) {
            throw new JSONException("JSONObject[" + key + "] not found.");
        }
        return String.valueOf(json.get(key));
    }

    @Override
    public String toString() {
        return json.toJSONString();
    }
}
