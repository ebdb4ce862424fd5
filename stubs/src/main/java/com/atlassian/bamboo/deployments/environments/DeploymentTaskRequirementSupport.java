/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.deployments.environments;

import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;

import java.util.Set;

public interface DeploymentTaskRequirementSupport {
    Set<Requirement> calculateRequirements(TaskDefinition taskDefinition, Environment environment);
}
