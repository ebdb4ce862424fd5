package com.renvibex.plugins.jarUtils;

import com.atlassian.bamboo.task.TaskDefinition;
import com.renvibex.plugins.task.UFTTask;

import java.util.List;

public class TaskUtils {
	/**
	 * The plug-in key of atlassian-plugin.xml and the key of its UFT task module.
	 */
	public static final String UFT_TASK_KEY = "com.renvibex.plugins.uft-task-plugin:" + UFTTask.LABEL;

	/**
	 * The first UFT task among a job's tasks, or null when the job has none.
	 */
	public static TaskDefinition findUFTTaskDefinition(List<TaskDefinition> taskDefinitions) {
		for (TaskDefinition taskDefinition : taskDefinitions) {
			if (UFT_TASK_KEY.equals(taskDefinition.getPluginKey())) {
				return taskDefinition;
			}
		}
		return null;
	}
}
