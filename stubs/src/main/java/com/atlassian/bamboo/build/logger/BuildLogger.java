/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.build.logger;

/** Prints each entry to standard output as it is added, error entries marked. */
public class BuildLogger {
    public String addBuildLogEntry(String entry) {
        System.out.println("build  | " + entry);
        return entry;
    }

    public String addErrorLogEntry(String entry) {
        System.out.println("ERROR  | " + entry);
        return entry;
    }
}
