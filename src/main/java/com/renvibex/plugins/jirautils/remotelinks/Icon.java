/*
 * Gson model of a remote link's icon. It holds a 16x16 image url, a title and a link, each a plain
 * string set on its own.
 */
package com.renvibex.plugins.jirautils.remotelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model of a remote link's status icon.
 */
public class Icon {
   @Expose
   private String url16x16;
   @Expose
   private String title;
   @Expose
   private String link;

	public void setUrl16x16(String url16x16) {
		this.url16x16 = url16x16;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
