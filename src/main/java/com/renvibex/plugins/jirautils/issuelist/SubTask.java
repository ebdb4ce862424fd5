package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a sub-task to create: the fields of an issue and its parent.
 */
public class SubTask extends Fields {
   @Expose
   private Parent parent;

	public void setParent(Parent parent) {
		this.parent = parent;
	}
}
