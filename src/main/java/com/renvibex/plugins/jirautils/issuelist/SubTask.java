package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a sub-task to create: the fields of an issue and its parent, sent under "fields".
 */
public class SubTask {
   @Expose
   private final SubTaskFields fields = new SubTaskFields();

	public void setProject(Project project) {
		fields.setProject(project);
	}

	public void setIssuetype(Issuetype issuetype) {
		fields.setIssuetype(issuetype);
	}

	public void setSummary(String summary) {
		fields.setSummary(summary);
	}

	public void setDescription(String description) {
		fields.setDescription(description);
	}

	public void setParent(Parent parent) {
		fields.parent = parent;
	}

	private static class SubTaskFields extends Fields {
	   @Expose
	   private Parent parent;
	}
}
