/*
 * Builds a snapshot of one job's timing and status for a report. The constructor resolves the
 * agent name and maps the summary's state to a result label. It also splits the job's time into
 * pre-queue, queue, VCS-update and build phases in whole seconds, with startTime as the reference
 * point for the pre-queue phase. No field changes after construction.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.build.BuildExecutionManager;
import com.atlassian.bamboo.buildqueue.manager.AgentManager;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.v2.build.CurrentlyBuilding;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class JobTime {
    private long preQueuedDuration;
    private long jobQueueDuration;
    private long buildingDuration;
    private long vcsUpdatingDuration;
    private long totalDuration;
    private String jobName;
    private String result;
    private String agentName="Unknown";
    private long agentId = -1;
    private Boolean rerun; 

    public JobTime(BuildResultsSummary resultsSummary, Date startTime, AgentManager agentManager, BuildExecutionManager buildExecutionManager) {
        try {
            // A missing agent makes the lookup throw NullPointerException; the catch also resets
            // agentId, because it may already hold the summary's id.
            agentId = resultsSummary.getBuildAgentId();
            agentName = agentManager.getAgent(agentId).getName();
        } catch (NullPointerException ex) {
            agentName = "Unknown";
            agentId = -1;
        }
        
        rerun = resultsSummary.isRebuild();
        jobName = resultsSummary.getImmutablePlan().getBuildName();
        // Finished jobs become green or red; otherwise pending, queued and not built are tested in
        // that order, and any other state keeps the label current.
        result="current";
        if(resultsSummary.isFinished()) {
            result ="red";
            if(resultsSummary.isSuccessful()) {
                result ="green";
            }
        }
        else if (resultsSummary.isPending()) {
            result = "pending";
        }
        else if (resultsSummary.isQueued()) {
            result = "queued";
        }
        else if (resultsSummary.isNotBuilt()) {
            result = "not built";
        }
        Date queueTime = resultsSummary.getQueueTime();
        if (queueTime != null) {
            // Seconds from startTime to the job's queue time, truncated and clamped at zero: a
            // start of 10:00:00 and a queue time of 10:00:45 give 45, while a queue time before
            // the start gives 0.
            preQueuedDuration = Math.max(TimeUnit.MILLISECONDS.toSeconds(queueTime.getTime() - startTime.getTime()), 0);
        }
        else {
            preQueuedDuration = 0;
        }
        jobQueueDuration = TimeUnit.MILLISECONDS.toSeconds(resultsSummary.getQueueDuration());        
        vcsUpdatingDuration = TimeUnit.MILLISECONDS.toSeconds(resultsSummary.getVcsUpdateDuration());
        buildingDuration = TimeUnit.MILLISECONDS.toSeconds(resultsSummary.getDuration());
        if (result.equals("current")) {
            CurrentlyBuilding currentlyBuilding = buildExecutionManager.getCurrentlyBuildingByPlanResultKey(resultsSummary.getPlanResultKey());
            if (currentlyBuilding != null && ! currentlyBuilding.isUpdatingVcs()) {
                // For a current job that is not updating VCS, build time is elapsed time minus the
                // other phases: 300 s elapsed, 20 queued, 30 VCS and 45 pre-queued give 205. If
                // the build is not found or is updating VCS, the summary's own duration is kept.
                buildingDuration = Math.max(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime.getTime()) - jobQueueDuration - vcsUpdatingDuration - preQueuedDuration, 0);
            }
        }
        totalDuration = jobQueueDuration + vcsUpdatingDuration + buildingDuration + preQueuedDuration;
    }

    public String getResult() {
        return result;
    }
    
    public long getPreQueuedDuration() {
        return preQueuedDuration;
    }


    public long getQueueDuration() {
        return jobQueueDuration;
    }

    public long getBuildingDuration() {
        return buildingDuration;
    }

    public long getVcsUpdatingDuration() {
        return vcsUpdatingDuration;
    }
    
    public String getJobName() {
        return jobName;
    }

    public long getTotalDuration() {
        return totalDuration;
    }
    
    public String getAgentName() {
        return agentName;
    }
    
    public long getAgentId() {
        return agentId;
    }
    
    public Boolean isRerun() {
        return rerun;
    }
}
