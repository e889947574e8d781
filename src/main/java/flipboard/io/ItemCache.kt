/*
 * Persists per-section data to disk in three FileObjectCache stores, one each for feed items,
 * sidebar groups and section meta, each in its own subdirectory of the app cache directory and
 * serialized with Gson. Every entry is keyed by the section's tocSection.remoteid, so the save,
 * read and clear calls for one section all address the same key across the stores. Each store is
 * built on first use. Reads return empty lists rather than null when a section or entry is absent.
 */
package flipboard.io

import flipboard.base.GsonSerializer
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.memcache.FileObjectCache
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import rx.Observable
import java.io.File

/**
 * Helpers for reading/writing from FileObjectCache.
 */
object ItemCache {
    /**
     * The cache names are read only when the matching lazy store is first built, so the directory
     * a store uses is fixed from then on.
     */
    @JvmStatic var itemCacheName = "item-cache"
        private set
    @JvmStatic var sidebarCacheName = "sidebar-cache"
        private set
    @JvmStatic var metaCacheName = "meta-cache"
        private set

    /**
     * Built on first access: it creates the item-cache directory under the app cache directory if
     * it is missing, then wraps that directory in a Gson-backed cache.
     */
    private val itemPersister by lazy {
        File(FlipboardManager.instance.appContext.cacheDir, itemCacheName)
                .apply {
                    mkdir()
                }
        .let {
            FileObjectCache(it, GsonSerializer())
        }
    }

    private val sidebarPersister by lazy {
        File(FlipboardManager.instance.appContext.cacheDir, sidebarCacheName)
                .apply {
                    mkdir()
                }
        .let {
            FileObjectCache(it, GsonSerializer())
        }
    }

    val metaPersister by lazy {
        File(FlipboardManager.instance.appContext.cacheDir, metaCacheName)
                .apply {
                    mkdir()
                }
        .let {
            FileObjectCache(it, GsonSerializer())
        }
    }
            
    /**
     * With limit true, the stored list is cut so that the count of stories stays within the
     * configured MaxSavedItemCount, counting each group's children. A null section or an empty
     * item list writes nothing and leaves any earlier entry in place.
     */
    @JvmStatic fun saveItems(section: Section?, limit: Boolean = true) {
        try {
            // Any exception from this check is swallowed, so the save still proceeds.
            DisplayUtil.check("ItemCache:saveItemsToDisk")
        } catch (e: Exception) {
        }

        if (section == null) {
            return
        }

        val items = section.items
        if (items.isEmpty()) {
            return
        }
        val maxItems = ConfigLoader.getConfig().MaxSavedItemCount
        var listOfFeedItems = items

        if (limit) {
            var index = 0

            // takeWhile stops at the first item that pushes the count past the limit, so a group
            // is kept whole or dropped whole. For example, with a maximum of 5, the items plain,
            // group of 3, plain, group of 2 give counts 1, 4, 5, 7, so the first three items are
            // kept. A group whose children are null counts as 1.
            listOfFeedItems = items.takeWhile {
                if (it.isGroup) {
                    index += it.items?.size ?: 1
                } else {
                    index++
                }

                index <= maxItems
            }
        }

        // Replaces the section's previous item list under its remoteid.
        itemPersister.put(section.tocSection.remoteid, listOfFeedItems)
    }

    @JvmStatic fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    /**
     * Removes the section's entries from all three stores, so a later read falls back to empty
     * lists. A null section is ignored.
     */
    @JvmStatic fun clearSection(section: Section?) {
        try {
            DisplayUtil.check("ItemCache:clear")
        } catch (e: Exception) {
        }

        if (section != null) {
            itemPersister.remove(section.tocSection.remoteid)
            sidebarPersister.remove(section.tocSection.remoteid)
            metaPersister.remove(section.tocSection.remoteid)
        }
    }

    /**
     * Public read-only handle on the private sidebar store, used by observeSidebar.
     */
    @JvmStatic val sidebarPersister2: FileObjectCache
        get() = sidebarPersister

    @JvmStatic fun loadSectionItems(section: Section?): List<FeedItem> {
        return if (section == null) {
            arrayListOf()
        } else {
            readItems(section.tocSection.remoteid)
        }
    }

    /**
     * A null id, or a null from the cache for an unknown id, yields an empty list instead of null.
     */
    @JvmStatic fun readItems(sectionId: String?): List<FeedItem> {
        try {
            DisplayUtil.check("ItemCache:readItemsFromDisk")
        } catch (e: Exception) {
        }

        return if (sectionId == null) {
            null
        } else {
            itemPersister.get(sectionId, object : TypeToken<ArrayList<FeedItem>>() {}.type) as List<FeedItem>?
        } ?: emptyList()
    }


    /**
     * Wraps loadSectionItems in a one-item stream run through subscribeIo. Unlike observeSidebar,
     * it adds no observeMainThread step.
     */
    @JvmStatic fun observeSectionItems(section: Section): Observable<List<FeedItem>> {
        return Observable.from(arrayOf(section))
                .subscribeIo()
                .map { ItemCache.loadSectionItems(it) }
    }

    @JvmStatic fun saveSidebar(section: Section?) {
        try {
            DisplayUtil.check("ItemCache:saveSidebarToDisk")
        } catch (e: Exception) {
        }

        if (section != null) {
            // If the section has no sidebar groups, the method returns here, so the sidebar from
            // an earlier save stays stored.
            sidebarPersister.put(section.tocSection.remoteid, section.sidebarGroups ?: return)
        }
    }

    @JvmStatic fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        // remoteid is read when this method is called, while the disk read in map runs only on
        // subscription. A missing entry maps to an empty list.
        return Observable.just(section.tocSection.remoteid)
                .map {
                    sidebarPersister2.get(it, object : TypeToken<ArrayList<SidebarGroup>>() {}.type) as List<SidebarGroup>? ?: emptyList()
                }
                .subscribeIo()
                .observeMainThread()
    }

    @JvmStatic fun saveMeta(section: Section?) {
        try {
            DisplayUtil.check("ItemCache:saveMetaToDisk")
        } catch (e: Exception) {
        }

        if (section != null) {
            // Stores meta2 under the same key used for items and sidebar, so clearSection removes
            // it along with them.
            metaPersister.put(section.tocSection.remoteid, section.meta2)
        }
    }
}
