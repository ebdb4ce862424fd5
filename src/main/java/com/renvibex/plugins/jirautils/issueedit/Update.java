package com.renvibex.plugins.jirautils.issueedit;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson model of the update operations of an issue edit.
 */
public class Update {
   @Expose
   private List<Label> labels;

	public void setLabels(List<Label> labels) {
		this.labels = labels;
	}
}
