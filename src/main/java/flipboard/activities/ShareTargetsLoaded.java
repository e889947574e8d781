/*
 * Turns fetched share lists into the initial target selection on the UI thread and rebinds the
 * account with it. A reply for an account that is no longer selected is ignored.
 */
package flipboard.activities;

import android.support.v4.util.ArrayMap;
import android.view.View;

import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.toolbox.StringUtil;

import java.util.Map;

final class ShareTargetsLoaded implements Runnable {
    final ShareTargetCallback callback;
    final SectionListResult result;

    ShareTargetsLoaded(ShareTargetCallback callback, SectionListResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        if (callback.account == callback.fragment.account) {
            // Clearing the request before rebinding hides the spinner, and updateSendButton can
            // then enable send.
            callback.fragment.shareTargetsRequest = null;
            Map<String, Object> shareTargets = new ArrayMap<>();
            // Targets are filled only if lists arrived and the user still has no targets selected;
            // otherwise the map stays empty.
            if (result.results != null && result.results.size() > 0 && callback.fragment.supportsShareTargetsNow(callback.service)) {
                for (SectionListItem item : result.results) {
                    // Entries marked default are taken, keyed by remote id with the name as the
                    // value. When the service allows only one selected target, the first default
                    // wins.
                    if (item._default) {
                        shareTargets.put(StringUtil.asString(item.remoteid), item.getName());
                        if (!callback.service.supportsMultipleSelectedShareTargets) {
                            break;
                        }
                    }
                }
                // if none of the targetChannels is default, grab the first one
                if (shareTargets.size() == 0) {
                    SectionListItem sectionListItem = result.results.get(0);
                    String name = sectionListItem.getName();
                    if (name != null) {
                        shareTargets.put(StringUtil.asString(sectionListItem.remoteid), name);
                    }
                }
            }
            // An empty selection marks the fetch as failed, so bindAccount will not start another
            // fetch for this account.
            if (shareTargets.isEmpty()) {
                ComposeFragment.log.warn("unable to fetch share targets for %s: %s", callback.service.getName(), result);
                callback.fragment.shareTargetsFailed = true;
            }
            View rootView = callback.fragment.rootView;
            if (rootView != null) {
                // bindAccount stores the targets on the account and shows their names next to the
                // service.
                callback.fragment.bindAccount(rootView, callback.fragment.account, shareTargets);
            }
        }
    }
}
