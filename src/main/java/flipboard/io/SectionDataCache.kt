package flipboard.io

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.toolbox.memcache.FileObjectCache
import rx.Observable

/**
 * The section-facing side of [ItemCache]: a section's items, sidebar groups and meta on disk.
 */
object SectionDataCache {
    /** The persister a section's Meta is read from; [ItemCache.saveMeta] writes it there. */
    @JvmStatic fun getSidebarPersister2(): FileObjectCache = ItemCache.metaPersister

    /** The section's cached items, read on the I/O scheduler. */
    @JvmStatic fun readItems(section: Section): Observable<List<FeedItem>> = ItemCache.observeSectionItems(section)

    /** The section's cached sidebar groups, read on I/O and delivered on the main thread. */
    @JvmStatic fun readSidebarGroups(section: Section): Observable<List<SidebarGroup>> = ItemCache.observeSidebar(section)

    @JvmStatic fun loadSectionItems(section: Section?): List<FeedItem> = ItemCache.loadSectionItems(section)

    @JvmStatic fun saveItems(section: Section?) = ItemCache.saveItems(section)

    @JvmStatic fun saveSidebar(section: Section?) = ItemCache.saveSidebar(section)

    @JvmStatic fun clearSection(section: Section?) = ItemCache.clearSection(section)
}
