/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.opensymphony.webwork.dispatcher.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
