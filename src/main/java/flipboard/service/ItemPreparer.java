/*
 * Turns a feed item into an observable of the URLs that ItemPreloader lists for preloading,
 * passing true as its second argument.
 */
package flipboard.service;

import flipboard.model.FeedItem;

import rx.Observable;
import rx.functions.Func1;

/**
 * Emits the URLs to preload for an item.
 */
final class ItemPreparer implements Func1 {
    final SectionSyncer syncer;

    ItemPreparer(SectionSyncer syncer) {
        this.syncer = syncer;
    }
    @Override
    public Object call(Object feedItem) {
        return Observable.from(ItemPreloader.getUrlsToPreload((FeedItem) feedItem, true));
    }
}
