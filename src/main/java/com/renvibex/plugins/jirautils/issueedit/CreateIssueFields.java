package com.renvibex.plugins.jirautils.issueedit;

import com.google.gson.annotations.Expose;
import com.renvibex.plugins.jirautils.issuelist.Issuetype;
import com.renvibex.plugins.jirautils.issuelist.Project;

/**
 * Gson model of the fields of an issue to create.
 */
public class CreateIssueFields {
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
