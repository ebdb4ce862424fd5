/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.utils.process;

import com.atlassian.bamboo.build.logger.BuildLogger;

/** Starts the command in its working directory and waits; exit code -1 when it can't start. */
public class ExternalProcess {
    private final ProcessBuilder processBuilder;
    private final BuildLogger buildLogger;
    private final Handler handler = new Handler();

    public ExternalProcess(ProcessBuilder processBuilder, BuildLogger buildLogger) {
        this.processBuilder = processBuilder;
        this.buildLogger = buildLogger;
    }

    public void execute() {
        try {
            handler.exitCode = processBuilder.start().waitFor();
        } catch (Exception e) {
            buildLogger.addErrorLogEntry("Could not start " + processBuilder.command() + ": " + e.getMessage());
            handler.exitCode = -1;
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public static class Handler {
        private int exitCode;

        public int getExitCode() {
            return exitCode;
        }
    }
}
