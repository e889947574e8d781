/*
 * Fetches commentary activity for feed items from the network and keeps a bounded cache of each
 * returned entry as JSON, keyed by id. The companion's prefetchAround and collectActivityItems
 * choose which items near a page position need activity and map each activity id to its item.
 * fetchActivities passes those ids to fetchActivityForIds, which claims each id in pendingIds so
 * that overlapping calls don't request it twice. Fresh results are cached and then handed to the
 * callback; when offline or waiting for Wi-Fi, the callback gets cached entries or short-lived
 * placeholders instead. Claims are released right away when no request runs, or one second after a
 * request ends.
 */
package flipboard.service

import android.util.ArrayMap
import flipboard.gui.section.SectionPageGroup
import flipboard.base.JsonParser
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.subscribeIo
import flipboard.util.Logger2
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class ActivityCache {
    // ids with a fetch in flight
    private val pendingIds = ConcurrentHashMap<String, String>()
    /**
     * Maps an id to the JSON of its last fetched entry; the synchronized wrapper guards single
     * calls because entries are stored from the fetch's subscriber and read in
     * deliverCachedResults.
     */
    private val cachedActivities = Collections.synchronizedMap(LruStringMap())

    fun fetchActivities(itemMap: Map<String, FeedItem>) {
        // The map's keys are activity ids, so ActivityResultHandler can find which item each
        // returned entry belongs to.
        fetchActivityForIds(itemMap.keys, ActivityResultHandler(itemMap))
    }

    fun fetchActivityForIds(ids: Collection<String>, onFetchSuccess: ((CommentaryResult) -> Unit)) {
        var needFetch: MutableList<String>? = ArrayList<String>()
        for (id in ids) {
            // An id containing "synthetic" is never fetched, and an id already claimed by another
            // call is skipped; neither counts as needing a fetch.
            if (!id.contains("synthetic") && pendingIds.putIfAbsent(id, id) == null) {
                needFetch!!.add(id)
            }
        }

        ActivityCache.logger.debug(needFetch!!.size.toString() + " of " + ids.size + " ids need fetching")
        // With nothing to fetch, the callback still runs, with an empty item list.
        if (needFetch!!.isEmpty()) {
            val result = CommentaryResult()
            result.items = emptyList()
            onFetchSuccess(result)
        } else {
            val reachability = FlipboardManager.instance.networkManager2
            if (!reachability.connected) {
                // Claims are released at once because no request will run; otherwise these ids
                // would stay blocked from later fetches.
                pendingIds.keys.removeAll(needFetch!!)
                ActivityCache.logger.debug("not fetching activity for " + needFetch!!.size + " items, no connection")
                deliverCachedResults(needFetch!!, onFetchSuccess)
            } else if (FlipboardManager.instance.networkManager2.shouldWaitForWifi()) {
                pendingIds.keys.removeAll(needFetch!!)
                ActivityCache.logger.debug("not fetching activity for " + needFetch!!.size + " items, no wifi")
                deliverCachedResults(needFetch!!, onFetchSuccess)
            } else {
                ActivityCache.logger.debug("fetching activity for " + needFetch!!.size + " items")
                val activity: Observable<CommentaryResult> = FlipboardManager.instance.flapClient2.client.getActivity(needFetch!!)
                activity.subscribeIo().doOnNext(Action1<CommentaryResult> { result ->
                    if (result != null) {
                        // Storing comes first, so the entries are already cached when the callback
                        // runs.
                        this@ActivityCache.storeResults(result!!)
                        onFetchSuccess(result)
                    }
                }).doOnTerminate(Action0 {
                    FlipboardManager.instance.postDelayed(1000L) {
                        pendingIds.keys.removeAll(needFetch!!)
                    }
                }).subscribe(BaseSubscriber())
            }
        }
    }

    /**
     * Each entry is stored as JSON under its id; a later result for the same id replaces the
     * earlier entry and moves it to the newest end of the LRU order.
     */
    private fun storeResults(result: CommentaryResult) {
        val items = result.items
        if (items != null) {
            for (ct in items) {
                cachedActivities.put(ct.id, JsonParser.toJson(ct))
            }
        }
    }

    /**
     * Builds a result without the network: an id with a cached entry gets it back with a 60-second
     * ttl, and an id with no entry gets an empty placeholder with a 10-second ttl. Cached JSON
     * that fails to parse yields nothing for that id. An empty ids list calls nothing, so onResult
     * is not invoked.
     */
    private fun deliverCachedResults(ids: List<String>, onResult: ((CommentaryResult) -> Unit)) {
        if (ids.isNotEmpty()) {
            val unfetched = ArrayList<CommentaryResult.Item>(ids.size)
            var hits = 0
            for (id in ids) {
                var ct: CommentaryResult.Item?
                val json = cachedActivities[id]
                if (json != null) {
                    ct = JsonParser.fromJson(json!!, CommentaryResult.Item::class.java)
                    if (ct != null) {
                        ct.ttl = 60L
                        ++hits
                    }
                } else {
                    ct = CommentaryResult.Item.make()
                    ct.id = id
                    ct.ttl = 10
                }
                if (ct != null) {
                    unfetched.add(ct)
                }
            }

            if (hits > 0) {
                ActivityCache.logger.debug("found " + hits + " cached entries of " + ids.size)
            }

            val result = CommentaryResult()
            result.items = unfetched
            onResult(result)
        }
    }

    // Access-ordered map that keeps at most 1000 entries
    internal class LruStringMap : LinkedHashMap<String, String> {
        /**
         * Initial capacity 100 and load factor 1.0; true selects access order, so each get or put
         * moves that entry to the newest end.
         */
        constructor() : super(100, 1.0f, true)

        /**
         * Checked after each insert; once the size reaches 1001, the least recently used entry is
         * evicted, leaving 1000.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    }

    companion object {
        val logger = Logger2.getLogger("activity")

        /**
         * The immediate range spans two groups on each side of position, clipped to the list; for
         * position 3 of 10 groups it is 1..5. Nothing is fetched unless some item in that range
         * needs activity.
         */
        fun prefetchAround(position: Int, groups: List<SectionPageGroup>) {
            val startImmediatePosition = Math.max(0, position - 2)
            val stopImmediatePosition = Math.min(position + 2, groups.size - 1)
            val immediateRange = (startImmediatePosition..stopImmediatePosition)
            val items = ArrayList<FeedItem>()
            for (p in immediateRange) {
                items.addAll(groups[p].items)
            }
            val immediate = collectActivityItems(items, true)
            if (!immediate.isEmpty()) {
                // Each bound is clamped to reach at most five groups from position, to stay inside
                // the list and to never fall inside the immediate range; for position 3 of 10
                // groups the window is 0..8.
                val backgroundWindow = (position-5).coerceIn(0, startImmediatePosition)..(position+5).coerceIn(stopImmediatePosition, groups.size-1)
                val backgroundPositions = backgroundWindow.intersect(immediateRange)
                val backgroundItems = ArrayList<FeedItem>()
                for (p in backgroundPositions) {
                    backgroundItems.addAll(groups[p].items)
                }
                val background = collectActivityItems(backgroundItems, true)
                // Map addition keeps background's item for an id that appears in both maps.
                FlipboardManager.instance.activityCache.fetchActivities(immediate + background)
            }
        }

        /**
         * Returns activity id to item for every item that can and should fetch activity now. With
         * includeInnerItems, each item's refersTo and its child items are inspected too, one level
         * deep.
         */
        fun collectActivityItems(items: List<FeedItem>, includeInnerItems: Boolean): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }
            var inspectionList: List<FeedItem> = items
            if (includeInnerItems) {
                val referredTo = ArrayList<FeedItem>()
                for (original in items) {
                    val refersTo = original.refersTo
                    if (refersTo != null) {
                        referredTo.add(refersTo)
                    }
                }
                val bigList = inspectionList + referredTo
                val subsections = ArrayList<FeedItem>()
                for (groupItem in inspectionList) {
                    subsections.addAll(groupItem.items ?: emptyList())
                }
                inspectionList = bigList + subsections
            }
            val idsToLoad = ArrayMap<String, FeedItem>()
            val now = System.currentTimeMillis()

            val primaries = ArrayList<FeedItem>(inspectionList.size)
            for (item in inspectionList) {
                // The checks below run on each item's primaryItem, not on the item itself.
                primaries.add(item.primaryItem)
            }
            for (item in primaries) {
                if (item.canFetchActivity() && item.shouldFetchActivity(now)) {
                    val activityId = item.getItemActivityId()
                    if (activityId != null) {
                        idsToLoad[activityId] = item
                    }
                }
                // Cross-posts of each primary are checked the same way; a later item with an
                // activity id already in the map replaces the earlier one.
                item.crossPosts?.let { otherPosters ->
                    for (post in otherPosters) {
                        if (post.canFetchActivity() && post.shouldFetchActivity(now)) {
                            val activityId = post.getItemActivityId()
                            if (activityId != null) {
                                idsToLoad[activityId] = post
                            }
                        }
                    }
                }
            }
            return idsToLoad
        }

        /**
         * Same as collectActivityItems but inspects only the given items, without referred or
         * child items.
         */
        @JvmStatic
        fun mapActivityItems(items: List<FeedItem>): Map<String, FeedItem> {
            return collectActivityItems(items, false)
        }
    }
}
