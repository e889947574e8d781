/*
 * Second step of the local-image chain: it takes the ShareResult carrying the reserved upload URL
 * and returns the flap client's image upload call, which flatMap then subscribes to.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;
import flipboard.util.ShareResult;

final class FlipSourceFunc implements rx.functions.Func1 {
    final FlipComposeView composeView;

    FlipSourceFunc(FlipComposeView composeView) {
        this.composeView = composeView;
    }

    @Override
    public Object call(Object object) {
        ShareResult shareResult = (ShareResult) object;
        return FlipboardManager.getInstance().getFlapClient2().uploadImage2(shareResult);
    }
}
