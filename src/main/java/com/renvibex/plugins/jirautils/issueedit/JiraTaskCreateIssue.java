/*
 * Wraps one CreateIssueFields value as a single bean property named fields.
 */
package com.renvibex.plugins.jirautils.issueedit;

public class JiraTaskCreateIssue {
private CreateIssueFields fields;

public CreateIssueFields getFields() {
return fields;
}

public void setFields(CreateIssueFields fields) {
this.fields = fields;
}

}
