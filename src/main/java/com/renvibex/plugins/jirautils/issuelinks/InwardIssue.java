package com.renvibex.plugins.jirautils.issuelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an issue link's inward end.
 */
public class InwardIssue {
   @Expose
   private String key;

	public void setKey(String key) {
		this.key = key;
	}
}
