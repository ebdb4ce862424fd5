/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.build;

/** The host's build result page action, which the report page is shown through. */
public class ViewBuildResults {
}
