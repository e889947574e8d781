/*
 * All the public entry points lead into fetch. fetch drops the sections that are already updating,
 * joins the remaining remote ids with commas into one request and marks each section in progress.
 * The request is a form POST for first pages and a load-more call when a page key is given.
 * readStream then sends each streamed object to its section by sectionID, or to the single section
 * of the request, and ended installs that section's items, next page key and metadata. The static
 * weak maps nextPageKeys and lastUpdates are shared by every call; loadNextPage, hasNextPage and
 * updateSection's maxAge check read them.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import flipboard.base.JsonParser;
import flipboard.base.JsonSerializationWrapper;
import flipboard.model.FeedItem;
import flipboard.model.TocSection;
import flipboard.toolbox.EventListener;
import flipboard.util.Logger2;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Fetches the feeds of sections with the server's updateFeed call. The answer is a stream of JSON
 * objects: the items of each section (and its sidebar data), then one end object per section
 * with its sectionID, EOS, the pageKey of the next page and neverLoadMore. A section gets its new
 * items when its end object arrives and then tells its observers {@code END_UPDATE}; a failed
 * fetch tells them {@code EXCEPTION}. Its updateListeners hear the same as item results: loading
 * when a fetch starts, success when items came, then empty when the update ended, or error.
 */
public final class SectionUpdater {

    static final Logger2 log = Logger2.getLogger("updater");

    /** Items fetched per section when the caller doesn't say. */
    public static final int DEFAULT_LIMIT = 20;

    /** The page key of each section's next page; a section without one has no more pages. */
    private static final Map<Section, String> nextPageKeys = Collections.synchronizedMap(new WeakHashMap<Section, String>());
    /** When each section's feed was last fetched. */
    private static final Map<Section, Long> lastUpdates = Collections.synchronizedMap(new WeakHashMap<Section, Long>());

    /**
     * Only static methods and shared static state; the class is not instantiated.
     */
    private SectionUpdater() {
    }

    /** Fetches the first page of the section's feed. */
    public static void refreshSection(Section section, boolean userRequested) {
        // A maxAge of 0 skips the age check and loadMore false asks for page one, so this always
        // sends a request unless the section is already updating.
        updateSection(section, userRequested, 0, null, false, DEFAULT_LIMIT);
    }

    /** Fetches the section's feed when the section needs it: no items, or marked stale. */
    public static void refreshSectionIfStale(Section section, boolean userRequested) {
        // A section that has items and doesn't report needsRefresh is left as it is, however old
        // its feed.
        if (!section.getHasItems() || section.needsRefresh()) {
            refreshSection(section, userRequested);
        }
    }

    /**
     * Counts as user-requested and fetches page one with the given number of items per section.
     */
    public static void refreshSectionWithLimit(Section section, int limit) {
        updateSection(section, true, 0, null, false, limit);
    }

    /** Fetches the first page for a library client, whose app id headers (apic, apiv, apit) go along. */
    public static void refreshSectionWithParams(Section section, Map<String, String> apiHeaders) {
        // A map that lacks one of the three keys sends that header as null.
        updateSection(section, true, 0, apiHeaders, false, DEFAULT_LIMIT);
    }

    /** Fetches the page of the section's feed after the given page key, for a library client. */
    public static void loadMoreForSection(Section section, String pageKey, Map<String, String> apiHeaders) {
        // Uses the caller's page key, not the stored one, and skips updateSection's age check.
        fetch(Collections.singletonList(section), true, pageKey, apiHeaders, DEFAULT_LIMIT);
    }

    /** Fetches the next page of the section's feed, when there is one. */
    public static void loadNextPage(Section section) {
        // This is the key that ended stored from the last end object. It is null when that object
        // said neverLoadMore, carried no key or never came, and then no request is sent.
        String pageKey = nextPageKeys.get(section);
        if (pageKey != null) {
            fetch(Collections.singletonList(section), true, pageKey, null, DEFAULT_LIMIT);
        }
    }

    /** Whether the section's feed has a page after the loaded ones. */
    public static boolean hasNextPage(Section section) {
        // Reads the same weak map that ended writes, so this turns false after a page whose end
        // object had no key.
        return nextPageKeys.get(section) != null;
    }

    /**
     * Fetches the section's feed when it is older than maxAge ms (0: always). With loadMore the
     * next page is fetched and added to the loaded items.
     */
    public static void updateSection(Section section, boolean userRequested, long maxAge, Map<String, String> apiHeaders, boolean loadMore, int limit) {
        // Example: with maxAge 60000 and the last fetch 20000 ms ago, 20000 < 60000, so nothing is
        // fetched. With no recorded fetch, or with maxAge 0, the fetch goes ahead.
        Long last = lastUpdates.get(section);
        if (maxAge > 0 && last != null && System.currentTimeMillis() - last < maxAge) {
            return;
        }
        // A load-more without a stored page key does nothing at all, not even a first-page fetch.
        if (loadMore) {
            String pageKey = nextPageKeys.get(section);
            if (pageKey != null) {
                fetch(Collections.singletonList(section), userRequested, pageKey, apiHeaders, limit);
            }
        } else {
            fetch(Collections.singletonList(section), userRequested, null, apiHeaders, limit);
        }
    }

    /** Fetches the first pages of several sections in one request, limit items each. */
    public static void refreshSectionCollection(Collection<Section> sections, boolean wasAutoRefresh, int limit) {
        // wasAutoRefresh is negated into userRequested, and fetch negates it again for
        // refreshFeeds' second argument, so that argument gets wasAutoRefresh as given.
        fetch(new ArrayList<>(sections), !wasAutoRefresh, null, null, limit);
    }

    /** Fetches the first pages of the sections; the listener observes each section until it ends. */
    public static void refreshSectionCollectionWithItems(List<Section> sections, Map<String, String> apiHeaders, EventListener listener) {
        // The observers are added before the request, so they can't miss END_UPDATE or EXCEPTION.
        // A section that is already updating is skipped by fetch but still observed, so it reports
        // the end of the fetch that is running.
        for (Section section : sections) {
            section.addObserver(listener);
        }
        fetch(sections, true, null, apiHeaders, DEFAULT_LIMIT);
    }

    /**
     * Builds one request for all the requested sections that aren't updating. A non-null pageKey
     * means load-more and applies to every section in the request. The method returns at once when
     * no section is left. The subscriber hands each response body to readStream, and on a request
     * error calls failed for every section.
     */
    @SuppressWarnings("unchecked")
    private static void fetch(List<Section> requested, boolean userRequested, final String pageKey, Map<String, String> apiHeaders, int limit) {
        // The map keeps the request order for the id list and lets readStream turn an item's
        // sectionID back into its Section. A second section with the same remote id replaces the
        // first one.
        final Map<String, Section> sections = new LinkedHashMap<>();
        for (Section section : requested) {
            // A section already being fetched gets its items from that fetch.
            if (!section.updating.get()) {
                sections.put(section.tocSection.getRemoteid(), section);
            }
        }
        // Every section was already updating, so no request is sent and no loading result is
        // emitted.
        if (sections.isEmpty()) {
            return;
        }
        // Example: ids a, b and c give "a,b,c"; a comma goes before every id except the first.
        StringBuilder ids = new StringBuilder();
        for (String id : sections.keySet()) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        // Sections are marked in progress and told of the loading before the request starts, so
        // listeners see the loading even when the request fails at once. The second flag of
        // LoadingResult is true for load-more.
        for (Section section : sections.values()) {
            section.setInProgress(true);
            section.updateListeners.emit(new Section.ItemResult.LoadingResult(userRequested, pageKey != null));
        }
        // A null map sends all three headers as null. The keys must be exactly apic, apiv and
        // apit.
        String apic = apiHeaders == null ? null : apiHeaders.get("apic");
        String apiv = apiHeaders == null ? null : apiHeaders.get("apiv");
        String apit = apiHeaders == null ? null : apiHeaders.get("apit");
        FlapNetwork network = FlipboardManager.getInstance().getFlapClient2().getClient();
        Observable<ResponseBody> call;
        // A page key chooses load-more for that page. Without one, page one is fetched by a POST
        // with an empty form-encoded body, and refreshFeeds' second argument is the negation of
        // userRequested.
        if (pageKey != null) {
            call = network.loadMoreForFeed(ids.toString(), limit, pageKey, apic, apiv, apit);
        } else {
            RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), new byte[0]);
            call = network.refreshFeeds(ids.toString(), !userRequested, limit, null, apic, apiv, apit, body);
        }
        log.debug("updateFeed %s, pageKey %s", ids, pageKey);
        // subscribeOn moves the subscription, and so the request, onto the I/O scheduler. There is
        // no observeOn, so readStream and failed run on the thread that delivers the body, not on
        // the caller's thread.
        call.subscribeOn(Schedulers.io()).subscribe(new Subscriber<ResponseBody>() {
            @Override
            public void onNext(ResponseBody body) {
                // The whole stream is read here. loadMore tells ended to add the new items to the
                // loaded ones rather than replace them.
                readStream(body, sections, pageKey != null);
            }

            // Nothing to do here, because readStream has already ended every section.
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // The sections of this request shared one call, so they all fail together.
                log.warn("updateFeed failed: %s", e);
                for (Section section : sections.values()) {
                    failed(section, e);
                }
            }
        });
    }

    /** Reads the streamed items, and ends each section at its end object (or at the end of the stream). */
    private static void readStream(ResponseBody body, Map<String, Section> sections, boolean loadMore) {
        // Each section starts with an empty list. Taking a section out of this map marks it as
        // ended, so later items for it are dropped and the closing loop skips it.
        Map<Section, List<FeedItem>> received = new LinkedHashMap<>();
        for (Section section : sections.values()) {
            received.put(section, new ArrayList<FeedItem>());
        }
        // With one section, items that have no sectionID, or one that isn't in the request, go to
        // that section. With several sections such items are dropped.
        Section only = sections.size() == 1 ? sections.values().iterator().next() : null;
        JsonSerializationWrapper<FeedItem> stream = JsonParser.fromJsonStream(body.byteStream(), FeedItem.class);
        try {
            while (stream.hasNext()) {
                FeedItem item = stream.next();
                // Null entries from the parser are skipped and are not treated as errors.
                if (item == null) {
                    continue;
                }
                // Example: for a request with sections a and b, an item with sectionID "c" gets
                // null from the map and only is null too, so the check below skips the item.
                Section section = item.getSectionID() != null ? sections.get(item.getSectionID()) : only;
                if (section == null) {
                    section = only;
                }
                // A section whose end object has already come is no longer in received, so items
                // after its end are ignored.
                if (section == null || !received.containsKey(section)) {
                    continue;
                }
                // remove hands over the items collected for that section and marks it as ended in
                // one step.
                if (item.getEOS()) {
                    ended(section, item, received.remove(section), loadMore);
                } else if (item.isSidebar()) {
                    // Sidebar objects go to the section at once and are not counted among its
                    // items.
                    section.updateSidebar(item);
                } else {
                    received.get(section).add(item);
                }
            }
        } catch (RuntimeException e) {
            // A parsing failure fails only the sections that haven't ended yet; sections whose end
            // object was read keep their new items. The return skips the closing loop.
            log.warn("reading updateFeed failed: %s", e);
            for (Section section : received.keySet()) {
                failed(section, e);
            }
            return;
        } finally {
            // The stream is closed on success and on failure alike, before the remaining sections
            // are ended.
            stream.close();
        }
        // Sections the server sent no end object for end with what arrived.
        for (Map.Entry<Section, List<FeedItem>> entry : received.entrySet()) {
            // With a null end object these sections lose their stored page key and no metadata is
            // copied.
            ended(entry.getKey(), null, entry.getValue(), loadMore);
        }
    }

    /**
     * Installs one section's result: the next page key, the metadata of the end object and the
     * items, then saves the section and notifies. end is null when the stream closed without this
     * section's end object.
     */
    private static void ended(Section section, FeedItem end, List<FeedItem> items, boolean loadMore) {
        // Example: an end object with pageKey "p2" and neverLoadMore false stores "p2".
        // neverLoadMore true, or no end object, clears the key, so hasNextPage becomes false.
        String nextPageKey = end == null || end.getNeverLoadMore() ? null : end.getPageKey();
        if (nextPageKey != null) {
            nextPageKeys.put(section, nextPageKey);
        } else {
            nextPageKeys.remove(section);
        }
        // noItemsText is replaced only when the end object brings one.
        if (end != null && end.getNoItemsText() != null) {
            section.getMeta().setNoItemsText(end.getNoItemsText());
        }
        if (end != null) {
            copyMeta(end, section);
        }
        if (end != null && end.getInvite() != null) {
            section.inviteEvents.onNext(new Section.InviteState.InviteReceived(end.getInvite()));
        }
        List<FeedItem> all = items;
        // Load-more copies the current items into a new list and appends the new ones. A refresh
        // replaces the items with exactly what came, so an empty first page empties the section.
        if (loadMore) {
            all = new ArrayList<>(section.items);
            all.addAll(items);
        }
        section.setItems(all);
        section.updateTocItem();
        // The flags, the save and the fetch time are all set before setInProgress(false), so
        // observers woken by END_UPDATE see a loaded, current section. lastUpdates feeds
        // updateSection's maxAge check.
        section.loaded = true;
        section.forceRefresh = false;
        section.touch();
        section.save();
        lastUpdates.put(section, System.currentTimeMillis());
        section.setInProgress(false);
        section.notify(Section.SectionMessage.END_UPDATE, Boolean.TRUE);
        // The section's views take the new items, then hear that the update ended (EmptyResult:
        // the refresh spinner stops, an empty section shows its empty state).
        if (!items.isEmpty()) {
            // When no new items came, only the EmptyResult is sent.
            section.updateListeners.emit(new Section.ItemResult.SuccessResult(false));
        }
        section.updateListeners.emit(new Section.ItemResult.EmptyResult(false));
    }

    /**
     * Takes the section's description and metadata the end object carries: the kind, title and
     * owner's id a section opened from a bare id lacks, its author (a magazine's or group's
     * owner, a profile's user), a magazine's target, a group's join target, membership and
     * description. The author and a magazine's target are taken as sent; of the rest, what the end
     * object leaves out stays as it was.
     */
    private static void copyMeta(FeedItem end, Section section) {
        // feedType and userid are taken while unset, even when the end object's values are null.
        // The title is taken only when the end object has one, and it sets both title and
        // sectionTitle.
        TocSection toc = section.tocSection;
        if (toc.feedType == null) {
            toc.feedType = end.getFeedType();
        }
        if (toc.title == null && end.getTitle() != null) {
            toc.title = end.getTitle();
            toc.sectionTitle = end.getTitle();
        }
        if (toc.getUserid() == null) {
            toc.setUserid(end.getUserid());
        }
        Section.Meta meta = section.getMeta();
        // These three are overwritten even with null, so an end object without them clears the
        // values held before.
        meta.setAuthorDisplayName(end.getAuthorDisplayName());
        meta.setAuthorUsername(end.getAuthorUsername());
        meta.setMagazineTarget(end.getMagazineTarget());
        if (end.getJoinTarget() != null) {
            meta.setJoinTarget(end.getJoinTarget());
        }
        if (end.isMember() != null) {
            meta.setMember(end.isMember());
        }
        if (end.getAuthorDescription() != null) {
            meta.setAuthorDescription(end.getAuthorDescription());
        }
    }

    /**
     * Ends an update that failed. Items, page key and last-update time stay as they were, so a
     * later maxAge check doesn't count the failed attempt.
     */
    private static void failed(Section section, Throwable e) {
        section.setInProgress(false);
        section.notify(Section.SectionMessage.EXCEPTION, e);
        section.updateListeners.emit(new Section.ItemResult.ErrorResult(false, e));
    }
}
