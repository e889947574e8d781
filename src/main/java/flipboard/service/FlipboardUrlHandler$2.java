/*
 * Receives the result of the asynchronous URL-lengthening request that
 * FlipboardUrlHandler.handleUrl starts, and either opens the lengthened URL or shows an error
 * toast. The context, nav source and originating intent are captured at construction and used by
 * both callbacks.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;

import flipboard.app.R;
import flipboard.model.LengthenURLResponse;
import flipboard.gui.Toaster;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.LengthenUrlHandler;

final class FlipboardUrlHandler$2 extends BaseSubscriber {
    final Context context;
    final String navFrom;
    final Intent intent;

    FlipboardUrlHandler$2(Context context, String navFrom, Intent intent) {
        this.context = context;
        this.navFrom = navFrom;
        this.intent = intent;
    }

    @Override
    public final void onNext(Object _response) {
        // A failure reported inside the response is routed through onError, so a rejected lookup
        // and a transport error show the same toast.
        LengthenURLResponse response = (LengthenURLResponse) _response;

        if (LengthenUrlHandler.isLengthenSuccess(response)) {
            LengthenURLResponse.Result result = response.result;
            LengthenUrlHandler.openLengthenedUrl(context, result, navFrom, intent);
        } else {
            onError(new RuntimeException());
        }
    }

    @Override
    public final void onError(Throwable e) {
        Toaster toast = new Toaster(context);
        toast.setText(R.string.compose_url_shorten_error);
        toast.show();
    }
}
