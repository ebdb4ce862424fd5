package com.renvibex.plugins.jirautils.issuelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of the comment added with an issue link.
 */
public class Comment {
   @Expose
   private String body;

	public void setBody(String body) {
		this.body = body;
	}
}
