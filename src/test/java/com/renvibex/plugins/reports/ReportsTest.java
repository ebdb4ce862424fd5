/*
 * Follows UFT_HTML_REPORT from job results into the chain, through the search index and back, and
 * into the condition that shows the report tab. job() makes build 3 of PROJ-PLAN-<key> and adds a
 * report only when one is given.
 */
package com.renvibex.plugins.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.renvibex.plugins.reports.conditions.UFTWebItemCondition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.junit.Test;

public class ReportsTest {
	private static BuildResultsSummary job(String key, String report) {
		BuildResultsSummary summary = new BuildResultsSummary(new Plan("PROJ-PLAN-" + key, key), 3);
		if (report != null) {
			summary.getCustomBuildData().put("UFT_HTML_REPORT", report);
		}
		return summary;
	}

	@Test
	public void carriesEveryJobsReportToTheChain() throws Exception {
		ChainResultsSummary chain = new ChainResultsSummary(new Plan("PROJ-PLAN", "Plan"), 3);
		// Job reports are joined in job order, and a job without a report adds nothing.
		new PostChainUFTCollector().execute(chain, new ChainStageResult(Arrays.asList(job("JOB1", "<p>one</p>"),
				job("JOB2", "<p>two</p>"), job("JOB3", null))), null);
		assertEquals("<p>one</p><p>two</p>", chain.getCustomBuildData().get("UFT_HTML_REPORT"));

		// When a later run's jobs hold only an empty report or none, the chain no longer counts as
		// having UI results.
		new PostChainUFTCollector().execute(chain, new ChainStageResult(Arrays.asList(job("JOB1", ""), job("JOB2", null))), null);
		assertFalse(UFTPluginHelper.hasUFTUIResults(chain));
	}

	@Test
	public void indexesTheReportAndReadsItBack() {
		Document document = new Document();
		new UFTPostBuildIndexWriter().updateIndexDocument(document, job("JOB1", "<p>one</p>"));
		// A job with no report adds no field, so the document keeps JOB1's single field.
		new UFTPostBuildIndexWriter().updateIndexDocument(document, job("JOB2", null));
		BuildResultsSummary read = job("JOB1", null);
		new UFTIndexReader().extractFromDocument(document, read);
		assertEquals("<p>one</p>", read.getCustomBuildData().get("UFT_HTML_REPORT"));
		assertEquals(1, document.getFields().size());

		Document empty = new Document();
		// An empty report is not indexed, so reading it back leaves the summary's own report in
		// place.
		new UFTPostBuildIndexWriter().updateIndexDocument(empty, job("JOB1", ""));
		BuildResultsSummary kept = job("JOB1", "<p>kept</p>");
		new UFTIndexReader().extractFromDocument(empty, kept);
		assertEquals("<p>kept</p>", kept.getCustomBuildData().get("UFT_HTML_REPORT"));
	}

	@Test
	public void showsTheReportTabOnlyWhereThereIsAReport() {
		ResultsSummaryManager summaries = new ResultsSummaryManager();
		summaries.saveResultSummary(job("JOB1", "<p>one</p>"));
		// The literal text NULL and an empty string count as no report, just like a missing one.
		summaries.saveResultSummary(job("JOB2", "NULL"));
		summaries.saveResultSummary(job("JOB3", ""));
		summaries.saveResultSummary(job("JOB4", null));
		UFTWebItemCondition condition = new UFTWebItemCondition(summaries);
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("buildNumber", "3");
		// Without a buildKey in the context the tab stays hidden.
		assertFalse(condition.shouldDisplay(context));
		for (String key : new String[] {"JOB1", "JOB2", "JOB3", "JOB4", "JOB5"}) {
			context.put("buildKey", "PROJ-PLAN-" + key);
			// Only JOB1 shows the tab. JOB5 was never saved, so nothing is found for it.
			assertEquals(key, key.equals("JOB1"), condition.shouldDisplay(context));
		}
		// The report belongs to build 3, so build 4 of the same job shows no tab.
		context.put("buildNumber", "4");
		context.put("buildKey", "PROJ-PLAN-JOB1");
		assertFalse(condition.shouldDisplay(context));
		assertTrue(UFTPluginHelper.hasUFTUIResults(job("JOB1", "<p>one</p>")));
	}
}
