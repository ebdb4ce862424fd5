/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.jira.jiraissues.LinkedJiraIssue;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class here, where Bamboo's is an interface; summaries are built directly and kept only in
 * memory.
 */
public class ResultsSummary {
    private final Plan plan;
    private final PlanResultKey planResultKey;
    private final Map<String, String> customBuildData = new HashMap<String, String>();
    private final Set<LinkedJiraIssue> jiraIssues = new HashSet<LinkedJiraIssue>();

    public ResultsSummary(Plan plan, int buildNumber) {
        this.plan = plan;
        this.planResultKey = new PlanResultKey(plan.getBuildKey(), buildNumber);
    }

    public Plan getPlan() {
        return plan;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }

    public Set<LinkedJiraIssue> getJiraIssues() {
        return jiraIssues;
    }
}
