/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.process;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ExternalProcessBuilder {
    List<String> command;
    File workingDirectory;

    public ExternalProcessBuilder commandFromString(String commandLine) {
        command = Arrays.asList(commandLine.trim().split("\\s+"));
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }
}
