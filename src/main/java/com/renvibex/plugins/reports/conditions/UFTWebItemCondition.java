/*
 * Web-item condition that shows its item only for a build result whose summary
 * UFTPluginHelper.hasUFTUIResults accepts. The build key and number come from the rendering
 * context, are combined into a PlanResultKey, and the matching ResultsSummary is fetched from the
 * injected ResultsSummaryManager.
 */
package com.renvibex.plugins.reports.conditions;

import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.renvibex.plugins.reports.UFTPluginHelper;

import java.util.Map;

public class UFTWebItemCondition implements Condition {
	
    private static final String BUILD_NUMBER = "buildNumber";
    private static final String BUILD_KEY = "buildKey";
    private final ResultsSummaryManager resultsSummaryManager;

    public UFTWebItemCondition(ResultsSummaryManager resultsSummaryManager) {
        this.resultsSummaryManager = resultsSummaryManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
        // No initialisation parameters to receive
    }

    /**
     * Returns false whenever either context entry is absent. A non-numeric buildNumber makes
     * Integer.parseInt throw NumberFormatException, and a non-String value causes a
     * ClassCastException.
     */
    public boolean shouldDisplay(Map<String, Object> context) {
    	String buildKey = context.get(BUILD_KEY) == null ? null : (String) context.get(BUILD_KEY);
        String buildNumberString = context.get(BUILD_NUMBER) == null ? null : (String) context.get(BUILD_NUMBER);

    	boolean shouldDisplay = false;

        if (buildKey != null && buildNumberString != null) {
            int buildNumber = Integer.parseInt(buildNumberString);
            PlanResultKey planResultKey = PlanKeys.getPlanResultKey(buildKey, buildNumber);
            ResultsSummary buildResults = resultsSummaryManager.getResultsSummary(planResultKey);
            shouldDisplay = UFTPluginHelper.hasUFTUIResults(buildResults);
        }

        return shouldDisplay;
    }
}
