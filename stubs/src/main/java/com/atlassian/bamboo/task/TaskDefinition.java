/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.task;

import java.util.Map;

public class TaskDefinition {
    private final String pluginKey;
    private final Map<String, String> configuration;

    public TaskDefinition(String pluginKey, Map<String, String> configuration) {
        this.pluginKey = pluginKey;
        this.configuration = configuration;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
