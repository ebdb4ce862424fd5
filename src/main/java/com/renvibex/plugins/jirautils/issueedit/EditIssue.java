package com.renvibex.plugins.jirautils.issueedit;

import com.google.gson.annotations.Expose;

/**
 * Gson model of an issue edit: the update operations.
 */
public class EditIssue {
   @Expose
   private Update update;

	public void setUpdate(Update update) {
		this.update = update;
	}
}
