/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationMap extends HashMap<String, String> {
    public ConfigurationMap(Map<String, String> configuration) {
        super(configuration);
    }

    public boolean getAsBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
