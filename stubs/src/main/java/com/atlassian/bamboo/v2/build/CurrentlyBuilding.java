/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build;

public interface CurrentlyBuilding {
    boolean isUpdatingVcs();
}
