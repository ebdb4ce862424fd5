/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response {
    InputStream getResponseBodyAsStream() throws ResponseException;
}
