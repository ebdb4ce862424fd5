/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.jiraissues;

public enum JiraIssueLinkType { BUILD_CAUSES }
