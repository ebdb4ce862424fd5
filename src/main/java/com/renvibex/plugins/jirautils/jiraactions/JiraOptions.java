/*
 * Holds the configuration key names for Jira-related options as public static strings. They cover
 * host, project and credentials, bug creation, comments, labels and build failure. The fields are
 * not final, so any code can reassign a key at runtime.
 */
package com.renvibex.plugins.jirautils.jiraactions;

public class JiraOptions {
	public static String TESTLINK_CONFIG_JIRA_SETTINGS = "jirasettings";
	public static String TESTLINK_CONFIG_JIRA_CUSTOM_FIELD = "jiracustomfield";	
	public static String TESTLINK_CONFIG_JIRA_BUG_TYPE = "jirabugtype";	
	public static String TESTLINK_CONFIG_JIRA_USERNAME = "jirausername";
	/**
	 * Only the key name lives here; this class stores no credential value.
	 */
	public static String TESTLINK_CONFIG_JIRA_PASSWORD = "jirapassword";
	public static String TESTLINK_CONFIG_JIRA_CREATE_BUG_FOR_FAILED = "createjirabugfailed";
	public static String TESTLINK_CONFIG_JIRA_PROJECT = "jiraproject";	
	public static String TESTLINK_CONFIG_JIRA_ASSIGN_TO = "jiraassignto";		
	public static String TESTLINK_CONFIG_JIRA_ADD_RUN_COMMENT = "addruncommenttojira";
	public static String TESTLINK_CONFIG_JIRA_VISIBILITY = "jiracommentvisibility";
	public static String TESTLINK_CONFIG_JIRA_LINK_TO_JIRA = "addbuildtestlinktojira";
	public static String TESTLINK_CONFIG_JIRA_DURATION = "adddurationtojira";
	public static String TESTLINK_CONFIG_JIRA_LABEL_TO_JIRA = "addlabeltojiraissue";
	public static String TESTLINK_CONFIG_JIRA_FAIL_BUILD = "failbuildiftestsfailed";
	public static String TESTLINK_CONFIG_JIRA_PREFIX = "jiralabelprefix";		
	public static String TESTLINK_CONFIG_JIRA_HOST = "jirahost";	
	
}
