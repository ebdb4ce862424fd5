/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.deployments.execution;

import com.atlassian.bamboo.configuration.ConfigurationMap;

public interface DeploymentTaskContext {
    ConfigurationMap getConfigurationMap();
}
