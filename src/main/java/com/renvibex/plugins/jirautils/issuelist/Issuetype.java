package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an issue type, by name or id.
 */
public class Issuetype {
   @Expose
   private String name;
   @Expose
   private String id;

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}
}
