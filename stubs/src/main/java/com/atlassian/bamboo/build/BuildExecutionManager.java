/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.v2.build.CurrentlyBuilding;

public interface BuildExecutionManager {
    CurrentlyBuilding getCurrentlyBuildingByPlanResultKey(PlanResultKey planResultKey);
}
