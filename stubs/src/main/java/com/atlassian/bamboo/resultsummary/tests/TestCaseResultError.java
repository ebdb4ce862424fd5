/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.resultsummary.tests;

public class TestCaseResultError {
    private final String content;

    public TestCaseResultError(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
