/*
 * Merges per-job report fragments into one string for the whole chain. The data moves from each
 * BuildResultsSummary's custom build data, through a local list, into the chain's custom build
 * data.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.chains.plugins.PostStageAction;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * After a stage, copies the jobs' UFT report entries into the chain's custom data.
 */
public class PostChainUFTCollector implements PostStageAction {

	public void execute(ChainResultsSummary chainResultsSummary,
						ChainStageResult chainStageResult, StageExecution stageExecution)
			throws InterruptedException, Exception {
        ArrayList reports = new ArrayList();
        Iterator<BuildResultsSummary> iterator = chainStageResult.getBuildResults().iterator();
        String reportHtml = null;
        while (iterator.hasNext()) {
            BuildResultsSummary buildResultsSummary = iterator.next();
        	// Every job's non-empty report goes on the chain, in job order.
        	reportHtml = buildResultsSummary.getCustomBuildData().get("UFT_HTML_REPORT");
        	if (reportHtml != null && !reportHtml.isEmpty()){
            	reports.add(reportHtml);
        	}
        }
        // Fragments are joined with no separator, so <p>a</p> and <p>b</p> become
        // <p>a</p><p>b</p>. put replaces any earlier value, so after each stage the chain holds
        // only that stage's reports, or an empty string when no job had one.
        chainResultsSummary.getCustomBuildData().put("UFT_HTML_REPORT", Joiner.on("").join(reports));
	}
	
}
