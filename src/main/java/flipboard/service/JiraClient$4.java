/*
 * Sets the issue's reporter from a user name and returns the create-issue Observable, so the issue
 * is posted with that reporter; a null name leaves the reporter null.
 */
package flipboard.service;

// Convert reporter name to JiraClient.IssueResponse

public final class JiraClient$4 implements rx.functions.Func1 {
    final JiraClient.Issue issue;

    public JiraClient$4(JiraClient.Issue issue) {
        this.issue = issue;
    }

    @Override
    public final Object call(Object el) {
        String username = (String) el;
        this.issue.fields.reporter = JiraClient.Issue.Fields.Reporter.of(username);
        return JiraClient.getJiraService().createIssue(this.issue);
    }
}
