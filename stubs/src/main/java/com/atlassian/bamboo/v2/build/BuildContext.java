/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.task.TaskDefinition;

import java.util.List;

/** A build of a plan (no parent) or of one of its jobs (the plan's build as parent). */
public class BuildContext {
    private final String planKey;
    private final String planName;
    private final int buildNumber;
    private final BuildContext parentBuildContext;
    private final BuildDefinition buildDefinition;
    private final CurrentBuildResult buildResult = new CurrentBuildResult();

    /**
     * Bamboo's BuildContext is an interface that the host implements; this stub is a plain class
     * built directly from the plan key, name, build number, parent and task list.
     */
    public BuildContext(String planKey, String planName, int buildNumber, BuildContext parentBuildContext, List<TaskDefinition> taskDefinitions) {
        this.planKey = planKey;
        this.planName = planName;
        this.buildNumber = buildNumber;
        this.parentBuildContext = parentBuildContext;
        this.buildDefinition = new BuildDefinition(taskDefinitions);
    }

    public String getPlanKey() {
        return planKey;
    }

    public String getPlanName() {
        return planName;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public PlanResultKey getPlanResultKey() {
        return new PlanResultKey(planKey, buildNumber);
    }

    public BuildContext getParentBuildContext() {
        return parentBuildContext;
    }

    public BuildDefinition getBuildDefinition() {
        return buildDefinition;
    }

    public CurrentBuildResult getBuildResult() {
        return buildResult;
    }

    public static class BuildDefinition {
        private final List<TaskDefinition> taskDefinitions;

        BuildDefinition(List<TaskDefinition> taskDefinitions) {
            this.taskDefinitions = taskDefinitions;
        }

        public List<TaskDefinition> getTaskDefinitions() {
            return taskDefinitions;
        }
    }
}
