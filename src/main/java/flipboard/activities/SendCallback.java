/*
 * Receives the composeMessage result for ComposeFragment.send and moves it to the UI thread.
 * Success runs SendSucceeded and errors run SendFailed. When the base class asks for a relogin,
 * SendFinished only dismisses the sending dialog.
 */
package flipboard.activities;

import flipboard.service.ReloginCallback;

final class SendCallback extends ReloginCallback {
    final ComposeFragment fragment;

    SendCallback(ComposeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(java.util.Map<String, Object> o) {
        ComposeFragment.log.info("Message posted");
        fragment.flipboardManager.runOnUiThread(new SendSucceeded(this));
    }

    @Override
    public void onError(String error) {
        ComposeFragment.log.warn("Sending message failed: %s", error);
        fragment.flipboardManager.runOnUiThread(new SendFailed(this));
    }

    @Override
    public FlipboardActivity2 getActivity() {
        // Supplies the fragment's activity to the relogin handling in ReloginCallback.
        return fragment.getFlipboardActivity();
    }

    @Override
    public void showRelogin(String service, String error) {
        super.showRelogin(service, error);
        fragment.flipboardManager.runOnUiThread(new SendFinished(this));
    }
}
