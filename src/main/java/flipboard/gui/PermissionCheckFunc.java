/*
 * First step of the local-image chain. A denied storage permission throws so the stream errors,
 * and a granted one returns an Observable that resolves the image path and reserves an upload URL.
 */
package flipboard.gui;

final class PermissionCheckFunc implements rx.functions.Func1 {
    final FlipComposeView composeView;
    final String sourceUrl;
    PermissionCheckFunc(FlipComposeView composeview, String sourceUrl) {
        this.composeView = composeview;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public Object call(Object result) {
        if (!(Boolean) result) {
            throw new RuntimeException("User denied permission!");
        } else {
            return rx.Observable.create(new ShareObservableCall(this));
        }
    }
}
