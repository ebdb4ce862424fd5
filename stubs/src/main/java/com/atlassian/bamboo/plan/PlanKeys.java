/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.plan;

public class PlanKeys {
    public static PlanResultKey getPlanResultKey(String planKey, int buildNumber) {
        return new PlanResultKey(planKey, buildNumber);
    }
}
