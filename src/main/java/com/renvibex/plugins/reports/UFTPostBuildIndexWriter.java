/*
 * Copies the UFT report entry from a finished build's custom data into its Lucene index document,
 * so UFTIndexReader can restore it later.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.index.CustomPostBuildIndexWriter;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class UFTPostBuildIndexWriter implements CustomPostBuildIndexWriter {
	private void writeToIndex(String key, Map<String, String> map, Document document) {
		if (map.containsKey(key))
		{
			final String value = map.get(key);
			// The field is stored, so document.get can return the full value, and not analyzed, so
			// the whole string is indexed as one term.
			final Field namespaceField = new Field(key, value, Field.Store.YES, Field.Index.NOT_ANALYZED);
		    document.add(namespaceField);
		}
	}
	
	public void updateIndexDocument(Document document, BuildResultsSummary buildResultsSummary) {
		writeToIndex("UFT_HTML_REPORT", buildResultsSummary.getCustomBuildData(), document);
	}

}
