/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

public class CapabilityImpl implements Capability {
    private final String key;
    private final String value;

    public CapabilityImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
