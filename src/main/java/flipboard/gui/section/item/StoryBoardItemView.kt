/*
 * Shows a storyboard FeedItem as a horizontal carousel in which each child item becomes one or
 * more pages and the companion ads of the item's flintAd are placed among them. bind() builds the
 * list of carousel entries, and the carousel then calls getView to build a view for each entry.
 * ViewPager callbacks then drive page activation, swipe usage events, ad impressions and the shift
 * and panning of the shared background image. setActive(true) and setActive(false) mark the start
 * and end of a viewing session, and the end logs time spent, counted displays and seen ads. bind
 * must run before any page callback, and storyBoardClickListener, the view flags and
 * onHorizontalPageChange must be set before pages are built or swiped.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import flipboard.app.flipping.FlipTransitions
import flipboard.app.R
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.ViewBindings
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.Ad
import flipboard.model.CompanionAds
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.cache.MeteredPage
import flipboard.toolbox.clamp
import flipboard.toolbox.isNonEmpty
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.bindToView
import flipboard.util.getActivity

import java.util.concurrent.atomic.AtomicInteger

/**
 * Displays the pages of a storyboard FeedItem, together with its companion ads, in a carousel.
 */
class StoryBoardItemView : FrameLayout, ViewPager.OnPageChangeListener, CarouselView.ItemViewFactory<StoryBoardItemView.StoryBoardCarouselItem>, SectionItem, MeteredPage {
    /**
     * Used by hidden-item pages and regular item pages built in getView, so it must be assigned
     * before the carousel asks for those views.
     */
    lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var section: Section
    var feedItem: FeedItem? = null
    private lateinit var carouselItems: List<StoryBoardCarouselItem>
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    /**
     * Called from onPageSelected only when the selection moves to a page of a different feed item,
     * so it must be assigned before the first such swipe.
     */
    lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Never reassigned, so it stays 0. It is the page index of every single-page item, of every
     * ad, and of the first page of a multi-page item, and trackPageView counts only pages with
     * this index.
     */
    private var startPageIndex: Int = 0
    /**
     * Holds the previous positionOffsetPixels from onPageScrolled rather than a page index, so the
     * next callback can pan by the pixel difference.
     */
    private var lastPageIndex: Int = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private var viewSubscription: Subscription? = null
    /**
     * Set to -1 whenever no session is running, and setActive(false) logs the viewed metric only
     * when it is above 0.
     */
    private var viewStartTime: Long = -1

    /**
     * Carousel positions of the first and last pages of a multi-page item, and -1 while bind has
     * found none. When there are several such items, the last one processed sets both values.
     */
    private var firstPanningPage = -1
    private var lastPanningPage = -1
    /**
     * Stays -1 until the first onPageSelected, and until then onPageSelected and setActive skip
     * their work.
     */
    private var currentPage = -1

    private val carouselView: CarouselView by ViewBindings.bindView(this, R.id.carousel_view)
    private val panningBackgroundImageView: PanningImageView by ViewBindings.bindView(this, R.id.panning_background_image)
    override fun getView(): StoryBoardItemView = this

    /**
     * Counts seen-ad events that match this item's flintAd during the current session, and it is
     * reset on each activation.
     */
    private val viewedCount: AtomicInteger = AtomicInteger(0)
    /**
     * Distinct items whose display impression was logged this session, and its size is passed to
     * logMetric.
     */
    private var trackedItems: MutableList<FeedItem> = ArrayList()
    /**
     * Impression values already reported since the last activation, so each ad is reported only
     * once per session.
     */
    private var trackedImpressions: MutableList<String> = ArrayList()

    /**
     * Stores the carousel view's items as `ad` or `feedItem` of **each** page.
     */
    class StoryBoardCarouselItem {
        // Exactly one of ad and feedItem is non-null, depending on the constructor used, and
        // getView picks the ad layout when feedItem is null.
        val ad: Ad?
        val feedItem: FeedItem?
        var pageIndex = -1

        constructor(ad: Ad, pageIndex: Int) {
            this.feedItem = null
            this.ad = ad
            this.pageIndex = pageIndex
        }

        constructor(feedItem: FeedItem, pageIndex: Int) {
            this.feedItem = feedItem
            this.ad = null
            this.pageIndex = pageIndex
        }
    }

    /**
     * Inflates item_storyboard into this view, and carouselView and panningBackgroundImageView are
     * bound from that layout.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard, this)
    }

    override fun getItem(): FeedItem? = feedItem

    /**
     * Every page reports the same type, and getView ignores convertView and builds a new view each
     * time.
     */
    override fun getItemViewType(item: StoryBoardCarouselItem) = 0

    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    /**
     * Chooses one of five layouts: a placeholder for hidden items, a PanningStoryPage for
     * multi-page items or for images with overlay customizations, a standard section item view for
     * the rest, and an AdItemView when the entry has no feed item.
     */
    override fun getView(storyBoardCarouselItem: StoryBoardCarouselItem, convertView: View?, parent: ViewGroup): View {
        val feedItem = storyBoardCarouselItem.feedItem
        val pageIndex = storyBoardCarouselItem.pageIndex
        val ad = storyBoardCarouselItem.ad
        var view: View
        if (feedItem != null) {
            if (FlipboardManager.instance.user.isHidden(feedItem)) {
                val flaggedItemViewHolder = FlaggedItemView(context, R.layout.flagged_item)
                (flaggedItemViewHolder.view.findViewById<View>(R.id.removed_text) as FLTextIntf)
                        .setText(resources.getString(R.string.story_hidden_label_title))
                view = flaggedItemViewHolder.view
                view.setOnClickListener(storyBoardClickListener)
            } else if (feedItem.isMultiPage) {
                if (pageIndex == 0) {
                    // Only the page with index 0 of a multi-page item sets the shared background
                    // image, so later pages of the same span do not reload it.
                    panningBackgroundImageView.setImage(feedItem.image)
                }
                val panningStoryPage = PanningStoryPage(context)
                // The header height is reserved at the top and the rest of the parent's height
                // goes below it. For example, a parent of 1000 px with a 150 px header gives 150
                // and 850.
                panningStoryPage.setHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                panningStoryPage.setIndex(pageIndex)
                panningStoryPage.bind(section, feedItem)
                view = panningStoryPage
            } else if (feedItem.isImage && feedItem.overlayCustomizations.isNonEmpty()) {
                val panningStoryPage = PanningStoryPage(context)
                panningStoryPage.setHeights(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                panningStoryPage.setIndex(pageIndex)
                panningStoryPage.bind(section, feedItem)
                view = panningStoryPage
            } else {
                val wasInverted = storyBoardViewFlags.inverted
                if (feedItem.isVideo) {
                    // Video pages are created with inverted view flags; the previous value is
                    // restored once the page is created and bound.
                    storyBoardViewFlags.inverted = true
                }
                val storyBoardView = SectionViewAdapter.createItemView(LayoutInflater.from(context), parent, section, null, feedItem, false, storyBoardViewFlags, true, false, storyBoardClickListener, { }, false, sectionViewUsageTracker)
                storyBoardView.bind(section, feedItem)
                // storyBoardViewFlags is shared by every page, so it must be restored here or all
                // later non-video pages would be built inverted.
                storyBoardViewFlags.inverted = wasInverted
                storyBoardView.view.setOnClickListener(storyBoardClickListener)
                // Action 0 flips the item, passing the title of its author or topic section link.
                storyBoardView.setActionClickListener(0, SectionLinkClickListener(feedItem, storyBoardView))
                storyBoardView.setTopOffset(carouselView.headerHeight)
                if (feedItem.isVideo) {
                    storyBoardView.view.setBackgroundColor(Color.BLACK)
                }
                view = storyBoardView.view
            }
        } else {
            val adItemView = View.inflate(context, R.layout.item_ad, null) as AdItemView
            // The asset is chosen for this view's current width and height.
            val bestAsset = ad?.getBestAssetToDisplay(width, height, false)
            adItemView.bindAd(section, AdManager.AdHolder(ad, bestAsset))
            adItemView.bind(section, ad?.item)
            view = adItemView
        }
        return view
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        val items = ArrayList<StoryBoardCarouselItem>()
        // Hidden children are filtered out only when there is no flintAd, and the filtered list
        // replaces item.items on the FeedItem itself.
        if (item.flintAd == null) {
            var visibleItems: List<FeedItem> = item.items?.filter { !FlipboardManager.instance.user.isHidden(it) } ?: emptyList()
            if (visibleItems.isEmpty()) {
                // Keep at least one page even when every item is hidden
                visibleItems = listOf(item.items?.firstOrNull() ?: FeedItem("status"))
            }
            item.items = visibleItems
        }
        // Each child gets this storyboard as its parentGroup. A child with multiPageSpan n adds n
        // entries with page indexes 0 to n-1. For example, A (span 0) followed by B (span 3) gives
        // entries A/0, B/0, B/1, B/2, with firstPanningPage 1 and lastPanningPage 3.
        item.items?.forEach { pageItem ->
            pageItem.parentGroup = feedItem
            if (pageItem.multiPageSpan > 0) {
                var pageIndex = startPageIndex
                repeat(pageItem.multiPageSpan) {
                    if (pageIndex == startPageIndex) {
                        firstPanningPage = items.size
                    }
                    lastPanningPage = items.size
                    items.add(StoryBoardCarouselItem(pageItem, pageIndex))
                    pageIndex++
                }
            } else {
                items.add(StoryBoardCarouselItem(pageItem, startPageIndex))
            }
        }
        // A companion ad with index k is inserted before the first entry of child k, and
        // INDEX_LAST_CAROUSEL_ITEM appends it at the end. Each insertion shifts later entries, so
        // with A, B0, B1, B2, an ad at index 1 lands at position 1.
        item.flintAd?.companion_ads?.forEach { ads ->
            if ((ads.index >= 0 || ads.index == CompanionAds.INDEX_LAST_CAROUSEL_ITEM) && ads.companion_ad != null) {
                // A companion ad goes before the pages of the item at its index, or after all pages
                items.add(if (ads.index >= 0) countItemsBefore(ads.index, items) else items.size,
                        StoryBoardCarouselItem(ads.companion_ad, startPageIndex))
            }
        }
        carouselItems = items
        carouselView.setItems(carouselItems)
        // The chevron hint appears only with more than one page, unless the last child's
        // customizations disable it.
        val customizations = item.items?.lastOrNull()?.customizer?.customizations
        val arrowHintDisabled = customizations != null && customizations.storyboardArrowHintDisabled
        if (carouselItems.size > 1 && !arrowHintDisabled) {
            carouselView.addChevron()
        }
        carouselView.bindHeader(section, item)
        // Ad storyboards show their header without a background.
        if (item.flintAd != null) {
            carouselView.removeHeaderBackground()
        }
    }

    /**
     * Takes no top offset and reports false.
     */
    override fun setTopOffset(topOffset: Int) = false

    override fun isTransient() = false

    override fun setActionClickListener(itemIndex: Int, onClickListener: View.OnClickListener) {}

    /**
     * When the selection moves to a page of a different feed item, the new CarouselPage is
     * activated and the old one deactivated, a page view and a swipe event are logged, and
     * onHorizontalPageChange runs. Moving within one item only toggles PanningStoryPage activity.
     * Ad entries all have a null feedItem, so moving between two adjacent ads takes the second
     * branch.
     */
    override fun onPageSelected(position: Int) {
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val prevPage = carouselView.getItemView(currentPage)
            val page = carouselView.getItemView(position)
            if (position != currentPage
                    && carouselItems[currentPage].feedItem !== carouselItems[position].feedItem) {
                if (page is CarouselPage) {
                    page.setCarouselPageActive(true)
                }
                if (prevPage is CarouselPage) {
                    prevPage.setCarouselPageActive(false)
                }
                trackPageView(position)
                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                event.set(UsageEvent.CommonEventData.nav_from, feedItem?.getAdditionalUsage()?.get("franchise_source"))
                // number_items counts carousel entries, which include ads and every page of a
                // multi-page span, not children.
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)
                event.submit()
                onHorizontalPageChange()
            } else if (position != currentPage) {
                if (prevPage is PanningStoryPage) {
                    prevPage.setCarouselPageActive(false)
                }
                if (page is PanningStoryPage) {
                    page.setCarouselPageActive(true)
                }
            }
            // Runs on every selection, and trackImpression itself skips ads already reported this
            // session.
            trackImpression(position)
        }
        currentPage = position
    }

    /**
     * scrolledIndex is the page position plus the swipe fraction. Before the panning range the
     * background shifts right by up to one width, and after the range it shifts left. For example,
     * with firstPanningPage 2 and scrolledIndex 1.4, the shift is 0.6 × width. With no multi-page
     * item both bounds are -1, so any index gives a scale of -1 and the image sits one width to
     * the left.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val offset = positionOffsetPixels - lastPageIndex
        val scrolledIndex = position.toFloat() + positionOffset
        var translationScale = 0f
        if (scrolledIndex < firstPanningPage) {
            translationScale = clamp(firstPanningPage - scrolledIndex, 0f, 1f)
        } else if (scrolledIndex > lastPanningPage) {
            translationScale = clamp(lastPanningPage - scrolledIndex, -1f, 0f)
        }
        panningBackgroundImageView.stopPan()
        panningBackgroundImageView.translationX = translationScale * measuredWidth.toFloat()
        // Inside the range, a settled pager (0 px offset) restarts automatic panning, and while
        // dragging the image follows the finger. For example, moving from 100 to 130 px gives
        // panBy(30).
        if (translationScale == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPan()
            } else {
                panningBackgroundImageView.stopPan()
                panningBackgroundImageView.panBy(offset)
            }
        }
        lastPageIndex = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Looks up child index in the possibly filtered feedItem.items and counts the entries before
     * the first entry whose feedItem equals it. When there is no match, the result is items.size,
     * which appends the ad.
     */
    private fun countItemsBefore(index: Int, items: List<StoryBoardCarouselItem>): Int {
        val originalItem = feedItem?.items?.get(index)

        val itemsBefore = ArrayList<StoryBoardCarouselItem>()
        for (carouselItem in items) {
            if (carouselItem.feedItem == originalItem) {
                break
            }
            itemsBefore.add(carouselItem)
        }

        return itemsBefore.size
    }

    /**
     * Does nothing until a page has been selected, and returns the requested state unchanged.
     * Activation starts the timer, logs the current page view, restarts panning and ad counting,
     * and clears reported impressions. Deactivation needs a non-null feedItem.
     */
    override fun setActive(active: Boolean): Boolean {
        if (currentPage >= 0) {
            val page: View? = carouselView.getItemView(currentPage)
            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                trackPageView(currentPage)
                if (page is PanningStoryPage) {
                    panningBackgroundImageView.startPan()
                }
                if (page is CarouselPage) {
                    page.setCarouselPageActive(true)
                }
                viewedCount.set(0)
                // Compares by identity, so only events for this exact flintAd instance are
                // counted.
                viewSubscription = AdManager.seenAds.events().doOnNext { ad -> if (ad === feedItem?.flintAd) viewedCount.incrementAndGet() }.subscribe()
                trackedImpressions.clear()
                trackImpression(currentPage)
            } else if (feedItem != null) {
                if (feedItem?.metricValues?.viewed != null && viewStartTime > 0) {
                    val viewed = viewedCount.get()
                    // Passes the duration in milliseconds, for example 13500 − 10000 = 3500, the
                    // number of distinct displayed items, and the seen-ad count, or null when it
                    // is zero.
                    AdManager.logMetric(feedItem?.metricValues?.viewed, SystemClock.elapsedRealtime() - viewStartTime, trackedItems.size, if (viewed != 0) viewed else null)
                }
                viewStartTime = -1
                if (page is PanningStoryPage) {
                    panningBackgroundImageView.stopPan()
                }
                if (page is CarouselPage) {
                    page.setCarouselPageActive(false)
                }
                viewSubscription?.unsubscribe()
                viewSubscription = null
                trackedItems.clear()
            }
        }

        return active
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Stops the background pan as soon as a page flip starts.
        FlipTransitions.events()
                .filter { it.type == FlipTransitions.EventType.FLIP_STARTED }
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext { panningBackgroundImageView.stopPan() }.bindToView(this).subscribe()
        // Rebuilds the carousel pages on user item events, so getView checks again whether each
        // item is hidden.
        FlipboardManager.instance.user.itemEvents.events()
                .bindToView(this)
                .subscribe { carouselView.refreshAdapter() }
    }

    /**
     * Uses the author section link first and falls back to the topic link. The title is null when
     * the item has neither.
     */
    private inner class SectionLinkClickListener(private val item: FeedItem, private val storyBoardView: SectionItem) : View.OnClickListener {
        override fun onClick(v: View) {
            var sectionLink = item.authorSectionLink
            if (sectionLink == null) {
                sectionLink = item.topicSectionLink
            }
            SocialActions.flipItem(this@StoryBoardItemView.getActivity(), storyBoardView.view, section, item, "layout", sectionLink?.title)
        }
    }

    /**
     * Only the first page of an item (index startPageIndex) counts, so panning through later pages
     * of a multi-page span does not log the item again. Albums log a display for each child, not
     * for the album itself.
     */
    private fun trackPageView(pageIndex: Int) {
        val index = carouselItems[pageIndex].pageIndex
        val feedItem = carouselItems[pageIndex].feedItem
        if (feedItem != null && index == startPageIndex) {
            sectionViewUsageTracker?.trackItemViewed(section, feedItem)
            if (feedItem.isAlbum) {
                val albumItems = feedItem.items
                if (albumItems != null) {
                    for (item in albumItems) {
                        trackDisplay(item)
                    }
                }
            } else {
                trackDisplay(feedItem)
            }
        }
    }

    /**
     * Logs the display impression on every call, but trackedItems holds each item only once, so
     * the count sent to logMetric counts distinct items.
     */
    private fun trackDisplay(feedItem: FeedItem) {
        val metricValues = feedItem.metricValues
        if (metricValues != null) {
            val display = metricValues.display
            if (display != null) {
                AdManager.logImpression(display, null, false, false)
                if (!trackedItems.contains(feedItem)) {
                    trackedItems.add(feedItem)
                }
            }
        }
    }

    /**
     * Ads only. The impression report and the see_ad analytics event fire once per impressionValue
     * until the next setActive(true) clears trackedImpressions.
     */
    private fun trackImpression(pageIndex: Int) {
        val ad = carouselItems[pageIndex].ad
        if (ad != null && ad.impressionValue != null) {
            if (!trackedImpressions.contains(ad.impressionValue)) {
                AdManager.reportAdEvent(ad.impressionValue, AdManager.AdEventType.IMPRESSION, ad.impression_tracking_urls)
                trackedImpressions.add(ad.impressionValue)
                val logger = FlipboardManager.instance.analytics
                val params = Bundle()
                params.putString("content_type", ad.ad_type)
                logger.logEvent("see_ad", params)
            }
        }
    }
}
