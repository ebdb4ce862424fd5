/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.jira.rest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.bamboo.applinks.CredentialsRequiredContextException;
import com.atlassian.sal.api.net.Request;
import com.opensymphony.webwork.dispatcher.json.JSONObject;

public interface JiraRestService {
    JiraRestResponse doRestCallViaApplink(ApplicationLink applicationLink, String url, Request.MethodType methodType, JSONObject body)
            throws CredentialsRequiredContextException;
}
