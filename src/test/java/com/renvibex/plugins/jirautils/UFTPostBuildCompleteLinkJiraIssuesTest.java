/*
 * Tests Jira linking against a local JiraServer. setUp creates issues ABC-1 and ABC-2 and an
 * all-options task configuration. build() runs a Bamboo build over three UFT 12 result files and
 * returns its TEST_JIRA_REPORT, and the tests then read each issue's stored state. Other tests
 * call JiraIssueUtils directly, over basic authentication and through an application link.
 */
package com.renvibex.plugins.jirautils;

import static com.renvibex.plugins.Fixtures.map;
import static com.renvibex.plugins.Fixtures.uft12;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.jira.rest.JiraRestResponse;
import com.atlassian.bamboo.jira.rest.JiraRestService;
import com.atlassian.sal.api.net.Request;
import com.renvibex.plugins.jirautils.issuelist.JiraConnection;
import com.renvibex.plugins.jirautils.jiraactions.JiraIssueUtils;
import com.renvibex.plugins.task.Utils;
import com.opensymphony.webwork.dispatcher.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BambooRun;
import standin.JiraServer;

public class UFTPostBuildCompleteLinkJiraIssuesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final JiraServer jira = new JiraServer("admin", "secret", "ABC");
	private HttpServer server;
	private Map<String, String> configuration;
	private JiraConnection connection;

	@Before
	public void setUp() throws Exception {
		server = jira.start(0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// false selects direct basic-authentication access, so the null application link is never
		// used.
		connection = new JiraConnection(false, url, "admin", "secret", null, new BuildLogger());
		JiraIssueUtils jiraIssueUtils = new JiraIssueUtils(new BuildLogger(), null, null);
		// Keys are handed out in creation order, so these two calls give the test names' keys real
		// issues, and the next issue created becomes ABC-3.
		assertEquals("ABC-1", jiraIssueUtils.createJiraIssue(connection, "ABC", "Story", "Login", "", "admin"));
		assertEquals("ABC-2", jiraIssueUtils.createJiraIssue(connection, "ABC", "Story", "Search", "", "admin"));
		// Every Jira option is on: bugs for failed tests assigned to bob, run comments visible to
		// the Developers role, build links, the duration in seconds written to customfield_10000,
		// and labels prefixed with UFT.
		configuration = map("uftresultversion", "UFT12.50", "jirasettings", "true", "jirahost", url, "jirausername", "admin",
				"jirapassword", "secret", "createjirabugfailed", "true", "jiraassignto", "bob", "jirabugtype", "Test Bug",
				"addruncommenttojira", "true", "jiracommentvisibility", "Developers", "addbuildtestlinktojira", "true",
				"adddurationtojira", "true", "durationinseconds", "true", "jiracustomfield", "customfield_10000",
				"addlabeltojiraissue", "true", "jiralabelprefix", "UFT");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String build() throws Exception {
		File workingDirectory = folder.newFolder();
		uft12(workingDirectory, "failed.xml", "ABC-1_Login", "Failed", "Check title");
		uft12(workingDirectory, "passed.xml", "ABC-2_Search", "Passed", "Find book");
		// ABC-99 has no issue on the server, so this failed test must add nothing to the report
		// and create no bug.
		uft12(workingDirectory, "gone.xml", "ABC-99_Gone", "Failed", "Open page");
		return new BambooRun().build(configuration, workingDirectory).getBuildResult().getCustomBuildData().get("TEST_JIRA_REPORT");
	}

	@Test
	public void linksJiraIssuesAfterTheBuild() throws Exception {
		// The link messages go to standard output, so output is captured here and restored in
		// finally even if the build throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		String report;
		try {
			report = build();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("linked issue | PROJ-PLAN-JOB1-1: ABC-1 BUILD_CAUSES"));
		// Only the failed ABC-1 test yields a bug. It takes the next key, ABC-3, has the bug type
		// in its summary, and carries a Relates link back to ABC-1.
		String bug = jira.state("ABC-3");
		assertTrue(bug.contains("\"summary\":\"Test Bug for ABC-1_Login FAILED\"") && bug.contains("\"assignee\":\"bob\""));
		assertTrue(bug.contains("\"links\":[{\"issue\":\"ABC-1\",\"type\":\"Relates\"}]"));
		String failed = jira.state("ABC-1");
		// The existing Cucumber label is kept and the prefix plus the result is added. The
		// fixture's Duration of 4200 is stored as "4".
		assertTrue(failed.contains("\"labels\":[\"Cucumber\",\"UFT_Failed\"]") && failed.contains("\"customfield_10000\":\"4\""));
		assertTrue(failed.contains("\"visibility\":{\"type\":\"role\",\"value\":\"Developers\"}"));
		assertTrue(failed.contains("\"title\":\"ABC-1_Login\",\"url\":\"http:\\/\\/localhost:8085\\/build\\/result\\/viewBuildResultsFailedTests.action"));
		assertTrue(jira.state("ABC-2").contains("\"labels\":[\"Cucumber\",\"UFT_Passed\"]"));
		// ABC-4 never appears: the passed test and the unknown ABC-99 create no bug.
		assertNull(jira.state("ABC-4"));
		assertTrue(report.contains(">ABC-1 ABC-1_Login</a>") && report.contains(">ABC-2 ABC-2_Search</a>"));
		assertTrue(report.contains(">ABC-3 Test Bug for ABC-1_Login FAILED</a>"));
		assertFalse(report.contains("ABC-99"));

		// Running the same results a second time creates no new bug.
		assertTrue(build().contains("0 new JIRA bugs created."));
		assertNull(jira.state("ABC-4"));
	}

	@Test
	public void createsIssuesFromTheGivenFields() throws Exception {
		JiraIssueUtils jiraIssueUtils = new JiraIssueUtils(new BuildLogger(), null, null);
		assertEquals("ABC-3", jiraIssueUtils.createJiraIssue(connection, "ABC", "Story", "\u041f\u043e\u0438\u0441\u043a", "", "bob"));
		String created = jira.state("ABC-3");
		assertTrue(created.contains("\"summary\":\"\u041f\u043e\u0438\u0441\u043a\"") && created.contains("\"assignee\":\"bob\""));
		Map<String, String> fields = map("project", "ABC", "issuetype", "Task", "summary", "Pay", "description", "Card");
		// The same field map creates a plain issue, then, once parent is added, a sub-task of
		// ABC-4.
		assertEquals("ABC-4", jiraIssueUtils.createIssueJiraQueryJson(connection, "issue", fields).get("key"));
		fields.put("parent", "ABC-4");
		assertEquals("ABC-5", jiraIssueUtils.createSubTask(connection, "issue", fields).get("key"));

		// Each JSON body sent through the application link is recorded, and every call returns the
		// one shared answer, so changing answer.entity changes all later replies.
		final List<String> sent = new ArrayList<String>();
		final JiraRestResponse answer = new JiraRestResponse();
		answer.entity = new JSONObject("{\"key\":\"ABC-9\"}");
		JiraIssueUtils linked = new JiraIssueUtils(new BuildLogger(), new JiraRestService() {
			public JiraRestResponse doRestCallViaApplink(ApplicationLink link, String url, Request.MethodType method, JSONObject body) {
				sent.add(body.toString());
				return answer;
			}
		}, null);
		ApplicationLink link = new ApplicationLink() {
			public String getType() {
				return "jira";
			}

			public String getRpcUrl() {
				return "http://jira";
			}

			public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
				return null;
			}

			public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<?> providerClass) {
				return (method, url) -> null;
			}
		};
		assertEquals("ABC-9", linked.createIssuesFromApplicationLink(link, "", "ABC", "Bug", "Pay fails", "Card", "bob"));
		assertTrue(sent.get(0).contains("\"key\":\"ABC\"") && sent.get(0).contains("\"summary\":\"Pay fails\""));
		// With use_jira_application_link true, the application-link path is taken even though the
		// URL and credentials are empty.
		assertEquals("ABC-9", linked.createIssueJiraQueryJson(new JiraConnection(true, "", "", "", link, new BuildLogger()), "issue", fields).get("key"));
		assertTrue(sent.get(1).contains("\"summary\":\"Pay\""));
		// With no entity in the answer, "notcreated" comes back instead of a key.
		answer.entity = null;
		assertEquals("notcreated", linked.createIssuesFromApplicationLink(link, "", "ABC", "Bug", "Pay fails", "Card", "bob"));
	}

	@Test
	public void leavesJiraAloneWhenNotAskedOrNotLetIn() throws Exception {
		String before = jira.state("ABC-1");
		configuration.put("jirasettings", "false");
		assertTrue(build().contains("0 JIRA issues found in tests"));
		configuration.put("jirasettings", "true");
		// With a wrong password the build still completes, but it finds no Jira issues and changes
		// nothing.
		configuration.put("jirapassword", "wrong");
		assertTrue(build().contains("0 JIRA issues found in tests"));
		assertEquals(before, jira.state("ABC-1"));
		assertNull(jira.state("ABC-3"));
	}

	@Test
	public void findsIssueKeysInTestNames() {
		// Keys come back deduplicated and sorted: ABC-12 given twice plus DEF-2 yields ABC-12,
		// then DEF-2.
		assertEquals(Arrays.asList("ABC-12", "DEF-2"), Arrays.asList(new Utils().findIssueKeysInText("DEF-2,ABC-12 see ABC-12.", false).toArray()));
		// None of these count as keys: one joined to a leading letter, one followed by -2, a
		// one-letter project, and a lower-case project.
		assertEquals(Collections.emptySet(), new Utils().findIssueKeysInText("xABC-1 ABC-1-2 A-1 abc-1", false));
		assertEquals(Collections.singleton("AB2-7"), new Utils().findIssueKeysInText("Login AB2-7\n", false));
	}

	@Test
	public void buildsTheQueryString() {
		Map<String, String> query = new LinkedHashMap<String, String>();
		assertEquals("", JiraIssueUtils.getQueryString(query));
		query.put("jql", "project=\"ABC\" AND issuekey=\"ABC-1\"");
		query.put("fields", "summary, resolution");
		// LinkedHashMap keeps jql before fields. Values are form-encoded: spaces become +, and =,
		// quotes and commas are percent-encoded.
		assertEquals("?jql=project%3D%22ABC%22+AND+issuekey%3D%22ABC-1%22&fields=summary%2C+resolution", JiraIssueUtils.getQueryString(query));
	}
}
