/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.build.test;

import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultError;
import com.atlassian.bamboo.resultsummary.tests.TestState;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Collates JUnit XML files below the working directory into the build result. */
public class TestCollationService {
    public void collateTestResults(TaskContext taskContext, String filePattern, boolean pickupOutdatedFiles) {
        // The glob is matched against each file's name only, unlike Bamboo, which matches its
        // Ant-style patterns against the path below the working directory.
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + filePattern);
        CurrentBuildResult buildResult = taskContext.getBuildContext().getBuildResult();
        Collection<File> files = FileUtils.listFiles(taskContext.getWorkingDirectory(), null, true);
        for (File file : files) {
            if (!matcher.matches(file.toPath().getFileName())
                    || (!pickupOutdatedFiles && file.lastModified() < taskContext.getStartTime())) {
                continue;
            }
            try {
                NodeList testCases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getElementsByTagName("testcase");
                for (int i = 0; i < testCases.getLength(); i++) {
                    Element testCase = (Element) testCases.item(i);
                    String time = testCase.getAttribute("time");
                    TestResults result = new TestResults(testCase.getAttribute("classname"), testCase.getAttribute("name"),
                            time.isEmpty() ? 0 : Math.round(Double.parseDouble(time) * 1000));
                    NodeList failures = testCase.getElementsByTagName("failure");
                    if (failures.getLength() > 0) {
                        Element failure = (Element) failures.item(0);
                        result.setState(TestState.FAILED);
                        result.addError(new TestCaseResultError(failure.getAttribute("message") + failure.getTextContent()));
                        buildResult.getFailedTestResults().add(result);
                    } else if (testCase.getElementsByTagName("skipped").getLength() == 0) {
                        buildResult.getSuccessfulTestResults().add(result);
                    }
                }
            } catch (Exception e) {
                // A file that cannot be parsed is only logged here and skipped; the collation goes
                // on with the next file.
                taskContext.getBuildLogger().addErrorLogEntry("Could not collate " + file + ": " + e);
            }
        }
    }
}
