/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.event;

import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.Set;

public class ResultsSummaryUpdatedEvent {
    public ResultsSummaryUpdatedEvent(Object source, PlanResultKey planResultKey, Set<String> issueKeys) {
    }
}
