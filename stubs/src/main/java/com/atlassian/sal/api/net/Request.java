/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET, POST }
}
