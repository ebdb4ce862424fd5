/*
 * Helpers for a build-report plugin: deleting a directory tree, collecting files by extension
 * under a working directory, writing a text file, rendering passed and failed test results as a
 * block of HTML, and pulling issue keys out of free text. Only getAllResultFiles uses the
 * BuildLogger, so an instance must be built with the logger constructor before that method is
 * called. Issue-key lookup runs from findIssueKeysInText through findIssueKeysInTextAsList into
 * findIssueKeys, which checks each regex match with isPartOfUrl and isValidBoundary.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.tests.TestCaseResultError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public class Utils {
	
	/**
	 * Log sink for getAllResultFiles; it stays null when the no-argument constructor is used.
	 */
	BuildLogger buildLogger;
	
	public Utils(){
		
	}
	
	public Utils(BuildLogger buildLogger){
		this.buildLogger = buildLogger;
	}
	
	/**
	 * Children go first because a directory must be empty before it can be deleted; the walk stops
	 * and returns false at the first child, or the directory itself, that cannot be removed.
	 */
	public static boolean deleteFile(File path) {
		// Every path visited, including each child in the recursion, is printed to standard
		// output.
		System.out.println("deleting " + path.getAbsolutePath());
		if (path.isDirectory()) {
			String[] children = path.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteFile(new File(path, children[i]));
				if (!success) {
					return false;
				}
			}
			if (!path.delete()) {
				return false;
			}
		} else {
			// A plain file, or a path that does not exist at all, reports the result of
			// File.delete directly.
			return path.delete();
		}
		return true;
	}

	/**
	 * Searches subdirectories too; FileUtils.listFiles takes extensions without the leading dot,
	 * e.g. "xml" rather than ".xml". The method returns null if resolving the canonical path for
	 * the log line throws IOException, because files is assigned only after that call.
	 */
	public List<File> getAllResultFiles(String workingDirectory,String extension){
		List<File> files=null;
		try {
			File dir = new File(workingDirectory);
			String[] extensions = new String[] { extension };
			buildLogger.addBuildLogEntry("Getting "+extension+" extension files in "+dir.getCanonicalPath()+" including those in subdirectories");
			 files = (List<File>) FileUtils.listFiles(dir, extensions, true);
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	   return files;
	}
	
	
	/**
	 * Creates the file or truncates an existing one, writes fileText in the platform default
	 * charset, and returns the absolute path even when writing failed, since IOExceptions are only
	 * printed.
	 */
	public String createFile(String filePath, String fileText ){
		
		Writer writer = null;
		File file = null;
        try {
            file = new File(filePath);
            file.createNewFile();

            writer = new BufferedWriter(new FileWriter(file));
            writer.write(fileText);
            writer.close();

           
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Closes the writer when an exception skipped the close above; closing an already
            // closed Writer has no effect.
            try {
               if (writer != null) writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		
        return file.getAbsolutePath();
		
	}
	
	/**
	 * Builds one collapsible section per group, "Successfull" from testResults and "Failed" from
	 * failedTestResults, each holding a nested section per test with its method name and duration.
	 * Failed tests also list each error's content in a pre block. Method names and error text pass
	 * through escapeHtml. Any exception is swallowed and the markup built so far is returned,
	 * which then lacks its closing tags.
	 */
	public String getAllTestsHTML(Collection<TestResults> testResults, Collection<TestResults> failedTestResults){
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(" <div style=\"display: block;\">");
		// Fixed order: the passed group is always rendered before the failed group.
		List<String> testSuites = new ArrayList<String>();
		testSuites.add("Successfull");
		testSuites.add("Failed");
		try{
		for(String testSuite:testSuites){
			
			
		
			stringBuilder.append("  <section style=\" font-weight: bold;font-weight: bold;\" itemscope=\"\" itemtype=\"http://cukes.info/microformat/feature\">  \n"+
				"      <details open=\"\">     \n"+ 
				"       \n"+
				"      <summary class=\"header\">        \n"+
				"      <span style=\"font-weight: bold;\" itemprop=\"keyword\"></span><span itemprop=\"name\" class=\"name\">"+testSuite+" Tests</span>      \n"+
				"      </summary> ");
			// The label also selects the branch, so it must stay equal to the first entry added to
			// testSuites.
			if(testSuite.equalsIgnoreCase("Successfull")){
			for(TestResults testCase:testResults){
			
				stringBuilder.append("<section style=\"background-color: #C5D88A; margin-left: 20px;width:1236px;display:block\" itemscope=\"\" itemtype=\"http://cukes.info/microformat/scenario\">    \n"
						+ " <details style=\"display: block;\" open=\"\">     \n"
						+ "  \n <summary style=\"display: block;\">\n");
			stringBuilder.append(" <span style=\"font-weight: bold;\" itemprop=\"keyword\">Test</span>: <span itemprop=\"name\" style=\"text-align: left;padding-left: 1px;font-size: 13px;font-family: \"Lucida Grande\", \"Arial\", \"Helvetica\", \"Verdana\", sans-serif;\">"+escapeHtml(testCase.getActualMethodName())+"</span>    \n"+
					" </summary>  ");
			stringBuilder.append("  <div itemprop=\"description\" style=\"text-align: left;color: purple;margin-bottom: 10px;font-family: \"Lucida Grande\", \"Arial\", \"Helvetica\", \"Verdana\", sans-serif;\">Duration: "+testCase.getPrettyDuration()+"</div>  ");
				
				stringBuilder.append("\n    </details> \n"+
						"</section>");
			}
			}else{
				
				for(TestResults testCase:failedTestResults){
				
					stringBuilder.append("<section style=\" background-color: #D88A8A; margin-left: 20px;width:1236px;display:block\" itemscope=\"\" itemtype=\"http://cukes.info/microformat/scenario\">    \n"
							+ " <details open=\"\">     \n"
							+ "  \n <summary style=\"display: block;\">\n");
				stringBuilder.append("     \n <span style=\"font-weight: bold;\" itemprop=\"keyword\">Scenario</span>: <span itemprop=\"name\" style=\"text-align: left;padding-left: 1px;font-size: 13px;font-family: \"Lucida Grande\", \"Arial\", \"Helvetica\", \"Verdana\", sans-serif;\">"+escapeHtml(testCase.getActualMethodName())+"</span>    \n"+
						" </summary>  ");
				stringBuilder.append("  <div itemprop=\"description\" style=\"text-align: left;color: purple;margin-bottom: 10px;font-family: \"Lucida Grande\", \"Arial\", \"Helvetica\", \"Verdana\", sans-serif;\">Duration: "+testCase.getPrettyDuration()+"</div>  ");
				stringBuilder.append("<ol style=\"steps\">");
				// A test with no errors still gets an empty ol element.
				List<TestCaseResultError> testErrors =  testCase.getErrors();
				for(TestCaseResultError testCaseResultError:testErrors){
				// Each error emits an empty list item followed by its text in a pre block, both
				// inside the ol.
				stringBuilder.append("    <li style=\"list-style-type: none;margin-top: 0;margin-bottom: 0;display: list-item;text-align:left;color: #333333;text-align: -webkit-match-parent;\" itemtype=\"http://cukes.info/microformat/step\"> </li>"); 
				stringBuilder.append("<pre style=\"  margin: .2em .75em;padding: .2em;border: 1px solid #900;background-color: #EDBBBB;\">"+escapeHtml(testCaseResultError.getContent())+"</pre>");
				}
				stringBuilder.append("</ol>");	
				
				
				stringBuilder.append("\n    </details> \n"+
						"</section>");
			}
			
			// Writes a separator to standard output once the failed group is done; it does not
			// touch the HTML.
			System.out.println("*********");
			}
			// Closes the details and section opened at the top of this loop pass, once per group.
			stringBuilder.append("</details>  \n"+
			"</section>");
		}
		
		stringBuilder.append("</div>");
		}catch(Exception e){
			
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Sorted, duplicate-free view of the keys; TreeSet compares strings character by character, so
	 * "PROJ-10" comes before "PROJ-9".
	 */
	@NotNull
    public Set<String> findIssueKeysInText(@NotNull final String string, boolean ignoreIfInUrl)
    {
        final Set<String> results = new TreeSet<String>();
        results.addAll(findIssueKeysInTextAsList(string, ignoreIfInUrl));
        return results;
    }
	
	
	@NotNull
	    public List<String> findIssueKeysInTextAsList(final String string, boolean ignoreIfInUrl) {
		 // A boundary is any single character other than a letter, digit or hyphen; the resulting
		 // list keeps first-seen order with no repeats.
		 final Pattern ISSUE_KEY_BOUNDARY_REGEX = Pattern.compile("[^a-zA-Z0-9-]");
	        return new LinkedList<String>(findIssueKeys(string, ignoreIfInUrl, ISSUE_KEY_BOUNDARY_REGEX));
	    }
	
	
    @NotNull
    public LinkedHashSet<String> findIssueKeys(final String string, boolean ignoreIfInUrl, final Pattern issueKeyBoundaryRegex)
    {
    	// An issue key is an uppercase letter, then one or more uppercase letters or digits, a
    	// hyphen and digits, e.g. "AB-12"; "A-1" does not qualify because the part before the
    	// hyphen needs two characters.
    	final String ISSUE_KEY_REGEX_STRING = "[A-Z][A-Z0-9]+-[0-9]+";
    	// Group 1 captures at most one character before the key and group 3 at most one after it,
    	// so each side can be tested against the boundary pattern. Since '.' does not match a line
    	// terminator, a key next to a newline or at either end of the text gets an empty group.
    	final Pattern ISSUE_KEY_WITH_CONTEXT = Pattern.compile("(.??)("+ISSUE_KEY_REGEX_STRING+")(.?)");
    	
        Matcher issueKeyWithContextMatcher = ISSUE_KEY_WITH_CONTEXT.matcher(string);

        final LinkedHashSet<String> results = new LinkedHashSet<String>();

        // Tracing "fix xABC-1 and DEF-2.": the first match has prefix "x" and is rejected, while
        // DEF-2 has prefix " " and suffix "." and is kept. The search resumes after the consumed
        // suffix character.
        while(issueKeyWithContextMatcher.find())
        {
        // The start includes the one-character prefix, so the URL walk begins just before the key.
        int startIndex = issueKeyWithContextMatcher.start();
        if( ignoreIfInUrl && isPartOfUrl(string, startIndex) ){
        	continue;
        }

        final String prefix = issueKeyWithContextMatcher.group(1);
        final String suffix = issueKeyWithContextMatcher.group(3);
        if (isValidBoundary(prefix, issueKeyBoundaryRegex) && isValidBoundary(suffix, issueKeyBoundaryRegex))
        {
            // The LinkedHashSet drops repeats while keeping the order in which keys were first
            // found.
            results.add(issueKeyWithContextMatcher.group(2));
        }
        }
        return results;
    } 
    
    // Walks back from the match to the previous space, looking for a "://" scheme separator
    private boolean isPartOfUrl(String body, int start){
    	for( int i = start; i > 2; i--){
		  if( body.charAt(i) == ' ' )
			  return false;
		  
		  if( body.charAt(i) == '/' ){
			  String s = body.substring(i-2, i);
			  
			  if( s.equals(":/") )
				  return true;
		  }
	  }

	  return false;
    }
    
    private static boolean isValidBoundary(final String boundary, final Pattern issueKeyBoundaryRegex)
    {
        // An empty boundary, meaning the key touched the text start, a line terminator, the text
        // end or the end of the previous match, is accepted.
        return boundary.isEmpty() || issueKeyBoundaryRegex.matcher(boundary).matches();
    }

    // Escapes text placed into the HTML report
    private static String escapeHtml(String text)
    {
        // Null passes through, and the caller's string concatenation then renders it as "null".
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Covers the five characters significant in HTML text and quoted attributes;
            // everything else, including non-ASCII, is copied unchanged.
            switch (c) {
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '&':
                escaped.append("&amp;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
