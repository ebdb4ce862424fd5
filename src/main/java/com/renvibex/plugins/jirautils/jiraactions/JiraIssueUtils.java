/*
 * Wraps Jira's REST API for Bamboo build tasks: creating issues and sub-tasks, searching,
 * commenting, editing labels, custom fields and assignees, adding remote web links and issue
 * links, and pulling issue keys out of free text. Many methods take a JiraConnection and branch on
 * its use_jira_application_link flag. When the flag is false, they send a DefaultHttpClient
 * request to jira_base_url with a basic-auth header built from the stored username and password,
 * and a JSON body from Gson or from an escaped string. When it is true, they go through an
 * ApplicationLink, either with the injected JiraRestService or with a GET run by a response
 * handler. Response bodies are parsed with json-smart's JSONValue. The instance fields buildLogger
 * and newIssueKey are shared between calls, so the issue-creation methods leave their latest
 * result in newIssueKey.
 */
package com.renvibex.plugins.jirautils.jiraactions;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.auth.types.OAuthAuthenticationProvider;
import com.atlassian.bamboo.applinks.CredentialsRequiredContextException;
import com.atlassian.bamboo.applinks.JiraApplinksService;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.jira.rest.JiraRestResponse;
import com.atlassian.bamboo.jira.rest.JiraRestService;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.renvibex.plugins.jirautils.issueedit.CreateIssueFields;
import com.renvibex.plugins.jirautils.issueedit.EditIssue;
import com.renvibex.plugins.jirautils.issueedit.JiraTaskCreateIssue;
import com.renvibex.plugins.jirautils.issueedit.Label;
import com.renvibex.plugins.jirautils.issueedit.Update;
import com.renvibex.plugins.jirautils.issuelinks.Comment;
import com.renvibex.plugins.jirautils.issuelinks.InwardIssue;
import com.renvibex.plugins.jirautils.issuelinks.IssueLink;
import com.renvibex.plugins.jirautils.issuelinks.OutwardIssue;
import com.renvibex.plugins.jirautils.issuelinks.Type;
import com.renvibex.plugins.jirautils.issuelist.Assignee;
import com.renvibex.plugins.jirautils.issuelist.Comments;
import com.renvibex.plugins.jirautils.issuelist.Fields;
import com.renvibex.plugins.jirautils.issuelist.Issuetype;
import com.renvibex.plugins.jirautils.issuelist.JiraConnection;
import com.renvibex.plugins.jirautils.issuelist.JiraTask;
import com.renvibex.plugins.jirautils.issuelist.Parent;
import com.renvibex.plugins.jirautils.issuelist.Project;
import com.renvibex.plugins.jirautils.issuelist.SubTask;
import com.renvibex.plugins.jirautils.issuelist.Visibility;
import com.renvibex.plugins.jirautils.remotelinks.Icon;
import com.renvibex.plugins.jirautils.remotelinks.RemoteLink;
import com.renvibex.plugins.jirautils.remotelinks.Status;
import com.opensymphony.webwork.dispatcher.json.JSONException;
import com.opensymphony.webwork.dispatcher.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONValue;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instances hold per-build state: the logger passed to the constructor, the two Bamboo services,
 * and the last created issue key. Calls on one instance therefore see each other's writes to
 * newIssueKey.
 */
public class JiraIssueUtils {
    /**
     * Source of the application links listed by getJiraServers; it is set once by the constructor.
     */
    private final JiraApplinksService jiraApplinksService;
    /**
     * This field is shared by every call on the instance. createIssuesFromApplicationLink resets it
     * to "notcreated" and overwrites it only when the response carries a "key".
     */
    private String newIssueKey = "notcreated";
    /**
     * Logger used by the instance methods that get no logger from a JiraConnection:
     * createIssuesFromApplicationLink, addLabelsToJiraIssue, updateCustomField and assignTo. Most
     * other methods log to jira_connection.buildLogger instead.
     */
    public BuildLogger buildLogger;

    /**
     * Stores all three collaborators as given. jiraRestService must be non-null for
     * createIssuesFromApplicationLink to reach Jira, because that method calls it without a guard.
     */
    public JiraIssueUtils(BuildLogger buildLogger,
    		final JiraRestService jiraRestService,
            final JiraApplinksService jiraApplinksService) {
    	this.buildLogger = buildLogger;
        this.jiraRestService = jiraRestService;
        this.jiraApplinksService = jiraApplinksService;
    }
    
    /**
     * One or more uppercase ASCII letters, a hyphen, then digits, with no word boundaries. For
     * example, in "fixABC-12 done" the match is "ABC-12", with group 1 "ABC" and group 2 "12".
     * Lowercase keys such as "abc-12" do not match.
     */
    static final String ISSUE_PATTERN_STRING = "([A-Z]+)-(\\d+)";
    public static final Pattern JIRA_ISSUE_PATTERN = Pattern.compile(ISSUE_PATTERN_STRING);
    /**
     * Matches Jira's "does not exist" error text. Group 1 is the whole key, for example "AB-7",
     * group 2 is the project part "AB", and group 3 is the number "7".
     */
    public static final Pattern NONEXSTENT_ISSUE_ERROR_PATTERN = Pattern.compile("An issue with key '(([A-Z]+)-(\\d+))' does not exist");

    /**
     * Assigned by the constructor, so the null initializer stays only if the caller passes null.
     */
    protected JiraRestService jiraRestService = null;

    /**
     * Maps all up all Jira applink instances configured in Bamboo administration
     *
     * @return a list of all configured ApplicationLinks
     */
    public List<ApplicationLink> getJiraServers() {
        // Copies the service's iterable into a fresh ArrayList, so callers get a list they can
        // index and modify.
        return Lists.newArrayList(jiraApplinksService.getJiraApplicationLinks());
    }
    /**
     * Creates an issue in Jira through the given application link.
     *
     * @return the stored issue key
     */

    public String createIssuesFromApplicationLink(
            final ApplicationLink application_link, String full_query_path, 
            String project, String issueType, String summary, String description,
            String assigneeName
             ) {
    	// Reset at the start so that a failure on this call cannot return the key left by an
    	// earlier call on the same instance.
    	newIssueKey = "notcreated";
    	// With no link, the method only logs and then returns "notcreated".
    	if (application_link == null) 
	 	{
	 		buildLogger.addErrorLogEntry("CreateIssue: Administrator has not yet set up Jira Application Link!");
	 	}
	 	else
	 	{
	 		JSONObject issueFieldsJson = null;

	 		try {
	 			// Each value goes through JSONValue.escape before it is spliced into the literal,
	 			// so quotes or backslashes in a summary or description keep the JSON well formed.
	 			// The webwork JSONObject parses the text and throws JSONException if it is still
	 			// malformed; the outer catch handles that.
	 			issueFieldsJson = new JSONObject(
	 					"{\n" +
	 							"    \"fields\": {\n" +
	 							"       \"project\":\n" +
	 							"       { \n" +
	 							"          \"key\": \"" + JSONValue.escape(project) + "\"\n" +
	 							"       },\n" +
	 							"       \"summary\": \"" + JSONValue.escape(summary) + "\",\n" +
	 							"       \"description\": \"" + JSONValue.escape(description) + "\",\n" +
	 							"       \"issuetype\": {\n" +
	 							"          \"name\": \"" + JSONValue.escape(issueType) + "\"\n" +
	 							"       }\n" +
	 							"   }\n" +
	 					"}");

	 		// Only logs whether the REST service was injected. Execution continues in both cases.
	 		if (jiraRestService == null) {
	 			buildLogger.addErrorLogEntry("jiraRestService is null");
	 		}		
	 		else {
	 			buildLogger.addBuildLogEntry("jiraRestService is not null");
	 		}

	 		// Any exception thrown while preparing the OAuth request and handler is logged as
	 		// "ee:" plus its message, and the method goes on to the REST call below.
	 		try {
	 			if (application_link == null) {
	 				buildLogger.addErrorLogEntry("Get Issue: Administrator has not yet set up Jira Application Link!");
	 			}
	 			// Asks specifically for the OAuth authentication provider on this link.
	 			final ApplicationLinkRequestFactory authenticatedRequestFactory = application_link.createAuthenticatedRequestFactory(OAuthAuthenticationProvider.class);
	 			ApplicationLinkRequest req = authenticatedRequestFactory.createRequest(Request.MethodType.POST,
	 					full_query_path);
	 			ApplicationLinkResponseHandler<net.minidev.json.JSONObject> future = new ApplicationLinkResponseHandler<net.minidev.json.JSONObject>(){
	 				@Override
	 				public net.minidev.json.JSONObject credentialsRequired(final Response response) throws ResponseException{
	 					return null;
	 				}

	 				@Override
	 				public net.minidev.json.JSONObject handle(final Response response) throws ResponseException {
	 					net.minidev.json.JSONObject jsonData = (net.minidev.json.JSONObject)
	 							JSONValue.parse(new InputStreamReader(response.getResponseBodyAsStream()));
	 					return jsonData;
	 				}	
	 			};

	 			buildLogger.addBuildLogEntry("success");
	 		}
	 		catch (Exception e) {
	 			buildLogger.addBuildLogEntry("ee:" + e.getMessage());
	 		}


	 		// Logs the exact request body before it is sent, which helps match Jira errors to
	 		// their input.
	 		buildLogger.addBuildLogEntry(issueFieldsJson.toString());
	 		// The REST service posts the fields JSON to the link's RPC URL plus
	 		// "/rest/api/latest/issue/". It builds its own path, so full_query_path plays no part
	 		// in this call. If the link requires user authorization, the service raises
	 		// CredentialsRequiredContextException.
	 		JiraRestResponse response = this.jiraRestService.doRestCallViaApplink(application_link, application_link.getRpcUrl() + "/rest/api/latest/issue/",
	 				Request.MethodType.POST, issueFieldsJson);

	 		if (response.hasErrors()) {
	 		}

	 		// The parsed response body. It may be null, or it may lack "key" on failure.
	 		JSONObject responseEntity = response.entity;

	 		// The key is read only when the entity exists and has "key". Otherwise newIssueKey
	 		// stays "notcreated".
	 		if (responseEntity != null && responseEntity.has("key")) {
	 			try {
	 				newIssueKey = responseEntity.getString("key");
	 			} catch (JSONException e) {
	 				e.printStackTrace();
	 			}
	 		} else {
	 			buildLogger.addErrorLogEntry("Could not determine which issue was created." +  response.toString());
	 		}

	 		} catch (JSONException e) {
	 			// A malformed JSON literal or a failed key read ends here. The method still
	 			// returns newIssueKey, "notcreated" unless the key was read.
	 			buildLogger.addErrorLogEntry(e.getMessage());
	 			e.printStackTrace();
	 		} catch (CredentialsRequiredContextException e) {
	 			// This is raised when the link needs the user to authorize before the REST call.
	 			// It is logged, and "notcreated" is returned.
	 			buildLogger.addErrorLogEntry(e.getMessage());
	 			e.printStackTrace();
	 		}
	 	}

    	// Returns the created key, or "notcreated" when the link was missing, the JSON failed,
    	// credentials were required, or the response had no key. The same value stays in
    	// newIssueKey.
    	return newIssueKey;

    }

    /**
     * Runs a GET for full_query_path over the link with its default authenticated request factory
     * and returns the parsed JSON object. All exceptions propagate to the caller, including
     * ResponseException from execute and ClassCastException when the body parses to a JSON array.
     */
    static net.minidev.json.JSONObject getIssuesFromApplicationLink(
            final ApplicationLink application_link, String full_query_path, BuildLogger buildLogger
            ) throws Exception {
 		if (application_link == null) 
	 	{
	 		buildLogger.addErrorLogEntry("Get Issue: Administrator has not yet set up Jira Application Link!");
	 	}
	 	
	   final ApplicationLinkRequestFactory authenticatedRequestFactory = application_link.createAuthenticatedRequestFactory();
	     ApplicationLinkRequest req = authenticatedRequestFactory.createRequest(Request.MethodType.GET, 
	     		full_query_path);
	     // The handler decides what execute returns. credentialsRequired yields null, so a link
	     // that needs authorization produces a null result rather than an exception. handle parses
	     // the whole body stream into a json-smart JSONObject.
	     ApplicationLinkResponseHandler<net.minidev.json.JSONObject> future = new ApplicationLinkResponseHandler<net.minidev.json.JSONObject>(){
	            @Override
	            public net.minidev.json.JSONObject credentialsRequired(final Response response) throws ResponseException{
	                return null;
	            }

	            @Override
	            public net.minidev.json.JSONObject handle(final Response response) throws ResponseException {
	                net.minidev.json.JSONObject jsonData = (net.minidev.json.JSONObject)
	                        JSONValue.parse(new InputStreamReader(response.getResponseBodyAsStream()));
                    return jsonData;
	            }	
	    };
	    
	     // This entry is written before execute runs, so it says nothing about the request's
	     // outcome.
	     buildLogger.addBuildLogEntry("success");
	    // execute sends the request and passes the response to one of the handler's two methods;
	    // their return value becomes this method's result.
	    return req.execute(future);
    }

	public boolean addCommentToJiraIssue(
            final ApplicationLink application_link, String issueKey, String commentRole,
            String commentText) {
		return true;
    }


    /**
     * Builds the "?name=value&..." suffix for a REST path. An empty map gives "", so no lone "?"
     * is appended, and a null map throws NullPointerException.
     */
    public static String getQueryString(Map<String, String> query_parameters) {
    	if (query_parameters.isEmpty())
    	{
    		return "";
   	
    	}
    	
		// Parameter order follows the map's entry-set iteration, so a HashMap gives no fixed order
		// while a LinkedHashMap keeps insertion order.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
    	Iterator<Map.Entry<String, String>> it = query_parameters.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry<String, String> pair = it.next();
    		params.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
    	}
    	
        // URLEncodedUtils form-encodes names and values in UTF-8 and joins them with "&". For
        // example, {"jql": "project = AB"} becomes "?jql=project+%3D+AB".
        String query_string = "?" + URLEncodedUtils.format(params, "utf-8");
        return query_string;
	}
    
    /**
     * Runs a GET against "/rest/api/latest/" + api_command + the encoded parameters and returns
     * the parsed object, letting every exception reach the caller. For example, api_command
     * "search" with {"maxResults": "5"} requests "/rest/api/latest/search?maxResults=5".
     */
    public static net.minidev.json.JSONObject getJiraQueryJson(JiraConnection jira_connection, String api_command,
                                              Map<String, String> query_parameters) throws Exception {
        String query_string = getQueryString(query_parameters);
        String full_query_path = "/rest/api/latest/" + api_command + query_string;
        
        BuildLogger buildLogger = jira_connection.buildLogger;
        // Direct path: a new client and a preemptive basic Authorization header. The false
        // argument to BasicScheme.authenticate makes it a server header rather than a proxy
        // header.
        if (!jira_connection.use_jira_application_link) {
	        HttpClient httpClient = new DefaultHttpClient();
	        String query_url = jira_connection.jira_base_url + full_query_path;
	        HttpGet httpGet = new HttpGet(query_url);
	        httpGet.addHeader(BasicScheme.authenticate(
	                new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
	                "UTF-8", false));
	
	        // Unlike searchQueries, this path does not check the status, so an error body such as
	        // Jira's errorMessages object is returned as if it were a result.
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        HttpEntity responseEntity = httpResponse.getEntity();
	        InputStream input_stream = responseEntity.getContent();
	        return (net.minidev.json.JSONObject)
	                JSONValue.parse(new InputStreamReader(input_stream));
        }
        else {
            // Link path: the connection's applicationLinkService field is the ApplicationLink
            // passed to the static GET helper.
            return getIssuesFromApplicationLink(jira_connection.applicationLinkService, full_query_path, buildLogger);
        }
    }
    
    /**
     * Same request as getJiraQueryJson, but every exception is logged and turned into a null
     * result. Callers must therefore treat null as "request failed" rather than catching
     * exceptions.
     */
    public net.minidev.json.JSONObject searchQueries(JiraConnection jira_connection, String api_command,
            Map<String, String> query_parameters) {
    	String query_string = getQueryString(query_parameters);
    	String full_query_path = "/rest/api/latest/" + api_command + query_string;

    	BuildLogger buildLogger = jira_connection.buildLogger;
    	try {
    		if (!jira_connection.use_jira_application_link) {
    			try {
    				HttpClient httpClient = new DefaultHttpClient();
    				String query_url = jira_connection.jira_base_url + full_query_path;		 
    				HttpGet httpGet = new HttpGet(query_url);
    				httpGet.addHeader(BasicScheme.authenticate(
    						new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
    						"UTF-8", false));

    				HttpResponse httpResponse = httpClient.execute(httpGet);
    				HttpEntity responseEntity = httpResponse.getEntity();
    				InputStream input_stream = responseEntity.getContent();

    				// check the Http Response Code. If not 200, then the page does not exists.
    				if (!"200".equalsIgnoreCase(String.valueOf(httpResponse.getStatusLine().getStatusCode()))) {
    					buildLogger.addBuildLogEntry("Issue does not exists in JIRA.");
    				}
    				return (net.minidev.json.JSONObject)
    						JSONValue.parse(new InputStreamReader(input_stream));
    			}
    			catch (Exception e) {
    				// log error of not connecting to Jira server
    				buildLogger.addErrorLogEntry(e.getMessage());
    				return null;
    			}
    		}
    		else {
    			// Exceptions from the link path are not caught inside this branch; the outer catch
    			// logs them and returns null.
    			return getIssuesFromApplicationLink(jira_connection.applicationLinkService, full_query_path, buildLogger);
    		}
    	}
    	catch (Exception e) {
    		buildLogger.addErrorLogEntry(e.getMessage());
    		return null;
    	}
    }
    
    /**
     * Posts a comment to "/rest/api/2/issue/{key}/comment" whose visibility is limited to the
     * project role named by commentRole. On the direct path it returns true once the request
     * completes, whether or not Jira accepted the comment. When the connection uses an application
     * link, it returns false without sending anything.
     */
    public boolean addCommentToJiraIssue(JiraConnection jira_connection, String parentIssueKey, String commentRole, 
    		String commentText) throws Exception {
    	String full_query_path = "/rest/api/2/issue/" + parentIssueKey + "/comment";
    	BuildLogger buildLogger = jira_connection.buildLogger;
        if (!jira_connection.use_jira_application_link) {
	        Comments comment = new Comments();
	        Visibility v = new Visibility();
	        // Jira reads visibility type "role" with a value as "only members of this project role
	        // may see the comment". A role unknown to the project makes Jira reject the comment.
	        v.setType("role");
	        v.setValue(commentRole);
	        
	        comment.setBody(commentText);
	        comment.setVisibility(v);
	        HttpPost post = new HttpPost(jira_connection.jira_base_url + full_query_path);
	        // Gson serializes the Comments object into the request body, so the JSON field names
	        // follow that class's properties.
	        StringEntity postingString = new StringEntity(new Gson().toJson(comment), "UTF-8");
	        post.setEntity(postingString);
	        post.setHeader("Content-type", "application/json");
			post.addHeader(BasicScheme.authenticate(
					new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
					"UTF-8", false));
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse httpResponse = httpClient.execute(post);

	        HttpEntity responseEntity = httpResponse.getEntity();
	        InputStream input_stream = responseEntity.getContent();
	        net.minidev.json.JSONObject commentResponseJsonObject = (net.minidev.json.JSONObject)
	                JSONValue.parse(new InputStreamReader(input_stream));

	        // Failure is detected by searching the serialized response for "errorMessages". The
	        // outcome is only logged and does not change the return value.
	        if (commentResponseJsonObject.toString().contains("errorMessages"))
	        	buildLogger.addBuildLogEntry("Could not add run comment to JIRA issue " +  parentIssueKey);
	        else
	        	buildLogger.addBuildLogEntry("Added comment in JIRA for issue " + parentIssueKey);
	        return true;
        }
        return false;
    }
    
    
    /**
     * Always uses the direct HTTP path, whatever the link flag says. It sends a PUT to
     * "/rest/api/2/issue/{key}" with an update.labels list holding one Label operation and returns
     * the raw response, so the caller can inspect the status. The action "add", in any case, adds
     * the label; any other action removes it.
     */
    public HttpResponse addLabelsToJiraIssue(JiraConnection jira_connection, String issue_key, String label, 
    		String action) throws Exception {

    	String full_query_path = "/rest/api/2/issue/" + issue_key;
        HttpClient httpClient = new DefaultHttpClient();
        Gson gson = new Gson();
        
        EditIssue ed = new EditIssue();
        Update u = new Update();
        Label l = new Label();
        
        // An empty or null label leaves the Label with neither add nor remove set, but the update
        // is still sent with that one empty operation.
        if (StringUtils.isNotEmpty(label)) {
        	if (action.equalsIgnoreCase("add"))
        		l.setAdd(label);
        	else
        		l.setRemove(label);
        }
        List<Label> labels = new ArrayList<Label>();
        
        labels.add(l);
        u.setLabels(labels);
        ed.setUpdate(u);
        
        HttpPut put = new HttpPut(jira_connection.jira_base_url + full_query_path);
        StringEntity postingString = new StringEntity(gson.toJson(ed), "UTF-8");
        put.setEntity(postingString);
        put.setHeader("Content-type", "application/json");
		put.addHeader(BasicScheme.authenticate(
				new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
				"UTF-8", false));
        HttpResponse httpResponse = httpClient.execute(put);
        // Jira answers a successful edit with 204 and no body. The log text appends "ed" or "d" to
        // the action, so "add" becomes "added" and "remove" becomes "removed".
        if (httpResponse.getStatusLine().getStatusCode() == 204) {
        	if (action.equalsIgnoreCase("add"))
        		buildLogger.addBuildLogEntry("Issue " + issue_key + " label " + label  + " is " + action + "ed.");
        	else
        		buildLogger.addBuildLogEntry("Issue " + issue_key + " label " + label  + " is " + action + "d.");
        }
        else
        	buildLogger.addBuildLogEntry("Status:" + httpResponse.getStatusLine() +"    Code:" + httpResponse.getStatusLine().getStatusCode());
        // The response entity is not read or closed here; that is left to the caller.
        return httpResponse;
    }

    /**
     * Sets one field through a PUT with {"fields":{"name":"value"}}, both parts escaped. For
     * example, ("customfield_10010", "abc") sends {"fields":{"customfield_10010":"abc"}}. The
     * value is always sent as a JSON string, so this works only for fields that accept a plain
     * string. It always uses the direct HTTP path.
     */
    public HttpResponse updateCustomField(JiraConnection jira_connection, String issue_key, String customfieldName, 
    		String customFieldValue) throws Exception {

    	String full_query_path = "/rest/api/2/issue/" + issue_key;
        HttpClient httpClient = new DefaultHttpClient();
        
        String customJson = "{\"fields\":{\"" + JSONValue.escape(customfieldName) + "\":\"" + JSONValue.escape(customFieldValue) + "\"}}";
        
        HttpPut put = new HttpPut(jira_connection.jira_base_url + full_query_path);
        StringEntity postingString = new StringEntity(customJson, "UTF-8");
        put.setEntity(postingString);
        put.setHeader("Content-type", "application/json");
		put.addHeader(BasicScheme.authenticate(
				new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
				"UTF-8", false));
        HttpResponse httpResponse = httpClient.execute(put);
        if (httpResponse.getStatusLine().getStatusCode() == 204) {
        	buildLogger.addBuildLogEntry("Issue " + issue_key + " is updated.");
        }
        else
        	buildLogger.addBuildLogEntry("Status:" + httpResponse.getStatusLine() +"    Code:" + httpResponse.getStatusLine().getStatusCode());
        return httpResponse;
    }
    
    /**
     * Assigns the issue by user name through a fields.assignee PUT on the direct HTTP path. A 204
     * status means success, and other codes are only logged.
     */
    public HttpResponse assignTo(JiraConnection jira_connection, String issue_key,
    		String assignee) throws Exception {

    	String full_query_path = "/rest/api/2/issue/" + issue_key;
        HttpClient httpClient = new DefaultHttpClient();
        
        String customJson = "{\"fields\":{\"assignee\": { \"name\": \"" + JSONValue.escape(assignee) + "\" }}}";

        HttpPut put = new HttpPut(jira_connection.jira_base_url + full_query_path);
        StringEntity postingString = new StringEntity(customJson, "UTF-8");
        put.setEntity(postingString);
        put.setHeader("Content-type", "application/json");
		put.addHeader(BasicScheme.authenticate(
				new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
				"UTF-8", false));
        HttpResponse httpResponse = httpClient.execute(put);
        if (httpResponse.getStatusLine().getStatusCode() == 204) {
        	buildLogger.addBuildLogEntry("Issue " + issue_key + " is assigned to " + assignee);
        }
        else
        	buildLogger.addBuildLogEntry("Status:" + httpResponse.getStatusLine() +"    Code:" + httpResponse.getStatusLine().getStatusCode());
        return httpResponse;
    }
    
    
    /**
     * Creates an issue at "/rest/api/2/issue". The direct path reads the map keys "description",
     * "project", "issuetype" and "summary"; a missing key becomes a null value, which Gson leaves
     * out of the JSON by default. It returns Jira's parsed reply, including on error.
     */
    public net.minidev.json.JSONObject createIssueJiraQueryJson(JiraConnection jira_connection, String api_command,
    		Map<String, String> query_parameters) throws Exception {
    	String full_query_path = "/rest/api/2/issue";

    	if (!jira_connection.use_jira_application_link) {
    		HttpClient httpClient = new DefaultHttpClient();
    		
    		Gson gson = new Gson();
    		JiraTask jt = new JiraTask();
    		Fields fields = new Fields();
    		
    		fields.setDescription(query_parameters.get("description"));
			Project p = new Project();
			p.setKey(query_parameters.get("project"));
			fields.setProject(p);
			Issuetype issuetype = new Issuetype();
			issuetype.setName(query_parameters.get("issuetype"));
			fields.setIssuetype(issuetype);
			fields.setSummary(query_parameters.get("summary"));
			jt.setFields(fields);
    		
    		// The body is the Gson form of JiraTask, whose nested Fields carries the project key,
    		// issue type name, summary and description.
    		HttpPost post = new HttpPost(jira_connection.jira_base_url + full_query_path);
    		StringEntity postingString = new StringEntity(gson.toJson(jt), "UTF-8");
    		post.setEntity(postingString);
    		post.setHeader("Content-type", "application/json");
			post.addHeader(BasicScheme.authenticate(
					new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
					"UTF-8", false));
    		HttpResponse httpResponse = httpClient.execute(post);
    		HttpEntity responseEntity = httpResponse.getEntity();
    		InputStream input_stream = responseEntity.getContent();
    		return (net.minidev.json.JSONObject)
    				JSONValue.parse(new InputStreamReader(input_stream));
    	}
    	else {
    		// Through the application link the issue is created by createIssuesFromApplicationLink,
    		// and only its key is answered.
    		net.minidev.json.JSONObject created = new net.minidev.json.JSONObject();
    		// The link path delegates to createIssuesFromApplicationLink with no assignee and
    		// wraps its result as {"key": ...}. The value is either the new key or "notcreated",
    		// never Jira's full reply.
    		created.put("key", createIssuesFromApplicationLink(jira_connection.applicationLinkService, full_query_path, query_parameters.get("project"),
    				query_parameters.get("issuetype"), query_parameters.get("summary"), query_parameters.get("description"), null));
    		return created;
    	}
    }
    
    /**
     * Creates an issue on the direct HTTP path, whatever the link flag says, and returns the new
     * key or "notcreated". The result is also stored in newIssueKey. Every issue created here gets
     * the label "Cucumber".
     */
    public String createJiraIssue(JiraConnection jira_connection, String project, String issueType, String summary, String description,
    		String assigneeName) throws Exception {
    	String full_query_path = "/rest/api/latest/issue";
    	BuildLogger buildLogger = jira_connection.buildLogger;
    	
    		
    		JiraTaskCreateIssue jt = new JiraTaskCreateIssue();
    		CreateIssueFields fields = new CreateIssueFields();
    		Assignee assignee = new Assignee();
    		
    		assignee.setName(assigneeName);
    		// replaceAll treats ":" as a regex, but a colon is literal there, so each colon
    		// becomes a space. For example, "Step 1: login" becomes "Step 1  login". A null
    		// description or summary throws NullPointerException.
    		String cleanDescription = description.replaceAll(":", " ");
    			
    		fields.setDescription(cleanDescription);
			Project p = new Project();
			p.setKey(project);
			fields.setProject(p);
			Issuetype issuetype = new Issuetype();
			issuetype.setName(issueType);
			fields.setIssuetype(issuetype);
			String cleanSummary = summary.replaceAll(":", " "); 
			fields.setSummary(cleanSummary);
			List<String> labels = new LinkedList<String>();
			labels.add("Cucumber");
			// The assignee is attached only for a non-empty name. Otherwise no assignee is sent,
			// and Jira applies its own default.
			if (StringUtils.isNotEmpty(assigneeName)) fields.setAssignee(assignee);
			fields.setLabels(labels);
			jt.setFields(fields);
    		
    		HttpPost post = new HttpPost(jira_connection.jira_base_url + full_query_path);
    		StringEntity postingString = new StringEntity(new Gson().toJson(jt), "UTF-8");
    		post.setEntity(postingString);
    		post.setHeader("Content-type", "application/json");
			post.addHeader(BasicScheme.authenticate(
					new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
					"UTF-8", false));
    		HttpClient httpClient = new DefaultHttpClient();
    		HttpResponse httpResponse = httpClient.execute(post);

            HttpEntity responseEntity = httpResponse.getEntity();
            InputStream input_stream = responseEntity.getContent();
            
            net.minidev.json.JSONObject errorResponseJsonObject;
            
            // Only status 400 logs the errors. Any other status, including 401 or 500, counts as
            // created only when its body holds "key".
            if (!"400".equalsIgnoreCase(String.valueOf(httpResponse.getStatusLine().getStatusCode()))) {
            	
            	net.minidev.json.JSONObject createIssue = (net.minidev.json.JSONObject)
                        JSONValue.parse(new InputStreamReader(input_stream));
            
            	if (createIssue != null && createIssue.get("key") != null){
            		newIssueKey = createIssue.get("key").toString();
            	}else{
            		newIssueKey = "notcreated";
            	}
            
            }
            else{
            	// On a 400 status, Jira's "errors" map is logged and the key is set to
            	// "notcreated". A 400 body without "errors" throws NullPointerException from
            	// toString.
            	errorResponseJsonObject = (net.minidev.json.JSONObject)
                        JSONValue.parse(new InputStreamReader(input_stream));
            	buildLogger.addErrorLogEntry("Could not create JIRA issue.");
            	buildLogger.addErrorLogEntry(errorResponseJsonObject.get("errors").toString());
            	newIssueKey="notcreated";
            }
            return newIssueKey;
    }
    
    /**
     * Adds a remote web link at "/rest/api/latest/issue/{key}/remotelink" whose status icon shows
     * a test result. It returns the created link's "id" as text. The string "null" comes back when
     * the reply has no id, and also for link connections, which send nothing.
     */
    public String createRemoteWebLink(JiraConnection jira_connection, String issueKey, String summary, String title,
    		String url, String relationship, String isPassed) throws Exception {

		  String full_query_path =  "/rest/api/latest/issue/" + issueKey + "/remotelink";
		  String issueLinkId;
    	 if (!jira_connection.use_jira_application_link) {
	    		  
			  RemoteLink rl = new RemoteLink();
    		  com.renvibex.plugins.jirautils.remotelinks.Object o = new com.renvibex.plugins.jirautils.remotelinks.Object();
    		  o.setTitle(title);
    		  o.setUrl(url);
    		  o.setSummary(summary);
    		  rl.setRelationship(relationship);
    		  Status s = new Status();
    		  Icon ic = new Icon();
    		  
    		  // "passed" or "success", in any case, gives the check icon, resolved true and the
    		  // title "Passed". Any other value, such as "FAIL", gives the error icon, resolved
    		  // false and "Failed". A null isPassed throws NullPointerException.
    		  if (isPassed.equalsIgnoreCase("passed") || isPassed.equalsIgnoreCase("success")){
    			  ic.setUrl16x16(jira_connection.jira_base_url + "/images/icons/emoticons/check.gif");
    			  s.setResolved(true);
    			  isPassed = "Passed";
    		  }else{
    			  ic.setUrl16x16(jira_connection.jira_base_url + "/images/icons/emoticons/error.gif");
    			  s.setResolved(false);
    			  isPassed = "Failed";
    		  }
    			  // The icon takes the normalized title and links to the same URL as the remote
    			  // object.
    			  ic.setTitle(isPassed);
    		      ic.setLink(url);
    		      s.setIcon(ic);
    		      o.setStatus(s);
    		      rl.setObject(o);
    		  
    		    HttpPost post = new HttpPost(jira_connection.jira_base_url + full_query_path);
    		    StringEntity postingString = new StringEntity(new Gson().toJson(rl), "UTF-8");
    		    post.setEntity(postingString);
    		    post.setHeader("Content-type", "application/json");
    			post.addHeader(BasicScheme.authenticate(
    					new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
    					"UTF-8", false));
    		    HttpClient httpClient = new DefaultHttpClient();
    		    HttpResponse httpResponse = httpClient.execute(post);
    		        HttpEntity responseEntity = httpResponse.getEntity();
    		        InputStream input_stream = responseEntity.getContent();
    
    		      net.minidev.json.JSONObject createRemoteLink = (net.minidev.json.JSONObject)
    		                 JSONValue.parse(new InputStreamReader(input_stream));
  
    		      // Concatenating with "" turns a missing id into the four-character string "null"
    		      // rather than a null reference.
    		      issueLinkId = createRemoteLink.get("id") + "";
    		  } else{
    			             issueLinkId = "null";
    		       }
    		  return issueLinkId;
    	  }
    
     /**
      * Creates a "Relates" link from issueKey (inward) to secondIssue (outward), with summary as
      * the link comment. Link connections get "" without any request.
      */
     public String createIssueLink(JiraConnection jira_connection, String issueKey, String summary, String secondIssue) throws Exception {
	    	  String full_query_path = "/rest/api/latest/issueLink";


	     	 if (!jira_connection.use_jira_application_link) {
	 	    		  
	 			  IssueLink issueLink = new IssueLink();
	     		  Comment comment = new Comment();
	     		  comment.setBody(summary);
	     		  issueLink.setComment(comment);
	     		  Type type = new Type();
	     		  type.setName("Relates");
	     		  issueLink.setType(type);
	     		  InwardIssue inwardIssue = new InwardIssue();
	     		  inwardIssue.setKey(issueKey);
                  issueLink.setInwardIssue(inwardIssue);
	     		  OutwardIssue outwardIssue = new OutwardIssue();
	     		  outwardIssue.setKey(secondIssue);
	     		  issueLink.setOutwardIssue(outwardIssue);
	     		  
	     		  HttpPost post = new HttpPost(jira_connection.jira_base_url + full_query_path);
	     		  StringEntity postingString = new StringEntity(new Gson().toJson(issueLink), "UTF-8");
	     		  post.setEntity(postingString);
	     		  post.setHeader("Content-type", "application/json");
	     		  post.addHeader(BasicScheme.authenticate(
	     					new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
	     					"UTF-8", false));
	     		   HttpClient httpClient = new DefaultHttpClient();
                   HttpResponse httpResponse = httpClient.execute(post);
                   HttpEntity responseEntity = httpResponse.getEntity();
                   InputStream input_stream = responseEntity.getContent();
                   // Jira answers a created link with an empty body, giving null; an error body is
                   // returned as its JSON text.
                   String createIssueLink= java.util.Objects.toString(JSONValue.parse(new InputStreamReader(input_stream)), null);

                  return createIssueLink;
	     	 }	  
     	   else{
              return "";
	     		       }
   	  }
	  /**
	   * Creates a sub-task under the issue key given by the map's "parent" entry, with the issue
	   * type name "Sub-task" and id "5" fixed in code. It also reads "description", "project" and
	   * "summary". The link path sends a GET for "/rest/api/2/issue" through
	   * getIssuesFromApplicationLink and returns that parsed body.
	   */
	  public net.minidev.json.JSONObject createSubTask(JiraConnection jira_connection, String api_command,
									  Map<String, String> query_parameters) throws Exception {
       String full_query_path = "/rest/api/2/issue";
       BuildLogger buildLogger = jira_connection.buildLogger;
    	if (!jira_connection.use_jira_application_link) {
    		HttpClient httpClient = new DefaultHttpClient();
    		
    		 Gson gson = new Gson();
    		 SubTask t = new SubTask();
    		 t.setDescription(query_parameters.get("description"));
    		 Project p = new Project();
    		 p.setKey(query_parameters.get("project"));
    		 t.setProject(p);
    		 Issuetype issuetype = new Issuetype();
    		 issuetype.setName("Sub-task");
    		 issuetype.setId("5");
    		 t.setIssuetype(issuetype);
    		 t.setSummary(query_parameters.get("summary"));
    		 Parent parent = new Parent();
    		 parent.setKey(query_parameters.get("parent"));
    		 t.setParent(parent);
    		 
    		HttpPost post = new HttpPost(jira_connection.jira_base_url + full_query_path);
    		StringEntity postingString = new StringEntity(gson.toJson(t), "UTF-8");
    		post.setEntity(postingString);
    		post.setHeader("Content-type", "application/json");
			post.addHeader(BasicScheme.authenticate(
					new UsernamePasswordCredentials(jira_connection.jira_username, jira_connection.jira_password),
					"UTF-8", false));
    		HttpResponse httpResponse = httpClient.execute(post);
    		HttpEntity responseEntity = httpResponse.getEntity();
    		InputStream input_stream = responseEntity.getContent();
    		// Jira's parsed reply is returned as is, so a failure comes back as an errors object
    		// rather than an exception.
    		return (net.minidev.json.JSONObject)
    				JSONValue.parse(new InputStreamReader(input_stream));
    	}
    	else {
    		return getIssuesFromApplicationLink(jira_connection.applicationLinkService, full_query_path, buildLogger);
    	}
    }
    
	/**
	 * Returns each distinct issue key found anywhere in the text. For example, "AB-1 fixes AB-1
	 * and CD-22" gives {"AB-1", "CD-22"}. HashSet removes duplicates and does not keep the order
	 * they appear in. A null changeset throws NullPointerException.
	 */
	public Set<String> findIssues(String changeset) {
        Matcher jira_issue_matcher = JIRA_ISSUE_PATTERN.matcher(changeset);
        Set<String> jira_issues = Sets.newHashSet();
        while (jira_issue_matcher.find())
        {
            // group() with no index is the whole match, so the full key such as "CD-22" is stored
            // rather than its letter or number part.
            jira_issues.add(jira_issue_matcher.group());}
        return jira_issues;}
    }
