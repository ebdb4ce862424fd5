package com.renvibex.plugins.jirautils.issueedit;

import com.google.gson.annotations.Expose;

/**
 * Gson model of one label operation: a label to add or one to remove.
 */
public class Label {
   @Expose
   private String add;
   @Expose
   private String remove;

	public void setAdd(String add) {
		this.add = add;
	}

	public void setRemove(String remove) {
		this.remove = remove;
	}
}
