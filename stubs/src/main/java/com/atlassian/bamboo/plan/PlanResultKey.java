/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.plan;

/** A plan's or job's key with a build number, as in PROJ-PLAN-JOB1-42. */
public class PlanResultKey {
    private final String key;

    public PlanResultKey(String planKey, int buildNumber) {
        this.key = planKey + "-" + buildNumber;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlanResultKey && key.equals(other.toString());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
