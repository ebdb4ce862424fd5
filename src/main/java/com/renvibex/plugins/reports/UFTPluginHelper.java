/*
 * Tells whether a build's custom data holds a usable UFT report; the ResultsSummary overload
 * unwraps the summary first.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.Map;

public class UFTPluginHelper {
	public static boolean hasUFTUIResults(Map<String, String> details){
	    String data = "";
        try{
            data = details.get("UFT_HTML_REPORT");
            // Empty text or the literal text null counts as no report. A null map or a missing key
            // throws here, the exception is caught, and the final check then returns false.
            if ((data.equalsIgnoreCase("")) || (data.equalsIgnoreCase("null"))) {
                return false;
            }
        }
        catch (Exception e){
            //fail safe
    	}
	    
		return (details != null && details.containsKey("UFT_HTML_REPORT")); 
	}

	public static boolean hasUFTUIResults(ResultsSummary resultsSummary){
		if (resultsSummary==null) return false;
		Map<String, String> details = resultsSummary.getCustomBuildData(); 
		return hasUFTUIResults(details);
	}
	
}
