/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Requirement {
    String getKey();

    String getMatchValue();
}
