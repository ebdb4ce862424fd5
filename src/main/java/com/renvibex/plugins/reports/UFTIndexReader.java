/*
 * Restores the UFT report entry from a Lucene index document into a build summary's custom data;
 * it is the read side of UFTPostBuildIndexWriter.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.index.CustomIndexReader;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import java.util.Map;

import org.apache.lucene.document.Document;

public class UFTIndexReader implements CustomIndexReader {
	private void addToBuildSummary(String key, Map<String, String> customBuildData, Document document) {
		String value = document.get(key);
		// Absent or empty values are skipped, leaving any existing entry untouched.
		if (value != null && value.length() > 0)
			customBuildData.put(key, value);
	}

	public void extractFromDocument(Document document, BuildResultsSummary buildResultsSummary) {
		addToBuildSummary("UFT_HTML_REPORT", buildResultsSummary.getCustomBuildData(), document);
	}

}
