/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.jiraissues;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

public interface LinkedJiraIssue {
    void setIssueKey(String issueKey);

    void setResultsSummary(ResultsSummary resultsSummary);

    void setIssueType(JiraIssueLinkType issueType);
}
