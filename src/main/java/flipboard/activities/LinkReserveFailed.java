/*
 * Handles a failed URL reservation on the UI thread. It hides the link spinner that attachImage
 * showed, then shows an error alert. Each step is skipped when the fragment has no view or no
 * fragment manager yet.
 */
package flipboard.activities;

import android.support.v4.app.FragmentManager;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.video.AlertDialogBuilder;

final class LinkReserveFailed implements Runnable {
    final LinkReserveCallback callback;

    LinkReserveFailed(LinkReserveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        View rootView2 = callback.fragment.rootView;
        if (rootView2 != null) {
            rootView2.findViewById(R.id.compose_link_busy).setVisibility(View.GONE);
        }
        AlertDialogBuilder alert = new AlertDialogBuilder();
        alert.setTitle(R.string.compose_url_err_title);
        alert.setMessage(R.string.compose_url_err_msg);
        alert.setPositiveButton(R.string.ok_button);
        FragmentManager fragmentManager2 = callback.fragment.fragmentManager;
        // fragmentManager is set only in onCreateView, so the alert is skipped before that has
        // run.
        if (fragmentManager2 != null) {
            alert.show(fragmentManager2, "error");
        }
    }
}
