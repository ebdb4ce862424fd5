/*
 * Checks how Mode.evaluateInputCondition reads the task's condition entry. Both sides are trimmed
 * and compared ignoring case, several operator spellings are accepted, and a lone TRUE also
 * passes.
 */
package com.renvibex.plugins.reports;

import static com.renvibex.plugins.Fixtures.map;
import static org.junit.Assert.assertEquals;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskContext;

import java.io.File;

import org.junit.Test;

public class ModeTest {
	private static boolean evaluate(String condition) {
		return Mode.evaluateInputCondition(new TaskContext(null, new BuildLogger(), new ConfigurationMap(map("condition", condition)), new File(".")));
	}

	@Test
	public void evaluatesATaskCondition() {
		assertEquals(true, evaluate(" Release == release "));
		assertEquals(false, evaluate("Release == Debug"));
	}

	@Test
	public void comparesWithEachOperatorAndRejectsMalformedInput() {
		assertEquals(true, evaluate("a=A"));
		assertEquals(false, evaluate("a=b"));
		// No spaces are needed around an operator, and =, ==, equals, equalsto and isequalsto all
		// work as comparisons.
		assertEquals(true, evaluate("prodequalsPROD"));
		assertEquals(true, evaluate("prod equalsto PROD"));
		assertEquals(true, evaluate("prod isequalsto PROD"));
		assertEquals(true, evaluate("a==a==b"));
		assertEquals(true, evaluate("TRUE"));
		assertEquals(false, evaluate("yes"));
		// A missing side, on either end, gives false rather than throwing.
		assertEquals(false, evaluate("a=="));
		assertEquals(false, evaluate("=a"));
	}
}
