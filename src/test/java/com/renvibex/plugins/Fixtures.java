package com.renvibex.plugins;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/** Small UFT result files and task configurations made for the tests. */
public class Fixtures {
	/** A UFT 12.x result file with one test and one step. */
	public static File uft12(File folder, String fileName, String testName, String result, String step) throws IOException {
		File file = new File(folder, fileName);
		FileUtils.writeStringToFile(file, "<Results><ReportNode type='testrun'><Data><Name>" + testName
				+ "</Name><ToolName>UFT</ToolName><Duration>4200</Duration><Result>" + result + "</Result></Data>"
				+ "<ReportNode type='User'><Data><Name>" + step + "</Name><Description>checked</Description>"
				+ "<StartTime>10:00:01</StartTime><Result>" + result + "</Result><Extension/></Data></ReportNode>"
				+ "</ReportNode></Results>", StandardCharsets.UTF_8);
		return file;
	}

	/** A task configuration from key, value pairs. */
	public static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
