/*
 * Generates a VBScript that opens a test through a COM automation object, runs it into a results
 * location and waits for it to finish. It also turns the XML result files that runs leave behind
 * into JUnit-style XML strings, logging each step to Bamboo. createRunQTPFile returns the script
 * path. getAllResultFiles finds .xml files under a directory, and one of two parsers converts each
 * file by its layout: ReportNode-based (parseQTPResultFile1250) or Doc/Action-based
 * (parseQTPResultFile1150). Both parsers add to the instance's totalTests counter.
 * commandStringToArray splits a command line into arguments, and deleteFile removes a file or a
 * whole directory tree.
 */
package com.renvibex.plugins.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.google.common.base.Joiner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * One instance holds the logger and counters across calls, so totalTests and the htmlResultString
 * field keep growing with every result file parsed on the same instance; nothing here resets them.
 */
public class QTPRunner
{
	static final String TRACE_HEADER = "{QTP}  ";
	private String testRootPath;

	private String wscriptExePath;

	/**
	 * Children are deleted first because File.delete removes a directory only when it is empty.
	 * The method returns false at the first child that cannot be deleted and leaves the rest in
	 * place. Once every child and the directory are gone it returns true.
	 */
	public static boolean deleteFile(File path) {
		if (path.isDirectory()) {
		String[] children = path.list();
		for (int i=0; i<children.length; i++) {
		 boolean success = deleteFile(new File(path, children[i]));
			if (!success) {
				 return false;
					 }
				 }
				if (!path.delete()) return false;
				 return true;
				 } else {
			// For a plain file or a path that does not exist, File.delete reports false when
			// nothing was removed, so a missing path also yields false.
			return path.delete();
				 }
	}
	/**
	 * The count is of Name elements found by parseQTPResultFile1250 plus AName elements found by
	 * parseQTPResultFile1150, summed over every parse call made on this instance so far.
	 */
	public int getTotalTests() {
		return totalTests;
	}
	private String resultPrefix = "Res";
	private boolean qtpVisible = false;
	private String qtpWindowState = "Maximized";
	private String qtpView = "ExpertView";
	private boolean qtpQuit = true;
	private String qtpDefaultResult = "Not Executed";
	private short shortDefaultResult;
	/**
	 * Instance copies of the ConstantsResults codes; createRunQTPFile resolves RESULT_FAILURE to
	 * this field because it runs in the outer class.
	 */
	short RESULT_NO_RESULT = -1;
	short RESULT_NOT_EXECUTED = 0;
	short RESULT_SUCCESS = 1;
	short RESULT_FAILURE = 2;
	short RESULT_RELATIVE = 3;
	short RESULT_NOT_EXECUTABLE = 4;
	short RESULT_UNKNOWN = 6;
	short RESULT_INFO = 8;
	short REQUEST_PREVIOUSTEST = 10;
	short REQUEST_PREVIOUSTESTCASE = 11;
	short REQUEST_REWINDTESTCASE = 12;
	short REQUEST_PAUSE = 13;
	short REQUEST_NEXTTESTCASE = 14;
	short REQUEST_NEXTTEST = 15;
	short REQUEST_NEWDEFECT = 20;
	short REQUEST_EXISTINGDEFECT = 21;
	private short result;
	
	/**
	 * Set once by the constructor and used by every method that logs progress or errors.
	 */
	BuildLogger buildLogger;
	/**
	 * Only ever incremented here, never reset, so callers reading it after several parses get a
	 * running total.
	 */
	int totalTests = 0;

	/**
	 * Interface fields are implicitly public static final, so ExecutionStep can refer to these
	 * codes by simple name through implements.
	 */
	public interface ConstantsResults
	{
		short RESULT_NO_RESULT = -1;
		short RESULT_NOT_EXECUTED = 0;
		short RESULT_SUCCESS = 1;
		short RESULT_FAILURE = 2;
		short RESULT_RELATIVE = 3;
		short RESULT_NOT_EXECUTABLE = 4;
		short RESULT_UNKNOWN = 6;
		short RESULT_INFO = 8;
		short REQUEST_PREVIOUSTEST = 10;
		short REQUEST_PREVIOUSTESTCASE = 11;
		short REQUEST_REWINDTESTCASE = 12;
		short REQUEST_PAUSE = 13;
		short REQUEST_NEXTTESTCASE = 14;
		short REQUEST_NEXTTEST = 15;
		short REQUEST_NEWDEFECT = 20;
		short REQUEST_EXISTINGDEFECT = 21;
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing QTPRunner; its three fields
	 * are final and set only in the constructor.
	 */
	public class ExecutionStep implements ConstantsResults
	{

		private final String timestamp;
		private final short result;
		private final String message;

		public ExecutionStep(short result, String message)
		{
			// Without a timestamp the step keeps an empty string in that field.
			this("", result, message);
		}

		public ExecutionStep(String timestamp, short result, String message)
		{
			this.timestamp = timestamp;
			this.result = result;
			// The message passes through escapeAttributeString and then escapeTextString on that
			// result, so getMessage returns the escaped form rather than the text passed in.
			this.message = TextUtils.escapeTextString(TextUtils.escapeAttributeString(message));
		}

		public String getTimestamp()
		{
			return timestamp;
		}

		public short getResult()
		{
			return result;
		}

		public String getMessage()
		{
			return message;
		}

		public String toString()
		{
			return "ExecutionStep[timestamp=\"" + timestamp + "\" " + "result=\"" + result + "\" " + "message=\"" + message + "\"]";
		}

	}

	public QTPRunner(BuildLogger buildLogger)
	{
		this.buildLogger = buildLogger;
	}

	/**
	 * The script name comes from the last path element with spaces turned to underscores plus the
	 * build number, so testPath "tests/My Test" with build 42 gives "qtp_My_Test42.vbs" inside
	 * workingDirectory. The path is returned even if writing failed.
	 */
	public String createRunQTPFile(File workingDirectory, String testPath, String resultLocation, Boolean qtpVisible, Boolean qtpQuit, int buildNumber)
	{

		File testPathFile = new File(testPath);
		// Joiner uses workingDirectory's toString, so a relative directory gives a relative script
		// path.
		String scriptPath = Joiner.on(File.separator).join(workingDirectory, "qtp_" + testPathFile.getName().replaceAll(" ", "_") + buildNumber + ".vbs");
		Vector<ExecutionStep> executionSteps = new Vector<ExecutionStep>();

		File vbScriptFile = new File(scriptPath);
		// Check to delete the vbScript file if exists and recreate a new one
		if (vbScriptFile.exists())
		{
			deleteFile(vbScriptFile);
		}
		try
		{
			vbScriptFile.createNewFile();
			Writer output = null;

			// FileWriter writes in the platform default charset, which is what the script host
			// reads the file with.
			output = new BufferedWriter(new FileWriter(vbScriptFile));
			output.write("Dim qtApp \n");
			output.write("Dim qtTest \n");
			output.write("Set qtApp = CreateObject(\"QuickTest.Application\") \n");
			// The launch happens only when the object reports it is not already launched, so a
			// running instance is reused rather than started twice.
			output.write("If qtApp.launched <> True Then \n");
			output.write("   qtApp.Launch \n");
			output.write("Wscript.StdOut.WriteLine \"UFT is launched.\" \n");
			output.write("End If\n");
			// Visibility is fixed into the script text from the Boolean parameter, not from the
			// qtpVisible field.
			output.write("qtApp.Visible = " + (qtpVisible ? "True" : "False") + " \n");
			output.write("qtApp.Options.Run.ImageCaptureForTestResults = \"OnError\" \n");
			// Quotes are doubled so the values stay inside the VBScript string literals
			output.write("qtApp.Open \"" + testPath.replace("\"", "\"\"") + "\", True \n");
			output.write("Set qtTest = qtApp.Test \n");
			output.write("Set qtResultsOpt = CreateObject(\"QuickTest.RunResultsOptions\") \n");
			output.write("qtResultsOpt.ResultsLocation = \"" + resultLocation.replace("\"", "\"\"") + "\" \n");
			output.write("qtTest.Run qtResultsOpt,True \n");
			output.write("Wscript.StdOut.WriteLine \"UFT has started  " + testPathFile.getName().replace("\"", "\"\"") + " execution....\" \n");
			// Polling isRunning every 2000 ms keeps the script, and any process waiting on it,
			// from ending before the test completes.
			output.write("While qtTest.isRunning \n");
			output.write("Wscript.Sleep 2000 \n");
			output.write("Wend \n");
			output.write("Wscript.StdOut.WriteLine \"UFT test execution is finished.\" \n");
			// When Quit is left out the application stays open, and the launched check at the top
			// of the next generated script then reuses it.
			if (qtpQuit)
			{
				output.write("qtApp.Quit \n");
			}
			// The object references are released even when the application is left running.
			output.write("Set qtTest = Nothing \n");
			output.write("Set qtApp = Nothing \n");
			output.write("Set qtResultsOpt = Nothing \n");
			output.close();
		}
		catch (IOException e)
		{
			// The failure is only logged, and the caller still receives scriptPath, so it must not
			// assume the file exists or is complete.
			buildLogger.addBuildLogEntry("Error Code 101");
			executionSteps.add(new ExecutionStep(CalendarUtils.getCurrentTime(), RESULT_FAILURE, "Could not create file \"" + vbScriptFile + "\""));
		}
		return scriptPath;
	}

	/**
	 * Collects step text as HTML fragments across parseQTPResultFile1150 calls;
	 * parseQTPResultFile1250 declares a local of the same name and never touches this field.
	 */
	StringBuilder htmlResultString = new StringBuilder();
	
	
	/**
	 * Builds JUnit XML with one testsuite and one testcase. The test name, duration and status
	 * come from the Data element that holds ToolName under the testrun ReportNode, and the failure
	 * text from each Data holding Extension under User nodes. Returns the XML, or an empty string
	 * if anything throws.
	 */
	public String parseQTPResultFile1250(String planName, File resultsFile) {

		    // Defaults apply when the matching elements are absent: name QTPTest, duration "0",
		    // and an empty status that maps to NORUN below.
		    String qtpTestName = "QTPTest";
			String testStatus = "";
			String testDuration = "0";
			
			buildLogger.addBuildLogEntry("Parsing result file " + resultsFile.getAbsolutePath());
			org.w3c.dom.Document xmlDocument = XmlDocumentFactory.createXMLDoc(resultsFile);
			StringWriter stringWriter = null;
			String xml = "";
			XMLStreamWriter xmlStreamWriter = null;

			try
			{

			//Initialization
				stringWriter = new StringWriter();
				XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
				xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(stringWriter);

				xmlStreamWriter.writeStartDocument("utf-8", "1.0");
				xmlStreamWriter.writeStartElement("testsuites");
				// Get the duration, name and result of the test-----------------------------------------------------------< >
				NodeList tableNodeList = XmlDocumentFactory.getNodeObjListFromXPath(xmlDocument, "//ReportNode[@type='testrun']//Data//ToolName");
				if (tableNodeList != null)
				{
					// Every sibling under each matched ToolName's parent Data is checked by name.
					// With several matches the last Name, Duration and Result win, and each Name
					// found adds one to totalTests.
					for (int i = 0; i < tableNodeList.getLength(); i++)
					{
						for (int j = 0; j < tableNodeList.item(i).getParentNode().getChildNodes().getLength(); j++)
						{
							if (tableNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("Duration"))
							{
								testDuration = tableNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("Test Duration:" + testDuration);
							}

							if (tableNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("Name"))
							{
								qtpTestName = tableNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("Test Name:" + qtpTestName);
								this.totalTests = this.totalTests + 1;
							}

							if (tableNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("Result"))
							{
								testStatus = tableNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("Test Status:" + testStatus);
							}

						}
					}
				}
				// Write the pass/fail result to be compatible with Bamboo
				if (testStatus.equalsIgnoreCase("Passed"))
				{
					testStatus = "SUCCESS";
				}
				else if (testStatus.equalsIgnoreCase("Failed"))
				{
					testStatus = "FAIL";
				}
				else if (testStatus.equalsIgnoreCase("Done"))
				{
					testStatus = "SUCCESS";
				}
				else
				{
					// Any other value, including the empty default when no Result element was
					// found, becomes NORUN and later produces a skipped element.
					testStatus = "NORUN";
				}

				// A backtick separates the description from the result and the start time, and a
				// tilde ends each step, so the failure message can turn both into line breaks.
				StringBuilder resultString = new StringBuilder();
				StringBuilder htmlResultString = new StringBuilder();
				
				// Get the Steps from the iteration node---------------------------------------------------------------------------------------------< >

				NodeList stepsNodeList = XmlDocumentFactory.getNodeObjListFromXPath(xmlDocument, "//ReportNode[@type='User']//Data//Extension");
				if (stepsNodeList != null)
				{

					// Each Extension match gives one step, built from the Name, Description,
					// StartTime and Result siblings of its Data; any that are missing stay empty
					// strings.
					for (int i = 0; i < stepsNodeList.getLength(); i++)
					{
						String stepStartTime = "";
						String stepname = "";
						String stepDescription = "";
						String stepResult = "";
						for (int j = 0; j < stepsNodeList.item(i).getParentNode().getChildNodes().getLength(); j++)
						{
							if (stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("Name"))
							{
								stepname = stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("\nSTEP Name:" + stepname);
							}
							if (stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("Description"))
							{
								stepDescription = stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("\nSTEP Description:" + stepDescription);
							}
							if (stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("StartTime"))
							{
								stepStartTime = stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("\nSTEP StartTime:" + stepStartTime);
							}
							if (stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getNodeName().equalsIgnoreCase("Result"))
							{
								stepResult = stepsNodeList.item(i).getParentNode().getChildNodes().item(j).getTextContent();
								buildLogger.addBuildLogEntry("\nSTEP Result:" + stepResult);
							}
						}

							// A step named Login with description "click", result Passed and start
							// 10:00 appends "Login : click`Passed`10:00~".
							resultString.append(stepname + " : " + stepDescription + "`" + stepResult + "`"  + stepStartTime + "~");
							htmlResultString.append(stepname + " : " + stepDescription + "    " + "Status:" + stepResult + "    " + "StartTime: " + stepStartTime  + "<br>");
							
					}
				}

				xmlStreamWriter.writeStartElement("testsuite");
				xmlStreamWriter.writeAttribute("name", "" + planName);
				// Duration is divided by 1000 before it becomes the JUnit time attribute, so
				// "2500" is written as 2.5. With no Duration node it stays "0" and gives 0.0. A
				// non-numeric value throws, the catch below logs it, and the method returns an
				// empty string.
				Double duration = Double.parseDouble(testDuration);
				duration = duration / 1000;
				xmlStreamWriter.writeAttribute("time", String.valueOf(duration));

				// Write name of test result in new tag
				xmlStreamWriter.writeStartElement("testcase");
				xmlStreamWriter.writeAttribute("name", qtpTestName);
				xmlStreamWriter.writeAttribute("classname", planName);
				xmlStreamWriter.writeAttribute("time", String.valueOf(duration));

				// Write all logger result to message
				if (testStatus.equalsIgnoreCase("SUCCESS"))
				{

					// A passing testcase gets no child element, and reassigning the same value
					// leaves the status unchanged.
					testStatus = "SUCCESS";
				}
				else if (testStatus.equalsIgnoreCase("FAIL"))
				{
					// The message replaces every backtick and tilde with <br>, so the Login step
					// above reads "Login : click<br>Passed<br>10:00<br>".
					xmlStreamWriter.writeStartElement("failure");
					xmlStreamWriter.writeAttribute("message", resultString.toString().replaceAll("`", "<br>").replaceAll("~", "<br>"));
					xmlStreamWriter.writeEndElement();
				}
				else if (!testStatus.equalsIgnoreCase("SUCCESS"))
				{
					// Only NORUN reaches here, since the mapping above leaves no other value, and
					// it writes an empty skipped element.
					xmlStreamWriter.writeStartElement("skipped");
					xmlStreamWriter.writeEndElement();
				}

				// Close test case tag here

				xmlStreamWriter.writeEndElement();
				// Close suite tag
				xmlStreamWriter.writeEndElement();
				// Close suites tag
				xmlStreamWriter.writeEndElement();

				xmlStreamWriter.writeEndDocument();
				xmlStreamWriter.flush();

				// Setting the writer to null right after closing it tells the finally block that
				// no second close is needed.
				xmlStreamWriter.close();
				xmlStreamWriter = null;
				xml = stringWriter.toString();
				buildLogger.addBuildLogEntry(xml);
				
				return xml;
			}
			catch (Exception ex)
			{
				// All failures, from parsing, number conversion or XML writing, end here, and the
				// method then falls through to return the still-empty xml.
				buildLogger.addErrorLogEntry("Could not parse result file " + resultsFile.getAbsolutePath() + ": " + ex);
			}
			finally
			{
				// The writer is still non-null here only when an exception interrupted building.
				// That exception has been logged, and the xml returned below is then empty.
				if (xmlStreamWriter != null)
				{
					try
					{
						xmlStreamWriter.close();
					}
					catch (XMLStreamException e)
					{
						e.printStackTrace();
					}
				}

			}

			return xml;

		}
		
	

	/**
	 * Builds JUnit XML from a result file laid out as Doc, DName and Action elements. Any
	 * exception is logged, and the xml assigned so far is returned, or an empty string if none
	 * was assigned.
	 */
	public String parseQTPResultFile1150(String planName, File resultsFile)
	{

		// qtpTestName ends up as the last DName text, and each AName is then appended with an
		// underscore.
		String qtpTestName = "";
		String qtpStartTime = "";
		String qtpEndTime = "";
		String testStatus = "";
		long actionDuration = 0;
		StringBuilder finalResultString = new StringBuilder();
		
		buildLogger.addBuildLogEntry("Parsing result file " + resultsFile.getAbsolutePath());
		org.w3c.dom.Document xmlDocument = XmlDocumentFactory.createXMLDoc(resultsFile);
		String xml = "";
		XMLStreamWriter xmlStreamWriter = null;
		try
		{
			StringWriter stringWriter = new StringWriter();
			XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
			xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(stringWriter);

			xmlStreamWriter.writeStartDocument("utf-8", "1.0");
			// Initialization
			xmlStreamWriter.writeStartElement("testsuites");
			NodeList tableNodeList = XmlDocumentFactory.getNodeObjListFromXPath(xmlDocument, "//Doc//DName");
			// Parse Script name from Doc


				try
				{
					// A failure while reading script names is logged here and parsing of actions
					// continues with whatever name was read.
					if (tableNodeList != null)
					{
						buildLogger.addBuildLogEntry("Total Scripts:" + tableNodeList.getLength());
						for (int i = 0; i < tableNodeList.getLength(); i++)
						{
							// Each iteration overwrites the name, so only the last DName survives
							// the loop.
							qtpTestName = tableNodeList.item(i).getTextContent();
							buildLogger.addBuildLogEntry("Script Name:" + qtpTestName);

						}
					}
				}
				catch (Exception ex)
				{
					buildLogger.addErrorLogEntry("Could not parse test name from file " + resultsFile.getAbsolutePath());
				}
				
				NodeList actionsNodeList = XmlDocumentFactory.getNodeObjListFromXPath(xmlDocument, "//Doc//Action");
				buildLogger.addBuildLogEntry("Total Actions:" + actionsNodeList.getLength());
				//For each Action
				if (tableNodeList != null)
				{
					
					// Each Action yields its own testsuite holding one testcase, all under the
					// single testsuites root opened above.
					for (int i = 0; i < actionsNodeList.getLength(); i++)
					{
					
						// resultString starts fresh for every action. testStatus and
						// actionDuration are not cleared, so an action without StartTest or
						// Summary nodes reports the previous action's values, and the first such
						// action reports an empty status.
						StringBuilder resultString = new StringBuilder();
						
						
						// Action Name---------------------------------------------------------------------------------------------<>
						NodeList actionNameNodeList = XmlDocumentFactory.getNodeObjListFromXPath(actionsNodeList.item(i), ".//AName");
						if (tableNodeList != null)
						{
							
							for (int j = 0; j < actionNameNodeList.getLength(); j++)
							{
								buildLogger.addBuildLogEntry("------------------------");
								buildLogger.addBuildLogEntry("Action Name: " + actionNameNodeList.item(j).getTextContent());
								// The name accumulates across actions: DName "Suite" with actions
								// A1 then A2 gives testcase names "Suite_A1" and then
								// "Suite_A1_A2".
								qtpTestName = qtpTestName + "_" + actionNameNodeList.item(j).getTextContent();
								// Every AName element counted here adds one to the instance-wide
								// totalTests.
								this.totalTests = this.totalTests + 1;
							}
						}
						
						// Action Status---------------------------------------------------------------------------------------------<>
						
						NodeList actionStatusNodeList = XmlDocumentFactory.getNodeObjListFromXPath(actionsNodeList.item(i), ".//NodeArgs[@eType='StartTest']");
						if (tableNodeList != null)
						{
							
							for (int j = 0; j < actionStatusNodeList.getLength(); j++)
							{	
								// Later StartTest nodes overwrite earlier ones, so the last status
								// found decides the outcome. A node without a status attribute
								// makes getNamedItem return null, which throws, is logged and ends parsing.
								testStatus = actionStatusNodeList.item(j).getAttributes().getNamedItem("status").getTextContent();
								if (testStatus.equalsIgnoreCase("Passed"))
								{
									testStatus = "SUCCESS";
								}
								else if (testStatus.equalsIgnoreCase("Failed"))
								{
									testStatus = "FAIL";
								}
								else if (testStatus.equalsIgnoreCase("Done"))
								{
									testStatus = "SUCCESS";
								}
								else
								{
									// Any other status becomes NORUN, which writes a skipped
									// element for this action.
									testStatus = "NORUN";
								}
								buildLogger.addBuildLogEntry("Action Status: " + testStatus);
							}
						}
						
						
						
						// Action Duration---------------------------------------------------------------------------------------------<>  
						NodeList actionDurationNodeList = XmlDocumentFactory.getNodeObjListFromXPath(actionsNodeList.item(i), ".//Summary");
						if (tableNodeList != null)
						{
							
							// The last Summary node wins. Start and end times 90000 ms apart give
							// actionDuration 90000, written as 90.0 seconds. A Summary without
							// sTime or eTime throws, and parsing ends in the outer catch.
							for (int j = 0; j < actionDurationNodeList.getLength(); j++)
							{
								
								qtpStartTime = actionDurationNodeList.item(j).getAttributes().getNamedItem("sTime").getTextContent();
								qtpEndTime = actionDurationNodeList.item(j).getAttributes().getNamedItem("eTime").getTextContent();
								long startTime = CalendarUtils.dateTimeStringToMillisTime(qtpStartTime);
								long endTime = CalendarUtils.dateTimeStringToMillisTime(qtpEndTime);
								actionDuration = endTime-startTime;
								buildLogger.addBuildLogEntry("Action Duration: " + actionDuration);
							}
						}
					
						//Action Steps---------------------------------------------------------------------------------------------<>
						NodeList stepsNodeList = XmlDocumentFactory.getNodeObjListFromXPath(actionsNodeList.item(i), ".//Step");
						if (tableNodeList != null)
						{
							buildLogger.addBuildLogEntry(stepsNodeList.getLength() +" steps found.");
							for (int j = 0; j < stepsNodeList.getLength(); j++)
							{	
								
								// Step children are matched by name. Details "Click OK", Time
								// "10:00" and a NodeArgs status of Passed append "`Click OK`Time:
								// 10:00`Status: Passed~" to resultString.
								for(int stepItem = 0; stepItem < stepsNodeList.item(j).getChildNodes().getLength(); stepItem++)
								{	
									// Whitespace between elements appears as #text nodes, which
									// pass this test but match none of the names below and so add
									// nothing.
									if(!stepsNodeList.item(j).getChildNodes().item(stepItem).getNodeName().equalsIgnoreCase("") && stepsNodeList.item(j).getChildNodes().item(stepItem).getNodeName() != null ) 
									{	
									
										if(stepsNodeList.item(j).getChildNodes().item(stepItem).getNodeName().equalsIgnoreCase("Details")) {
											buildLogger.addBuildLogEntry("------------------------");
											resultString.append("`" + stepsNodeList.item(j).getChildNodes().item(stepItem).getTextContent());
											// This appends to the instance field, so HTML from
											// earlier files stays in front of the text of this
											// one.
											htmlResultString.append("<br>    " + stepsNodeList.item(j).getChildNodes().item(stepItem).getTextContent());
											buildLogger.addBuildLogEntry("Step : " + stepsNodeList.item(j).getChildNodes().item(stepItem).getTextContent());}
										
										if(stepsNodeList.item(j).getChildNodes().item(stepItem).getNodeName().equalsIgnoreCase("Time")) {
											
											buildLogger.addBuildLogEntry("Time: " + stepsNodeList.item(j).getChildNodes().item(stepItem).getTextContent());
											resultString.append("`" + "Time: " + stepsNodeList.item(j).getChildNodes().item(stepItem).getTextContent());
											htmlResultString.append("<br>    " + "Time: " + stepsNodeList.item(j).getChildNodes().item(stepItem).getTextContent());}
										
										if(stepsNodeList.item(j).getChildNodes().item(stepItem).getNodeName().equalsIgnoreCase("NodeArgs")) {
											// A NodeArgs child without a status attribute makes
											// getNamedItem return null, which throws and is
											// reported by the outer catch.
											resultString.append("`" + "Status: " + stepsNodeList.item(j).getChildNodes().item(stepItem).getAttributes().getNamedItem("status").getTextContent() + "~");
											htmlResultString.append("<br>    " + "Status: " + stepsNodeList.item(j).getChildNodes().item(stepItem).getAttributes().getNamedItem("status").getTextContent() + "~");
											buildLogger.addBuildLogEntry("Status: " + stepsNodeList.item(j).getChildNodes().item(stepItem).getAttributes().getNamedItem("status").getTextContent());}
									}
								}
							}
						}
						
						// write to junit file
						xmlStreamWriter.writeStartElement("testsuite");
						xmlStreamWriter.writeAttribute("name", "" + planName);
						// The two CalendarUtils values are milliseconds, so the difference is
						// divided by 1000 for JUnit's seconds, as in parseQTPResultFile1250.
						xmlStreamWriter.writeAttribute("time", String.valueOf(actionDuration / 1000.0));
						xmlStreamWriter.writeStartElement("testcase");
						xmlStreamWriter.writeAttribute("name", qtpTestName);
						xmlStreamWriter.writeAttribute("classname", planName);
						xmlStreamWriter.writeAttribute("time", String.valueOf(actionDuration / 1000.0));
						
						if (testStatus.equalsIgnoreCase("SUCCESS"))
						{
							
							testStatus = "SUCCESS";
						}
						else if (testStatus.equalsIgnoreCase("FAIL"))
						{
							xmlStreamWriter.writeStartElement("failure");
							// With the step above, the failure message becomes "<br>Click
							// OK<br>Time: 10:00<br>Status: Passed<br>".
							xmlStreamWriter.writeAttribute("message", resultString.toString().replaceAll("`", "<br>").replaceAll("~", "<br>"));
							xmlStreamWriter.writeEndElement();
						}
						else if (!testStatus.equalsIgnoreCase("SUCCESS"))
						{
							xmlStreamWriter.writeStartElement("skipped");
							xmlStreamWriter.writeEndElement();
						}
						// These two calls close the testcase and then the testsuite for this
						// action.
						xmlStreamWriter.writeEndElement();
						xmlStreamWriter.writeEndElement();
						// testsuites and the document close after the last action only
						if (i == actionsNodeList.getLength() - 1) {
						// This closes the testsuites root.
						xmlStreamWriter.writeEndElement();

						xmlStreamWriter.writeEndDocument();
						xmlStreamWriter.flush();

						xmlStreamWriter.close();
						// Clearing the writer here keeps the finally block from closing it a
						// second time.
						xmlStreamWriter = null;
						// xml is assigned only after the last action, so a file with zero Action
						// elements returns an empty string. An exception on any action also leaves
						// xml empty, because nothing was assigned before it.
						xml = stringWriter.toString();
						buildLogger.addBuildLogEntry(xml);
						}
					}
			}
		}
		
		catch (Exception ex)
		{
			buildLogger.addErrorLogEntry("Could not parse result file " + resultsFile.getAbsolutePath() + ": " + ex);
		}
		finally
		{
			if (xmlStreamWriter != null)
			{
				try
				{
					xmlStreamWriter.close();
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}

		}
		buildLogger.addBuildLogEntry("\n\n" + finalResultString);
		return xml;
	}


	/**
	 * Collects every file with an xml extension under workingDirectory and its subdirectories,
	 * using Commons IO listFiles with the recursive flag, and logs each canonical path. Returns
	 * null if getCanonicalPath throws before the listing runs.
	 */
	public List<File> getAllResultFiles(String workingDirectory)
	{

		List<File> files = null;
		try
		{

			File dir = new File(workingDirectory);
			String[] extensions = new String[] { "xml" };
			buildLogger.addBuildLogEntry("Searching UFT result files in " + dir.getCanonicalPath() + " including subdirectories");
			// get all the files from a directory
			files = (List<File>) FileUtils.listFiles(dir, extensions, true);

			for (File file : files)
			{
				buildLogger.addBuildLogEntry("UFT Result File : " + file.getCanonicalPath());
			}
		}
		catch (IOException e)
		{
			// The stack trace goes to standard error instead of the build log.
			e.printStackTrace();
		}

		return files;
	}

	public static void main(String[] args)
	{
		QTPRunner launcher = new QTPRunner(null);
		launcher.getAllResultFiles("C:\\UFT");
	}

	/**
	 * With spaceSeparated true, the trimmed string is split on single spaces, so "a  b" gives "a",
	 * "" and "b". Otherwise single-quoted segments stay whole and blank words are dropped.
	 */
	public static Vector<String> commandStringToArray(String commandString, boolean spaceSeparated)
	{
		Vector<String> arguments = new Vector<String>();
		if (spaceSeparated)
		{
			String[] parts = commandString.trim().split(" ");
			for (int i = 0; i < parts.length; i++)
			{
				arguments.add(parts[i]);
			}
		}
		else
		{
			// Odd parts lie between single quotes and are kept whole
			String[] parts = commandString.split("\\x27");
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				// Empty outer parts come from a leading or trailing quote: "'a b' c" splits into
				// "", "a b" and " c", and the first of these is skipped.
				if ((i == 0 && part.length() == 0) || (i == parts.length - 1 && part.length() == 0))
				{
					continue;
				}
				// In the same example, index 1 adds "a b" as one argument and index 2 adds "c",
				// giving two arguments in all.
				if (i % 2 == 1)
				{
					arguments.add(part.trim());
				}
				else
				{

					String[] words = part.trim().split(" ");
					for (int w = 0; w < words.length; w++)
					{
						// Runs of spaces leave empty words, and this test drops them, unlike the
						// spaceSeparated branch.
						if (words[w].trim().length() > 0)
						{
							arguments.add(words[w].trim());
						}
					}
				}
			}
		}
		return arguments;
	}

}
