package com.renvibex.plugins.jirautils.issuelist;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.bamboo.build.logger.BuildLogger;

/**
 * How JiraIssueUtils reaches Jira: directly at jira_base_url with basic authentication, or through
 * the application link when use_jira_application_link is true.
 */
public class JiraConnection {
	public Boolean use_jira_application_link;
	public String jira_base_url;
	public String jira_username;
	public String jira_password;
	public ApplicationLink applicationLinkService;
	public BuildLogger buildLogger;

	public JiraConnection(Boolean use_jira_application_link, String jira_base_url, String jira_username,
			String jira_password, ApplicationLink applicationLinkService, BuildLogger buildLogger) {
		this.use_jira_application_link = use_jira_application_link;
		this.jira_base_url = jira_base_url;
		this.jira_username = jira_username;
		this.jira_password = jira_password;
		this.applicationLinkService = applicationLinkService;
		this.buildLogger = buildLogger;
	}
}
