/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import java.util.List;

public class ChainStageResult {
    private final List<BuildResultsSummary> buildResults;

    public ChainStageResult(List<BuildResultsSummary> buildResults) {
        this.buildResults = buildResults;
    }

    public List<BuildResultsSummary> getBuildResults() {
        return buildResults;
    }
}
