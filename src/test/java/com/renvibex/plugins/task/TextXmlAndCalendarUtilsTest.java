/*
 * Checks text helpers, matching of XML rows by attribute value, attribute and column writing, and
 * the working-day count, feeding each input characters that regex, JSON or XML treat specially.
 */
package com.renvibex.plugins.task;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TextXmlAndCalendarUtilsTest {
	@Test
	public void escapesAndShortensText() {
		// $ and backslash are special in Java regex replacement strings, yet they must come
		// through literally.
		assertEquals("pay 5$ to C:\\x", TextUtils.insertParamValues("pay %price% to %dir%", new String[] {"price", "dir"},
				new String[][] {{"5$", "C:\\x"}}, 0));
		assertEquals("", TextUtils.unDoubleQuote(""));
		// Backslash, quote, newline and tab each turn into a two-character escape.
		assertEquals("a\\\\b\\\"c\\nd\\te", TextUtils.escapeJsonValue("a\\b\"c\nd\te"));
		// With a limit of 10, the bracketed name is kept and "..." replaces the rest.
		assertEquals("[LongButton]...", TextUtils.middleObjectName("[LongButton] Name", 10));
	}

	@Test
	public void matchesRowsAndColumnsByTheirValues() {
		// The key O'Brien holds an apostrophe, so matching by value has to survive quoting.
		Document rows = XmlDocumentFactory.createXMLDoc("<Rows><Row key=\"O'Brien\"/><Row key='Smith'/></Rows>");
		Document other = XmlDocumentFactory.createXMLDoc("<Rows><Row key=\"O'Brien\"/></Rows>");
		Document third = XmlDocumentFactory.createXMLDoc("<Rows><Row key=\"O'Brien\"/></Rows>");
		assertEquals(1, XmlDocumentFactory.diffFlatNodes(rows.getDocumentElement(), other.getDocumentElement(), "Row", "key")
				.getChildNodes().getLength());
		XmlDocumentFactory.intersectFlatNodes(rows.getDocumentElement(), other.getDocumentElement(), third.getDocumentElement(), "Row", "key");
		assertEquals(0, other.getDocumentElement().getChildNodes().getLength());

		Element row = rows.createElement("Row");
		Hashtable<String, String> data = new Hashtable<String, String>(Collections.singletonMap("Owner", "Tom & Jerry"));
		XmlDocumentFactory.addAttributes(row, new Vector<String>(Arrays.asList("Owner")), data);
		// An & in a value is stored as &amp;.
		assertEquals("Tom &amp; Jerry", row.getAttribute("Owner"));

		Document presentation = XmlDocumentFactory.createXMLDoc("<Presentation>\n  <Columns/>\n</Presentation>");
		Node root = presentation.getDocumentElement();
		XmlDocumentFactory.addColumnsToPresentationRootNode(root, new Vector<String>(Arrays.asList("Owner's")));
		// Adding the same column twice leaves a single Column element, even when the name holds an
		// apostrophe.
		XmlDocumentFactory.addColumnsToPresentationRootNode(root, new Vector<String>(Arrays.asList("Owner's")));
		assertEquals(1, presentation.getElementsByTagName("Column").getLength());
	}

	@Test
	public void countsAWorkingDayWhoseEndHasFewerMilliseconds() {
		Calendar start = Calendar.getInstance();
		start.set(2024, Calendar.JANUARY, 2, 10, 0, 0);
		// The end falls 800 ms before the start within the same second, yet the count is still 1.
		start.set(Calendar.MILLISECOND, 900);
		Calendar end = (Calendar) start.clone();
		end.set(Calendar.MILLISECOND, 100);
		assertEquals(1, CalendarUtils.computeWorkingDaysDuration(new Vector<Integer>(), start, end));
	}
}
