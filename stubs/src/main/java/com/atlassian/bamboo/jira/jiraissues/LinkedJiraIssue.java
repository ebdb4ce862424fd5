/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.jiraissues;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

public interface LinkedJiraIssue {
    void setIssueKey(String issueKey);

    String getIssueKey();

    void setResultsSummary(ResultsSummary resultsSummary);

    ResultsSummary getResultsSummary();

    void setIssueType(JiraIssueLinkType issueType);

    JiraIssueLinkType getIssueType();
}
