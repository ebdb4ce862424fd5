/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();
}
