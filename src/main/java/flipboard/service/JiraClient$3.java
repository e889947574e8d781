/*
 * Rejects a create-issue reply that lists error messages by throwing a RuntimeException with them,
 * which turns the reply into a stream error.
 */
package flipboard.service;

// Fail when the issue response carries error messages

public final class JiraClient$3 implements rx.functions.Action1 {

    @Override
    public final void call(Object el) {
        JiraClient.IssueResponse response = (JiraClient.IssueResponse) el;
        if (response.errorMessages != null && !response.errorMessages.isEmpty()) {
            throw new RuntimeException("Invalid response - " + response.errorMessages);
        }
    }
}
