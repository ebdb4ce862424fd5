/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
