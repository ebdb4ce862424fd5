package com.renvibex.plugins.jirautils.issuelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an issue link's outward end.
 */
public class OutwardIssue {
   @Expose
   private String key;

	public void setKey(String key) {
		this.key = key;
	}
}
