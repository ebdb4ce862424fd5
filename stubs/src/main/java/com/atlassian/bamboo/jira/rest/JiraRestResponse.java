/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.rest;

import com.opensymphony.webwork.dispatcher.json.JSONObject;

public class JiraRestResponse {
    public JSONObject entity;

    public boolean hasErrors() {
        return entity == null;
    }
}
