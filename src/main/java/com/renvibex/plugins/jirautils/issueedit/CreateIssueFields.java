package com.renvibex.plugins.jirautils.issueedit;

import com.google.gson.annotations.Expose;
import com.renvibex.plugins.jirautils.issuelist.Assignee;
import com.renvibex.plugins.jirautils.issuelist.Fields;

import java.util.List;

/**
 * Gson model of the fields of an issue to create: project, issue type, summary and description,
 * with the assignee and labels.
 */
public class CreateIssueFields extends Fields {
   @Expose
   private Assignee assignee;
   @Expose
   private List<String> labels;

	public void setAssignee(Assignee assignee) {
		this.assignee = assignee;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}
}
