/*
 * Takes user-search results, keeps the first match, puts its e-mail address at the front of the
 * user's bug-report addresses in memory and in preferences, and passes on its user name. An empty
 * result list throws, which fails the stream.
 */
package flipboard.service;

import flipboard.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

// Remember the found user's e-mail address and pass on the user name

public final class JiraClient$5 implements rx.functions.Func1 {

    @Override
    public final Object call(Object el) {
        List<JiraClient.User> users = (List<JiraClient.User>) el;
        if (users.isEmpty()) {
            throw new RuntimeException("No user results");
        }
        // Only the first search result is used; any others are ignored.
        JiraClient.User user = users.get(0);
        String email = user.emailAddress;

        Logger2.main.debug("found user %s", email);

        List<String> emailAddresses = FlipboardManager.getInstance().getUser().getBugReportEmails();

        // If the user holds no list yet, it starts from the addresses saved in preferences.
        if (emailAddresses == null) {
            emailAddresses = new ArrayList(FlipboardManager.getInstance().getPreferences().getStringSet("report_issue_previously_used_email_addresses", new TreeSet()));
        }

        if (email != null && email.length() != 0) {
            // Removing before inserting at index 0 keeps the address once and moves it first: [a,
            // b, c] with b becomes [b, a, c].
            emailAddresses.remove(email);
            emailAddresses.add(0, email);
        }

        // The saved TreeSet is sorted, so preferences lose the most-recent-first order; only the
        // in-memory list keeps it.
        FlipboardManager.getInstance().getPreferences().edit().putStringSet("report_issue_previously_used_email_addresses", new TreeSet(emailAddresses)).apply();
        FlipboardManager.getInstance().getUser().setBugReportEmails(emailAddresses);

        return user.name;
    }
}
