/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.HashMap;
import java.util.Map;

/**
 * These loggers only print, unlike Bamboo's, which keep build logs.
 */
public class BuildLoggerManager {
    private final Map<PlanResultKey, BuildLogger> loggers = new HashMap<PlanResultKey, BuildLogger>();

    public BuildLogger getLogger(PlanResultKey planResultKey) {
        if (!loggers.containsKey(planResultKey)) {
            loggers.put(planResultKey, new BuildLogger());
        }
        return loggers.get(planResultKey);
    }
}
