package com.renvibex.plugins.jirautils.issuelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an issue link's type, by name.
 */
public class Type {
   @Expose
   private String name;

	public void setName(String name) {
		this.name = name;
	}
}
