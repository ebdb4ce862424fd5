/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.buildqueue.manager;

public interface AgentManager {
    Agent getAgent(long agentId);

    interface Agent {
        String getName();
    }
}
