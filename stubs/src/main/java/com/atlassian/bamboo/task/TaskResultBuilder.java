/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.task;

public class TaskResultBuilder {
    private TaskState state = TaskState.SUCCESS;

    public static TaskResultBuilder newBuilder(TaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success() {
        state = TaskState.SUCCESS;
        return this;
    }

    public TaskResultBuilder failed() {
        state = TaskState.FAILED;
        return this;
    }

    public TaskResult build() {
        return new TaskResult(state);
    }
}
