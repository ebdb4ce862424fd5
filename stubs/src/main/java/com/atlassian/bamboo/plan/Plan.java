/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.plan;

public class Plan {
    private final String buildKey;
    private final String buildName;

    public Plan(String buildKey, String buildName) {
        this.buildKey = buildKey;
        this.buildName = buildName;
    }

    public String getBuildKey() {
        return buildKey;
    }

    public String getBuildName() {
        return buildName;
    }
}
