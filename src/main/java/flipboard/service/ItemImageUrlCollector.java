/*
 * Turns a feed item into an observable of the image URLs to fetch for it, at most two: the item's
 * image best sized for this screen, then the author image.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Emits the image URLs of an item that need to be fetched.
 */
final class ItemImageUrlCollector implements Func1 {
    final SectionSyncer syncer;

    ItemImageUrlCollector(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public Object call(Object feedItem) {
        FeedItem item = (FeedItem) feedItem;

        List<String> imageStrings = new ArrayList<>(2);

        // Screen width and height are passed so getBestUrl can choose the variant for this
        // display; a null result adds nothing.
        String bestImageUrl = item.getBestUrl(flipboard.toolbox.DisplayUtil.getScreenWidth(), flipboard.toolbox.DisplayUtil.getScreenHeight());
        if (bestImageUrl != null) {
            imageStrings.add(bestImageUrl);
        }
        Image authorImage = item.getPrimaryItem().getAuthorImage();
        if (authorImage != null) {
            if(authorImage.getImage() != null) {
                imageStrings.add(authorImage.getImage());
            }
        }

        // If neither URL exists the list is empty, and the observable completes without emitting,
        // so nothing is fetched for that item.
        return Observable.from(imageStrings);
    }
}
