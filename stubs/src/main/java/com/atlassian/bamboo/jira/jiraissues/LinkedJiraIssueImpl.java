/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.jiraissues;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

public class LinkedJiraIssueImpl implements LinkedJiraIssue {
    public void setIssueKey(String issueKey) {
    }

    public void setResultsSummary(ResultsSummary resultsSummary) {
    }

    public void setIssueType(JiraIssueLinkType issueType) {
    }
}
