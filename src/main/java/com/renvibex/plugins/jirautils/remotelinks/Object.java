package com.renvibex.plugins.jirautils.remotelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of what a remote link points at. Its name shadows java.lang.Object, so callers name it in full.
 */
public class Object {
   @Expose
   private String url;
   @Expose
   private String title;
   @Expose
   private String summary;
   @Expose
   private Status status;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
