/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.resultsummary.tests;

public enum TestState { SUCCESS, FAILED }
