/*
 * Runs on the UI thread after a discard is confirmed. It empties the post text, forgets the
 * reference link and link, hides the link preview, and marks the box as not prefilled so
 * hasContent reports nothing.
 */
package flipboard.activities;

import android.widget.TextView;

final class ClearComposeTask implements Runnable {
    final ComposeFragment fragment;
    final TextView postView;

    ClearComposeTask(ComposeFragment fragment, TextView view) {
        this.fragment = fragment;
        this.postView = view;
    }

    @Override
    public void run() {
        postView.setText("");
        fragment.prefilledText = false;
        fragment.referenceLink = null;
        fragment.link = null;
        fragment.updateLinkPreview(fragment.rootView);
    }
}
