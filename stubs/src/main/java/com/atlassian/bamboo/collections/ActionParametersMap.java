/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.collections;

import java.util.HashMap;
import java.util.Map;

/** The submitted form's fields. */
public class ActionParametersMap extends HashMap<String, String> {
    public ActionParametersMap(Map<String, String> params) {
        super(params);
    }

    public String getString(String key) {
        return get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
