/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
}
