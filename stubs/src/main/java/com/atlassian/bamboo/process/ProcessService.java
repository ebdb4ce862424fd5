/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.utils.process.ExternalProcess;

public class ProcessService {
    public ExternalProcess createExternalProcess(TaskContext taskContext, ExternalProcessBuilder builder) {
        return new ExternalProcess(new ProcessBuilder(builder.command).directory(builder.workingDirectory).inheritIO(),
                taskContext.getBuildLogger());
    }
}
