package com.renvibex.plugins.jirautils.issuelist;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a comment and who may see it.
 */
public class Comments {
   @Expose
   private String body;
   @Expose
   private Visibility visibility;

	public void setBody(String body) {
		this.body = body;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}
}
