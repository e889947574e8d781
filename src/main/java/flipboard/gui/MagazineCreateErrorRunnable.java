/*
 * Runs after a failed magazine creation and shows an error in the compose activity's message bar.
 * It picks the offline text when the network manager reports no connection and the generic flip
 * error otherwise.
 */
package flipboard.gui;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

final class MagazineCreateErrorRunnable implements Runnable {
    final MagazineCreateCallback callback;

    MagazineCreateErrorRunnable(MagazineCreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String tryAgain = !FlipboardManager.getInstance().getNetworkManager2().isConnected() ?
                callback.composeView.activity.getString(R.string.flip_error_offline)
                : callback.composeView.activity.getString(R.string.flip_error_generic);
        callback.composeView.activity.getMessageBar().showError(tryAgain);
    }
}
