package com.renvibex.plugins.jirautils.issueedit;

import com.renvibex.plugins.jirautils.issuelist.Fields;

/**
 * Gson model of the fields of an issue to create: project, issue type, summary and description.
 */
public class CreateIssueFields extends Fields {
}
