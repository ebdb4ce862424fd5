/*
 * A serializable holder for two strings, settingsfrom and id1. They are filled by the two-argument
 * constructor or by the setters, and read back through the getters.
 */
package com.renvibex.plugins.task;

import java.io.Serializable;

public class SettingsFromOptions implements Serializable {
	
	public String settingsfrom;
	
	public String id1;

	public SettingsFromOptions() {
		super();
	}


	public SettingsFromOptions(String settingsfrom, String id1) {
		super();
		this.settingsfrom = settingsfrom;
		this.id1 = id1;
	}


	public String getSettingsfrom() {
		return settingsfrom;
	}


	public String getId1() {
		return id1;
	}


	public void setSettingsfrom(String settingsfrom) {
		this.settingsfrom = settingsfrom;
	}


	public void setId1(String id1) {
		this.id1 = id1;
	}

}
