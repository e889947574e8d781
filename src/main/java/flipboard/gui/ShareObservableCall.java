/*
 * Runs when the Observable from PermissionCheckFunc is subscribed. It resolves the flip source URL
 * to a local image path using the compose view's activity, starts the subscriber, and asks the
 * manager to reserve an upload URL. ShareCallback then delivers the result or the error to that
 * subscriber.
 */
package flipboard.gui;

import android.app.Activity;

import rx.Observable;
import flipboard.service.FlipboardManager;
import flipboard.util.ShareHelper;

final class ShareObservableCall implements Observable.OnSubscribe {

    final PermissionCheckFunc permissionCheckFunc;

    ShareObservableCall(PermissionCheckFunc permissionCheckFunc) {
        this.permissionCheckFunc = permissionCheckFunc;
    }

    @Override
    public void call(Object obj) {
        final rx.Subscriber subscriber = (rx.Subscriber) obj;
        final String src = ShareHelper.resolveImagePath((Activity) permissionCheckFunc.composeView.activity, permissionCheckFunc.sourceUrl);
        FlipboardManager manager = FlipboardManager.getInstance();
        subscriber.onStart();
        manager.reserveUrl(new ShareCallback(this, subscriber, src));
    }
}
