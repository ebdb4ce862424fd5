/*
 * Runs after a build as a server-side processor and, when the build has a task that
 * TaskUtils.findUFTTaskDefinition picks, turns its test results into Jira activity. The injected
 * setters and init must both run before call: init takes the logger, plan key and build number
 * from the build context, and call reads the task's configuration, finds a Jira application link,
 * and then walks failed tests and passed tests inside one transaction callback. For each test,
 * issue keys are pulled from the method names, linked to the build's results summary, checked with
 * a Jira search and, if found, updated according to the configuration flags. Two insertion-ordered
 * maps shared by both loops collect HTML anchors for found issues and newly created bugs. They
 * become a two-table HTML report stored under TEST_JIRA_REPORT in this build's custom data and,
 * where the parents exist, in the parent and grandparent contexts.
 */
package com.renvibex.plugins.jirautils;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.bamboo.applinks.JiraApplinksService;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomBuildProcessorServer;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.deployments.versions.service.DeploymentVersionLinkedJiraIssuesService;
import com.atlassian.bamboo.event.ResultsSummaryUpdatedEvent;
import com.atlassian.bamboo.jira.jiraissues.JiraIssueLinkType;
import com.atlassian.bamboo.jira.jiraissues.JiraIssueManager;
import com.atlassian.bamboo.jira.jiraissues.LinkedJiraIssue;
import com.atlassian.bamboo.jira.jiraissues.LinkedJiraIssueImpl;
import com.atlassian.bamboo.jira.rest.JiraRestService;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultError;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.project.ProjectManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.renvibex.plugins.jarUtils.TaskUtils;
import com.renvibex.plugins.jirautils.issuelist.JiraConnection;
import com.renvibex.plugins.jirautils.jiraactions.JiraIssueUtils;
import com.renvibex.plugins.jirautils.jiraactions.JiraOptions;
import com.renvibex.plugins.task.Utils;

import java.net.ConnectException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Holds per-build state in instance fields: init fills the build fields, call reads them and also
 * rewrites planResultKey, bambooTestTabURL and jiraURL while it runs, so one call per init is the
 * order the code expects.
 */
public class UFTPostBuildCompleteLinkJiraIssues implements CustomBuildProcessorServer {

    /**
     * Taken in init from buildLoggerManager for the plan result key; every log line written by
     * call and by the Jira helpers built in it goes here.
     */
    private BuildLogger buildLogger;
    private BuildLoggerManager buildLoggerManager;
    private EventPublisher eventPublisher;
    private TransactionTemplate transactionTemplate;
    private ResultsSummaryManager resultsSummaryManager;
    private ProjectManager projectManager;
    /**
     * Set in init and read again at the start of the Jira step, where it is assigned the same
     * context value before the results summary is looked up.
     */
    private PlanResultKey planResultKey;
    private JiraIssueManager jiraIssueManager;
    private AdministrationConfigurationAccessor administrationConfigurationAccessor;
    private DeploymentVersionLinkedJiraIssuesService deploymentVersionLinkedJiraIssuesService;
    private EntityLink entityLink;
    private BuildContext buildContext;
    private ApplicationLinkService applicationLinkService;
    private ApplicationLink application_link;
    /**
     * Built before the failed-test loop to point at the failed-tests page and rebuilt before the
     * passed-test loop to point at the successful-tests page, so each remote web link points at
     * the page matching its test's outcome.
     */
    private String bambooTestTabURL;
    private String planKey;
    private JiraApplinksService jiraApplinksService;
    /**
     * Kept as text because it is only concatenated into the results page URL and into remote link
     * titles such as "( build 12 )".
     */
    private String buildNumber;
    /**
     * Replaced by the configured Jira host inside the transaction callback before any browse link
     * is built; the anchors in the report are formed as this value plus "/browse/" plus the key.
     */
    private String jiraURL = "";
    /**
     * This rest service allows to pull data from Jira.
     */
    protected JiraRestService jiraRestService;
    private BambooAuthenticationContext authenticationContext;
    /**
     * Cache filled lazily by getUser.
     */
    private User user;

    /**
     * Needs setBuildLoggerManager to have run first, because the logger is fetched from that
     * manager here; without it this throws a NullPointerException.
     */
    @Override
    public void init(@NotNull BuildContext buildContext) {
        this.planResultKey = buildContext.getPlanResultKey();
        this.buildLogger = buildLoggerManager.getLogger(planResultKey);
        this.planKey = buildContext.getPlanKey();
        // A build number of 12 becomes "12", which is the form both the URL and the link titles
        // need.
        this.buildNumber = String.valueOf(buildContext.getBuildNumber());
        this.buildContext = buildContext;
    }

    @Override
    @NotNull
    public BuildContext call() throws Exception {

        /*------------------------------------------------------------------------------
        Scan for UFT Task
       --------------------------------------------------------------------------------
      */

        List<TaskDefinition> taskDefinitions = buildContext.getBuildDefinition().getTaskDefinitions();
        // When no matching task exists, all Jira work is skipped, but the report tables are still
        // built below with their "0" rows.
        TaskDefinition uftTaskDefinition = TaskUtils.findUFTTaskDefinition(taskDefinitions);
        // Keyed by issue key and insertion ordered, so an issue met in several tests yields one
        // report row, listed where it was first found; jiraBugs works the same way for created
        // bugs.
        Map<String, String> jiraIssues = new LinkedHashMap<String, String>();
        Map<String, String> jiraBugs = new LinkedHashMap<String, String>();
        if (uftTaskDefinition != null) {
            // Copies the task configuration into a String map; String.valueOf turns a null value
            // into the text "null", so a flag stored as null parses as false rather than throwing.
            Map<String, String> configuration = new HashMap<String, String>();
            Collection<String> collection = uftTaskDefinition.getConfiguration().keySet();
            for (String key : collection) {
                if (!configuration.containsKey(key))
                    configuration.put(key, String.valueOf(uftTaskDefinition.getConfiguration().get(key)));
            }
            /*------------------------------------------------------------------------------
             Find the JIRA application link
          --------------------------------------------------------------------------------
         */

            if (jiraRestService == null) {
                buildLogger.addErrorLogEntry("jiraRestService is not active");
            }
            // Walks every application link without stopping early, so when several have a type
            // whose text equals "jira" ignoring case, the last one wins; with none, jiraLink stays
            // null and is passed as null to JiraConnection.
            Iterable<ApplicationLink> appLinks = applicationLinkService.getApplicationLinks();
            Iterator<ApplicationLink> itr = appLinks.iterator();
            ApplicationLink jiraLink = null;
            while (itr.hasNext()) {
                ApplicationLink applicationLink = itr.next();
                if (applicationLink.getType().toString().equalsIgnoreCase("jira"))
                    jiraLink = applicationLink;
            }


            try {

                // Everything from here to the end of the Jira step is guarded by one catch, so a
                // failure in the lookups below skips the Jira work but still lets the report be
                // built.
                AdministrationConfiguration administrationConfiguration = administrationConfigurationAccessor.getAdministrationConfiguration();
                String bambooURL = administrationConfiguration.getBaseUrl();
                buildLogger.addBuildLogEntry("Bamboo URL is: " + bambooURL);

                planResultKey = buildContext.getPlanResultKey();
                // With plan key "PROJ-PLAN" and build 12 this gives the base URL followed by
                // "/build/result/viewBuildResultsFailedTests.action?buildKey=PROJ-PLAN&buildNumber=12",
                // the target of remote links for failed tests.
                bambooTestTabURL = bambooURL + "/build/result/viewBuildResultsFailedTests.action?" + "buildKey=" + planKey + "&buildNumber=" + buildNumber;
                // The summary whose Jira issue collection both loops add to and save; a null
                // result makes the next line throw, which the outer catch logs.
                ResultsSummary resultsSummary = resultsSummaryManager.getResultsSummary(planResultKey);
                buildContext.getPlanResultKey().toString().replaceFirst("-" + resultsSummary.getPlan().getBuildKey(), "");
                // Master switch for the Jira step; if the key is absent, get returns null and
                // toString throws, which the outer catch logs, so no Jira call is made.
                if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_SETTINGS).toString())) {

                    buildLogger.addBuildLogEntry("UFT JIRA Updater: Processing results");

                    // Copied into a final local so the anonymous callback can capture it.
                    final ApplicationLink finalJiraLink = jiraLink;
                    // All Jira calls and every save of the results summary for both loops run
                    // inside this single transaction callback; its return value is never read.
                    transactionTemplate.execute(new TransactionCallback() {

                        @Override
                        public Object doInTransaction() {
                            // Fixed to false, so the connection is always built from the
                            // configured host, username and password along with the link found
                            // above.
                            Boolean useApplicationLink = false;
                            // Set before any anchor is built, so every browse link in the report
                            // uses the configured host.
                            jiraURL = configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST);

                            // One connection is shared by every search, create, link, comment,
                            // field and label call for all tests in this run.
                            final JiraConnection jiraConnection =
                                    new JiraConnection(useApplicationLink, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST),
                                            configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_USERNAME),
                                            configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PASSWORD),
                                            finalJiraLink, buildLogger);
                            /*===============================================================================
                  For JIRA Issues in UFT failed tests
                 ================================================================================*/
                            JiraIssueUtils jiraIssueUtils = new JiraIssueUtils(buildLogger, jiraRestService, jiraApplinksService);
                            buildLogger.addBuildLogEntry("-----------------------------Searching failed test results---------------------------------");

                            // Any exception while reading the failed results, such as a missing
                            // build result, counts as zero, which skips the loop and logs that no
                            // failed test was found.
                            int failedTests = 0;
                            try {
                                failedTests = buildContext.getBuildResult().getFailedTestResults().size();
                            } catch (Exception e) {
                                failedTests = 0;
                            }
                            if (failedTests > 0) {
                                for (TestResults testResults : buildContext.getBuildResult().getFailedTestResults()) {
                                    List<TestCaseResultError> testCaseResultErrorList = testResults.getErrors();
                                    // Joins every error of the test, each preceded by a newline:
                                    // errors "A" and "B" give "\nA\nB". The text becomes the bug
                                    // description and the tail of the run comment.
                                    String errors = "";
                                    for (TestCaseResultError testCaseResultError : testCaseResultErrorList) {
                                        errors = errors + "\n" + testCaseResultError.getContent().toString();
                                    }
                                    buildLogger.addBuildLogEntry(">> Test [  " + testResults.getTestCaseId() + "  Class Name: " + testResults.getClassName() + "  Actual Method Name:" + testResults.getActualMethodName() + "  Duration:   "
                                            + testResults.getPrettyDuration() + "  Status:     " + testResults.getState().name());
                                    final String duration = testResults.getPrettyDuration().toString();
                                    final String testName = testResults.getActualMethodName();
                                    // Swaps underscores for spaces in both method names and joins
                                    // them with two spaces: an actual name "ABC-7_login" and
                                    // method name "test_ABC-7" give "ABC-7 login  test ABC-7", the
                                    // text searched for issue keys.
                                    String searchMethod = testResults.getActualMethodName().replaceAll("_", " ") + "  " + testResults.getMethodName().replaceAll("_", " ");


                                    // Each key found here drives every step below; a test whose
                                    // names hold no key gets no Jira calls.
                                    Collection<String> issuekeysCollection = new Utils().findIssueKeysInText(searchMethod, false);
                                    buildLogger.addBuildLogEntry("JIRA Issue/s :" + issuekeysCollection.size());


                                    // Keys are handled one at a time and independently, so a key
                                    // that appears in several tests is searched and updated once
                                    // per test.
                                    for (final String issuekey : issuekeysCollection) {

                                        try {
                                            // Adds the key, upper-cased, to the build's Jira
                                            // issues as BUILD_CAUSES, saves the summary and
                                            // publishes an update event; the Jira queries below
                                            // still use the key as found.
                                            LinkedJiraIssue linkedIssue = new LinkedJiraIssueImpl();

                                            linkedIssue.setIssueKey(issuekey.toUpperCase());
                                            linkedIssue.setResultsSummary(resultsSummary);
                                            linkedIssue.setIssueType(JiraIssueLinkType.BUILD_CAUSES);
                                            resultsSummary.getJiraIssues().add(linkedIssue);
                                            resultsSummaryManager.saveResultSummary(resultsSummary);
                                            eventPublisher.publish(new ResultsSummaryUpdatedEvent(this, resultsSummary.getPlanResultKey(), Sets.newHashSet(issuekey)));
                                        } catch (Exception e) {
                                            // linking the issue to the build result is best effort
                                        }
                                        // Starts invalid and becomes true only when the search
                                        // below finds the issue, so a failed or empty search
                                        // silently skips every later step for this key.
                                        Boolean issuekeyValid = false;
                                        String jiraproject = configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PROJECT);
                                        // With no configured project, the prefix before the first
                                        // hyphen is used: "ABC-7" gives "ABC"; a key without a
                                        // hyphen is used whole.
                                        if (StringUtils.isEmpty(jiraproject)) {
                                            jiraproject = issuekey.split("-")[0];
                                        }
                                        buildLogger.addBuildLogEntry("Identified issue: " + issuekey + " for test : " + testResults.getActualMethodName());

                                        // Check if issue exists and is valid in JIRA
                                        buildLogger.addBuildLogEntry("Checking if issue " + issuekey + " is present in JIRA");
                                        // For project "ABC" and key "ABC-7" this yields
                                        // project="ABC" AND issuekey="ABC-7"; both values are
                                        // inserted verbatim between the quotes.
                                        final String jql = "project=\"" + jiraproject + "\" AND issuekey=\"" + issuekey + "\"";
                                        buildLogger.addBuildLogEntry("JQUERY:" + jql);
                                        try {
                                            // The double-brace HashMap is an anonymous subclass
                                            // holding the single request parameter "jql" passed
                                            // with the "search" name.
                                            JSONObject issueValid = jiraIssueUtils.searchQueries(jiraConnection, "search", new HashMap<String, String>() {{
                                                put("jql", jql);
                                            }});

                                            // Only a search that finds the issue marks the key as
                                            // valid.
                                            // issuekeyValid gates every later Jira step for this
                                            // key: bug creation, remote link, comment, duration
                                            // and labels.
                                            if (isIssueFound(issueValid)) {
                                                issuekeyValid = true;
                                                buildLogger.addBuildLogEntry("Issue " + issuekey + " is valid.");
                                                if (!jiraIssues.containsKey(issuekey)) {
                                                    // Both the URL and the text are HTML-escaped before
                                                    // going into the anchor, since the report is stored
                                                    // as raw HTML in the build data.
                                                    String issue = "<a href=\"" + StringEscapeUtils.escapeHtml(jiraURL + "/browse/" + issuekey) + "\" >" + StringEscapeUtils.escapeHtml(issuekey + " " + testResults.getActualMethodName()) + "</a>";
                                                    jiraIssues.put(issuekey, issue);
                                                }
                                            }

                                        } catch (Exception e) {
                                            buildLogger.addBuildLogEntry("Could not find issue " + issuekey + " in JIRA " + e.getMessage());
                                        }


                                        //  ********************************  Create a bug linked to the valid issue and assign to configured person ************************************

                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_CREATE_BUG_FOR_FAILED))) {
                                            String bugType = configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_BUG_TYPE);
                                            if (issuekeyValid) {
                                                buildLogger.addBuildLogEntry("**************************************************************");
                                                buildLogger.addBuildLogEntry("Creating JIRA bug for " + issuekey);

                                                // Bug type "Bug", test "login" and state FAILED give
                                                // "Bug for login FAILED"; this exact text, compared
                                                // ignoring case, is what marks an already open bug
                                                // as a duplicate.
                                                final String bugsummary = bugType + " for " + testResults.getActualMethodName() + " " + testResults.getState().name();
                                                String bugdescription = errors;
                                                Boolean unresolvedBugOpen = false;


                                                String alreadyOpenBugKey = "";
                                                try {
                                                    // Holds only the current key, so the Joiner below
                                                    // yields just that key.
                                                    Collection<String> issues = new HashSet<String>();
                                                    issues.add(issuekey);

                                                    buildLogger.addBuildLogEntry("Checking if any unresolved issue is open with same summary");
                                                    // This query finds unresolved issues of the bug type
                                                    // linked to the failing issue by "relates to". The
                                                    // set holds only the current key. Example: project
                                                    // ="ABC"  AND issuetype = "Bug"  AND issue in
                                                    // linkedIssues (ABC-7 , "relates to" ) and
                                                    // resolution = Unresolved.
                                                    final String linkedBugsJql = "project =\"" + jiraproject + "\"" + " "
                                                            + " AND issuetype = \"" + bugType + "\"" +
                                                            "  AND issue in linkedIssues (" + Joiner.on(',').join(issues) + " , \"relates to\" )" +
                                                            " and resolution = Unresolved";
                                                    // Asks only for summary and resolution, which is all
                                                    // the duplicate check reads.
                                                    JSONObject bulk_query_json_object = jiraIssueUtils.searchQueries(jiraConnection, "search", new HashMap<String, String>() {{
                                                        put("fields", "summary, resolution");
                                                        put("jql", linkedBugsJql);
                                                    }});
                                                    // A response whose text, lowercased, contains "does
                                                    // not exist for the field" is treated as having no
                                                    // open bug; otherwise the "issues" array is read,
                                                    // and if it is absent the cast result is null and
                                                    // size throws, which the general catch logs.
                                                    if (bulk_query_json_object.toJSONString().toLowerCase().contains("does not exist for the field")) {
                                                        buildLogger.addBuildLogEntry("\n\nNo unresolved issue is open with same summary.");
                                                        unresolvedBugOpen = false;
                                                    } else {
                                                        JSONArray issues_array = (JSONArray) bulk_query_json_object.get("issues");
                                                        buildLogger.addBuildLogEntry("Unresolved issues with same summary are: " + issues_array.size());
                                                        // Stops at the first issue whose summary matches;
                                                        // its key is kept for the log message.
                                                        for (Object issue_object : issues_array) {
                                                            JSONObject json_issue_object = (JSONObject) issue_object;
                                                            String issue_key = (String) json_issue_object.get("key");

                                                            JSONObject issue_summaries = (JSONObject) json_issue_object.get("fields");
                                                            buildLogger.addBuildLogEntry("Issue key is: " + issue_key + "     issue summary is: " + issue_summaries.get("summary"));

                                                            if (bugsummary.equalsIgnoreCase(issue_summaries.get("summary").toString())) {
                                                                unresolvedBugOpen = true;
                                                                alreadyOpenBugKey = issue_key;
                                                                break;
                                                            }
                                                        }
                                                    }


                                                    // A matching open bug suppresses creation, so
                                                    // repeated runs of the same failing test do not pile
                                                    // up bugs with the same summary.
                                                    if (unresolvedBugOpen) {
                                                        buildLogger.addBuildLogEntry("Unresolved bug " + alreadyOpenBugKey + " is already linked to issue " + issuekey + " with same description." + "Hence, not creating new bug.");
                                                    } else {
                                                        buildLogger.addBuildLogEntry("Creating new bug in JIRA for " + testResults.getActualMethodName().toString());
                                                        try {
                                                            // Logs the create parameters comma-separated; any
                                                            // exception here is logged as an error and creation
                                                            // still goes ahead.
                                                            buildLogger.addBuildLogEntry(jiraproject + "," + bugType + "," + bugsummary + "," + bugdescription + "," + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_ASSIGN_TO));
                                                        } catch (Exception e) {
                                                            buildLogger.addErrorLogEntry("Null:" + e.getMessage());
                                                        }
                                                        // The helper returns either a new key or the marker
                                                        // "notcreated", compared ignoring case; only a real
                                                        // key is recorded for the report, assigned and
                                                        // linked.
                                                        String newIssueKey = jiraIssueUtils.createJiraIssue(jiraConnection, jiraproject, bugType, bugsummary, bugdescription,
                                                                configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_ASSIGN_TO));
                                                        if (!newIssueKey.equalsIgnoreCase("notcreated")) {
                                                            if (!jiraBugs.containsKey(newIssueKey)) {
                                                                String issue = "<a href=\"" + StringEscapeUtils.escapeHtml(jiraURL + "/browse/" + newIssueKey) + "\" >" + StringEscapeUtils.escapeHtml(newIssueKey + " " + bugsummary) + "</a>";
                                                                jiraBugs.put(newIssueKey, issue);
                                                            }
                                                            buildLogger.addBuildLogEntry("Created " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_BUG_TYPE)
                                                                    + " in JIRA for issue " + issuekey + " . New " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_BUG_TYPE)
                                                                    + " issue key is " + newIssueKey);
                                                            // Assignment is a separate call after creation,
                                                            // using the same configured assignee that was passed
                                                            // to the create call.
                                                            jiraIssueUtils.assignTo(jiraConnection, newIssueKey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_ASSIGN_TO));


                                                            // link the new bug to the issue
                                                            buildLogger.addBuildLogEntry("Linking  " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_BUG_TYPE) + " " + newIssueKey + " to issue " + issuekey + " in JIRA for "
                                                                    + testResults.getMethodName().toString());
                                                            // Links the new bug to the failing issue and passes
                                                            // the test's duration along.
                                                            jiraIssueUtils.createIssueLink(jiraConnection, issuekey, testResults.getPrettyDuration(), newIssueKey);

                                                        }
                                                    }

                                                } catch (ConnectException e) {
                                                    buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));
                                                } catch (Exception e) {
                                                    buildLogger.addErrorLogEntry("Error occured: " + e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
//                      ======================== adding remote link ============================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_LINK_TO_JIRA)) && issuekeyValid) {
                                            buildLogger.addBuildLogEntry("**************************************************************");
                                            buildLogger.addBuildLogEntry("Linking test " + testResults.getState().name() + " results to JIRA issue " + issuekey);
                                            try {
                                                String issueLinkId = jiraIssueUtils.createRemoteWebLink(jiraConnection, issuekey,
                                                        " " + testResults.getState().name() + " in " + testResults.getPrettyDuration() + "  ( build " + buildNumber + " )", testName,
                                                        bambooTestTabURL, "UFT Test Run", testResults.getState().name());
                                                buildLogger.addBuildLogEntry("Linked test results to JIRA issue " + issuekey);
                                                buildLogger.addBuildLogEntry("Created link to JIRA issue " + issuekey + " key. Issue link Id: " + issueLinkId);

                                            } catch (ConnectException e) {

                                                buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }

//                      ================================ comments ============================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_ADD_RUN_COMMENT)) && issuekeyValid) {
                                            try {

                                                buildLogger.addBuildLogEntry("**************************************************************");
                                                buildLogger.addBuildLogEntry("Adding run comment to JIRA issue " + issuekey);
                                                jiraIssueUtils.addCommentToJiraIssue(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_VISIBILITY),
                                                        testName + " " + testResults.getState() + " duration: " + duration + " " + errors);

                                            } catch (ConnectException e) {
                                                buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }


                                        //  ========================= Duration ======================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_DURATION)) && issuekeyValid) {

                                            buildLogger.addBuildLogEntry("**************************************************************");
                                            buildLogger.addBuildLogEntry("Adding execution duration to JIRA issue " + issuekey);
                                            try {
                                                // Stays "0" unless the durationinseconds flag parses
                                                // as true, in which case the test's duration in
                                                // seconds is sent.
                                                String runDuration = "0";
                                                // The task form's "durationinseconds" checkbox. Unless
                                                // it is "true", the custom field is set to "0" rather
                                                // than the test's duration.
                                                if (Boolean.parseBoolean(configuration.get("durationinseconds"))) {
                                                    runDuration = String.valueOf(testResults.getDurationInSeconds());
                                                }

                                                HttpResponse durationResponse = jiraIssueUtils.updateCustomField(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_CUSTOM_FIELD), runDuration);
                                                // Only status 204 counts as success; any other
                                                // status is logged as an error together with the
                                                // full status line.
                                                if ("204".equalsIgnoreCase(String.valueOf(durationResponse.getStatusLine().getStatusCode()))) {
                                                    buildLogger.addBuildLogEntry("Added test execution duration to JIRA for issue " + issuekey);
                                                } else {
                                                    buildLogger.addErrorLogEntry("Could not add test execution duration to JIRA issue " + issuekey + ".Make sure the custom field exists in JIRA.Detailed Error: " + String.valueOf(durationResponse.getStatusLine()) + " for test " + testName);

                                                }
                                            } catch (Exception e) {

                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));

                                            }
                                        }
                                        //        ========================== labels   ======================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_LABEL_TO_JIRA)) && issuekeyValid) {

                                            buildLogger.addBuildLogEntry("**************************************************************");
                                            buildLogger.addBuildLogEntry("Adding label to JIRA issue " + issuekey);
                                            try {
                                                // A failed removal is logged, and the add below is
                                                // still tried.
                                                jiraIssueUtils.addLabelsToJiraIssue(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PREFIX) + "_Passed", "remove");
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                            try {

                                                // Success is judged only by status 204; other
                                                // statuses are logged with their status line.
                                                HttpResponse httpResponse = jiraIssueUtils.addLabelsToJiraIssue(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PREFIX) + "_Failed", "add");
                                                if ("204".equalsIgnoreCase(String.valueOf(httpResponse.getStatusLine().getStatusCode()))) {
                                                    buildLogger.addBuildLogEntry("Added label to JIRA for issue " + issuekey);

                                                } else {
                                                    buildLogger.addErrorLogEntry("Could not add label to JIRA issue " + issuekey + ".Error: " + String.valueOf(httpResponse.getStatusLine()));
                                                }

                                            } catch (ConnectException e) {
                                                buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Reached when the failed count is zero, including when reading it
                                // threw.
                                buildLogger.addBuildLogEntry("Could not find any failed test result.");
                            }

                            // For Passed tests.
                            buildLogger.addBuildLogEntry("-----------------------------Retrieving successful tests---------------------------------");
                            // Same zero-on-exception rule as for failed tests.
                            int passedTests = 0;
                            try {
                                passedTests = buildContext.getBuildResult().getSuccessfulTestResults().size();
                            } catch (Exception e) {
                                passedTests = 0;
                            }

                            if (passedTests > 0) {
                                // Rebuilt before the passed loop so remote links made for passed
                                // tests point at the successful-tests page.
                                bambooTestTabURL = bambooURL + "/build/result/viewBuildResultsSuccessfulTests.action?" + "buildKey=" + planKey + "&buildNumber=" + buildNumber;
                                for (TestResults testResults : buildContext.getBuildResult().getSuccessfulTestResults()) {
                                    buildLogger.addBuildLogEntry(">> Test:\n Class Name: " + testResults.getClassName() + "\n Method Name:" + testResults.getActualMethodName() + "\n Duration:   "
                                            + testResults.getPrettyDuration() + "\n Status:     " + testResults.getState().name() + "\n ID:     " + testResults.getTestCaseId());
                                    final String duration = testResults.getPrettyDuration().toString();
                                    final String testName = testResults.getActualMethodName();

                                    // Same underscore-to-space transformation as in the failed
                                    // loop, so both loops find keys the same way.
                                    String searchMethod = testResults.getActualMethodName().replaceAll("_", " ") + "  " + testResults.getMethodName().replaceAll("_", " ");


                                    final Collection<String> issuekeysCollection = new Utils().findIssueKeysInText(searchMethod, false);

                                    for (final String issuekey : issuekeysCollection) {

                                        // Passed tests link their keys to the build with the same
                                        // BUILD_CAUSES type as failed tests, and errors here are
                                        // swallowed the same way.
                                        try {
                                            LinkedJiraIssue linkedIssue = new LinkedJiraIssueImpl();

                                            linkedIssue.setIssueKey(issuekey.toUpperCase());
                                            linkedIssue.setResultsSummary(resultsSummary);
                                            linkedIssue.setIssueType(JiraIssueLinkType.BUILD_CAUSES);
                                            resultsSummary.getJiraIssues().add(linkedIssue);
                                            resultsSummaryManager.saveResultSummary(resultsSummary);
                                            eventPublisher.publish(new ResultsSummaryUpdatedEvent(this, resultsSummary.getPlanResultKey(), Sets.newHashSet(issuekey)));
                                        } catch (Exception e) {
                                            // linking the issue to the build result is best effort
                                        }


                                        // Project and validity rules match the failed loop: the
                                        // configured project, or else the key's prefix before the
                                        // first hyphen.
                                        Boolean issuekeyValid = false;
                                        String jiraproject = configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PROJECT);
                                        if (StringUtils.isEmpty(jiraproject)) {
                                            jiraproject = issuekey.split("-")[0];
                                        }
                                        buildLogger.addBuildLogEntry("Identified issue: " + issuekey + " for test : " + testResults.getActualMethodName());

                                        // Check if issue exists and is valid in JIRA
                                        final String jql = "project=\"" + jiraproject + "\" AND issuekey=\"" + issuekey + "\"";
                                        // Unlike the failed loop, the exception message is not
                                        // logged here; the key just stays invalid.
                                        try {
                                            JSONObject issueValid = jiraIssueUtils.searchQueries(jiraConnection, "search", new HashMap<String, String>() {{
                                                put("jql", jql);
                                            }});
                                            if (isIssueFound(issueValid)) {
                                                issuekeyValid = true;

                                                if (!jiraIssues.containsKey(issuekey)) {
                                                    String issue = "<a href=\"" + StringEscapeUtils.escapeHtml(jiraURL + "/browse/" + issuekey) + "\" >" + StringEscapeUtils.escapeHtml(issuekey + " " + testResults.getActualMethodName()) + "</a>";
                                                    jiraIssues.put(issuekey, issue);
                                                }
                                            }
                                        } catch (Exception e) {
                                            buildLogger.addBuildLogEntry("Could not find issue " + issuekey + " in JIRA ");
                                        }


                                        //  ========================= Duration ======================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_DURATION)) && issuekeyValid) {
                                            buildLogger.addBuildLogEntry("**************************************************************");
                                            buildLogger.addBuildLogEntry("Adding execution duration to JIRA issue " + issuekey);
                                            try {
                                                String runDuration = "0";
                                                if (Boolean.parseBoolean(configuration.get("durationinseconds"))) {
                                                    runDuration = String.valueOf(testResults.getDurationInSeconds());
                                                }
                                                HttpResponse durationResponse = jiraIssueUtils.updateCustomField(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_CUSTOM_FIELD), runDuration);
                                                // Status 400 is logged as a custom field error, 204
                                                // as success; any other status logs nothing.
                                                if ("400".equalsIgnoreCase(String.valueOf(durationResponse.getStatusLine().getStatusCode()))) {
                                                    buildLogger.addErrorLogEntry("Could not update custom field '" + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_CUSTOM_FIELD) + "' with test execution duration for test " + testName);
                                                }
                                                if ("204".equalsIgnoreCase(String.valueOf(durationResponse.getStatusLine().getStatusCode()))) {
                                                    buildLogger.addBuildLogEntry("Added test execution duration to JIRA for issue " + issuekey);
                                                }
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }


                                        //  ========================== Comments ======================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_ADD_RUN_COMMENT)) && issuekeyValid) {
                                            try {

                                                buildLogger.addBuildLogEntry("**************************************************************");
                                                buildLogger.addBuildLogEntry("Adding comment to JIRA issue " + issuekey);
                                                // The passed comment carries name, state and
                                                // duration but no error text.
                                                jiraIssueUtils.addCommentToJiraIssue(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_VISIBILITY),
                                                        testResults.getActualMethodName() + " " + testResults.getState() + " duration: " + duration);

                                            } catch (ConnectException e) {
                                                buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }

                                        //  ========================== labels   ======================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_LABEL_TO_JIRA)) && issuekeyValid) {

                                            buildLogger.addBuildLogEntry("**************************************************************");
                                            buildLogger.addBuildLogEntry("Adding label to JIRA for issue " + issuekey);
                                            try {
                                                // Removal of prefix_Failed ignores any failure
                                                // without logging; the add of prefix_Passed is tried
                                                // either way. Because this loop runs after the
                                                // failed loop, a key found in both a failed and a
                                                // passed test gets the _Passed add as its last label
                                                // call.
                                                jiraIssueUtils.addLabelsToJiraIssue(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PREFIX) + "_Failed", "remove");
                                            } catch (Exception e) {

                                            }
                                            try {

                                                HttpResponse httpResponse = jiraIssueUtils.addLabelsToJiraIssue(jiraConnection, issuekey, configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_PREFIX) + "_Passed", "add");
                                                if ("204".equalsIgnoreCase(String.valueOf(httpResponse.getStatusLine().getStatusCode()))) {
                                                    buildLogger.addBuildLogEntry("Added label to JIRA for issue " + issuekey);

                                                } else {
                                                    buildLogger.addErrorLogEntry("Could not add label to JIRA issue " + issuekey + ".Error: " + String.valueOf(httpResponse.getStatusLine()));
                                                }

                                            } catch (ConnectException e) {
                                                buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));
                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }


                                        //  =======================================  Adding remote link ======================================
                                        if (Boolean.parseBoolean(configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_LINK_TO_JIRA)) && issuekeyValid) {
                                            buildLogger.addBuildLogEntry("**************************************************************");
                                            buildLogger.addBuildLogEntry("Linking test results to JIRA issue " + issuekey);
                                            try {
                                                // The returned link id is not kept here, unlike in
                                                // the failed loop.
                                                jiraIssueUtils.createRemoteWebLink(jiraConnection, issuekey,
                                                        " " + testResults.getState().name() + " duration: " + testResults.getPrettyDuration() + "  ( build " + buildNumber + " )",
                                                        testName, bambooTestTabURL, "UFT Test Run", testResults.getState().name());
                                                buildLogger.addBuildLogEntry("Linked test results to JIRA issue " + issuekey);

                                            } catch (ConnectException e) {
                                                buildLogger.addErrorLogEntry("Could not connect to JIRA server " + configuration.get(JiraOptions.TESTLINK_CONFIG_JIRA_HOST));

                                            } catch (Exception e) {
                                                buildLogger.addErrorLogEntry(String.valueOf(e.getMessage()));
                                            }
                                        }

                                    }

                                }
                            } else {
                                buildLogger.addBuildLogEntry("Could not find any passed test result.");
                            }

                            // End jira step
                            buildLogger.addBuildLogEntry("JIRA issue updater is completed.");
                            buildLogger.addBuildLogEntry("**************************************************************");

                            // The callback's result is not used by the caller.
                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                buildLogger.addErrorLogEntry("Exception occured:" + e.getMessage());
                buildLogger.addBuildLogEntry("**************************************************************");
            }

        }
// result table in bamboo


        HashMap report = new HashMap();
        StringBuilder stringbuilder = new StringBuilder();
        // The first table lists each found issue anchor in the order the key was first met.
        stringbuilder.append("<table><tr><td><h5>JIRA Issues:</h5></td></tr>");
        Set<String> keySet = jiraIssues.keySet();
        for (String issueKey : keySet) {
            stringbuilder.append("<tr><td>" + jiraIssues.get(issueKey) + "</td></tr>");


        }
        // With no found issues, a "0 JIRA issues found" row and a blank row keep the table from
        // being empty.
        if (keySet.size() == 0) {
            stringbuilder.append("<tr><td> 0 JIRA issues found in tests</td></tr>");
            stringbuilder.append("<tr><td> </td></tr>");
        }
        stringbuilder.append("</table>");

        // The second table lists each created bug anchor, with the same zero-row rule.
        stringbuilder.append("<table><tr><td><h5>JIRA Bugs Created:</h5></td></tr>");
        Set<String> bugset = jiraBugs.keySet();
        buildLogger.addBuildLogEntry("Total issues created:" + bugset.size());
        for (String bug : bugset) {
            stringbuilder.append("<tr><td>  " + jiraBugs.get(bug) + " </td></tr>");

        }
        if (bugset.size() == 0) {
            stringbuilder.append("<tr><td> 0 new JIRA bugs created.</td></tr>");
            stringbuilder.append("<tr><td> </td></tr>");
        }
        stringbuilder.append("</table>");
        // Both tables are joined into one string, which is the whole value stored under
        // TEST_JIRA_REPORT.
        String issueTable = stringbuilder.toString();


        // StringBuilder.toString never returns null, so the put always runs.
        if (issueTable != null) {
            report.put("TEST_JIRA_REPORT", issueTable);
        }
        // Stores this build's report in its own custom data before the parent contexts are
        // updated.
        buildContext.getBuildResult().getCustomBuildData().putAll(report);

        try {
            // Prepends whatever report the parent already holds, so several jobs stack up: a
            // parent holding T1 plus this job's T2 gives T1T2.
            String data = buildContext.getParentBuildContext().getBuildResult().getCustomBuildData().get("TEST_JIRA_REPORT");
            if (data == null) data = "";
            issueTable = data + issueTable;

            HashMap uftResults = new HashMap();
            uftResults.put("TEST_JIRA_REPORT", issueTable);
            buildContext.getParentBuildContext().getBuildResult().getCustomBuildData().putAll(uftResults);

            // Copies the same combined text into the grandparent; if either parent level is
            // missing, the call throws and the catch below runs.
            buildContext.getParentBuildContext().getParentBuildContext().getBuildResult().getCustomBuildData().putAll(uftResults);


        } catch (Exception e) {
            // Fallback writes issueTable into the parent's data; if the failure came after the
            // prepend step, issueTable already holds the combined text.
            HashMap uftResults = new HashMap();
            uftResults.put("TEST_JIRA_REPORT", issueTable);
            buildContext.getParentBuildContext().getBuildResult().getCustomBuildData().putAll(uftResults);
        }

        // Returns the same context that init stored, now carrying the report entries.
        return buildContext;
    }

    /**
     * True when a Jira search answer lists at least one issue.
     */
    private static boolean isIssueFound(JSONObject searchResult) {
        // Gives false for a null answer, for a missing "issues" entry, for any non-array value
        // such as an error body, and for an empty array.
        return searchResult != null && searchResult.get("issues") instanceof JSONArray && !((JSONArray) searchResult.get("issues")).isEmpty();
    }

    /**
     * Must run before init, which reads this manager to get the build logger.
     */
    public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;

    }

    public void setEventPublisher(@Qualifier("eventPublisher") EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setTransactionTemplate(@Qualifier("transactionTemplate") TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public void setResultsSummaryManager(@Qualifier("resultsSummaryManager") ResultsSummaryManager resultsSummaryManager) {
        this.resultsSummaryManager = resultsSummaryManager;
    }


    public void setProjectManager(@Qualifier("projectManager") ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setJiraIssueManager(@Qualifier("jiraIssueManager") JiraIssueManager jiraIssueManager) {
        this.jiraIssueManager = jiraIssueManager;
    }

    public void setApplicationLinkService(@Qualifier("applicationLinkService") ApplicationLinkService applicationLinkService) {
        this.applicationLinkService = applicationLinkService;
    }

    public void setAdministrationConfigurationAccessor(AdministrationConfigurationAccessor administrationConfigurationAccessor) {
        this.administrationConfigurationAccessor = administrationConfigurationAccessor;
    }

    /**
     * Package-private, unlike the other setters; the field goes as-is into each JiraIssueUtils
     * built in call.
     */
    void setJiraApplinksService(JiraApplinksService jiraApplinksService) {
        this.jiraApplinksService = jiraApplinksService;
    }


    /**
     * Read by call only to log when it is null and to build JiraIssueUtils.
     */
    public void setJiraRestService(JiraRestService jiraRestService) {
        this.jiraRestService = jiraRestService;
    }

    public void setAuthenticationContext(BambooAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /**
     * Fetches the user from the authentication context on first use and caches it; a null result
     * is not cached, so the context is asked again on the next call.
     */
    public User getUser() {
        if (user == null){
            user = authenticationContext.getUser();
        }
        return user;
    }
}
