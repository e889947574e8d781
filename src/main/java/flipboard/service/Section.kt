/*
 * Holds one feed section: its TocSection descriptor, the feed items loaded for it, the chosen
 * cover and toc items, sidebar groups, contributors and a lazily read Meta of extra data. Items
 * come from ItemCache, either asynchronously through loadItems or on the calling thread through
 * getItems and ensureLoaded. Every item list then passes through setItems, which caches each item,
 * keeps the outgoing items in mutedItems, recomputes singleAuthor and looks for a cover.
 * updateTocItem and pickTocItem choose the toc item and tell observers through SectionMessage
 * notifications. Sidebar data arrives as a stream of items that ends with an "EOS" item, and save
 * writes Meta changes and, after touch, the items themselves.
 */
package flipboard.service

import android.text.TextUtils
import flipboard.app.R
import flipboard.gui.section.ItemDisplayUtil
import flipboard.io.ItemCache
import flipboard.base.BaseModel
import flipboard.base.JsonParser
import flipboard.model.AdMetricValues
import flipboard.model.Commentary
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.SearchResultItem
import flipboard.model.SectionListItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.UserService
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.toolbox.Notifier
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.events.BufferedSubject
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.Logger2
import rx.Observable
import rx.functions.Func1
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Observers get SectionMessage values through Notifier. KeyedItem exposes id, title and the
 * "sections" table name for storage.
 */
class Section(@JvmField var tocSection: TocSection) : Notifier<Section, Section.SectionMessage, Any>(), KeyedItem {
    /**
     * Stored row id, set by fromDh. Any nonzero value makes isFollowed true.
     */
    @JvmField var id = 0
    internal var position: Int = 0
    /**
     * setItems always replaces this list as a whole. While it is empty, getItems, ensureLoaded and
     * loadItems read from ItemCache.
     */
    @JvmField var items: List<FeedItem> = emptyList()
    @JvmField var coverItem: FeedItem? = null
    @JvmField var tocItem: FeedItem? = null
    /**
     * When set, getRemoteId returns this value. matchesRemoteId, sameAs, the Meta cache key and
     * isHomeSection still use the descriptor's remoteid.
     */
    @JvmField var resolvedRemoteId: String? = null

    @JvmField val updateListeners: BufferedSubject<ItemResult> = BufferedSubject()
    @JvmField val inviteEvents: rx.subjects.SerializedSubject<InviteState, InviteState> = rx.subjects.PublishSubject.create<InviteState>().toSerialized()
    private var lastUpdateTime: Long = 0
    /**
     * In this file, only addItems fills this set, and setItems calls it with each list it
     * replaces, so findItemById can still reach items that are no longer current. Because it is a
     * Set, an item equal to one already held is not added twice.
     */
    @JvmField var mutedItems: Set<FeedItem> = emptySet()
    private var lastTocItem: FeedItem? = null

    /**
     * Flipped through setInProgress. While it is true, reset does nothing.
     */
    @JvmField val updating = AtomicBoolean()
    /** Set while a board's preselected topics are still to be selected on its first edit. */
    var autoUpdate = false

    /**
     * Prefers the descriptor's boardId. Otherwise it strips the board prefix from the remote id
     * and passes the rest to UrlUtil.decode. For example, "auth/flipboard/board%2Fxyz" becomes
     * "xyz" before decoding, while a remote id without the prefix is decoded whole.
     */
    fun getBoardId(): String {
        return tocSection.boardId ?: run {
            var remoteId = tocSection.remoteid
            if (remoteId.startsWith("auth/flipboard/board%2F")) {
                remoteId = remoteId.substring("auth/flipboard/board%2F".length)
            }
            UrlUtil.decode(remoteId)
        }
    }

    /**
     * A per-section override wins. Otherwise the value comes from the current user's stored state,
     * so this getter needs FlipboardManager's user to be available.
     */
    val prominenceOverride: String?
        get() {
            return tocSection.prominenceOverrideType ?: FlipboardManager.instance.user.getUserState().state.data.prominenceOverrideType
        }

    /**
     * The primary constructor runs before any secondary constructor body, so the constructors
     * below that assign service replace this fallback.
     */
    init {
        // fall back to the remote id when no service is set
        if (tocSection.service == null) {
            tocSection.service = tocSection.remoteid
        }
    }

    /**
     * Extra section data that is stored apart from the descriptor.
     */
    val meta: Meta by lazy {
        // The first access reads the persisted Meta keyed by the descriptor's remoteid. A miss
        // gives a fresh Meta with default values and modified false. Constructors that touch meta
        // trigger this read while the section is being built.
        val fromCache = ItemCache.metaPersister.get(tocSection.remoteid, Meta::class.java)
        fromCache ?: Meta()
    }
    /**
     * Returns the same lazily loaded instance as meta.
     */
    val meta2: Meta get() = meta

    val serviceName: String
        get() = tocSection.service ?: defaultService

    /**
     * meta.contentService, when present, takes precedence over the section's service.
     */
    val contentServiceName: String?
        get() = if (meta.contentService != null) meta.contentService else serviceName

    /** The title to display for this section  */
    val displayTitle: String?
        get() = if (isHomeSection) {
            // The home section always shows the localized string resource, whatever its descriptor
            // title. Other sections use title and fall back to sectionTitle.
            FlipboardManager.instance.appContext.getString(R.string.vertical_group_for_you)
        } else tocSection.title ?: tocSection.sectionTitle

    @JvmField var count: Int = 0

    @JvmField var timestamp: Long = 0

    @JvmField var subject: String? = null

    @JvmField var hidden: Boolean = false

    /**
     * Read by needsRefresh. It is set when setVisible hides the section and is not cleared
     * anywhere in this file.
     */
    @JvmField var forceRefresh = false

    @JvmField var adMetrics: AdMetricValues? = null
    @JvmField var sectionKey: String? = null

    @JvmField var singleAuthor: Boolean = false
    @JvmField var visible: Boolean = false
    @JvmField var loadingItems: Boolean = false
    /**
     * Set by touch and cleared by save once ItemCache.saveItems has run.
     */
    @JvmField var needsSave: Boolean = false
    /** Set on the sections that come from the user's favorites list. */
    @JvmField var userId: Boolean = false
    /** The remote id of the section this one was opened from, reported as the referring section. */
    @JvmField var name: String? = null

    /**
     * Together with readOnly, this decides isMutable.
     */
    @JvmField var notEditable = false
    internal var style: String? = null

    @JvmField var enabled = true
    internal var flagged = false

    /**
     * A group item is never stored as the toc item when it has a child. Its first child is stored
     * instead, and an empty group is kept as is.
     */
    fun setTocItem(tocItem: FeedItem?) {
        this.tocItem = tocItem
        if (tocItem != null && tocItem.isGroup) {
            val first = tocItem.items?.firstOrNull()
            if (first != null) {
                this.tocItem = first
            }
        }
    }

    /**
     * Caches every new item in FeedItemCache before swapping the list. It then walks the new items
     * once for both the author check and the cover search, so the order of the steps inside the
     * loop matters.
     */
    fun setItems(newItems: List<FeedItem>) {
        var foundCover: FeedItem? = null
        // the previous items stay reachable for lookups by id
        addItems(items)
        for (item in newItems) {
            FeedItemCache.put(item)
        }
        this.items = newItems

        // figure out if this is a single author entire feed
        singleAuthor = true
        var previousAuthor: String? = null
        for (item in items) {
            // Only the first item that is both a section cover and valid for ItemPreloader counts.
            // Because the loop breaks at the first change of author, the cover is looked for only
            // among the items up to that point.
            if (item.isSectionCover && ItemPreloader.isValidItem(item)) {
                if (foundCover == null) {
                    foundCover = item
                }
            }
            val joe = item.primaryItem
            // Example with authors "a", "a", "b": the first item sets previousAuthor to "a", the
            // second matches it, and the third differs, so singleAuthor becomes false and the loop
            // stops. A first item with no author username also gives false. An empty list leaves
            // singleAuthor true.
            if (previousAuthor == null && joe.authorUsername != null) {
                previousAuthor = joe.authorUsername
            } else if (joe.authorUsername == null || previousAuthor != joe.authorUsername) {
                singleAuthor = false
                break
            }
        }
        // When no cover is found, the previous coverItem is kept. reset clears it explicitly.
        if (foundCover != null) {
            coverItem = foundCover
        }
    }

    /**
     * Only a change of visibility counts. Hiding a section that is already hidden does not set
     * forceRefresh again.
     */
    fun setVisible(visible: Boolean) {
        if (this.visible != visible) {
            // hiding a section forces a refresh the next time it is shown
            if (!visible) {
                forceRefresh = true
            }
            this.visible = visible
        }
    }

    val isBoardFeed: Boolean
        get() = tocSection.feedType == boardFeedType

    /**
     * A board whose rootTopic equals the ROOT_TOPIC_NONE marker.
     */
    val isBoardWithoutRoot: Boolean
        get() = tocSection.feedType == boardFeedType && meta.rootTopic == Meta.ROOT_TOPIC_NONE

    val isCommunityFeed: Boolean
        get() = tocSection.feedType == communityFeedType

    val isMagazineFeed: Boolean
        get() = tocSection.feedType == magazineFeedType

    val isPublicMagazine: Boolean
        get() = meta.magazineVisibility == "public"

    val isTopicFeed: Boolean
        get() = tocSection.feedType == topicFeedType

    fun isStoryboard(): Boolean = tocSection.feedType == "storyboard"

    fun isSearchFeed(): Boolean = tocSection.feedType == "search"

    /**
     * Every setter sets modified only when the value actually changes. Most nullable setters
     * ignore null, so once those fields hold a value, assigning null cannot clear them. save reads
     * modified and clears it after uploading.
     */
    class Meta : BaseModel() {
        /**
         * Unlike most of the nullable fields, this setter accepts null, so a description can be
         * cleared and the change is marked as modified.
         */
        var authorDescription: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoLight: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var mastheadLogoDark: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorDisplayName: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var authorUsername: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var topicImage: Image? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var campaignTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineTarget: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Accepts null like authorDescription, so clearing it marks Meta as modified.
         */
        var joinTarget: String? = null
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var ecommerceCheckoutURL: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var contentService: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Marked transient, so a serializer that honours the JVM modifier does not persist it, and
         * a Meta read back from the cache starts unmodified.
         */
        @Transient
        var modified: Boolean = false
        /**
         * Assigning 0 is ignored, so this value can never be reset to 0 through the setter.
         */
        var lastShownFollowDiscoveryTimeMillis: Long = 0
            set(value) {
                if (value != 0L && field != value) {
                    field = value
                    modified = true
                }
            }
        var noItemsText: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var profileSectionLink: FeedSectionLink? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var rootTopic: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }
        var partnerId: String? = null
            set(value) {
                if (value != null && field != value) {
                    field = value
                    modified = true
                }
            }

        var numbered: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var canAddToFlipboard: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        /**
         * Defaults to "public", so isPublicMagazine is true until another value is stored.
         */
        var magazineVisibility: String = "public"
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        var isMember: Boolean = true
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }
        var magazineContributorsCanInviteOthers: Boolean = false
            set(value) {
                if (field != value) {
                    field = value
                    modified = true
                }
            }

        companion object {
            /**
             * The rootTopic value that isBoardWithoutRoot tests for.
             */
            const val ROOT_TOPIC_NONE = "no_root_topic-bag_board"
        }
    }

    /**
     * True only for profile feeds whose service is the default "flipboard" service.
     */
    val isFlipboardProfile: Boolean
        get() = isProfileFeed && "flipboard" == serviceName

    val isProfileFeed: Boolean
        get() = tocSection.feedType == profileFeedType

    @JvmField var contributors: MutableList<Commentary>? = null

    /**
     * The general constructor that the FeedItem constructors delegate to. A null service falls
     * back to defaultService, and title and sectionTitle get the same value.
     */
    constructor(sectionId: String, feedType: String?, title: String?, service: String?, iconUrl: String?, isPrivate: Boolean) : this(TocSection(sectionId)) {
        tocSection.sectionTitle = title
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = iconUrl
        tocSection.feedType = feedType
        tocSection.set_private(isPrivate)
        tocSection.service = service ?: defaultService
    }

    /**
     * Leaves feedType unset and keeps the search result's service even when it is null.
     */
    constructor(rs: SearchResultItem) : this(TocSection(rs.remoteid.toString())) {
        tocSection.title = rs.title
        tocSection.sectionTitle = rs.title
        tocSection.imageUrl = rs.imageURL
        tocSection.service = rs.service
    }

    // when creating from an item in the drawer
    constructor(dsli: ContentDrawerListItemSection) : this(TocSection(dsli.remoteid.toString())) {
        tocSection.title = dsli.title
        tocSection.sectionTitle = if (dsli.sectionTitle != null) dsli.sectionTitle else tocSection.title
        tocSection.imageUrl = dsli.imageURL
        tocSection.set_private(dsli._private)
        meta.numbered = dsli.enumerated
        tocSection.service = if (dsli.service != null) dsli.service else defaultService
    }

    // when creating from link in sidebar
    constructor(sectionLink: FeedSectionLink) : this(TocSection(sectionLink.remoteid)) {
        tocSection.title = sectionLink.title
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = sectionLink.imageURL
        tocSection.set_private(sectionLink._private)
        tocSection.isFollowingAuthor = sectionLink.isFollowingAuthor
        tocSection.userid = sectionLink.userID
        tocSection.feedType = sectionLink.feedType
        tocSection.service = sectionLink.service
        meta.canAddToFlipboard = sectionLink.canAddToFlipboard
    }

    // create from first run section
    constructor(frs: FirstRunSection, translatedTitle: String) : this(TocSection(frs.remoteid)) {
        tocSection.title = translatedTitle
        tocSection.sectionTitle = tocSection.title
        tocSection.imageUrl = frs.imageURL
        tocSection.service = defaultService
        tocSection.set_private(false)
        tocSection.feedType = frs.feedType
    }

    // when creating from a UserService object in account
    constructor(userService: UserService) : this(TocSection(userService.service ?: "")) {
        tocSection.service = userService.service
        val configService = FlipboardManager.instance.getConfigService(userService.service)
        tocSection.sectionTitle = configService?.name
        tocSection.title = tocSection.sectionTitle
        tocSection.imageUrl = userService.profileImageUrl
        tocSection.set_private(true)
    }

    /**
     * The remote id is picked in this order: the profile section's remoteid, then userInfo's
     * service, then the account's service. Both branches mark the section private and differ only
     * in where service and icon come from.
     */
    constructor(account: Account) : this(TocSection(account.userInfo?.profileSection?.remoteid
            ?: account.userInfo?.service ?: account.service)) {
        val userService = account.userInfo
        if (userService != null) {
            tocSection.service = userService.service
            tocSection.title = account.name
            tocSection.imageUrl = userService.profileImageUrl
            tocSection.set_private(true)
        } else {
            tocSection.service = account.service
            tocSection.title = account.name
            tocSection.imageUrl = account.icon
            tocSection.set_private(true)
        }
    }

    /**
     * item.id must be non-null or the `!!` throws. The section holds only this item and is marked
     * readOnly, which makes isMutable false, and loaded.
     */
    constructor(item: FeedItem) : this(item.id!!, item.feedType, null, item.service, null, true) {
        setItems(arrayListOf(item))
        this.readOnly = true
        this.loaded = true
    }

    /**
     * Wraps the children of a container item. Each child without a sourceURL inherits the
     * parent's, and the section is readOnly and loaded like the single-item constructor.
     */
    constructor(feedItem: FeedItem, primaryItem: FeedItem) : this(feedItem.id!!, feedItem.feedType, feedItem.title, feedItem.service, primaryItem.authorImage?.image, false) {
        setItems(ArrayList(feedItem.items))
        for (item in items) {
            if (item.sourceURL == null) {
                item.sourceURL = feedItem.sourceURL
            }
        }
        this.readOnly = true
        this.loaded = true
    }

    /** The resolved remote id, or the descriptor's remote id when none was resolved  */
    fun getRemoteId(): String {
        return resolvedRemoteId ?: tocSection.remoteid
    }

    @JvmField var sidebarGroups: List<SidebarGroup>? = null

    /**
     * Collects "group" sidebar items that arrive before a matching SidebarGroup exists.
     * updateSidebar retries them and empties the list when "EOS" arrives.
     */
    private val pendingSidebarItems: MutableList<FeedItem> = ArrayList()

    /**
     * An empty display name counts as missing, so the username is used instead.
     */
    val authorName: String?
        get() = if (!TextUtils.isEmpty(meta.authorDisplayName)) meta.authorDisplayName else meta.authorUsername

    val isHomeSection: Boolean
        get() = HOME_ID == tocSection.remoteid

    /**
     * False for sections built from FeedItems, until loadItems fills the section from the cache
     * and resets readOnly.
     */
    val isMutable: Boolean
        get() = !readOnly && !notEditable

    @JvmField var readOnly = false

    @JvmField var contentGuideItems: List<ContentGuideEntry> = emptyList()

    /**
     * When true, a missing toc item alone does not make needsRefresh return true.
     */
    internal var sectionContentFlag: Boolean = false

    /**
     * Also matches when only one of the ids carries the "auth/" prefix.
     */
    fun matchesRemoteId(remoteId: String): Boolean {
        var matches = remoteId == tocSection.remoteid

        if (!matches) {
            if (!remoteId.startsWith("auth/")) {
                matches = "auth/$remoteId" == tocSection.remoteid
            }
        }
        return matches
    }

    fun matchesLink(link: FeedSectionLink?): Boolean {
        // A null link, or a link without a remoteid, never matches.
        return if (link?.remoteid != null) matchesRemoteId(link.remoteid) else false
    }

    /**
     * Tries the items in list order, and the first one that pickTocItem accepts wins and ends the
     * scan.
     */
    fun updateTocItem() {
        for (item in items) {
            if (pickTocItem(item)) {
                return
            }
        }
        // Reaching here after the loop means no item qualified, so a stale toc item is cleared and
        // listeners are told with a null payload; a picked item returns early and is kept.
        if (tocItem != null) {
            setTocItem(null)
            notify(SectionMessage.NEW_TOC_ITEM, null)
        }
    }

    /**
     * An item qualifies only with a type and an id, when it is neither a section cover nor a
     * sidebar item, and when the user has not muted it. Returns true when the item, or one of its
     * children, became the toc item.
     */
    fun pickTocItem(item: FeedItem?): Boolean {
        var didSet = false
        if (item != null && item.type != null && !item.isSectionCover && !item.isSidebar && item.id != null) {
            if (isMuted(item)) {
                log.debug("not picking item as toc item, is muted: %s", item)
            } else if (item.isGroup) {
                // firstOrNull stops at the first child that the recursive call accepted, and that
                // call has already stored the child as the toc item. The group itself is never
                // stored by this branch.
                val subItem = item.items?.firstOrNull { pickTocItem(it) }
                didSet = subItem != null // whether we found one
            } else if (ItemDisplayUtil.getDisplayImage(item) != null || item.imageUrl != null) {
                val oldItem = tocItem
                setTocItem(item)
                // The comparison uses equals, so picking the same item again changes nothing for
                // listeners and sends no second NEW_TOC_ITEM.
                if (oldItem == null || oldItem != item) {
                    log.debug("NEW TOC ITEM for %s: old=%s new=%s", tocSection.remoteid, oldItem?.id, item.id)
                    notify(SectionMessage.NEW_TOC_ITEM, tocItem)
                }
                didSet = true
            }
        } else {
            log.debug("item is not valid for picking as tocItem: %s", item)
        }
        return didSet
    }

    /**
     * Searches one item tree for an id. A group matches on its own id or through a depth-first
     * search of its children. A plain item is checked in a fixed order: its own id, its primary
     * item, the primary item's original, then its direct children or similar items.
     */
    private fun findItemInTree(feedItem: FeedItem, remoteId: String?): FeedItem? {
        var item: FeedItem = feedItem
        var found: FeedItem? = null
        // Only activity items that refer to another item make the loop repeat, by moving on to the
        // referred item. Every other branch returns.
        while (true) {
            if (item.isGroup) {
                if (item.id != null && item.id == remoteId) {
                    found = item
                } else if (item.items != null) {
                    for (item1 in item.items!!) {
                        found = findItemInTree(item1, remoteId)
                        if (found != null) break
                    }
                }
                return found
            } else {
                if (item.id != null && item.id == remoteId) {
                    return item
                } else if (item.primaryItem.id != null && item.primaryItem.id == remoteId) {
                    return item.primaryItem
                } else if (item.primaryItem.findOriginal().id != null && item.primaryItem.findOriginal().id == remoteId) {
                    return item.primaryItem.findOriginal()
                } else if (item.items?.isNotEmpty() == true) {
                    // Only direct children are compared here. The search ends in this branch even
                    // when refersTo or similarItems would have matched.
                    return item.items!!.firstOrNull { it.id == remoteId }
                } else if (item.isActivityItem && item.refersTo != null) {
                    item = item.refersTo!!
                } else if (item.similarItems != null) {
                    return item.similarItems!!.firstOrNull { it.id == remoteId }
                } else {
                    return null
                }
            }
        }
    }

    /**
     * Items already in memory are returned as they are, with no change of thread. Otherwise the
     * items are read from the cache on the IO scheduler, pass through setItems, and are delivered
     * on the main thread.
     */
    fun loadItems(): Observable<List<FeedItem>> {
        return if (items.isNotEmpty()) {
            Observable.just(items)
        } else ItemCache.observeSectionItems(this).subscribeIo().map { feedItems ->
            setItems(feedItems)
            // Items loaded from the cache make the section editable again unless notEditable is
            // set.
            readOnly = false
            feedItems
        }.observeMainThread()
    }

    /** Reads the items from the cache on this thread when none are in memory. */
    fun ensureLoaded() { if (items.isEmpty()) setItems(ItemCache.loadSectionItems(this)) }
    /**
     * Clears the items of this section
     */
    fun reset() {
        // Does nothing while an update is running, so an in-progress refresh does not have its
        // items cleared under it.
        if (!updating.get()) {
            setItems(emptyList())
            coverItem = null
            lastTocItem = null

            // A non-null empty list makes loadSidebarGroups return this list instead of reading
            // the sidebar from the cache.
            sidebarGroups = ArrayList(4)

            // With the items now empty, this clears any toc item and sends NEW_TOC_ITEM with a
            // null payload.
            updateTocItem()

            ItemCache.clearSection(this)
        }
    }

    /**
     * The cache path stores the groups it reads and does not switch threads. The in-memory path
     * delivers on the main thread.
     */
    fun loadSidebarGroups(): Observable<List<SidebarGroup>> {
        return if (sidebarGroups == null) {
            ItemCache.observeSidebar(this).map { groups -> sidebarGroups = groups; groups }
        } else Observable.just<List<SidebarGroup>>(sidebarGroups).observeMainThread()
    }

    /**
     * Returns the first metric of the given type across all groups that have metrics, or null when
     * none matches.
     */
    fun loadMetric(type: String): Observable<Metric?> {
        return loadSidebarGroups().subscribeIo().map { groups ->
            groups.filter { it.metrics != null }.flatMap { it.metrics }.firstOrNull { it?.type == type }
        }
    }

    /**
     * A nonzero stored id counts as followed, as does following the author through the descriptor.
     */
    val isFollowed: Boolean
        get() = id != 0 || tocSection.isFollowingAuthor

    /**
     * This reads as forceRefresh OR (no toc item AND sectionContentFlag is false), because &&
     * binds tighter than ||.
     */
    fun needsRefresh(): Boolean {
        return forceRefresh || tocItem == null && !sectionContentFlag
    }

    fun hasStyle(s: String): Boolean {
        return s == style
    }

    /**
     * getAndSet returns the previous value, so only a real change notifies. For example, false to
     * true sends IN_PROGRESS with true, and a second true sends nothing.
     */
    fun setInProgress(set: Boolean) {
        if (updating.getAndSet(set) != set) {
            notify(SectionMessage.IN_PROGRESS, set)
        }
    }

    @JvmField var loaded: Boolean = false

    val hasItems: Boolean
        get() = !items.isEmpty()

    /**
     * Synchronized because setItems and the cache-loading paths may call it from different
     * threads. Each call builds a new set and assigns it, rather than changing the old set in
     * place.
     */
    @Synchronized
    fun addItems(addItems: List<FeedItem>) {
        if (addItems.isNotEmpty()) {
            mutedItems = mutedItems + addItems
        }
    }

    /**
     * Loads from the cache on the calling thread when no items are in memory, and chooses a toc
     * item only if none is set yet.
     */
    fun getItems(): List<FeedItem> {
        if (items.isEmpty()) {
            setItems(ItemCache.loadSectionItems(this))
            if (tocItem == null) {
                updateTocItem()
            }
        }
        return items
    }

    /**
     * getItems runs first so that items stored only in the cache are searched too. FeedItemCache
     * is the last resort, and a null id returns null at once.
     */
    fun findItemById(remoteId: String?): FeedItem? {
        var item: FeedItem? = null
        if (remoteId != null) {
            getItems()
            // searches the current items first, then the ones kept from earlier loads
            item = (items.asSequence() + mutedItems.asSequence()).map { findItemInTree(it, remoteId) }.filterNotNull().firstOrNull()
            if (item == null) {
                item = FeedItemCache.get(remoteId)
            }
        }
        return item
    }

    /**
     * The two steps are independent. Meta changes emit SectionUpdateItem and upload the section on
     * a background thread, while items are written only after touch has set needsSave.
     */
    fun save() {
        if (meta.modified) {
            log.debug("save section %s", this)
            factory.emit(SectionUpdate.SectionUpdateItem(this))
            FlipboardManager.instance.runInBackground { currentUser().updateSection(this) }
            // Cleared right after the background update is scheduled, without waiting for it to
            // finish.
            meta.modified = false
        }
        if (needsSave) {
            ItemCache.saveItems(this)
            needsSave = false
        }
    }

    /**
     * Marks the items as needing to be written by the next save.
     */
    fun touch() {
        lastUpdateTime = System.currentTimeMillis()
        needsSave = true
    }

    /**
     * Compares only the descriptor remote ids, so resolvedRemoteId and the items play no part.
     */
    fun sameAs(other: Section): Boolean {
        return this.tocSection.remoteid == other.tocSection.remoteid
    }

    /**
     * Handles three kinds of sidebar item. "sidebar" replaces all groups and stores the profile
     * link. "group" fills the matching group or queues the item. "EOS" retries the queue, notifies
     * observers and persists the sidebar. Other sidebarType values are ignored.
     */
    fun updateSidebar(item: FeedItem) {
        if (item.sidebarType == "sidebar") {
            sidebarGroups = ArrayList(item.groups)
            meta.profileSectionLink = item.profileSectionLink
            // Goes through save, so the section is uploaded only if the profile link actually
            // changed Meta. needsSave still triggers saveItems.
            save()
        } else if (item.sidebarType == "group") {
            if (findGroup(item) == null) {
                pendingSidebarItems.add(item)
            }
        } else if (item.sidebarType == "EOS") {
            // A queued item whose group is still missing is dropped when the queue is cleared on
            // the next line.
            for (groupItem in pendingSidebarItems) {
                findGroup(groupItem)
            }
            pendingSidebarItems.clear()
            notify(SectionMessage.NEW_SIDEBAR_DATA, null)
            ItemCache.saveSidebar(this)
        }
    }

    /**
     * Finds the group by groupId and, when it exists, replaces its items with the feed item's
     * items. The impression value is overwritten only when the item carries one.
     */
    private fun findGroup(item: FeedItem): SidebarGroup? {
        return sidebarGroups?.find { it.groupId == item.groupId }?.apply {
            clearItems()
            addItems(item.items)

            if (item.impressionValue != null) {
                setImpressionValue(item.impressionValue)
            }
        }
    }

    /**
     * Updates the local contributors list only after the server call succeeds. The caller's
     * callback runs before observers get CONTRIBUTORS_CHANGED.
     */
    fun removeContributor(magazineTarget: String, contributorToRemove: Commentary, callback: FlapApi.Callback<Map<String, Any>>?) {
        FlipboardManager.instance.flapApi.removeContributor(magazineTarget, contributorToRemove.userid, object : FlapApi.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                contributors?.remove(contributorToRemove)
                callback?.onSuccess(result)
                this@Section.notify(SectionMessage.CONTRIBUTORS_CHANGED, null)
            }

            // On failure, the local contributors list is left as it was and observers are not
            // notified.
            override fun onError(msg: String) {
                callback?.onError(msg)
            }
        })
    }

    override fun getId(): Int {
        return id
    }

    override fun getTitle(): String = displayTitle ?: ""

    override fun getTableName(): String {
        return "sections"
    }

    /**
     * Compares the session's user id with the descriptor's owner id.
     */
    fun isOwnedBy(user: UserSessionManager): Boolean {
        return isOwnedBy(user.userId)
    }

    val isBlocked: Boolean get() {
        return isProfileFeed && tocSection.isBlockingAuthor
    }

    /**
     * A null id or "0" never counts as the owner, even when the descriptor holds the same value.
     */
    fun isOwnedBy(userid: String?): Boolean {
        return userid != null && userid != "0" && userid == tocSection.userid
    }

    /** Whether the user may edit the section: its owner, or one of its contributors (editors). */
    fun canEdit(user: UserSessionManager): Boolean =
            isOwnedBy(user) || contributors?.any { it.userid != null && it.userid == user.userId } == true

    override fun toString(): String {
        return "Section[id=" + id + ", pos=" + position + ": service=" + serviceName + ", sectionId=" + tocSection.remoteid +
                ", remoteId=" + tocSection.remoteid + ", title=" + displayTitle + ", nitems=" + items.size + ", meta=" + meta +
                ", observers=" + observerCount() + "]"
    }

    companion object {
        /**
         * isHomeSection compares against this value, and it is a var, so reassigning it changes
         * which section counts as home.
         */
        @JvmField var HOME_ID = "auth/flipboard/coverstories"
        /**
         * Evaluated once when the companion is initialized. The config must already be loaded
         * there, or the `!!` throws. The preference defaults to true when it has not been set.
         */
        private val groupNotificationsEnabled: Boolean =
                if (ConfigLoader.getConfig()!!.EnableGroupNotification) {
                    FlipboardManager.instance.preferences.getBoolean("pref_key_enable_group_notification", true)
                } else {
                    false
                }
        /**
         * Fixed when the class is initialized, so changing the preference later does not switch
         * the id during this run.
         */
        @JvmField val notificationsId: String =
                if (groupNotificationsEnabled) "auth/flipboard/curator%2Fnotifications%2Fgroup" else "auth/flipboard/curator%2Fnotifications"
        @JvmField var likesId: String = "auth/flipboard/curator%2Flikes"
        const val curatorLikesId = "flipboard/curator%2Flikes"
        const val sharedWithYouId = "auth/flipboard/curator/magazine/sharedwithyou"
        @JvmField var defaultService = "flipboard"
        const val fullContentGuideId = "synthetic/fullContentGuide"

        @JvmField var boardFeedType = "board"
        @JvmField var profileFeedType = "profile"
        @JvmField var magazineFeedType = "magazine"
        @JvmField var topicFeedType = "topic"
        /** No feed type given: the server tells the type when the section loads. */
        @JvmField val DEFAULT_FEED_TYPE: String? = null
        private var communityFeedType = "community"

        private val log: Logger2 = Logger2.getLogger("section")

        private var profileStyle = "profile"
        private var pageboxStyle = "pageboxProfile"

        @JvmField var densityHigh = "highDensity"
        @JvmField var densityLow = "lowDensity"
        @JvmField var densitySmart = "smartDensity"

        /**
         * One static bus shared by all sections. save and ContributorsObserver emit on it, and
         * sectionEventsBus exposes it for reading.
         */
        private val factory = BufferedSubject<SectionUpdate>()
        /** Updates of sections' contents and contributors. */
        val sectionEventsBus: BufferedSubject<SectionUpdate> get() = factory

        private fun currentUser(): UserSessionManager {
            return FlipboardManager.instance.user
        }

        /**
         * Delegates to the current user session, so the result follows that user's mute settings.
         */
        @JvmStatic
        fun isMuted(item: FeedItem): Boolean {
            return currentUser().isMuted(item)
        }

        @JvmStatic
        fun fromDh(dh: DatabaseHandler): Section? {
            val blob = dh.getBlob("descriptor")
            if (blob != null) {
                try {
                    // The cast of remoteid to a non-null String throws when the stored descriptor
                    // has none, and the catch below turns that into a null return.
                    val tocSection = JsonParser.fromJson(blob, TocSection::class.java)?.also { it.remoteid as String }
                    if (tocSection != null) {
                        val s = Section(tocSection)
                        s.position = dh.getInt("pos")
                        s.id = dh.getInt("id")
                        return s
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }

        @JvmStatic
        fun fromDrawerItem(drawerItem: ContentDrawerListItem?): Section? {
            var s: Section? = null
            if (drawerItem != null) {
                if (drawerItem.itemType == 4) {
                    s = Section(drawerItem as ConfigSection)
                } else if (drawerItem.itemType == 8 && "feed" == (drawerItem as SectionListItem).type) {
                    s = Section(drawerItem as ContentDrawerListItemSection)
                }
            }
            return s
        }
    }

    /**
     * A childless item yields an empty sequence, so a tree walk built on this selector stops at
     * the leaves.
     */
    object ItemChildrenSelector : (FeedItem) -> Sequence<FeedItem> {
        override fun invoke(p1: FeedItem): Sequence<FeedItem> = p1.items?.asSequence() ?: emptySequence()
    }

    /**
     * Exact equality with the given id, so an item with a null id never matches.
     */
    class ItemIdFinder(private val id: String) : (FeedItem) -> Boolean {
        override fun invoke(p1: FeedItem): Boolean = p1.id == id
    }

    object NotSectionCoverPredicate : (FeedItem) -> Boolean {
        override fun invoke(p1: FeedItem): Boolean = !p1.isSectionCover
    }

    object RenderHintsSource : (SidebarGroup) -> Sequence<SidebarGroup.RenderHints> {
        override fun invoke(p1: SidebarGroup): Sequence<SidebarGroup.RenderHints> {
            return p1.renderHints.asSequence()
        }
    }

    /**
     * Matches the profile-style pagebox render hint only when the current user does not own the
     * section.
     */
    class RenderHintsMatcher(private val section: Section) : (SidebarGroup.RenderHints) -> Boolean {
        override fun invoke(p1: SidebarGroup.RenderHints): Boolean {
            return p1.style == profileStyle && p1.type == pageboxStyle && !section.isOwnedBy(FlipboardManager.instance.user)
        }
    }

    /**
     * Wraps each item as an unselected ItemSelectedResult.
     */
    object ItemToResultFunc : Func1<FeedItem, ItemResult> {
        override fun call(item: FeedItem): ItemResult = ItemResult.ItemSelectedResult(false, item)
    }

    /**
     * Stores the contributors and emits ContributorsUpdate on the shared bus only for a successful
     * response. An unsuccessful response changes nothing.
     */
    class ContributorsObserver(private val section: Section) : BaseSubscriber<ContributorsResponse>() {
        override fun onNext(response: ContributorsResponse) {
            if (response.success) {
                section.contributors = response.contributors
                factory.emit(SectionUpdate.ContributorsUpdate(section))
            }
        }
    }

    /**
     * When the list is empty or the section needs a refresh, this starts
     * SectionUpdater.refreshSection and passes on an empty list instead of the given items, so
     * downstream sees nothing until the refresh delivers.
     */
    class RefreshOnEmptyFunc(private val section: Section) : Func1<List<FeedItem>, List<FeedItem>> {

        override fun call(items: List<FeedItem>): List<FeedItem> {
            return if (items.isEmpty() || section.needsRefresh()) {
                println("Refreshing feed (" + items.isEmpty() + ", " + section.needsRefresh() + ")")
                SectionUpdater.refreshSection(section, false)
                emptyList()
            } else {
                items
            }
        }
    }

    /**
     * endMessage is true for RELOGIN, END_UPDATE and EXCEPTION, which isEndMessage reports as
     * ending an update.
     */
    enum class SectionMessage(private val endMessage: Boolean) {
        IN_PROGRESS(false),

        NEW_TOC_ITEM(false),

        RELOGIN(true),

        END_UPDATE(true),

        EXCEPTION(true),

        NEW_COVER_ITEM(false),

        NEW_SIDEBAR_DATA(false),

        ACCEPT_INVITE(false),

        CONTRIBUTORS_CHANGED(false);

        fun isEndMessage(): Boolean {
            return endMessage
        }
    }

    /**
     * Copies the guide item's fields when it is constructed. The fields stay mutable afterwards.
     */
    class ContentGuideEntry(contentGuideItem: ContentGuideItem) {
        @JvmField var remoteid: String? = contentGuideItem.remoteid
        @JvmField var title: String? = contentGuideItem.title
        @JvmField var description: String? = contentGuideItem.description
        @JvmField var image: Image? = contentGuideItem.image
        @JvmField var followers: Int = contentGuideItem.followers
    }

    /**
     * The events carried on the shared section bus, each naming the section that changed.
     */
    sealed class SectionUpdate(@JvmField val section: Section) {
        class ContributorsUpdate(section: Section) : SectionUpdate(section)
        class SectionUpdateItem(section: Section) : SectionUpdate(section)
        class SectionAddCover(section: Section) : SectionUpdate(section)
    }

    /**
     * Only LoadingResult can set isLoadMore. Every other result uses the default of false.
     */
    sealed class ItemResult(@JvmField val selected: Boolean, @JvmField val isLoadMore: Boolean = false) {
        class LoadingResult(selected: Boolean, isLoadMore: Boolean) : ItemResult(selected, isLoadMore)
        class ItemSelectedResult(selected: Boolean, @JvmField val item: FeedItem) : ItemResult(selected)
        class SuccessResult(selected: Boolean) : ItemResult(selected)
        class EmptyResult(selected: Boolean) : ItemResult(selected)
        class InviteResult(selected: Boolean) : ItemResult(selected)
        /**
         * The error is stored but kept private.
         */
        class ErrorResult(selected: Boolean, private val error: Throwable?) : ItemResult(selected)
    }

    /**
     * Events sent on inviteEvents. A received invite is the only kind defined here.
     */
    sealed class InviteState {
        class InviteReceived(@JvmField val invite: Invite) : InviteState()
    }
}
