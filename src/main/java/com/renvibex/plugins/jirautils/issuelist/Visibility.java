package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a comment's visibility: its type (role or group) and value.
 */
public class Visibility {
   @Expose
   private String type;
   @Expose
   private String value;

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
