/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTaskConfigurator {
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<String, String>();
    }

    public void populateContextForCreate(Map<String, Object> context) {
    }

    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void populateContextForView(Map<String, Object> context, TaskDefinition taskDefinition) {
    }

    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }

    public Set<Requirement> calculateRequirements(TaskDefinition taskDefinition, Job job) {
        return new HashSet<Requirement>();
    }
}
