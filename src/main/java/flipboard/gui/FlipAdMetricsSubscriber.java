/*
 * Subscriber for the result of a flip compose request. On each emitted result it logs the flip
 * impression from the feed item's ad metric values. On error it shows a toast that says whether
 * the device is offline or the flip failed for another reason.
 */
package flipboard.gui;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.BaseSubscriber;

final class FlipAdMetricsSubscriber extends BaseSubscriber {
    final FeedItem feedItem;

    FlipAdMetricsSubscriber(FeedItem feedItem) {
        super();
        this.feedItem = feedItem;
    }

    @Override
    public void onNext(Object result) {
        // Either the ad or its metric values may be absent, and then nothing is logged.
        Ad flipAd = feedItem.getFlintAd();
        if (flipAd != null) {
            AdMetricValues adMetricValues = flipAd.getMetricValues();
            if (adMetricValues != null) {
                AdManager.logImpression(adMetricValues.getFlip(), flipAd, true, false);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        Context context = FlipboardManager.getInstance().appContext;
        new Toaster(context).show(!FlipboardManager.getInstance().getNetworkManager2().isConnected()
                ? context.getString(R.string.flip_error_offline) : context.getString(R.string.flip_error_generic));
    }
}
