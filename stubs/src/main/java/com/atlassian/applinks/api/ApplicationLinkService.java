/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.applinks.api;

import java.util.Collections;

/** No application links are configured. */
public class ApplicationLinkService {
    public Iterable<ApplicationLink> getApplicationLinks() {
        return Collections.emptyList();
    }
}
