/*
 * Gson model of the core issue fields: project, issue type, summary and description.
 * CreateIssueFields adds an assignee and labels on top of these, and SubTask's nested fields add a
 * parent.
 */
package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of the fields of an issue.
 */
public class Fields {
   @Expose
   private Project project;
   @Expose
   private Issuetype issuetype;
   @Expose
   private String summary;
   @Expose
   private String description;

	public void setProject(Project project) {
		this.project = project;
	}

	public void setIssuetype(Issuetype issuetype) {
		this.issuetype = issuetype;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
