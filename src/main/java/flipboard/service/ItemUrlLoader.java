package flipboard.service;

import flipboard.util.DownloadCache;

import rx.functions.Func1;

/**
 * Counts a URL as a fetch and loads it through the download cache.
 */
final class ItemUrlLoader implements Func1 {
    final SectionSyncer syncer;

    ItemUrlLoader(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public Object call(Object o) {
        String url = (String) o;
        // The fetch is counted before the download starts, so the percentage stays at or below
        // 100.
        syncer.totalFetches++;
        syncer.updateProgress();
        return DownloadCache.observeBytes(url);
    }
}
