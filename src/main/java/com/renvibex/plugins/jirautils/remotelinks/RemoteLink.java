package com.renvibex.plugins.jirautils.remotelinks;

import com.google.gson.annotations.Expose;

/**
 * Gson model. When Gson only includes fields marked with Expose, these four fields are the ones
 * serialized.
 */
public class RemoteLink {
   @Expose
   private String globalId;
   @Expose
   private Application application;
   @Expose
   private String relationship;
   /**
    * Declared as Object, so Gson writes it using its runtime type and reads it back as generic
    * maps.
    */
   @Expose
   private Object object;

   /**
   * No args constructor for use in serialization
   * 
   */
   public RemoteLink() {
   }
   
	/**
	* 
	* @return
	*     The globalId
	*/
	public String getGlobalId() {
		return globalId;
	}
	
	/**
	* 
	* @param globalId
	*     The globalId
	*/
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}
	
	/**
	* 
	* @return
	*     The application
	*/
	public Application getApplication() {
		return application;
	}
	
	/**
	* 
	* @param application
	*     The application
	*/
	public void setApplication(Application application) {
		this.application = application;
	}
	
	/**
	* 
	* @return
	*     The relationship
	*/
	public String getRelationship() {
		return relationship;
	}
	
	/**
	* 
	* @param relationship
	*     The relationship
	*/
	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}
	
	/**
	* 
	* @return
	*     The object
	*/
	public Object getObject() {
		return object;
	}
	
	/**
	* 
	* @param object
	*     The object
	*/
	public void setObject(Object object) {
		this.object = object;
	}
	
}
