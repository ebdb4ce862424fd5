package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an issue to create: its fields.
 */
public class JiraTask {
   @Expose
   private Fields fields;

	public void setFields(Fields fields) {
		this.fields = fields;
	}
}
