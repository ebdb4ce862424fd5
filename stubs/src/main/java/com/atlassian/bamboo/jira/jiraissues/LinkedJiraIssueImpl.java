/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.jiraissues;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

public class LinkedJiraIssueImpl implements LinkedJiraIssue {
    private String issueKey;
    private ResultsSummary resultsSummary;
    private JiraIssueLinkType issueType;

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setResultsSummary(ResultsSummary resultsSummary) {
        this.resultsSummary = resultsSummary;
    }

    public ResultsSummary getResultsSummary() {
        return resultsSummary;
    }

    public void setIssueType(JiraIssueLinkType issueType) {
        this.issueType = issueType;
    }

    public JiraIssueLinkType getIssueType() {
        return issueType;
    }
}
