package com.renvibex.plugins.reports;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.chains.StageExecution;
import com.atlassian.bamboo.chains.plugins.PostStageAction;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * After a stage, copies a job's UFT report entry into the chain's custom data.
 */
public class PostChainUFTCollector implements PostStageAction {

	public void execute(ChainResultsSummary chainResultsSummary,
						ChainStageResult chainStageResult, StageExecution stageExecution)
			throws InterruptedException, Exception {
        ArrayList reports = new ArrayList();
        Iterator iterator1 = chainStageResult.getBuildResults().iterator();
        String reportHtml = null;
        while (iterator1.hasNext()) {
            BuildResultsSummary buildResultsSummary =(BuildResultsSummary) iterator1.next();
        	// The value put on the chain comes from the last job iterated, even if that value is
        	// null or empty.
        	reportHtml = (String) buildResultsSummary.getCustomBuildData().get("UFT_HTML_REPORT");
        	if (reportHtml != null && !reportHtml.isEmpty()){
            	reports.add(reportHtml);
        	}
        }
        chainResultsSummary.getCustomBuildData().put("UFT_HTML_REPORT", reportHtml);
	}
	
}
