/*
 * Posted by MagazineCreateCallback after a magazine is created; it flips the pending item into
 * that new magazine through the compose view.
 */
package flipboard.gui;

import flipboard.model.Magazine;

final class MagazineCreateRunnable implements Runnable {
    final MagazineCreateCallback callback;
    final Magazine magazine;

    MagazineCreateRunnable(MagazineCreateCallback callback, Magazine magazine) {
        this.callback = callback;
        this.magazine = magazine;
    }

    @Override
    public void run() {
        callback.composeView.composeFlip(magazine);
    }
}
