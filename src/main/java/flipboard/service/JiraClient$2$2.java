/*
 * Turns a finished attachment upload into a successful SubmitResult with a null message; the
 * emitted attachment list is ignored, and only the reporter name and issue key are kept.
 */
package flipboard.service;

final class JiraClient$2$2 implements rx.functions.Func1 {
    final JiraClient$2 owner;
    final JiraClient.IssueResponse response;

    JiraClient$2$2(JiraClient$2 jiraClient$2, JiraClient.IssueResponse issueResponse) {
        this.owner = jiraClient$2;
        this.response = issueResponse;
    }

    @Override
    public final Object call(Object el) {
        return new JiraClient.SubmitResult(this.owner.issue.fields.reporter.name, this.response.key, true, null);
    }
}
