package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.toolbox.EventListener;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

/**
 * An {@link EventListener} that prefetches the content of a Section once it
 * has finished updating and reports the progress to the syncer.
 */
final class SectionUpdateListener implements EventListener {
    final SectionSyncer syncer;

    SectionUpdateListener(SectionSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void onEvent(Object sectionObj, Object messageObj, Object argument) {
        Section section = (Section) sectionObj;
        Section.SectionMessage message = (Section.SectionMessage) messageObj;

        // Only the end message matters; the listener removes itself so later updates are ignored.
        if (message.isEndMessage()) {
            section.removeObserver(this);
            SectionSyncer.log.debug("updated %s, %s, %s", section.id,
                    section.tocSection.getRemoteid(),
                    section.getDisplayTitle());

            final long now = System.currentTimeMillis();

            // Schedule activity fetch for items that can be fetched
            List<String> itemsToBeFetched = new ArrayList<>();
            for (FeedItem item : section.items) {
                // Activity fetches are batched into one request for items that both allow it and
                // are due.
                if (item.canFetchActivity() && item.shouldFetchActivity(now)) {
                    itemsToBeFetched.add(item.getActivityId());
                }
            }
            FlipboardManager.getInstance().scheduleActivityFetch(itemsToBeFetched);


            // Increment fetch totals, update progress, and retrieve remote content.
            Observable allItems = Observable.from(section.items);
            Observable fetchImages = allItems.flatMap(new ItemImageUrlCollector(syncer))
                    .flatMap(new StringFetcher(syncer));
            Observable fetchUrls = Observable.from(section.items)
                    .flatMap(new ItemPreparer(syncer))
                    .flatMap(new ItemUrlLoader(syncer));
            Observable fetchAll =
                    fetchImages.mergeWith(fetchUrls);
            // Images and preload URLs are merged into one stream, and every result advances the
            // progress count.
            fetchAll.doOnNext(new SyncProgressAction(syncer))
                    .subscribe(new SectionUpdateSubscriber(this));
        }
    }
}
