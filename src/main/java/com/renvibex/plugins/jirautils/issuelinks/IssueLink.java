/*
 * Gson model of the body that links two issues. It holds a named link type, the keys of the inward
 * and outward issues, and a comment to post with the link, each set through its own setter.
 */
package com.renvibex.plugins.jirautils.issuelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a link between two issues.
 */
public class IssueLink {
   @Expose
   private Type type;
   @Expose
   private InwardIssue inwardIssue;
   @Expose
   private OutwardIssue outwardIssue;
   @Expose
   private Comment comment;

	public void setType(Type type) {
		this.type = type;
	}

	public void setInwardIssue(InwardIssue inwardIssue) {
		this.inwardIssue = inwardIssue;
	}

	public void setOutwardIssue(OutwardIssue outwardIssue) {
		this.outwardIssue = outwardIssue;
	}

	public void setComment(Comment comment) {
		this.comment = comment;
	}
}
