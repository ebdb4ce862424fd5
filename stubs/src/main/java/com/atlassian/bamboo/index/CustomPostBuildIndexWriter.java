/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.index;

import com.atlassian.bamboo.resultsummary.BuildResultsSummary;

import org.apache.lucene.document.Document;

public interface CustomPostBuildIndexWriter {
    void updateIndexDocument(Document document, BuildResultsSummary buildResultsSummary);
}
