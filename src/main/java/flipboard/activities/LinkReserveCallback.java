/*
 * Receives the reply to the reserveUrl call started by ComposeFragment.attachImage. url holds the
 * string that ShareHelper.uploadImageForShare returned. A success passes the response map to
 * LinkReserved on the UI thread. A failure posts LinkReserveFailed only while the activity exists
 * and is resumed.
 */
package flipboard.activities;

import flipboard.service.FlapApi;

import java.util.Map;

final class LinkReserveCallback implements FlapApi.Callback {
    final ComposeFragment fragment;
    final String url;

    LinkReserveCallback(ComposeFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onSuccess(Object response) {
        Map result = (Map) response;
        ComposeFragment.log.info("reserve url successful: %s", result);
        fragment.flipboardManager.runOnUiThread(new LinkReserved(this, result));
    }

    @Override
    public void onError(String error) {
        ComposeFragment.log.warn("reserve url failed: %s", error);
        FlipboardActivity2 activity = (FlipboardActivity2) fragment.getActivity();
        if (activity != null && activity.resumed) {
            fragment.flipboardManager.runOnUiThread(new LinkReserveFailed(this));
        }
    }
}
