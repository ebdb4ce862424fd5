/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest {
    <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException;
}
