package com.renvibex.plugins.jirautils.remotelinks;

import com.google.gson.annotations.Expose;

/**
 * Resolved is a boxed Boolean and stays null when the JSON omits it, so callers must check for
 * null before unboxing.
 */
public class Status {
   @Expose
   private Boolean resolved;
   @Expose
   private Icon icon;
   
   /**
   * No args constructor for use in serialization
   * 
   */
   public Status() {
   }
   
	/**
	* 
	* @return
	*     The resolved
	*/
	public Boolean getResolved() {
		return resolved;
	}
	
	/**
	* 
	* @param resolved
	*     The resolved
	*/
	public void setResolved(Boolean resolved) {
		this.resolved = resolved;
	}
	
	/**
	* 
	* @return
	*     The icon
	*/
	public Icon getIcon() {
		return icon;
	}
	
	/**
	* 
	* @param icon
	*     The icon
	*/
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
   
}
