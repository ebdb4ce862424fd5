package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a sub-task's parent issue, by key.
 */
public class Parent {
   @Expose
   private String key;

	public void setKey(String key) {
		this.key = key;
	}
}
