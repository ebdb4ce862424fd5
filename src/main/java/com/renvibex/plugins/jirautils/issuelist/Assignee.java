package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an assignee, by user name.
 */
public class Assignee {
   @Expose
   private String name;

	public void setName(String name) {
		this.name = name;
	}
}
