/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;

/** One task of a running job; started when created. */
public class TaskContext {
    /**
     * A class built directly here, where Bamboo's TaskContext is an interface that the host
     * supplies to each running task.
     */
    private final BuildContext buildContext;
    private final BuildLogger buildLogger;
    private final ConfigurationMap configurationMap;
    private final File workingDirectory;
    private final long startTime = System.currentTimeMillis();

    public TaskContext(BuildContext buildContext, BuildLogger buildLogger, ConfigurationMap configurationMap, File workingDirectory) {
        this.buildContext = buildContext;
        this.buildLogger = buildLogger;
        this.configurationMap = configurationMap;
        this.workingDirectory = workingDirectory;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    public ConfigurationMap getConfigurationMap() {
        return configurationMap;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public long getStartTime() {
        return startTime;
    }
}
