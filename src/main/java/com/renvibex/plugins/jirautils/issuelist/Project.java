package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a project, by key.
 */
public class Project {
   @Expose
   private String key;

	public void setKey(String key) {
		this.key = key;
	}
}
