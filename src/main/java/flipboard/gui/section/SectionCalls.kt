package flipboard.gui.section

import android.content.Context
import flipboard.app.R
import flipboard.detail.DetailViewActivity
import flipboard.gui.comments.OverlappingFacePileView
import android.view.View
import flipboard.gui.NoContentView
import flipboard.gui.section.item.AutoplayVideoView
import flipboard.gui.section.item.PostCoverView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.StoryBoardItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.activities.FlipboardActivity2
import flipboard.gui.OptionsMenu
import flipboard.gui.board.addEditItemIfOwner
import flipboard.gui.board.addEditOrPersonalizeItem
import flipboard.toolbox.usage.UsageEvent
import android.support.v7.widget.PopupMenu
import flipboard.io.NetworkClient
import flipboard.service.FlapServiceClient
import flipboard.gui.FLSearchView
import rx.functions.Action1
import flipboard.util.ImageLoader
import flipboard.util.SocialActions
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.Vast
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.StringFormatter
import flipboard.util.Logger2
import rx.Observable

/*
 * The spellings this package's views use for members of FeedItem, Section, TocSection and Image,
 * each reading or writing the member those classes declare under another name.
 */

fun FeedItem.isActivityItem(): Boolean = isActivityItem
fun FeedItem.isAlbum(): Boolean = isAlbum
fun FeedItem.isAudio(): Boolean = isAudio
fun FeedItem.isGroup(): Boolean = isGroup
fun FeedItem.isImage(): Boolean = isImage
fun FeedItem.isMraidAd(): Boolean = isMraidAd
fun FeedItem.isNativeAd(): Boolean = isNativeAd
fun FeedItem.isPost(): Boolean = isPost
fun FeedItem.isPromotedAction(): Boolean = isPromotedAction
fun FeedItem.isRateMe(): Boolean = isRateMe
fun FeedItem.isRoundUp(): Boolean = isRoundUp
fun FeedItem.isSection(): Boolean = isSection
fun FeedItem.isSectionCover(): Boolean = isSectionCover
fun FeedItem.isStatus(): Boolean = isStatus
fun FeedItem.isStoryBoard(): Boolean = isStoryBoard
fun FeedItem.isVideo(): Boolean = isVideo
fun FeedItem.isVideoAd(): Boolean = isVideoAd

fun FeedItem.getAuthorUsername(): String? = authorUsername
fun FeedItem.getAuthorDisplayName(): String? = authorDisplayName
fun FeedItem.getAuthorSectionLink(): FeedSectionLink? = authorSectionLink
fun FeedItem.getAvailableImage(): Image? = availableImage
fun FeedItem.getFlintAd(): Ad? = flintAd
fun FeedItem.getImpressionValue(): String? = impressionValue
fun FeedItem.getId(): String? = id
fun FeedItem.setId(id: String?) { this.id = id }
/** The item's type, empty when the item has none. */
fun FeedItem.getType(): String = type ?: ""
fun FeedItem.setType(type: String?) { this.type = type }
fun FeedItem.getParentGroup(): FeedItem? = parentGroup
fun FeedItem.setParentGroup(parentGroup: FeedItem?) { this.parentGroup = parentGroup }
val FeedItem.captionItem: FeedItem? get() = getCaptionItem()
val FeedItem.vast: Vast? get() = VAST
val FeedItem.itemActivityId: String? get() = getItemActivityId()

val Image.smallestAvailableUrl: String? get() = getSmallestAvailableUrl()

fun TocSection.getFeedType(): String? = feedType

val Section.sectionInfo: TocSection get() = tocSection
fun Section.getMeta(): Section.Meta = meta
fun Section.hasItems(): Boolean = hasItems
fun Section.isMutable(): Boolean = isMutable
fun Section.isHidden(): Boolean = hidden
fun Section.getService(): String = serviceName
fun Section.isMagazine(): Boolean = isMagazineFeed
fun Section.isBoard(): Boolean = isBoardFeed
fun Section.isCommunityGroup(): Boolean = isCommunityFeed
fun Section.isProfile(): Boolean = isProfileFeed
@get:JvmName("isProfileFeedSection")
val Section.isProfile: Boolean get() = isProfileFeed
/** A profile the section list keeps hidden. */
fun Section.isProfileHidden(): Boolean = hidden
fun Section.isStoryboard(): Boolean = tocSection.feedType == "storyboard"
fun Section.isSearchFeed(): Boolean = tocSection.feedType == "search"
val Section.Companion.FEED_TYPE_TOPIC: String get() = topicFeedType

fun Section.Meta.getRootTopic(): String? = rootTopic
fun Section.Meta.getPartnerId(): String? = partnerId
fun Section.Meta.getAuthorUsername(): String? = authorUsername
fun Section.Meta.getProfileSectionLink(): FeedSectionLink? = profileSectionLink
fun Section.Meta.getLastShownFollowDiscoveryTimeMillis(): Long = lastShownFollowDiscoveryTimeMillis

val Section.SectionMessage.isEndMessage: Boolean get() = isEndMessage()

val DetailViewActivity.Companion.extraSectionIdKey: String get() = EXTRA_SECTION_ID
val DetailViewActivity.Companion.extraItemsKey: String get() = EXTRA_ITEMS
val DetailViewActivity.Companion.extraStartIndexKey: String get() = EXTRA_START_INDEX
fun <T> DetailViewActivity.Companion.toArrayList(list: List<T>): ArrayList<T> = list as? ArrayList ?: ArrayList(list)

fun OverlappingFacePileView.setAvatarSize(size: Int) { avatarSize = size }

val SectionPageGroup.adHolder: AdManager.AdHolder? get() = adInfo
val SectionPageGroup.ad: AdManager.AdHolder? get() = adInfo
/** The item the page was built around (its franchise), when it has one. */
val SectionPageGroup.pageItem: ItemState? get() = franchise

/** Whether the user may change the section: a section not marked read-only or not editable. */
fun Section.isMutable(user: UserSessionManager): Boolean = isMutable
val Section.isMagazineFeedForUi: Boolean get() = isMagazineFeed
fun Section.getMetric(type: String): Observable<Metric?> = loadMetric(type)

/** "1 follower" or "N followers", N being the display value of the followers metric. */
fun getFollowerCountString(context: Context, metric: Metric): String =
        if (metric.raw == 1) context.getString(R.string.follower_list_header_singular)
        else StringFormatter.format(context.getString(R.string.follower_list_header_plural_format), metric.value)

/** The log of the section pages: landings, ads placed, paginators destroyed. */
val sectionLogger: Logger2 = Logger2.getLogger("section")
/** The log of the section view's taps. */
val sectionViewLogger: Logger2 = Logger2.getLogger("section_view")
fun Logger2.log(message: String) = debug("%s", message)

/** The page templates a section's pages are laid out with, the default (one item) first. */
val FlipboardManager.pageTemplates: List<SectionPageTemplate>
    get() = listOf(PageTemplates.DEFAULT, PageTemplates.TABLET_LARGE, PageTemplates.TABLET_SMALL, PageTemplates.THREE_UP_COVER, PageTemplates.FOUR_UP_GRID)

/**
 * Whether the template may lay out a section's first page: the sections of the nytimes and ft
 * services (namespace) open on a page of several items, other sections on any template.
 */
fun SectionPageTemplate.isAllowedAsFirstPage(namespace: Boolean): Boolean = !namespace || numberOfItems > 1

val Section.sectionMeta: Section.Meta get() = meta
val SectionPageGroup.pageboxGroup: SidebarGroup? get() = pagebox
val Logger2.isEnabled: Boolean get() = enabled
fun FeedItem.getUserid(): String? = userid

fun FeedItem.setTitle(title: String?) { this.title = title }
fun SectionActionItem.action() = doAction()
fun NoContentView.setSection(section: Section) { this.section = section }
fun StoryBoardItemView.setStoryBoardClickListener(listener: View.OnClickListener) { storyBoardClickListener = listener }
fun AutoplayVideoView.setAllowAutoPlay(allowAutoPlay: Boolean) { this.allowAutoPlay = allowAutoPlay }
fun PostCoverView.setAllowAutoPlay(allowAutoPlay: Boolean) { this.allowAutoPlay = allowAutoPlay }
fun PostTabletItemView.setMustFullBleed(mustFullBleed: Boolean) { this.mustFullBleed = mustFullBleed }
fun VideoAdItemView.setBlend(blend: Boolean) { this.blend = blend }

/** The invites the section receives while it is shown. */
val Section.sectionChangedSubject get() = inviteEvents

fun PullToRefreshPage.setWillRefresh(willRefresh: Boolean) { this.willRefresh = willRefresh }
fun PullToRefreshPage.setStateOverFlipTextId(textId: Int) { stateOverFlipTextId = textId }
fun PullToRefreshPage.setStateNotOverFlipTextId(textId: Int) { stateNotOverFlipTextId = textId }

/** How far (of the whole over-flip, 0 to 1) a page must be over-flipped for its release to act. */
fun overFlipThreshold(): Float = 0.5f

fun addEditOrPersonalizeItem(menu: OptionsMenu, activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
        menu.addEditOrPersonalizeItem(activity, section, navMethod, navFrom, onSelect)
fun addEditItemIfOwner(menu: OptionsMenu, activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
        menu.addEditItemIfOwner(activity, section, navMethod, navFrom, onSelect)

/** The avatar from an image URL (an account's icon). */
fun SectionContentGuideHeaderView.applyAvatar(displayType: SectionContentGuideHeaderView.AvatarDisplayType, imageUrl: String?, title: CharSequence? = null) =
        applyAvatar(displayType, imageUrl?.let { Image(it) }, title)

/** Shows the rows among the items (rows are ListItems; anything else is left out). */
fun SectionAdapter.setItems(items: List<Any>) { this.items = items.filterIsInstance<ListItem>() }

/** The options menu's popup. */
val OptionsMenu.popupWindow: PopupMenu get() = menu

/** Whether the user may edit the section: its owner, or one of its contributors (editors). */
fun Section.canEdit(user: UserSessionManager): Boolean =
        isOwnedBy(user) || contributors?.any { it.userid != null && it.userid == user.userId } == true

/** Leaves out of the pages the items the user has muted. */
object MutedItemFilter {
    fun isFiltered(item: FeedItem): Boolean = Section.isMuted(item)
}
val FlipboardManager.itemFilter: MutedItemFilter get() = MutedItemFilter

/** The item's author joined with its source, as the section cover shows it. */
fun getAuthorWithSource(section: Section, item: FeedItem): String? = SectionCoverUtil.getAuthorWithSource(section, item)

fun FeedItem.getItems(): List<FeedItem>? = items
fun PostTabletItemView.setOneUp(oneUp: Boolean) { isOneUp = oneUp }

/** The section's content guide: its sidebar groups, loaded off the main thread. */
fun Section.getContentGuide(): Observable<List<SidebarGroup>> = loadSidebarGroups()
/** Runs the work on an I/O thread and delivers the results on the main thread. */
fun <T> Observable<T>.runInBackground(): Observable<T> = subscribeIo().observeMainThread()

/** The mobile data mode the user chose (NetworkClient.ONDEMAND_MODE and the others). */
val NetworkClient.mode: String? get() = mobileDataSetting

/** The client that makes the share links of sections. */
val FlipboardManager.shareService: FlapServiceClient get() = flapClient2
/** Emits the section id and the section's share link. */
fun FlapServiceClient.getShareUrls(activity: FlipboardActivity2, sectionId: String, title: String?, imageUrl: String?, promptUserToInvite: Boolean) =
        shortenSection2(activity, sectionId, title, imageUrl, promptUserToInvite)

/** Pages flipped since the last ad, as the item navigator needs them. */
fun AdManager.getAdState(): Int = pagesShown
fun AdManager.destroy() = discard()

/** The item density the section's pages are laid out with when it overrides the user's. */
fun Section.getItemDensityOverride(): String? = prominenceOverride

/** The avatar URL of a contributor: the smallest available size of its author image. */
fun contributorImageUrl(authorImage: Image?, service: String?): String? = authorImage?.getSmallestAvailableUrl()

/** Told of the section picked among the search results. */
var FLSearchView.onSectionSelected: Action1<Section>?
    get() = sectionListener
    set(value) { sectionListener = value }
/** Opens the search: the suggestions panel, with the focus in the query field. */
fun FLSearchView.openSearch() = onSearchClicked()

/** Asks before muting the item's source domain; see SocialActions.muteSourceDomain. */
fun SocialActions.showMuteDomainConfirmation(activity: FlipboardActivity2, feedItem: FeedItem, positiveListener: View.OnClickListener?, negativeListener: View.OnClickListener?) =
        muteSourceDomain(activity, feedItem, positiveListener, negativeListener)

/** A request with the loader's default options, which a new request already has. */
fun ImageLoader.Builder.withDefaults(): ImageLoader.Builder = this
