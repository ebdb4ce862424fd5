/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.HashMap;
import java.util.Map;

/** Keeps result summaries by plan result key. */
public class ResultsSummaryManager {
    private final Map<PlanResultKey, ResultsSummary> summaries = new HashMap<PlanResultKey, ResultsSummary>();

    public ResultsSummary getResultsSummary(PlanResultKey planResultKey) {
        return summaries.get(planResultKey);
    }

    public void saveResultSummary(ResultsSummary resultsSummary) {
        summaries.put(resultsSummary.getPlanResultKey(), resultsSummary);
    }
}
