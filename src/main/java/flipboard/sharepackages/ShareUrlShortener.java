/*
 * Flat-map step that fills a share package with short links. Section items reuse their source URL
 * and emit at once. Other items start two requests, a section permalink and a short item URL. Each
 * writes into the same package and returns it unchanged on error. Merging them and keeping only
 * the last emission yields the package once both have finished.
 */
package flipboard.sharepackages;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.activities.FlipboardActivity2;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.FlipboardManager;
import flipboard.service.FlapServiceClient;
import flipboard.service.ObservableTimeoutLogger;
import flipboard.service.Section;
import flipboard.service.ShortUrlBundleSetter;
import flipboard.toolbox.ExtensionsKt;

import java.util.concurrent.TimeUnit;

/**
 * Shortens the section and item URLs and stores them in the share package.
 */
final class ShareUrlShortener implements Func1 {
    final FeedItem item;
    final Section section;
    final FlipboardActivity2 activity;

    ShareUrlShortener(FeedItem item, Section section, FlipboardActivity2 activity) {
        this.item = item;
        this.section = section;
        this.activity = activity;
    }

    @Override
    public Object call(Object o) {
        SharePackage sharePackage = (SharePackage) o;
        Observable result;

        // Section items need no network call; the source URL doubles as the short URL.
        if (this.item.isSection()) {
            sharePackage.shortURL = sharePackage.sourceURL;
            result = Observable.just(sharePackage);
        } else {
            ConstantSharePackage fallback = new ConstantSharePackage(this, sharePackage);
            // Shortens the current section from its remote id, title and image URL; the permalink
            // lands in sectionUrl.
            Observable sectionRequest = FlipboardManager.getInstance().getFlapClient2().getClient()
                    .shortenSection(section.tocSection.getRemoteid(), section.getDisplayTitle(), section.tocSection.getImageUrl(), null)
                    .subscribeOn(Schedulers.io()).map(new SectionUrlSetter(sharePackage)).onErrorReturn(fallback);
            FlapServiceClient flapClient = FlipboardManager.getInstance().getFlapClient2();
            String sourceURL = sharePackage.sourceURL;
            Observable<ShortenURLResponse> urlRequest = flapClient.getClient().shortenURL(sourceURL);
            // The item request fails after 10 seconds. The error is logged, then turned into the
            // unchanged package by onErrorReturn below.
            Observable timedRequest = ExtensionsKt.subscribeIo(urlRequest).timeout(10L, TimeUnit.SECONDS)
                    .doOnError((Action1) ObservableTimeoutLogger.INSTANCE).doOnNext((Action1) new ShortUrlBundleSetter());
            // Results are delivered on the main thread and tied to the activity's lifecycle events
            // through its bind transformer.
            Observable boundRequest = ExtensionsKt.observeMainThread(timedRequest).compose(activity.getLifecycleEvents().bindTransformer());
            Observable merged = Observable.merge(sectionRequest, boundRequest.map(new ShortUrlSetter(sharePackage)).onErrorReturn(fallback));
            // Both inner streams emit the same package object, so takeLast(1) emits it once after
            // both complete, carrying whatever fields their responses set.
            result = merged.takeLast(1);
        }

        return result;
    }

    
}
