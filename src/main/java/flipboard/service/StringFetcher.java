package flipboard.service;

import flipboard.util.ImageLoader;

import rx.functions.Func1;

/**
 * Counts an image URL as a fetch and loads it through the image loader.
 */
final class StringFetcher implements Func1 {
    final SectionSyncer syncer;

    StringFetcher(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public Object call(Object urlObject) {
        String url = (String) urlObject;
        // The total grows as URLs are found, so the progress percentage can go down as well as up.
        syncer.totalFetches++;
        syncer.updateProgress();
        return ImageLoader.newRequest(FlipboardManager.getInstance().appContext)
                .load(url).getOriginalBitmap()
                .onErrorReturn(new NullResultMapper(this));
    }
}
