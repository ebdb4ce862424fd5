/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.user;

import com.atlassian.user.User;

public interface BambooAuthenticationContext {
    User getUser();
}
