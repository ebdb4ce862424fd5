/*
 * Runs UFT/QTP test scripts on a Windows agent as a Bamboo task and turns their result files into
 * Bamboo test results. When script running is enabled, each comma-separated test path is checked,
 * wrapped in a generated VBScript by QTPRunner and run through Cscript. Whether or not scripts
 * ran, every result file in the results folder is converted to a JUnit-style XML file, and Bamboo
 * collates those into test results. The passed and failed tests are then rendered as HTML into the
 * custom data of both this build and its parent. The build status comes from the zero-tests and
 * failed-tests settings.
 */
package com.renvibex.plugins.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.process.ExternalProcessBuilder;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskResultBuilder;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.utils.process.ExternalProcess;
import com.google.common.base.Joiner;
import com.renvibex.plugins.jarUtils.JarUtils;
import com.renvibex.plugins.jirautils.jiraactions.JiraOptions;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Bamboo task type whose collaborators are passed in through the constructor and kept as final
 * fields.
 */
public class UFTTask implements TaskType {
	/**
	 * Reads the generated "*-junit.xml" files into the build's test results.
	 */
	private final TestCollationService testCollationService;
	/**
	 * Creates the external process that runs each generated VBScript.
	 */
	private final ProcessService processService;
	public static final String TC_CAPABILITY_PREFIX = "system.builder.uft";
	public static final String LABEL = "uft";


	public UFTTask( final ProcessService processService,
			final TestCollationService testCollationService) {
		this.processService = processService;
		this.testCollationService = testCollationService;
	}

	@Override
	public TaskResult execute(final TaskContext taskContext) throws TaskException {
		final TaskResultBuilder builder = TaskResultBuilder.newBuilder(taskContext);

		final BuildLogger buildLogger = taskContext.getBuildLogger();

		// One launcher serves the whole run: it writes the run scripts, finds and parses the
		// result files, and reports the total test count used near the end.
		final QTPRunner launcher = new QTPRunner(buildLogger);
		final Boolean failbuildifnotestsfound = taskContext.getConfigurationMap().getAsBoolean("failbuildifnotestsfound");
		String qtprunfolder = "";

		// A setting that fails to parse leaves script running off, so the task only parses results
		// already in the folder.
		boolean runuftscript = false;
		try {
			runuftscript = Boolean.parseBoolean(taskContext.getConfigurationMap().get("runuftscript"));
		} catch (Exception e) {
			runuftscript = false;
		}
		boolean qtprunfoldersettings = false;

		// The results folder defaults to the agent working directory and is replaced only when
		// qtprunfoldersettings is true and qtprunfolder is not blank.
		qtprunfolder = taskContext.getWorkingDirectory().getAbsolutePath();
		try {
			qtprunfoldersettings = Boolean.parseBoolean(taskContext.getConfigurationMap().get("qtprunfoldersettings"));
			if (qtprunfoldersettings && StringUtils.isNotBlank(taskContext.getConfigurationMap().get("qtprunfolder"))) {
				qtprunfolder = taskContext.getConfigurationMap().get("qtprunfolder");
			}
		} catch (Exception e) {
			qtprunfoldersettings = false;
			qtprunfolder = taskContext.getWorkingDirectory().getAbsolutePath();
		}

		if(runuftscript) {
			String testPath = taskContext.getConfigurationMap().get("testpath");
			String wscriptpath = "C:\\Windows\\SysWOW64\\Cscript.exe";

			Boolean qtpvisiblewhilerun = Boolean.parseBoolean(taskContext.getConfigurationMap().get("qtpvisiblewhilerun"));
			Boolean qtpcloseafterrun = Boolean.parseBoolean(taskContext.getConfigurationMap().get("qtpcloseafterrun"));
			Boolean nosourcerepo = false;
			try {
				nosourcerepo = Boolean.parseBoolean(taskContext.getConfigurationMap().get("nosourcerepo"));
			} catch (Exception e) {
				nosourcerepo = false;
			}

			// Each comma-separated entry is run in turn; for example "TestA,TestB" yields two
			// separate Cscript runs.
			String[] testPaths = testPath.split(",");
			int scriptIndex = 0;
			for (String scriptPath : testPaths) {
				scriptIndex++;
				// Each script gets a distinct number passed to the run script: build 40 with three
				// scripts gives 41, 42 and 43.
				int buildNumber = taskContext.getBuildContext().getBuildNumber();
				buildNumber = buildNumber + scriptIndex;


				// With no source repository the entry is used as a full path; otherwise it is
				// taken relative to the agent working directory.
				if (nosourcerepo) {
					testPath = scriptPath;
				} else {
					testPath = Joiner.on(File.separator).join(taskContext.getWorkingDirectory().getAbsolutePath(), scriptPath);
				}

				// A missing script fails the whole task at once, skipping any later scripts and
				// all result parsing.
				if (!new File(testPath).exists()) {
					buildLogger.addErrorLogEntry("Test " + testPath + " does not exist. Please check that you have provided correct test script path: " + taskContext.getWorkingDirectory());
					buildLogger.addErrorLogEntry("Failing the build...");
					return builder.failed().build();
				} else {
					buildLogger.addBuildLogEntry("Test path " + testPath + " exists.");
				}

				String vbScriptPath = launcher.createRunQTPFile(
						taskContext.getWorkingDirectory(), testPath,
						qtprunfolder, qtpvisiblewhilerun, qtpcloseafterrun, buildNumber);
				buildLogger.addBuildLogEntry("Starting test execution for test " + scriptPath);
				// Runs the 32-bit Windows script host on the generated VBScript from the working
				// directory.
				final ExternalProcess process = processService.createExternalProcess(taskContext,
	                        new ExternalProcessBuilder()
	                        
	                		.commandFromString(wscriptpath + "   " + vbScriptPath)
	                                .workingDirectory(taskContext.getWorkingDirectory()));
	
					process.execute();
					// The exit code is only logged; a non-zero code does not fail the build.
					final int exitCode = process.getHandler().getExitCode();
					buildLogger.addBuildLogEntry("Process return code " + exitCode);
					// The generated VBScript is deleted after each run, and any error from the
					// deletion is ignored so later scripts still run.
					try {
						QTPRunner.deleteFile(new File(vbScriptPath));
					} catch (Exception e) {
	
					}
				}
				buildLogger.addBuildLogEntry("UFT test execution finished");
		}
				buildLogger.addBuildLogEntry("Parsing UFT results from result folder: " + qtprunfolder);
			// Parsing runs whether or not scripts were executed above, so results left by an
			// earlier run can also be collated.
			final List<File> fileList = launcher.getAllResultFiles(qtprunfolder);
			// With no result files the build fails before any collation or report is written.
			if (fileList.size() == 0){
				buildLogger.addBuildLogEntry("Failing build as UFT / QTP result file is not found.");
				return builder.failed().build();
			}
			int totalResultsFound = fileList.size();
			String uftResult = "";
			final String uftVersion = taskContext.getConfigurationMap().get("uftresultversion");
			for (File file : fileList) {
				try {
					buildLogger.addBuildLogEntry("Processing " + file.getName());
					String result = "";

				
				buildLogger.addBuildLogEntry("UFT/QTP version for results parsing is selected as: " + uftVersion);
				// The 12.x versions listed here, and any unrecognised version, use the 12.50
				// parser; only UFT11.52 and UFT11.50 use the 11.50 parser.
				if(uftVersion.equalsIgnoreCase("UFT12.53")){
					result = launcher.parseQTPResultFile1250(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else if(uftVersion.equalsIgnoreCase("UFT12.52")){
					result = launcher.parseQTPResultFile1250(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else if(uftVersion.equalsIgnoreCase("UFT12.51")){
					result = launcher.parseQTPResultFile1250(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else if(uftVersion.equalsIgnoreCase("UFT12.50")){
					result = launcher.parseQTPResultFile1250(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else if(uftVersion.equalsIgnoreCase("UFT12.20")){
					result = launcher.parseQTPResultFile1250(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else if(uftVersion.equalsIgnoreCase("UFT11.52")){
					result = launcher.parseQTPResultFile1150(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else if(uftVersion.equalsIgnoreCase("UFT11.50")){
					result = launcher.parseQTPResultFile1150(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}else{
					result = launcher.parseQTPResultFile1250(taskContext.getBuildContext().getPlanName().replaceAll(" ", ""), file);
				}
				
				// Writes the converted result next to the working directory; for example
				// "Run1.xml" becomes "Run1-junit.xml", matching the pattern collated below.
				final String testResultfile = JarUtils.createFile(taskContext.getWorkingDirectory().getAbsolutePath() + "/" + file.getName().replace(".xml", "") + "-junit.xml", result);
					buildLogger.addBuildLogEntry("Results file generated: " + testResultfile);
				}catch (Exception e){
					buildLogger.addErrorLogEntry(file.getName() + " is not a valid UFT result file for UFT version " + uftVersion + "  Error: " + e.getMessage());
				}
		}
			
		buildLogger.addBuildLogEntry("Creating test results in Bamboo.");
		final String testFilePattern = "*-junit.xml";
		// Inverts the setting: when outdated files are ignored, collation does not pick them up.
		final boolean ignoreOutdatedFiles = taskContext.getConfigurationMap().getAsBoolean("ignoreoutdatedfiles");
		boolean pickupOutdatedFiles = true;
		if (ignoreOutdatedFiles){
			pickupOutdatedFiles = false;
		}
		testCollationService.collateTestResults(taskContext,
				testFilePattern, pickupOutdatedFiles);
		buildLogger.addBuildLogEntry("Test results are created in Bamboo.");

		// Read after collation so that the HTML report and the failure count include the tests
		// just collated.
		final Collection<TestResults> passedtestResults = taskContext.getBuildContext().getBuildResult().getSuccessfulTestResults();
		final Collection<TestResults> failedTestResults = taskContext.getBuildContext().getBuildResult().getFailedTestResults();
		final com.renvibex.plugins.reports.Utils utils = new com.renvibex.plugins.reports.Utils(buildLogger);
		String htmlData = utils.getAllTestsHTML(passedtestResults, failedTestResults);
		// The HTML report and an empty Jira report entry go into this build's custom data.
		final HashMap report = new HashMap();
		report.put("UFT_HTML_REPORT", htmlData);
		report.put("TEST_JIRA_REPORT", "");
		taskContext.getBuildContext().getBuildResult().getCustomBuildData().putAll(report);
			// The parent build's earlier HTML is placed before this run's HTML, so reports from
			// several jobs or tasks build up in the parent.
			String data = taskContext.getBuildContext().getParentBuildContext().getBuildResult().getCustomBuildData().get("UFT_HTML_REPORT");
			if (data == null) {
				data = "";
			}

		htmlData = data + htmlData;
		final HashMap uftResults = new HashMap();
		uftResults.put("UFT_HTML_REPORT", htmlData);
		uftResults.put("TEST_JIRA_REPORT", "");
		taskContext.getBuildContext().getParentBuildContext().getBuildResult().getCustomBuildData().putAll(uftResults);
			final int fails = failedTestResults.size();


		// Total comes from the launcher after parsing, not from the collated Bamboo results.
		int totalTests = launcher.getTotalTests();

		buildLogger.addBuildLogEntry("Total " + totalTests + " tests found.");

		// The zero-tests check comes before the failed-tests check, so an empty run fails here
		// even when failing on failed tests is off.
		if (failbuildifnotestsfound && totalTests == 0) {
			buildLogger.addErrorLogEntry("Failing build as no tests found and build is configured to fail if zero tests found.");
			// Result files that exist but contain no tests usually point to the wrong UFT version
			// being selected for parsing.
			if (totalResultsFound > 0){
				buildLogger.addErrorLogEntry("Total " + totalResultsFound + " files were found, but no tests found. Try changing UFT version in configuration.");
			}
				return builder.failed().build();

		}

			// When this option is off, the build succeeds however many tests failed.
			final Boolean failbuildiftestsfailed = Boolean.parseBoolean(taskContext.getConfigurationMap().get(JiraOptions.TESTLINK_CONFIG_JIRA_FAIL_BUILD));
			if (failbuildiftestsfailed){
				buildLogger.addBuildLogEntry("Plan is configured to fail if any tests are failed.");
				buildLogger.addBuildLogEntry("Searching failed tests. Found:" + fails);
				if (fails > 0){
					buildLogger.addErrorLogEntry("Failing the build");
					return builder.failed().build();
				}else{
					buildLogger.addBuildLogEntry("Setting build successful.");
					return builder.success().build();
				}
			}else{
				return builder.success().build();
			}
	}
}
