/*
 * Static string helpers that trim text, truncate it, wrap it with "<br/>" and pull it out from
 * between markers. They also escape and unescape text for HTML attributes, JSON, regular
 * expressions, SQL literals, CDATA, file names and URLs. Most escapers share one pattern: a null
 * input gives "", then the text goes through a fixed series of replacements, and
 * removeInvisibleCharacters runs last. The methods keep no state, so they can be called in any
 * order.
 */
package com.renvibex.plugins.task;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils implements QTPRunner.ConstantsResults {

	/**
	 * Each call wraps System.err in a new auto-flushing UTF-8 PrintStream, so the line is written
	 * out at once.
	 */
	public static void printUtf8String(String printThis) {
		try {
			PrintStream out = new PrintStream(System.err, true, "UTF-8");
			out.println(printThis);
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Keeps the last length characters, so right("abcdef", 3) gives "def". A string that is
	 * already short enough is returned unchanged.
	 */
	public static String right(String value, int length) {

		if (value.length() > length) {
			return value.substring(value.length() - length, value.length());
		} else {
			return value;
		}
	}

	public static String left(String value, int length) {

		if (value.length() > length) {
			return value.substring(0, length);
		} else {
			return value;
		}
	}

	/**
	 * A truncated result is three characters longer than length, because "..." is appended after
	 * the kept part.
	 */
	public static String leftWithIndicators(String value, int length) {

		if (value.length() > length) {
			return value.substring(0, length) + "...";
		} else {
			return value;
		}
	}

	/**
	 * The range is not checked, so pos + length past the end makes substring throw.
	 */
	public static String middle(String value, int pos, int length) {
		return value.substring(pos, pos + length);
	}

	public static String middleObjectName(String value, int maxLength) {

		if (value.length() <= maxLength) {
			return value;
		}

		// The prefix up to and including the first "]" is kept whole. With no "]" it is empty. For
		// "[Btn] VeryLongName" and maxLength 12 this gives 5, then 12-5-3=4 tail characters, so
		// "[Btn]...Name". A longer prefix keeps no tail.
		int cutPosition = value.indexOf("]") + 1;
		String left = left(value, cutPosition);
		int rightLength = Math.max(0, maxLength - cutPosition - 3);
		String right = right(value, rightLength);

		return left + "..." + right;
	}

	/**
	 * Breaks at the last space found between pos + maxLength and pos + 1, drops that space, and
	 * puts "<br/>" between the pieces. For "hello big world" with maxLength 6, the loop cuts at 5
	 * and then at 9, and the final 15 is past lastIndex, so the result is
	 * "hello<br/>big<br/>world".
	 */
	public static String objectNameOnSeveralLines(String value, int maxLength) {
		if (value.length() <= maxLength) {
			return value;
		}

		StringBuffer result = new StringBuffer();
		int lastIndex = value.length() - 1;
		int pos = 0;
		while (pos < value.length()) {

			boolean remove = false;
			int nextPos = Math.min(pos + maxLength, lastIndex + 1);
			int cutPos = -1;

			// The space search runs only while the window ends before the last character.
			// Otherwise the rest of the text fits and is taken whole.
			if (nextPos < lastIndex) {
				for (int i = nextPos; i > pos; i--) {
					if (value.charAt(i) == ' ') {
						remove = true;
						cutPos = i;
						break;
					}
				}
			}

			// With no space in the window, the piece is cut hard at exactly maxLength characters.
			if (cutPos == -1) {
				cutPos = nextPos;
			}

			result.append(value.substring(pos, cutPos));
			// only for multiple lines
			if (cutPos <= lastIndex) {
				result.append("<br/>");
			}

			pos = cutPos;

			if (remove) {
				pos += 1;
			}
		}

		return result.toString();
	}

	/**
	 * Trimming happens first, so only inner tabs and line breaks become spaces. "  a\nb " gives "a
	 * b" before truncation.
	 */
	public static String sentenceToLabel(String content,
			int maxLength) {
		content = content.trim();
		content = replaceTabLfAndCrWithSpace(content);
		return leftWithIndicators(content, maxLength);
	}

	/**
	 * Copies the last length bytes. A length larger than the array, or a negative one, throws
	 * inside the try and makes the method return null.
	 */
	public static byte[] right(byte[] value, int length) {
		try {
			byte[] right = new byte[length];
			int size = value.length;
			for (int i = 0; i < length; i++) {
				right[i] = value[size - length + i];
			}

			return right;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text taken is between the first begin at or after startIndex and the next end after it.
	 * If either marker is missing, foundPos[0] is set to 0 and null is returned.
	 */
	public static String searchInString(String allText, String begin,
			String end, int startIndex, int[] foundPos) {
		String subString = "";

		// search begin and end position
		int beginPos = 0;
		int endPos = 0;

		if ((beginPos = allText.indexOf(begin, startIndex)) >= 0) {
			subString = allText.substring(beginPos + begin.length());
			if ((endPos = subString.indexOf(end)) >= 0) {
				subString = subString.substring(0, endPos);
				// position right after the found value, where the next search starts
				foundPos[0] = beginPos + begin.length() + endPos;
			} else {
				foundPos[0] = 0;
				return null;
			}
		} else {
			foundPos[0] = 0;
			return null;
		}

		return subString;
	}

	/**
	 * Collects every begin…end value, with each search starting where the previous value ended.
	 * For "a[1]b[2]" with begin "[" and end "]", foundPos goes 3 and then 7, giving ["1", "2"].
	 */
	public static Vector<String> searchInString(String allText, String begin,
			String end) {
		int start = 0;
		int[] foundPos = { 0 };

		Vector<String> found = new Vector<String>();

		String value;

		while ((value = TextUtils.searchInString(allText, begin, end, start,
				foundPos)) != null) {
			// A found position of 0 happens only for an empty begin matched at index 0 with end
			// also at 0. Restarting there would repeat forever, so the loop stops.
			if (foundPos[0] > 0) {
				found.add(value);
				start = foundPos[0];
				foundPos[0] = 0;
			} else {
				break;
			}

		}

		return found;
	}

	public static String searchFirstInString(String allText, String begin,
			String end) {

		Vector<String> found = searchInString(allText, begin, end);

		if (found.size() > 0) {
			return found.elementAt(0);
		} else {
			return null;
		}

	}

	/**
	 * The regex is compiled on every call. The start of the first match is returned, or -1 if
	 * nothing matches.
	 */
	public static int indexOfRegex(String toCheck, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(toCheck);
		if (m.find()) {
			return m.start();
		}

		return -1;
	}

	/**
	 * Keeps only ASCII letters, digits and underscores, so " my-name " becomes "myname".
	 */
	public static String encodeAttributeName(String content) {
		content = content.trim();
		content = content.replaceAll("[^A-Za-z0-9_]", "");
		content = escapeAttributeString(content);
		return content;
	}
	
	/**
	 * Each pattern is a regex hex escape. The space becomes an underscore, and the eleven other
	 * listed characters each become a hyphen.
	 */
	public static String escapeFileName(String input) {
		if (input == null) {
			return "";
		}
		String escaped = input.replaceAll("\\x20", "_");
		escaped = escaped.replaceAll("\\x5c", "-");
		escaped = escaped.replaceAll("\\x2f", "-");
		escaped = escaped.replaceAll("\\x3f", "-");
		escaped = escaped.replaceAll("\\x25", "-");
		escaped = escaped.replaceAll("\\x2a", "-");
		escaped = escaped.replaceAll("\\x3a", "-");
		escaped = escaped.replaceAll("\\x7c", "-");
		escaped = escaped.replaceAll("\\x22", "-");
		escaped = escaped.replaceAll("\\x3c", "-");
		escaped = escaped.replaceAll("\\x3e", "-");
		escaped = escaped.replaceAll("\\x2e", "-");
		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	public static String escapeTextString(String input) {
		if (input == null) {
			return "";
		}
		// In regex and replacement syntax this doubles every backslash, so "a\b" becomes "a\\b".
		String escaped = input.replaceAll("\\\\", "\\\\\\\\");

		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	public static String escapeAttributeString(String input) {
		if (input == null) {
			return "";
		}
		// "&" is replaced first. Otherwise the "&" in entities added by the later steps would be
		// escaped again.
		String escaped = input.replaceAll("&", "&amp;");
		escaped = escaped.replaceAll("\"", "&quot;");
		escaped = escaped.replaceAll("'", "&#039;");
		escaped = escaped.replaceAll(">", "&gt;");
		escaped = escaped.replaceAll("<", "&lt;");
		escaped = escaped.replaceAll("\n", "&#010;");
		escaped = escaped.replaceAll("\r", "&#013;");
		escaped = escaped.replaceAll("\t", "&#009;");

		// Tab, LF and CR are already entities at this point, so only the other control characters
		// are stripped.
		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	public static String escapeJsonValue(String input) {
		if (input == null) {
			return "";
		}
		// The backslash is doubled before the quote is escaped, so the backslash added for the
		// quote is not doubled again.
		String escaped = input.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");

		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	public static String unescapeAttributeString(String input) {
		if (input == null) {
			return "";
		}
		String escaped = input.replaceAll("&quot;", "\"");
		escaped = escaped.replaceAll("&#039;", "'");
		escaped = escaped.replaceAll("&gt;", ">");
		escaped = escaped.replaceAll("&lt;", "<");
		escaped = escaped.replaceAll("&#010;", "\n");
		escaped = escaped.replaceAll("&#013;", "\r");
		escaped = escaped.replaceAll("&#009;", "\t");
		// &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<".
		escaped = escaped.replaceAll("&amp;", "&");

		return escaped;
	}

	public static String unDoubleQuote(String input) {
		if (input == null) {
			return "";
		}
		// length > 1 keeps a lone quote character unchanged, while "\"\"" becomes "".
		if (input.length() > 1 && input.charAt(0) == '\"'
				&& input.charAt(input.length() - 1) == '\"') {
			return input.substring(1, input.length() - 1);
		} else {
			return input;
		}
	}

	public static String removeInvisibleCharacters(String input) {
		if (input == null) {
			return "";
		}
		// control characters 0x00 to 0x1f
		String escaped = input.replaceAll("\\x00", "");
		escaped = escaped.replaceAll("\\x01", "");
		escaped = escaped.replaceAll("\\x02", "");
		escaped = escaped.replaceAll("\\x03", "");
		escaped = escaped.replaceAll("\\x04", "");
		escaped = escaped.replaceAll("\\x05", "");
		escaped = escaped.replaceAll("\\x06", "");
		escaped = escaped.replaceAll("\\x07", "");
		escaped = escaped.replaceAll("\\x08", "");
		escaped = escaped.replaceAll("\\x0b", "");
		escaped = escaped.replaceAll("\\x0c", "");
		escaped = escaped.replaceAll("\\x0e", "");
		escaped = escaped.replaceAll("\\x0f", "");
		escaped = escaped.replaceAll("\\x10", "");
		escaped = escaped.replaceAll("\\x11", "");
		escaped = escaped.replaceAll("\\x12", "");
		escaped = escaped.replaceAll("\\x13", "");
		escaped = escaped.replaceAll("\\x14", "");
		escaped = escaped.replaceAll("\\x15", "");
		escaped = escaped.replaceAll("\\x16", "");
		escaped = escaped.replaceAll("\\x17", "");
		escaped = escaped.replaceAll("\\x18", "");
		escaped = escaped.replaceAll("\\x19", "");
		escaped = escaped.replaceAll("\\x1a", "");
		escaped = escaped.replaceAll("\\x1b", "");
		escaped = escaped.replaceAll("\\x1c", "");
		escaped = escaped.replaceAll("\\x1d", "");
		escaped = escaped.replaceAll("\\x1e", "");
		escaped = escaped.replaceAll("\\x1f", "");

		// TAB, LF and CR are kept

		return escaped;
	}

	/**
	 * Each character is replaced by one space rather than dropped, so the string keeps its length.
	 */
	public static String replaceInvisibleCharactersWithSpace(String input) {
		if (input == null) {
			return "";
		}
		// control characters 0x00 to 0x1f without TAB, CR and LF
		String escaped = input.replaceAll("\\x00", " ");
		escaped = escaped.replaceAll("\\x01", " ");
		escaped = escaped.replaceAll("\\x02", " ");
		escaped = escaped.replaceAll("\\x03", " ");
		escaped = escaped.replaceAll("\\x04", " ");
		escaped = escaped.replaceAll("\\x05", " ");
		escaped = escaped.replaceAll("\\x06", " ");
		escaped = escaped.replaceAll("\\x07", " ");
		escaped = escaped.replaceAll("\\x08", " ");
		escaped = escaped.replaceAll("\\x0b", " ");
		escaped = escaped.replaceAll("\\x0c", " ");
		escaped = escaped.replaceAll("\\x0e", " ");
		escaped = escaped.replaceAll("\\x0f", " ");
		escaped = escaped.replaceAll("\\x10", " ");
		escaped = escaped.replaceAll("\\x11", " ");
		escaped = escaped.replaceAll("\\x12", " ");
		escaped = escaped.replaceAll("\\x13", " ");
		escaped = escaped.replaceAll("\\x14", " ");
		escaped = escaped.replaceAll("\\x15", " ");
		escaped = escaped.replaceAll("\\x16", " ");
		escaped = escaped.replaceAll("\\x17", " ");
		escaped = escaped.replaceAll("\\x18", " ");
		escaped = escaped.replaceAll("\\x19", " ");
		escaped = escaped.replaceAll("\\x1a", " ");
		escaped = escaped.replaceAll("\\x1b", " ");
		escaped = escaped.replaceAll("\\x1c", " ");
		escaped = escaped.replaceAll("\\x1d", " ");
		escaped = escaped.replaceAll("\\x1e", " ");
		escaped = escaped.replaceAll("\\x1f", " ");

		return escaped;
	}

	public static String replaceTabLfAndCrWithSpace(String input) {
		if (input == null) {
			return "";
		}

		String escaped = input.replaceAll("\\x09", " ");
		escaped = escaped.replaceAll("\\x0a", " ");
		escaped = escaped.replaceAll("\\x0d", " ");

		return escaped;
	}

	public static String removeSpace(String input) {
		if (input == null) {
			return "";
		}

		String replaced = input.replaceAll("\\x20", "");

		return replaced;
	}

	public static String removeDuplicateSpaces(String input) {
		if (input == null) {
			return "";
		}

		// Only space characters are matched, and each run of them becomes one space. Tabs are left
		// alone.
		String replaced = input.replaceAll("\\x20{1,}", " ");

		return replaced;
	}

	public static String removeSpacesBetweenPseudoHtmlTags(String input) {
		if (input == null) {
			return "";
		}

		// Removes a single space between "]" and "[", so "[a] [b]" becomes "[a][b]".
		String replaced = input.replaceAll("\\] \\[", "\\]\\[");

		return replaced;
	}

	public static String replaceForbiddenCharacters(String input) {
		if (input == null) {
			return "";
		}
		// the replaced characters are restored by rereplaceForbiddenCharacters()

		String replaced = input.replaceAll("\\x24", "[x24]");
		replaced = replaced.replaceAll("\\x5c", "[x5c]");

		replaced = removeInvisibleCharacters(replaced);

		return replaced;
	}

	public static String rereplaceForbiddenCharacters(String input) {
		if (input == null) {
			return "";
		}

		// The replacements are escaped because "$" and backslash are special in replacement
		// strings. These lines turn the markers back into a literal "$" and a single backslash.
		String replaced = input.replaceAll("\\[x24\\]", "\\$");
		replaced = replaced.replaceAll("\\[x5c\\]", "\\\\");

		return replaced;
	}

	public static String escapeStringforRegex(String input) {
		if (input == null) {
			return "";
		}
		// The backslash is handled first, so the backslash inserted before "$" is not doubled.
		String escaped = input.replaceAll("\\\\", "\\\\\\\\");
		escaped = escaped.replaceAll("\\$", "\\\\\\$");

		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	public static String escapeStringForDatabase(String input) {
		if (input == null) {
			return "";
		}
		// Single quotes are doubled, so "O'Brien" becomes "O''Brien", and backslashes are doubled
		// as well.
		String escaped = input.replaceAll("'", "''");
		escaped = escaped.replaceAll("\\\\", "\\\\\\\\");

		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	public static String escapeStringForCDATA(String input) {
		if (input == null) {
			return "";
		}

		// Spaces inserted into "]]>" stop the text from ending a CDATA section early.
		String escaped = input.replaceAll("]]>", "] ] >");

		escaped = removeInvisibleCharacters(escaped);

		return escaped;
	}

	/**
	 * values[dataLine] needs at least keys.length entries. For template "Hi %name%" with keys
	 * {"name"}, values {{"Bob"}} and dataLine 0, the result is "Hi Bob".
	 */
	public static String insertParamValues(String template, String[] keys,
			String[][] values, int dataLine) {
		for (int i = 0; i < keys.length; i++) {
			// "%key%" is replaced by values[dataLine][i], taken literally.
			template = template.replaceAll("%" + escapeStringforRegex(keys[i])
					+ "%", Matcher.quoteReplacement(values[dataLine][i]));
		}

		return template;
	}

	/**
	 * One leading and one trailing ";" are removed, so ";a;" gives "a". The length > 1 check
	 * leaves a lone ";", so ";;" gives ";".
	 */
	public static String removeLeadingAndEndingSemiColumns(String fileType) {
		if (fileType != null) {
			if (fileType.length() > 0 && fileType.charAt(0) == ';') {
				fileType = fileType.substring(1);
			}
			if (fileType.length() > 1
					&& fileType.charAt(fileType.length() - 1) == ';') {
				fileType = fileType.substring(0, fileType.length() - 1);
			}
		}

		return fileType;
	}

	public static String escapeURIString(String input) {
		try {
			// URLEncoder uses form encoding, so a space becomes "+" and most non-alphanumeric
			// characters become %XX.
			String escaped = URLEncoder.encode(input, "UTF-8");

			return escaped;
		} catch (UnsupportedEncodingException e) {
			System.err.println("escape URI string failed");
			return input;
		}

	}

	/**
	 * Only double quotes and spaces are percent-encoded. Every other character passes through.
	 */
	public static String escapeURLString(String input) {
		String escaped = input.replaceAll("\"", "%22");
		escaped = escaped.replaceAll(" ", "%20");

		return escaped;
	}

	public static String extractBodyFromHtml(String html) {
		// only the text between <body> and </body>
		int beginPosition = html.indexOf("<body>") + "<body>".length();
		int endPosition = html.indexOf("</body>");
		return html.substring(beginPosition, endPosition).trim();
	}

	public static String crlfToBR(String crlfText) {
		// Spaces around each line break are swallowed, so "a \r\n b" gives "a<br/>b".
		String brText = crlfText.replaceAll("\\x20*\\x0D?\\x0A\\x20*", "<br/>");
		// A CR LF pair gives one <br/>, and so does a lone LF or CR.
		brText = brText.replaceAll("\\x20*\\x0D\\x20*", "<br/>");

		return brText;
	}

}
