/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.plan.Plan;

import java.util.Date;

/** A job's result; finished and successful unless set otherwise. */
public class BuildResultsSummary extends ResultsSummary {
    private Long buildAgentId;
    private String state = "Successful";
    private Date queueTime;
    private long queueDuration;
    private long vcsUpdateDuration;
    private long duration;

    public BuildResultsSummary(Plan plan, int buildNumber) {
        super(plan, buildNumber);
    }

    /** Successful, Failed, Pending, Queued, NotBuilt or InProgress. */
    public void setState(String state) {
        this.state = state;
    }

    public void setTimes(Long buildAgentId, Date queueTime, long queueDuration, long vcsUpdateDuration, long duration) {
        this.buildAgentId = buildAgentId;
        this.queueTime = queueTime;
        this.queueDuration = queueDuration;
        this.vcsUpdateDuration = vcsUpdateDuration;
        this.duration = duration;
    }

    public Plan getImmutablePlan() {
        return getPlan();
    }

    public Long getBuildAgentId() {
        return buildAgentId;
    }

    /**
     * Fixed at false in this stub, whereas Bamboo's result reports true for a rebuilt result.
     */
    public boolean isRebuild() {
        return false;
    }

    public boolean isFinished() {
        return isSuccessful() || state.equals("Failed");
    }

    public boolean isSuccessful() {
        return state.equals("Successful");
    }

    public boolean isPending() {
        return state.equals("Pending");
    }

    public boolean isQueued() {
        return state.equals("Queued");
    }

    public boolean isNotBuilt() {
        return state.equals("NotBuilt");
    }

    public Date getQueueTime() {
        return queueTime;
    }

    public long getQueueDuration() {
        return queueDuration;
    }

    public long getVcsUpdateDuration() {
        return vcsUpdateDuration;
    }

    public long getDuration() {
        return duration;
    }
}
