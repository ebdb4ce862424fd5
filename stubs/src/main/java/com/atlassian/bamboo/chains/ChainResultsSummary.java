/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

public class ChainResultsSummary extends ResultsSummary {
    public ChainResultsSummary(Plan plan, int buildNumber) {
        super(plan, buildNumber);
    }
}
