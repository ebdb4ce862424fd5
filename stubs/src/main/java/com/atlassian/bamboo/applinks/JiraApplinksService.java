/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.applinks;

import com.atlassian.applinks.api.ApplicationLink;

public interface JiraApplinksService {
    Iterable<ApplicationLink> getJiraApplicationLinks();
}
