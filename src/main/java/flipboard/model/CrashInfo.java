/*
 * Collects context for crash reports: recent breadcrumbs and network request URLs kept in bounded
 * queues and also passed to Crashlytics.log, fields for the last item, screen and section, and a
 * helper that names the current user.
 */
package flipboard.model;

import com.crashlytics.android.Crashlytics;

import flipboard.base.BaseModel;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSessionManager;

import java.util.LinkedList;
import java.util.Queue;

public class CrashInfo extends BaseModel {
    public final Breadcrumbs breadcrumbs = new Breadcrumbs();
    public final LinkedList<String> networkRequestUrls = new LinkedList<String>();
    public String lastItemId;
    public String lastItemSectionId;
    public String lastItemSourceUrl;
    public String lastEnteredScreen;
    public String lastSectionId;

    public static class Breadcrumbs extends BaseModel {

        private static final int MAX_SIZE = 20;

        public final Queue<String> crumbs = new LinkedList<String>();

        public void add(String crumb) {
            // Drops the oldest crumb once 20 are held, so after a 21st is added the queue still
            // holds the latest 20.
            if (crumbs.size() >= MAX_SIZE)
                crumbs.poll();

            crumbs.offer(crumb);
            Crashlytics.log(crumb);
        }
    }

    /** Keeps track of network request urls for crash dumps. */
    public void trackNetworkUrl(String requestUrl) {
        // Locking the list keeps concurrent callers from interleaving the size check, poll and
        // offer; the cap here is 50 entries.
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= 50) {
                networkRequestUrls.poll();
            }

            networkRequestUrls.offer(requestUrl);
            Crashlytics.log(requestUrl);
        }
    }

    /** Returns the screen name of the current flipboard account, or the user id if there is none. */
    public static String getUserIdForCrash() {
        UserSessionManager user = FlipboardManager.getInstance().getUser();
        Account account = user.getAccountForService("flipboard");
        // When an account is found, its userInfo is dereferenced without a null check, so that
        // account needs userInfo set.
        return account != null ?  account.userInfo.getScreenname() : user.userId;
    }
}
