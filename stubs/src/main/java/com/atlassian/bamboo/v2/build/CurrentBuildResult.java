/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.results.tests.TestResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CurrentBuildResult {
    /**
     * Bamboo's CurrentBuildResult is an interface; this stub is a class whose three collections
     * start out empty.
     */
    private final Map<String, String> customBuildData = new HashMap<String, String>();
    private final Collection<TestResults> successfulTestResults = new ArrayList<TestResults>();
    private final Collection<TestResults> failedTestResults = new ArrayList<TestResults>();

    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }

    public Collection<TestResults> getSuccessfulTestResults() {
        return successfulTestResults;
    }

    public Collection<TestResults> getFailedTestResults() {
        return failedTestResults;
    }
}
