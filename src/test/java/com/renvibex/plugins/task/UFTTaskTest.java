/*
 * Tests UFTTask end to end against the stubbed Bamboo host, and QTPRunner's script writing and its
 * two result parsers. Each run call builds a TaskContext on the job context, whose parent is the
 * chain context, with the temporary folder as working directory. UFT result files written there by
 * Fixtures.uft12 are turned into JUnit XML and collated into the job's build result. JUnit makes a
 * fresh instance per test method, so within one method every run call shares the same folder, job
 * and chain contexts.
 */
package com.renvibex.plugins.task;

import static com.renvibex.plugins.Fixtures.map;
import static com.renvibex.plugins.Fixtures.uft12;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UFTTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final BuildContext chain = new BuildContext("PROJ-PLAN", "UFT Plan", 7, null, Collections.<TaskDefinition>emptyList());
	/**
	 * The job's parent is the chain, which is where the task is expected to append its HTML
	 * report.
	 */
	private final BuildContext job = new BuildContext("PROJ-PLAN-JOB1", "UFT Plan", 7, chain, Collections.<TaskDefinition>emptyList());

	/**
	 * Only the resulting state is returned; tests read other effects from the folder or from the
	 * job and chain contexts.
	 */
	private TaskState run(Map<String, String> configuration) throws Exception {
		TaskContext taskContext = new TaskContext(job, new BuildLogger(), new ConfigurationMap(configuration), folder.getRoot());
		return new UFTTask(new ProcessService(), new TestCollationService()).execute(taskContext).getTaskState();
	}

	@Test
	public void runsTheTaskOnUFTResults() throws Exception {
		uft12(folder.getRoot(), "passed.xml", "Search", "Passed", "Find book");
		// A second result in a subfolder shows that results below the working directory are found.
		// Its JUnit file is still expected in the root, as the next assertions check.
		uft12(folder.newFolder("run2"), "failed.xml", "Login", "Failed", "Check title");
		// Seeded so that the last assertion can prove the job's report is appended to the chain's
		// data, not written over it.
		chain.getBuildResult().getCustomBuildData().put("UFT_HTML_REPORT", "<p>earlier job</p>");

		// FAILED because one of the two tests fails and failbuildiftestsfailed is set.
		assertEquals(TaskState.FAILED, run(map("uftresultversion", "UFT12.53", "failbuildiftestsfailed", "true", "failbuildifnotestsfound", "true")));
		assertTrue(new File(folder.getRoot(), "passed-junit.xml").isFile());
		assertTrue(new File(folder.getRoot(), "failed-junit.xml").isFile());
		assertEquals("Search", job.getBuildResult().getSuccessfulTestResults().iterator().next().getMethodName());
		assertEquals(1, job.getBuildResult().getFailedTestResults().size());
		// The expected class name is the plan name "UFT Plan" without its space.
		assertEquals("UFTPlan", job.getBuildResult().getFailedTestResults().iterator().next().getClassName());
		String report = job.getBuildResult().getCustomBuildData().get("UFT_HTML_REPORT");
		assertTrue(report.contains(">Search</span>") && report.contains(">Login</span>") && report.contains("Check title : checked"));
		assertEquals("<p>earlier job</p>" + report, chain.getBuildResult().getCustomBuildData().get("UFT_HTML_REPORT"));
	}

	@Test
	public void failsOnlyForTheFailuresItIsSetUpFor() throws Exception {
		// An empty working directory fails the run even though neither fail flag is set.
		assertEquals(TaskState.FAILED, run(map("uftresultversion", "UFT12.50")));

		FileUtils.writeStringToFile(folder.newFile("other.xml"), "<notUFT/>", StandardCharsets.UTF_8);
		// An XML file that is not a UFT result lets the run succeed, unless
		// failbuildifnotestsfound is set, as the next line shows.
		assertEquals(TaskState.SUCCESS, run(map("uftresultversion", "UFT12.50")));
		assertEquals(TaskState.FAILED, run(map("uftresultversion", "UFT12.50", "failbuildifnotestsfound", "true")));

		uft12(folder.getRoot(), "failed.xml", "Login", "Failed", "Check title");
		// A failing UFT result does not fail the run when failbuildiftestsfailed is false.
		assertEquals(TaskState.SUCCESS, run(map("uftresultversion", "UFT12.50", "failbuildiftestsfailed", "false")));

		folder.newFolder("tests", "Login");
		// Only tests/Login exists, so one of the two listed test paths is missing, and the run is
		// expected to fail.
		assertEquals(TaskState.FAILED, run(map("uftresultversion", "UFT12.50", "runuftscript", "true", "testpath", "tests/Login,tests/Missing")));
		assertFalse(new File(folder.getRoot(), "qtp_Login8.vbs").exists());
	}

	@Test
	public void writesTheVBScriptThatRunsUFT() throws Exception {
		QTPRunner runner = new QTPRunner(new BuildLogger());
		// The third argument sets UFT's visibility and the fourth adds a Quit call. The last
		// number ends up in the script's file name, as the second case shows.
		String script = FileUtils.readFileToString(new File(runner.createRunQTPFile(folder.getRoot(), "/tests/My \"Q\" Test",
				"C:\\results\\\"x\"", true, false, 12)), StandardCharsets.UTF_8);
		// Double quotes in paths are written doubled, which is how VBScript escapes a quote inside
		// a string literal.
		assertTrue(script.contains("qtApp.Open \"/tests/My \"\"Q\"\" Test\", True"));
		assertTrue(script.contains("qtResultsOpt.ResultsLocation = \"C:\\results\\\"\"x\"\"\""));
		assertTrue(script.contains("qtApp.Visible = True"));
		assertFalse(script.contains("qtApp.Quit"));

		File file = new File(runner.createRunQTPFile(folder.getRoot(), "/tests/Login", "C:\\results", false, true, 13));
		assertEquals("qtp_Login13.vbs", file.getName());
		script = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(script.contains("qtApp.Visible = False") && script.contains("qtApp.Quit"));
	}

	@Test
	public void parsesUFT12Results() throws Exception {
		QTPRunner runner = new QTPRunner(new BuildLogger());
		String failed = runner.parseQTPResultFile1250("Plan", uft12(folder.getRoot(), "f.xml", "Login", "Failed", "Check title"));
		assertTrue(failed.contains("<testsuite name=\"Plan\" time=\"4.2\"><testcase name=\"Login\" classname=\"Plan\" time=\"4.2\">"));
		// The failure message joins the step's details, its status and its time, with the <br>
		// separators escaped as XML entities.
		assertTrue(failed.contains("<failure message=\"Check title : checked&lt;br&gt;Failed&lt;br&gt;10:00:01&lt;br&gt;\">"));
		// Both Passed and Done give a test case with no failure element.
		for (String passed : new String[] {"Passed", "Done"}) {
			assertTrue(runner.parseQTPResultFile1250("Plan", uft12(folder.getRoot(), passed, "T", passed, "s")).contains("time=\"4.2\"></testcase>"));
		}
		assertTrue(runner.parseQTPResultFile1250("Plan", uft12(folder.getRoot(), "w.xml", "T", "Warning", "s")).contains("<skipped></skipped>"));
		// Four tests in total: one per parse call on this runner, so the count builds up across
		// calls rather than being reset.
		assertEquals(4, runner.getTotalTests());
	}

	@Test
	public void parsesUFT11Results() throws Exception {
		File file = folder.newFile("Results.xml");
		FileUtils.writeStringToFile(file, "<Report><Doc><DName>Checkout</DName><Action><AName>Action1</AName>"
				+ "<NodeArgs eType='StartTest' status='Failed'/><Summary sTime='01/02/2015 - 10:00:00' eTime='01/02/2015 - 10:00:05'/>"
				+ "<Step><Details>Click buy</Details><Time>10:00:01</Time><NodeArgs status='Failed'/></Step></Action>"
				+ "<Action><AName>Action2</AName><NodeArgs eType='StartTest' status='Passed'/>"
				+ "<Summary sTime='01/02/2015 - 10:00:05' eTime='01/02/2015 - 10:00:07'/><Step><Details>Pay</Details></Step></Action></Doc></Report>",
				StandardCharsets.UTF_8);
		String junit = new QTPRunner(new BuildLogger()).parseQTPResultFile1150("Plan", file);
		// The name joins the Doc's DName and the Action's AName. The time 5.0 is the gap between
		// the Summary times 10:00:00 and 10:00:05.
		assertTrue(junit.contains("<testcase name=\"Checkout_Action1\" classname=\"Plan\" time=\"5.0\">"));
		assertTrue(junit.contains("<failure message=\"&lt;br&gt;Click buy&lt;br&gt;Time: 10:00:01&lt;br&gt;Status: Failed&lt;br&gt;\">"));
		// The second action's expected name also carries the first action's name. Its time is 2.0,
		// from 10:00:05 to 10:00:07.
		assertTrue(junit.endsWith("<testcase name=\"Checkout_Action1_Action2\" classname=\"Plan\" time=\"2.0\"></testcase></testsuite></testsuites>"));

		// Only the first action's own status is switched to Passed, while its step still says
		// Failed. The next assertion shows that the action's status alone decides whether a
		// failure is written.
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace("'Failed'/><Summary", "'Passed'/><Summary"),
				StandardCharsets.UTF_8);
		assertTrue(new QTPRunner(new BuildLogger()).parseQTPResultFile1150("Plan", file).contains("time=\"5.0\"></testcase>"));
	}
}
