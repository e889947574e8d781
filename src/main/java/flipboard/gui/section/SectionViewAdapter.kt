/*
 * Turns a section feed into flip pages: each entry of `groups` becomes one page, built on demand
 * when the FlipView asks for its position. instantiateItem gets a page from getPageForGroup and
 * applies first-page settings for topic, hidden profile and community feeds. It then either wraps
 * the page in a padded FrameLayout under a carousel header, or attaches a header with a toolbar
 * from a shared pool, binds the item views and adds the page. getPageForGroup picks the page class
 * and sets page-wide flags such as full bleed. createItemView picks each item's view class from
 * the item type, the device and the area, recursing for items that wrap a child view. destroyItem
 * detaches the page and returns its toolbar to the pool.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity2
import flipboard.base.JsonParser
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.showHomeMenu
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.gui.section.item.FacebookAdView
import flipboard.gui.section.item.FlaggedItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MraidAdItem
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostCoverView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.RoundUpView
import flipboard.gui.section.item.SectionItem
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.gui.section.item.StoryboardVideoItem
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SectionPageTemplate
import flipboard.service.ConfigAccessor
import flipboard.service.FlipboardManager
import flipboard.service.ItemPreloader
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.ObjectPool2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReports
import flipboard.util.Logger2
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.bindToActivity
import flipboard.util.getActivity

/**
 * Adapter for a FlipView. Every callback reads `groups` as it stands at call time, so replacing
 * the list changes which pages getItemPosition still recognises.
 */
class SectionViewAdapter(
        private val activity: FlipboardActivity2,
        private val section: Section,
        private val onClickListener: View.OnClickListener,
        private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
        private val mastheadClickListener: View.OnClickListener,
        private val onHorizontalPageChange: () -> Unit,
        private val navFrom: String,
        private val mraidAllowed: Boolean,
        private val hasMasthead: Boolean,
        private val showToolbar: Boolean,
        private val usageTracker: SectionViewUsageTracker?,
        private val showCarouselHeader: Boolean
) : FlipAdapter() {
    /**
     * One entry per flip page; getCount is its size and getItemPosition finds a page's group with
     * indexOf, so equality of SectionPageGroup decides whether a page survives a list replacement.
     */
    var groups: List<SectionPageGroup> = emptyList()
    /**
     * Ids of items the user hid while this adapter was alive, filled by the subscription in init.
     * Pages already built are not updated; an item only shows as hidden when its page is
     * instantiated again.
     */
    private val hiddenItemIds = mutableSetOf<String>()
    /**
     * Toolbar pool shared by two paths: it is passed to updateHeader when a page header is set up,
     * and destroyItem recycles toolbars into it once they are detached.
     */
    private val toolbarPool = ObjectPool2()

    init {
        // The subscription is tied to the activity's lifetime. Only ItemHiddenEvent is used,
        // events whose item has a null id are dropped, and the set absorbs duplicate ids.
        FlipboardManager.instance.user.itemEvents.events().bindToActivity(activity).subscribe {
            if (it is UserSessionManager.ItemHiddenEvent) {
                it.item.id?.let { hiddenItemIds.add(it) }
            }
        }
    }


    /**
     * Per-item layout state handed to createItemView. It is mutable: createItemView sets
     * hasOpaqueHeader to true on this same instance before recursing for activity and native ad
     * items, so the nested view, and the caller afterwards, see full bleed turned off.
     * positionInSection is the item's index across the whole section, and itemsOnPage is the
     * template's item count.
     */
    data class ItemViewFlags(
            var area: SectionPageTemplate.Area,
            var inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            var positionInSection: Int,
            var itemsOnPage: Int,
            private val positionInGroup: Int
    )

    /**
     * One flip page per group.
     */
    override fun getCount(): Int = groups.size

    @Suppress("UNUSED_VALUE")
    override fun getItemPosition(obj: Any): Int {
        var v: SectionPage? = null
        // A SectionPage is itself a ViewGroup, so it has to be tested first. Otherwise the page's
        // own first child would be taken as the page.
        if (obj is SectionPage) {
            v = obj
        } else if (obj is ViewGroup) {
            // A page shown under the carousel header is wrapped in a FrameLayout with the page as
            // its only child. This unwraps it.
            val contents = obj.getChildAt(0)
            v = contents as? SectionPage
        }
        return if (v != null) {
            val position = groups.indexOf(v.group)
            if (position < 0) {
                PagerAdapter.POSITION_NONE
            } else {
                position
            }
        } else {
            PagerAdapter.POSITION_NONE
        }
    }

    /**
     * Builds, configures and attaches the page for one position. The steps run in a fixed order:
     * choose the page, apply first-page settings, set up the header or wrapper, bind item views,
     * then add the page.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        // Recomputed on every instantiation. It is true when MRAID is disallowed and the group
        // holds only MRAID items. Non-pagebox items then count it as a branded tile, which sets
        // hasOpaqueHeader and turns off full-bleed images.
        group.hidden = !mraidAllowed && group.allItemsAreType("mraid")
        // A favorite cover page passes this flag down to createItemView as firstAndFranchised; on
        // phones, post items then become a PostCoverView.
        val hideFirstItem = group.pageType == SectionPageGroup.PageType.FAVORITE_COVER
        val view = getPageForGroup(activity, group, hideFirstItem, section, hiddenItemIds, onClickListener,
                onHorizontalPageChange, usageTracker, navFrom)
        var wrapper: ViewGroup  = view

        // Only the first page of topic, hidden profile and community feeds is changed. Topic feeds
        // also hide the header, hidden profiles are muted, and community feeds show the group
        // header and share action. All three turn off full bleed and the dark background.
        if (position == 0) {
            if (section.isTopicFeed) {
                view.hideTitle()
                view.isFollowed = true
                view.headerHidden = true
                view.fullBleed = false
                view.setDarkBackground(false)
            } else {
                if (section.isProfileFeed && section.hidden) {
                    view.hideTitle()
                    view.isFollowed = true
                    view.setMuted(true)
                    view.alwaysHideSeperator = true
                    view.fullBleed = false
                    view.setDarkBackground(false)
                } else if (section.isCommunityFeed) {
                    view.hideTitle()
                    view.isFollowed = true
                    view.showGroupHeader = true
                    view.showSectionShare = true
                    view.alwaysHideSeperator = true
                    view.fullBleed = false
                    view.setDarkBackground(false)
                }
            }
        }

        // When the carousel header shows, the page is padded down by the sum of three dimensions
        // so its content starts below the header. Example: 200 + 16 + 56 px gives a top padding of
        // 272 px. updateHeader is skipped on this path, so no pooled toolbar is used, and addPage
        // gets false as its second argument.
        val shouldCarouselHeaderShow = showCarouselHeader && position == 0
        if (shouldCarouselHeaderShow) {
            // Wrap section page in top margin
            val pageWithTopMarginContainer = FrameLayout(activity).apply {
                val accessHeight = resources.getDimensionPixelOffset(R.dimen.home_carousel_header_height)
                val flexibleSpaceHeight = resources.getDimensionPixelOffset(R.dimen.home_carousel_header_bottom_margin)
                val titleBarHeight = resources.getDimensionPixelOffset(R.dimen.home_carousel_title_bar_height)
                setPadding(0, accessHeight + flexibleSpaceHeight + titleBarHeight, 0, 0)
            }
            pageWithTopMarginContainer.addView(view)
            wrapper = pageWithTopMarginContainer
        } else {
            // Every page other than a carousel-wrapped one gets its header here, with a toolbar
            // supplied through toolbarPool.
            view.updateHeader(mastheadClickListener, onMenuItemClickListener, showToolbar, hasMasthead, toolbarPool)
        }
            
        // Item views are bound after the header is configured and before the page is added to the
        // FlipView.
        view.bindItemViews()
        (container as FlipView).addPage(wrapper, !shouldCarouselHeaderShow)
        // The returned object must be the exact view that was added, because isViewFromObject
        // compares by identity.
        return wrapper
    }

    /**
     * Removes the page view and recovers its toolbar. Carousel-wrapped pages arrive as a
     * FrameLayout, fail the SectionPage test, and had no toolbar taken.
     */
    override fun destroyItem(container: ViewGroup, `object`: Any) {
        container.removeView(`object` as ViewGroup)
        if (`object` is SectionPage) {
            `object`.headerView?.toolbar?.let { toolbar ->
                `object`.headerView?.removeView(toolbar)
                // A toolbar goes back into the pool only once it is fully detached. If it still
                // has a parent, it is reported and left out of the pool, so the same toolbar is
                // never handed to two pages.
                if (toolbar.parent == null) {
                    toolbarPool.recycle(toolbar)
                } else {
                    CrashReports.reportWithInfo(IllegalStateException("Toolbar still had a parent"),
                            "Parent was a ${toolbar.parent?.javaClass}")
                }
            }
        }
    }

    /**
     * Identity check, matching instantiateItem, which returns the added view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    // Builds the page for a group and adds its item views
    private fun getPageForGroup(
            activity: FlipboardActivity2,
            group: SectionPageGroup,
            hideFirstItem: Boolean,
            section: Section,
            hiddenItemSet: Set<String>,
            onClickListener: View.OnClickListener,
            onHorizontalPageChange: () -> Unit,
            usageTracker: SectionViewUsageTracker?,
            navFrom: String
    ): SectionPage {
        // Inflates and configures views, so it must run on the main thread.
        ShareUtil.assertOnUiThread("SectionViewAdapter.getPageForGroup")

        val v: SectionPage

        // Picks the page class. NO_CONTENT gives a NoContentPage with its loading indicator
        // hidden. LOADING gives the same class with the indicator left showing. A group with
        // adInfo gives an AdPage holding one full-bleed AdItemView. Anything else gives a
        // SectionPage with one view per item.
        if (group.pageType === SectionPageGroup.PageType.NO_CONTENT) {
            val page = NoContentPage(activity, section, navFrom)
            page.hideLoading()
            v = page
        } else if (group.pageType === SectionPageGroup.PageType.LOADING) {
            v = NoContentPage(activity, section, navFrom)
        } else if (group.adInfo != null) {
            val page = AdPage(activity, group, section, navFrom, group.adInfo!!.ad)
            val headerView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
            headerView.bindAd(section, group.adInfo)
            headerView.setVideoInfo(page.ad)
            page.addViewHolder(headerView)
            page.fullBleed = true
            v = page
        } else {
            val darkBackground: Boolean
            v = SectionPage(activity, group, section, usageTracker, navFrom)
            // Whole-page kinds are set only when every item shares a type. Only an all-image page
            // can get a dark background, and only when isTablet2 is true.
            if (group.allItemsAreType("image")) {
                v.isImagePage = true
                darkBackground = FlipboardManager.instance.isTablet2
            } else if (group.allItemsAreType("video")) {
                v.setVideoPage(true)
                darkBackground = false
            } else if (group.allItemsAreType("section")) {
                v.setSectionTilePage(true)
                darkBackground = false
            } else if (group.allItemsAreType("audio")) {
                v.setAudioPage(true)
                darkBackground = false
            } else {
                darkBackground = false
            }
            // The result is stored as `inverted` and copied into each item's flags, where
            // createItemView uses it to pick the white or grey background selector.
            val inverted = v.setDarkBackground(darkBackground)
            // Only the first item on a page with a playable H.264 video may autoplay. Example: for
            // items [post with inline video, video], the post gets allowAutoPlay true and the
            // video gets false.
            var canAutoPlay = true
            // Orientation is read once per page. The template's areas and the full-bleed switches
            // differ between portrait and landscape.
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            for (positionInGroup in group.items.indices) {
                val groupItem = group.items[positionInGroup]
                val type: String
                val item: FeedItem
                // The type is matched in lower case against ItemPreloader.ITEM_TYPES, but a
                // recognised item keeps its original spelling in `type`. An unrecognised item is
                // reported and drawn as "status", using the first item that refers to it, or the
                // item itself if there is none.
                if (groupItem.type != null && ItemPreloader.ITEM_TYPES.contains(groupItem.type!!.lowercase())) {
                    item = groupItem
                    type = item.type ?: ""
                } else {
                    CrashReports.reportWithInfo(IllegalStateException("Unknown item in group"),
                            JsonParser.toDebugString(groupItem))
                    Logger2.main.info("Not sure what kind of item %s is!", groupItem)
                    item = groupItem.referredByItems?.firstOrNull() ?: groupItem
                    type = "status"
                }

                // The template's area list for this orientation needs an entry for every item
                // index in the group.
                val area = group.template.getAreas(isPortrait)[positionInGroup]
                // Areas can have full bleed enabled if no franchise is present.
                val canBeFullBleed = if (isPortrait) area.fullBleedPortrait else area.fullBleedLandscape
                val hasFranchise = group.franchise != null
                // A franchise on the group disables full bleed for every item area on the page.
                val itemCanBeFullBleed = canBeFullBleed && !hasFranchise

                val excerptText = item.strippedExcerptText
                val hasExcerpt = !excerptText.isNullOrEmpty()
                val title = item.title
                val hasTitle = !title.isNullOrEmpty()


                var itemView: SectionItem? = null
                val inflater = LayoutInflater.from(activity)
                // Pagebox views are chosen from the group's pagebox hints, not from the item. A
                // hint type outside these four leaves itemView null, so nothing is added for that
                // item. Carousels always make the page full bleed; lists do so only on phones.
                if (type == "pagebox") {
                    val pagebox = group.pagebox
                    val pageboxHints = pagebox.pageboxHints
                    val isPhone = FlipboardManager.instance.isPhone
                    when (pageboxHints.type) {
                        "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile" -> {
                            val pageboxItemView = PageboxItemView(activity)
                            itemView = pageboxItemView
                        }

                        "pageboxCarousel" -> {
                            val pageboxPaginatedCarousel = View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel
                            v.fullBleed = true
                            pageboxPaginatedCarousel.bind(section, null)
                            itemView = pageboxPaginatedCarousel
                        }

                        "pageboxGrid" -> {
                            val pageboxGrid = View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                            itemView = pageboxGrid
                        }

                        "pageboxList" -> {
                            val pageboxList = View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList
                            v.fullBleed = isPhone
                            itemView = pageboxList
                        }
                    }
                } else {
                    // The item's position across the section. Example: group index 10, third item
                    // in the group gives 12. Numbered sections show this number, and community
                    // feeds exclude position 1 from full bleed.
                    val areaPosition = group.index + positionInGroup
                    // A franchise, or a group hidden as all-MRAID, becomes hasOpaqueHeader. In
                    // createItemView that turns off full-bleed images for the item.
                    val brandedTile = hasFranchise || group.hidden
                    val itemsInGroup = group.template.numberOfItems
                    val itemViewFlags = ItemViewFlags(area, inverted, brandedTile, areaPosition, itemsInGroup, positionInGroup)
                    // inspect item and assign a video to auto-play
                    var autoPlayVideo: FeedItem? = null
                    // The video that could autoplay is the item itself if it is a video, a post's
                    // inline H.264 video, or the inline video of the item a native ad refers to.
                    if (item.isVideo) {
                        autoPlayVideo = item
                    } else if (item.isPost) {
                        autoPlayVideo = item.inlineH264VideoItem
                    } else if (item.isNativeAd) {
                        autoPlayVideo = item.refersTo?.inlineH264VideoItem
                    }
                    var allowAutoPlay = autoPlayVideo?.h264URL != null && canAutoPlay
                    if (allowAutoPlay) {
                        canAutoPlay = false
                    }
                    // An item counts as hidden if it is in this adapter's hidden set or the user
                    // reports it hidden; either way createItemView returns a flagged view for it.
                    itemView = createItemView(inflater, v, section, group, item, hideFirstItem, itemViewFlags, allowAutoPlay,
                            hiddenItemSet.contains(item.id) || FlipboardManager.instance.user.isHidden(item), onClickListener, onHorizontalPageChange, false, usageTracker)

                    val isPhone = FlipboardManager.instance.isPhone
                    // Page-wide settings are decided per item, in item order, and each is a plain
                    // assignment. A later item can overwrite an earlier one. Example: a caption on
                    // item 1 sets fullBleed false, and a later image item can set it true again.
                    val itemHasCaption = item.getCaptionItem() != null
                    if (itemHasCaption) {
                        v.fullBleed = false // Pages that have items with captions should never fullBleed.
                    } else if (type == "image" || type == "post" && !hasExcerpt && !hasTitle && item.availableImage != null || type == "video") {
                        if (!FlipboardManager.instance.isTablet2) {
                            // On phones, the page goes full bleed only if the image's aspect fits
                            // the area and the area allows full bleed.
                            if (ImageItemViewPhone.isImageAspectMatch(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && itemCanBeFullBleed) {
                                v.fullBleed = true
                            }
                        }
                    } else if (type == "post" || type == "promotedAction") {
                        if (!section.meta2.numbered) {
                            // A post with 12 or more images on a single-area template counts as a
                            // tall album and never makes the page full bleed.
                            val isTallAlbum = item.imageCount >= 12 && group.template.areas.size == 1
                            val itemShowCaption = item.getCaptionItem() != null
                            if (!isTallAlbum && itemCanBeFullBleed && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !itemShowCaption) {
                                v.fullBleed = true
                            }
                        }
                    } else if (item.isAlbum) {
                        // An album with at least one child item that is the only item in its group
                        // gives the page full margins.
                        if (item.items?.isNotEmpty() == true) {
                            if (positionInGroup == 0 && group.items.size == 1) {
                                v.setFullMargin(true)
                            }
                        }
                    } else if (type == "audio") {
                        if (!FlipboardManager.instance.isTablet2) {
                            if (itemCanBeFullBleed) {
                                v.fullBleed = true
                            }
                        }
                    } else if (type == "section") {
                        // Unlike most branches, this one can also set fullBleed back to false,
                        // which happens on non-phones or when the area disallows it.
                        v.fullBleed = (isPhone && itemCanBeFullBleed)
                    } else if (type == "sectionCover") {
                        v.setDarkBackground(true)
                        v.fullBleed = itemCanBeFullBleed
                        v.hideTitle()
                    } else if (item.isVideoAd) {
                        // A video ad that is alone on its template colours the page header with
                        // the ad's background colour. With VAST data and one item on the page, the
                        // page also goes full bleed.
                        if (group.template.numberOfItems == 1) v.setHeaderBackground(ColorUtils.toColor(item.backgroundColor))
                        if (item.VAST != null && itemViewFlags.itemsOnPage == 1) {
                            v.fullBleed = true
                        }
                    } else if (item.isStoryBoard) {
                        v.alwaysHideSeperator = true
                    } else if (item.isMraidAd) {
                        // A one-item MRAID page is full bleed on a dark background. A smaller
                        // MRAID ad instead gets a light background on its own view.
                        if (itemViewFlags.itemsOnPage == 1) {
                            v.fullBleed = true
                            v.setDarkBackground(true)
                        } else {
                            // if MRAID is small, we set light background
                            (itemView as? MraidAdItem)?.lightBackground = true
                        }
                    }
                }

                if (itemView != null) {
                    // Muted items are replaced after the page flags above were already set from
                    // the original item.
                    if (Section.isMuted(item)) {
                        itemView = FlaggedItemView(activity, R.layout.flagged_item)
                    }
                    itemView.view.setOnClickListener(onClickListener)
                    val finalItemView = itemView.view
                    // Action 0 reads the item from the view's tag when it is clicked, not when the
                    // listener is set, so the tag must hold a FeedItem by then. The author section
                    // link is preferred, the topic link is the fallback, and its title, or null,
                    // is passed to flipItem.
                    itemView.setActionClickListener(0, View.OnClickListener {
                        val clickedItem = finalItemView.tag as FeedItem
                        var sectionLink: FeedSectionLink? = clickedItem.authorSectionLink
                        if (sectionLink == null) {
                            sectionLink = clickedItem.topicSectionLink
                        }
                        SocialActions.flipItem(activity, finalItemView, section, clickedItem, "layout", sectionLink?.title)
                    })
                    v.addViewHolder(itemView)
                }
            }
        }

        return v
    }

    companion object {
        /**
         * Chooses and prepares the view for one item; it does not bind the item's data except for
         * the round-up child. The checks run in a fixed order: hidden items come first, then
         * storyboards, then type-specific branches. Calls for round-ups, activity items and native
         * ads recurse with isNested true. When no branch produces a view, for example an album
         * with no items or an unmatched type, a FlaggedItemView is returned instead.
         */
        fun createItemView(
                inflater: LayoutInflater,
                contentView: ViewGroup?,
                section: Section,
                group: SectionPageGroup?,
                item: FeedItem,
                firstAndFranchised: Boolean,
                itemViewFlags: ItemViewFlags,
                allowAutoPlay: Boolean,
                isHidden: Boolean,
                onClickListener: View.OnClickListener,
                onHorizontalPageChange: () -> Unit = {},
                isNested: Boolean,
                usageTracker: SectionViewUsageTracker?
        ): SectionItem {
            var viewHolder: SectionItem? = null
            val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val canBeFullBleed = if (portrait) itemViewFlags.area.fullBleedPortrait else itemViewFlags.area.fullBleedLandscape
            // A franchise or opaque header always turns off full-bleed images, whatever the area
            // allows.
            val fullBleedCapableImage = canBeFullBleed && !itemViewFlags.hasOpaqueHeader

            // The area's aspect ratio in pixels: screen width times area width fraction, divided
            // by screen height times area height fraction. Example: on a 1080×1920 screen, an area
            // of 1.0×0.5 gives 1080/960 = 1.125, which is not wide, while 1.0×0.33 gives about
            // 1.70, which picks the landscape audio and section-link layouts.
            val layoutWidth = DisplayUtil.getScreenWidth() * itemViewFlags.area.getWidth(portrait) / (DisplayUtil.getScreenHeight() * itemViewFlags.area.getHeight(portrait))
            val layoutMoreWide = layoutWidth > 1.25
            // hidden items are shown as a muted item view
            if (isHidden) {
                viewHolder = FlaggedItemView(inflater.context, R.layout.flagged_item)
                val removedTextView = (viewHolder as FlaggedItemView).view.findViewById<View>(R.id.removed_text) as FLTextIntf
                removedTextView.setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
            } else if (item.isStoryBoard) {
                val item_view = StoryBoardItemView(inflater.context)
                item_view.sectionViewUsageTracker = usageTracker
                item_view.setViewFlags(itemViewFlags)
                item_view.storyBoardClickListener = onClickListener
                item_view.onHorizontalPageChange = onHorizontalPageChange
                viewHolder = item_view
            } else {
                val itemsInCurrentPageGroup = group?.items
                // If we have only one item in the group, and it's a round up, then we need a round up item type.
                if (FlipboardManager.instance.isPhone && group != null && itemsInCurrentPageGroup != null && itemsInCurrentPageGroup.size == 1 && !isNested && item.isRoundUp) {
                    val roundUpView = RoundUpView(inflater.context)
                    roundUpView.sectionViewUsageTracker = usageTracker
                    roundUpView.setTag(item)
                    val roundUpChild = createItemView(inflater, roundUpView, section, group, item, firstAndFranchised, itemViewFlags, false, false,
                            onClickListener, onHorizontalPageChange, true, usageTracker)
                    roundUpView.setChildView(roundUpChild)
                    val childView = roundUpChild.view
                    roundUpChild.bind(section, item)
                    childView.setOnClickListener(onClickListener)
                    childView.tag = item
                    viewHolder = roundUpView
                } else if (item.isStatus) {
                    val view = inflater.inflate(R.layout.item_status, contentView, false) as StatusItemView
                    viewHolder = view
                } else if (item.isVideo && item.customizerVideoUrl != null) {
                    var mraidVideo = StoryboardVideoItem(inflater.context)
                    viewHolder = mraidVideo
                } else if (item.isVideo && item.h264URL != null) {
                    var autoplayVideoView = AutoplayVideoView(inflater.context)
                    autoplayVideoView.sectionViewUsageTracker = usageTracker
                    autoplayVideoView.allowAutoPlay = allowAutoPlay
                    autoplayVideoView.setTag(item)
                    viewHolder = autoplayVideoView
                } else if (item.isImage || item.isVideo) {
                    if (FlipboardManager.instance.isTablet2) {
                        val img = inflater.inflate(R.layout.item_image_tablet, contentView, false) as ImageItemViewTablet
                        val attribution = img.findViewById<View>(R.id.attribution)
                        attribution.tag = item
                        viewHolder = img
                    } else {
                        val item_image_phone = inflater.inflate(R.layout.item_image_phone, contentView, false) as ImageItemViewPhone
                        item_image_phone.setInverted(itemViewFlags.inverted)
                        val isFullBleed = ImageItemViewPhone.isImageAspectMatch(item, itemViewFlags.area.getWidth(portrait), itemViewFlags.area.getHeight(portrait)) && fullBleedCapableImage
                        item_image_phone.setIsFullBleed(isFullBleed)

                        viewHolder = item_image_phone
                    }
                } else if (item.isPost || item.isPromotedAction) {
                    // On phones, the first item of a favorite cover page becomes a cover view with
                    // its own overflow menu.
                    if (FlipboardManager.instance.isPhone && firstAndFranchised) {
                        val postCoverView = PostCoverView(inflater.context)
                        postCoverView.allowAutoPlay = allowAutoPlay
                        postCoverView.overflowIconView.setOnClickListener {
                            showHomeMenu(postCoverView.getActivity(),
                                postCoverView.overflowIconView, section, UsageEvent.MethodEventData.overflow_menu)
                        }
                        viewHolder = postCoverView

                        viewHolder.view.tag = item
                    } else if (section.meta2.numbered) {
                        // post view with item number
                        val postItemEnumeratedView = inflater.inflate(R.layout.item_post_enumerated, contentView, false) as PostItemEnumeratedView
                        postItemEnumeratedView.setNumber(itemViewFlags.positionInSection)
                        viewHolder = postItemEnumeratedView

                        viewHolder.view.tag = item
                    } else {
                        // The item at section position 1 of a community feed never goes full
                        // bleed.
                        val excludeItem = section.isCommunityFeed && itemViewFlags.positionInSection == 1
                        val isFullBleed = fullBleedCapableImage && item.canShowFullBleedImage(itemViewFlags.area.getWidth(portrait), itemViewFlags.area.getHeight(portrait)) && !excludeItem
                        if (FlipboardManager.instance.isPhone) {
                            val postItemView = PostItemView(inflater.context)
                            postItemView.setAllowAutoPlay(allowAutoPlay)
                            val isTallAlbum = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                            // The phone post view may go full bleed only when its area starts at
                            // the top, spans the full width, is not excluded, and the page holds
                            // one item or at least three. Example: with two items on the page this
                            // is false.
                            postItemView.setCanFullBleed(itemViewFlags.area.getY(portrait) == 0f && itemViewFlags.area.getWidth(portrait) == 1f && !excludeItem && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3))
                            if (!isTallAlbum && isFullBleed) {
                                postItemView.setMustFullBleed(true)
                            }
                            postItemView.setIsGalleryPost(isTallAlbum)
                            viewHolder = postItemView
                        } else {
                            val postItemViewTablet = PostTabletItemView(inflater.context)
                            postItemViewTablet.mustFullBleed = isFullBleed
                            postItemViewTablet.isOneUp = itemViewFlags.itemsOnPage == 1
                            viewHolder = postItemViewTablet
                        }

                        viewHolder.view.tag = item
                    }
                } else if (item.isAlbum) {
                    if (item.items?.isNotEmpty() == true) {
                        val img = inflater.inflate(R.layout.item_album, contentView, false) as AlbumItemView
                        val attribution = img.findViewById<View>(R.id.attribution)
                        attribution.tag = item
                        viewHolder = img
                    }
                } else if (item.isAudio) {
                    // Areas wider than 1.25:1 use the landscape audio layout.
                    val view: AudioView = if (layoutMoreWide) {
                        inflater.inflate(R.layout.audio_item_land, contentView, false) as AudioView
                    } else {
                        inflater.inflate(R.layout.audio_item_core, contentView, false) as AudioView
                    }
                    view.setFlippingUI(fullBleedCapableImage)
                    view.tag = item
                    viewHolder = view
                } else if (item.isType("list")) {
                    val view = inflater.inflate(R.layout.item_list_tablet, contentView, false) as ListItemView
                    viewHolder = view
                } else if (item.isSection) {
                    val view: SectionLinkItemView = if (layoutMoreWide) {
                        inflater.inflate(R.layout.section_link_item_land, contentView, false) as SectionLinkItemView
                    } else {
                        inflater.inflate(R.layout.section_link_item_core, contentView, false) as SectionLinkItemView
                    }
                    view.setIsFullBleed(fullBleedCapableImage)
                    viewHolder = view
                    viewHolder.view.tag = item
                } else if (item.isSectionCover) {
                    val view = inflater.inflate(R.layout.section_cover, contentView, false) as SectionCover
                    viewHolder = view
                    viewHolder.view.tag = item
                } else if (item.isActivityItem) {
                    val item_activity = inflater.inflate(R.layout.item_activity, contentView, false) as ActivityItemView
                    // This write goes to the caller's flags object, so it also disables full bleed
                    // for the nested view built from refersTo, which must be non-null.
                    itemViewFlags.hasOpaqueHeader = true // activity items never fullBleed
                    val actionView = createItemView(inflater, item_activity, section, group, item.refersTo!!,
                            firstAndFranchised, itemViewFlags, false, false,
                            onClickListener, onHorizontalPageChange, true, usageTracker)

                    item_activity.setChildView(actionView)
                    viewHolder = item_activity

                    var headerView = viewHolder.view
                    headerView.tag = item.refersTo

                    val childView = actionView.view
                    childView.tag = item.refersTo
                } else if (item.isNativeAd) {
                    val config = ConfigAccessor.getConfig()
                    val shouldNothingInFBNativeAd = config.DisableFacebookAdImageTopLayout
                    // Without a Facebook native ad, or when config disables its image-top layout,
                    // a NativeAdItemView wraps a child built from refersTo, which must be
                    // non-null. The click listener and tags are set only when there is no Facebook
                    // ad.
                    val item_native_ad: SectionItem = if (item.facebookNativeAd == null || shouldNothingInFBNativeAd) {
                        (inflater.inflate(R.layout.item_native_ad, contentView, false) as NativeAdItemView).apply {
                            itemViewFlags.hasOpaqueHeader = true // native ad items never fullBleed
                            val adView = createItemView(inflater, this, section, group, item.refersTo!!, firstAndFranchised,
                                    itemViewFlags, allowAutoPlay, false,
                                    onClickListener, onHorizontalPageChange, true, usageTracker)
                            val childView = adView.view
                            if (item.facebookNativeAd == null) {
                                childView.setOnClickListener(onClickListener)
                                childView.tag = item.refersTo
                                tag = item.refersTo
                            }

                            setChildView(adView)
                        }
                    } else {
                        FacebookAdView(inflater.context)
                    }

                    viewHolder = item_native_ad

                } else if (item.isMraidAd) {
                    // The MRAID view is taken from the item's ad holder and reused rather than
                    // inflated, and it must exist. It is removed from any previous parent because
                    // a view can be attached to only one.
                    val mraidAdItemView = item.adHolder?.view!!
                    viewHolder = mraidAdItemView
                    (mraidAdItemView.view.parent as? ViewGroup)?.let {
                        it.removeView(mraidAdItemView.view)
                    }
                } else if (item.isRateMe) {
                    val item_rate_me = inflater.inflate(R.layout.item_rate_me, contentView, false) as RateMeItemView
                    viewHolder = item_rate_me
                } else if (item.isVideoAd) {
                    val item_video_ad = inflater.inflate(R.layout.item_video_ad, contentView, false) as VideoAdItemView
                    // When the ad shares the page with other items, blend is turned on.
                    if (itemViewFlags.itemsOnPage > 1) {
                        // other items share this page
                        item_video_ad.blend = true
                    }
                    viewHolder = item_video_ad
                } else if (item.type == "follow_discovery") {
                    val followDiscoveryListView = inflater.inflate(R.layout.item_follow_discovery_list, contentView, false) as FollowDiscoveryListView
                    followDiscoveryListView.sectionViewUsageTracker = usageTracker
                    viewHolder = followDiscoveryListView
                }

            }
            // Inverted pages get the white selector and others the grey one. The fallback below
            // keeps its own background.
            if (viewHolder != null) {
                if (itemViewFlags.inverted) {
                    viewHolder.view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    viewHolder.view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
            } else {
                viewHolder = FlaggedItemView(inflater.context, R.layout.flagged_item)
            }
            return viewHolder
        }
    }
}
