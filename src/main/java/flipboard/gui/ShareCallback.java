/*
 * Bridges the reserve-URL callback into an Rx subscriber. On success it emits a ShareResult built
 * from the response's result string and the resolved image path; on error it fails the subscriber
 * with the message wrapped in a RuntimeException.
 */
package flipboard.gui;

import flipboard.service.FlapApi;
import flipboard.toolbox.StringUtil;
import flipboard.util.ShareResult;

import java.util.Map;

final class ShareCallback implements FlapApi.Callback {
    final ShareObservableCall shareObservableCall;
    final rx.Subscriber subscriber;
    final String imagePath;

    ShareCallback(ShareObservableCall shareObservableCall, rx.Subscriber subscriber, String imagePath) {
        this.shareObservableCall = shareObservableCall;
        this.subscriber = subscriber;
        this.imagePath = imagePath;
    }

    @Override
    public void onSuccess(Object data) {
        Map map = (Map) data;
        subscriber.onNext(new ShareResult(StringUtil.getString(map, "result"), imagePath));
    }

    @Override
    public void onError(String message) {
        subscriber.onError(new RuntimeException(message));
    }
}
