/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.results.tests;

import com.atlassian.bamboo.resultsummary.tests.TestCaseResultError;
import com.atlassian.bamboo.resultsummary.tests.TestState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** One collated test case. */
public class TestResults {
    private static final AtomicLong ids = new AtomicLong();
    /**
     * Ids come from one counter shared by every instance in the process, so the first object made
     * gets 1.
     */
    private final long testCaseId = ids.incrementAndGet();
    private final String className;
    private final String methodName;
    private final long durationMillis;
    private TestState state = TestState.SUCCESS;
    private final List<TestCaseResultError> errors = new ArrayList<TestCaseResultError>();

    public TestResults(String className, String methodName, long durationMillis) {
        this.className = className;
        this.methodName = methodName;
        this.durationMillis = durationMillis;
    }

    public long getTestCaseId() {
        return testCaseId;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getActualMethodName() {
        return methodName;
    }

    public long getDurationInSeconds() {
        return durationMillis / 1000;
    }

    public String getPrettyDuration() {
        return durationMillis < 1000 ? "< 1 sec" : (durationMillis / 1000) + " secs";
    }

    public TestState getState() {
        return state;
    }

    public void setState(TestState state) {
        this.state = state;
    }

    public List<TestCaseResultError> getErrors() {
        return errors;
    }

    public void addError(TestCaseResultError error) {
        errors.add(error);
    }
}
