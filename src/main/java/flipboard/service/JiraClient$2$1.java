/*
 * Turns a failed attachment upload into an unsuccessful SubmitResult that still carries the
 * reporter name and the created issue key, with the error's message as its message.
 */
package flipboard.service;

// Create a failure response

final class JiraClient$2$1 implements rx.functions.Func1 {
    final JiraClient$2 owner;
    final JiraClient.IssueResponse response;

    JiraClient$2$1(JiraClient$2 jiraClient$2, JiraClient.IssueResponse issueResponse) {
        this.owner = jiraClient$2;
        this.response = issueResponse;
    }

    @Override
    public final Object call(Object el) {
        Throwable error = (Throwable) el;
        return new JiraClient.SubmitResult(this.owner.issue.fields.reporter.name, this.response.key, false, error.getMessage());
    }
}
