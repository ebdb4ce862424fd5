package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a sub-task to create.
 */
public class SubTask {
   @Expose
   private Project project;
   @Expose
   private Parent parent;
   @Expose
   private Issuetype issuetype;
   @Expose
   private String summary;
   @Expose
   private String description;

	public void setProject(Project project) {
		this.project = project;
	}

	public void setParent(Parent parent) {
		this.parent = parent;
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
