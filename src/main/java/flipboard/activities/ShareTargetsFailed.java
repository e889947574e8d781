/*
 * Handles a failed share-list fetch on the UI thread.
 */
package flipboard.activities;

import android.view.View;

final class ShareTargetsFailed implements Runnable {
    final ShareTargetCallback callback;

    ShareTargetsFailed(ShareTargetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The reply is used only if its account is still the selected one.
        if (callback.account == callback.fragment.account) {
            callback.fragment.shareTargetsRequest = null;
            // The failure flag stops bindAccount from fetching again. Rebinding with no targets
            // hides the spinner and re-enables send.
            callback.fragment.shareTargetsFailed = true;
            View rootView = callback.fragment.rootView;
            if (rootView != null) {
                callback.fragment.bindAccount(rootView, callback.fragment.account, null);
            }
        }
    }
}
