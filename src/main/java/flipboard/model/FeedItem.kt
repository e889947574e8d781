/*
 * Holds one feed entry as deserialized by Gson, plus getters that derive display values by falling
 * back across related items. Many answers come from another object: primaryItem is picked from
 * referredByItems, findOriginal follows the original and originalFlip links, getAdditionalUsage
 * climbs parentGroup, and coverImage reads section. Images are chosen through availableImage,
 * which getCroppableImages, getBestUrl, imageCount and the full-bleed check all build on.
 * Commentary state is created lazily and changed by isLiked, setActivity, setNewCommentary and
 * setShared. Each of those posts notifyCommentaryChanged to the UI thread, which reaches observers
 * held weakly after registration through addObserver.
 */
package flipboard.model

import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.gson.annotations.SerializedName
import flipboard.activities.SettingsFragment
import flipboard.base.BaseModel
import flipboard.metrics.MetricsHelper
import flipboard.model.ads.AdSize
import flipboard.model.utils.ConversionHelper
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemPreloader
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.LazyProperty
import flipboard.toolbox.containsText
import java.io.File
import java.lang.ref.WeakReference

/**
 * Equality and hashing use only id and the hashCode field, so items that differ in any other field
 * still match in sets and maps.
 */
class FeedItem : BaseModel, Cloneable {
    var id: String? = null
    var EOS: Boolean = false
    var article: FeedArticle? = null

    var reason: Note? = null

    var type: String? = null
    var subtype: String? = null
    var sectionID: String? = null
    var userid: String? = null
    var service: String? = null
    var authorUsername: String? = null
    /**
     * Reading returns hostDisplayName first, then the stored value, then authorUsername, so a
     * non-null host name hides whatever is assigned here.
     */
    var authorDisplayName: String? = null
        get() = hostDisplayName ?: field ?: authorUsername
    var sectionLinks: List<FeedSectionLink>? = null
    var items: List<FeedItem>? = null
    var image: Image? = null
    var originalFlip: FeedItem? = null
    var title: String? = null
    var hashCode: Long = 0
    var text: String? = null
    var description: String? = null
    var excerptText: String? = null
    var fullText: String? = null
    /**
     * Derived from excerptText on the first read that finds no cached value. HTML is stripped,
     * newlines and tabs in the leading characters become spaces, the result is cached, and
     * excerptText is cleared. Synchronized so two readers cannot both convert. If excerptText is
     * already null and nothing is cached, null is returned.
     */
    var strippedExcerptText: String? = null
        @Synchronized
        get() {
            if (field == null) {
                excerptText?.let { excerptText ->
                    strippedExcerptText = stripInitialIndentsAndNewlines(HttpUtil.stripHTML(excerptText))
                    // Clearing the source marks the conversion as done, so later reads only return
                    // the cached field.
                    this.excerptText = null
                    return strippedExcerptText
                }
            }
            return field
        }
    /**
     * Computed once on first access and not serialized. It yields the title with every occurrence
     * of the character literal below removed, or null when title is null. Later changes to title
     * are not reflected.
     */
    @delegate:Transient
    val strippedTitle: String? by lazy {
        val find = '￼'.toString()
        if (title?.indexOf(find) != null) {
            title?.replace(find, "")
        } else {
            title
        }
    }
    var language: String? = null
    var refersTo: FeedItem? = null
    var dateCreated: Long = 0
    /**
     * Transient, so Gson neither reads nor writes it and a deserialized item starts at 0.
     */
    @Transient
    var activityExpires: Long = 0
    var remoteid: String? = null
    @JvmField var sourceURL: String? = null
    private var original: FeedItem? = null
    var feedTitle: String? = null
    var feedType: String? = null
    var flipboardSocialId: String? = null
        private set
    var preselected = false
    var videoClipURL: String? = null
    var videoSiteURL: String? = null
    var videoEmbedHTML: String? = null
    /**
     * When no key was set, id is returned, so a non-null id always gives a key.
     */
    var nextPageKey: String? = null
        get() {
            if (field == null) {
                return id
            }
            return field
        }
    var pageKey: String? = null
    var publisher: String? = null
    var grouped = false
    var height = 0
    var width = 0
    var prominence = 0.5f
    var albumArtImage: Image? = null
    private var additionalUsage: Map<String, Any>? = null
    var impressionValue: String? = null
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var sidebarType: String? = null
    var rssText: String? = null
    var rssBaseURL: String? = null
    var rssCustomClasses: String? = null
    var noItemsText: String? = null
    var noItemStatus = -1
    var script: String? = null
        private set
    var urls: List<String>? = null
    var urlsToPrepareForMinimalOffline: List<String>? = null
    var endOfArticleHTML: String? = null
    var audioURL: String? = null
    var h264URL: String? = null
    var imageURL: String? = null
    /**
     * Reading walks a fallback chain and the first non-null wins: the stored value, the section's
     * tile image, this item's tileImage, the section's image, then availableImage.
     */
    var coverImage: Image? = null
        get() = field ?: section?.tileImage ?: tileImage ?: section?.image ?: availableImage
    var tileImage: Image? = null
    var duration = 0f
    var contentImage: Image? = null
        private set
    var contentTitle: String? = null
        private set
    var inlineImage: Image? = null
    var posterImage: Image? = null
        private set
    var inlineItems: List<FeedItem>? = null
    var artist: String? = null
    var postedBy: String? = null
    var caption: String? = null
    var totalCount = 0
    var videoInfo: Ad.VideoInfo? = null
    var VAST: Vast? = null
    /**
     * Runtime ad handles are transient, so they are null on freshly deserialized items; flintAd
     * reads through adHolder.
     */
    @Transient
    var adHolder: AdManager.AdHolder? = null
    @Transient
    var facebookNativeAd: NativeAd? = null
    var size: AdSize? = null
        private set
    /*
     * Url to start with AMP
     */
    var sourceAMPURL: String? = null
    var sourceMagazineURL: String? = null
    var magazineVisibility: String? = null
    var visibilityDisplayName: String? = null
    var actionURL: String? = null
        private set
    var action: String? = null
    var actionTitle: String? = null
    /**
     * Falls back to actionTitle when no explicit text was set.
     */
    var callToActionText: String? = null
        get() = field ?: actionTitle
    /*
     * The domain name of the article
     */
    var sourceDomain: String? = null
    var metricValues: AdMetricValues? = null
    var invite: Invite? = null
    var cta_text: String? = null
        private set
    var user: UserServices? = null
    var success: Boolean = false
    var sponsored: Boolean = false
    var pinnedNotification: Boolean = false
    var isRead = false
    var canRead = false
    var meteringEnabled: Boolean = false
    var partnerID: String? = null
    var notificationType: String? = null

    var contentService: String? = null
    var contentQuality: String? = null
        private set

    var hostDisplayName: String? = null

    /**
     * Bound to the JSON key "private" through SerializedName.
     */
    @SerializedName("private")
    var _private: Boolean = false
    @Transient
    var hideAvatar: Boolean = false
    @Transient
    var hideCaptionInAttribution: Boolean = false
    var hideOnCover: Boolean = false
    var hideCaretIcon: Boolean = false
    var hideTimelineDate: Boolean = false
    var similarItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    var groups: List<SidebarGroup>? = null
    var groupType: String? = null
    var groupId: String? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var customizer: FeedItemCustomizer? = null
    var neverLoadMore: Boolean = false
    /**
     * Transient link to the enclosing group, used by getAdditionalUsage to climb upward; it is
     * null after deserialization until set again.
     */
    @Transient
    var parentGroup: FeedItem? = null
    var magazineTarget: String? = null
    // a feed's end object carries these of its section's metadata, for a community group
    var joinTarget: String? = null
    var isMember: Boolean? = null
    var authorDescription: String? = null
    var hideContributors: Boolean = false
    var license: String? = null
    var imageAttribution: String? = null
    var itemPrice: String? = null
    var canAutoplay = true
    var mainItem: FeedItem? = null
    var wantsFullPage: Boolean = false
    var textColor: String? = null
    var backgroundColor: String? = null
    var profileSectionLink: FeedSectionLink? = null
    var subtitle: String? = null
    var subhead: String? = null
    var canSaveImage = true
    var isRetweetText: Boolean = false
        private set
    var referredByItems: List<FeedItem>? = null
    var time: Long = 0

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    constructor() : super() {}

    constructor(type: String) : super() {
        this.type = type
    }

    /**
     * Builds an author-style item from a section link. Identity fields are copied, and authorImage
     * wraps the link's imageURL with all other Image arguments null. The title is stored as
     * authorDisplayName, and its getter returns it because hostDisplayName stays null here.
     */
    constructor(link: FeedSectionLink) : super() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(link.imageURL, null, null, null, null, null)
    }

    /**
     * Reading gives false when the user has no account for socialServiceName(), otherwise whether
     * the commentary holds a like by that account. Writing does nothing without an account or when
     * the state already matches. Otherwise the list and counts are edited on the calling thread,
     * and observers are notified later on the UI thread.
     */
    var isLiked: Boolean
        get() {
            var isLiked = false
            FlipboardManager.instance.user.getAccountForService(socialServiceName())?.let {
                isLiked = MetricsHelper.isLikedBy(commentary, it)
            }
            return isLiked
        }

        set(liked) {
            var shouldNotify = false
            val account = FlipboardManager.instance.user.getAccountForService(socialServiceName()) ?: return

            val commentary = commentary
            if (liked != MetricsHelper.isLikedBy(commentary, account)) {
                if (!liked) {
                    var needRemove = false
                    // Only the first matching like is removed. The loop breaks with the iterator
                    // still on that entry, so it.remove() deletes exactly it.
                    val it = commentary.commentary.iterator()
                    while (it.hasNext()) {
                        val item = it.next()
                        if (item.type == "like" && account.hasService(item.service, item.userid)) {
                            needRemove = true
                            break
                        }
                    }
                    if (needRemove) {
                        it.remove()
                        // The item count and the optional global count move together, e.g. 5 and
                        // 12 become 4 and 11.
                        commentary.likeCount--
                        if (commentary.global != null) {
                            commentary.global.likeCount--
                        }
                    }
                } else {
                    val commentaryItem = ConversionHelper.accountToCommentary("like", null, account)
                    // New likes go to the front, e.g. [share] becomes [like, share] and likeCount
                    // 3 becomes 4.
                    commentary.commentary.add(0, commentaryItem)
                    commentary.likeCount++
                    if (commentary.global != null) {
                        commentary.global.likeCount++
                    }
                }
                shouldNotify = true
            }
            if (shouldNotify) {
                FlipboardManager.instance.runOnUiThread {
                    notifyCommentaryChanged()
                }
            }
        }
    /*
     * The section that this item came from.
     */
    var section: FeedSection? = null
        private set

    var authorImage: Image? = null

    fun setSourceURL(sourceURL: String?) {
        this.sourceURL = sourceURL
    }

    /**
     * Walks from this item through primaryItem until a sourceURL is found. Example: with no own
     * URL and referredByItems [comment, status S], it returns S's URL, or continues to S's primary
     * item. The loop stops at an item with no non-comment referrer, since its primaryItem is
     * itself.
     */
    fun getSourceURL(): String? {
        var item: FeedItem? = this
        while (item != null) {
            val sourceUrl = item.sourceURL
            if (sourceUrl != null) {
                return sourceUrl
            }

            if (item.primaryItem === item) {
                break // avoid infinite loop
            } else {
                item = item.primaryItem
            }
        }
        return null
    }

    fun setAdditionalUsage(additionalUsage: Map<String, Any>?) {
        this.additionalUsage = additionalUsage
    }

    // Falls back to the usage data of the enclosing groups
    fun getAdditionalUsage(): Map<String, Any>? {
        var item: FeedItem? = this
        while (item != null) {
            val usage = item.additionalUsage
            if (usage != null) {
                return usage
            }
            item = item.parentGroup
        }
        // Reached only when no item in the parentGroup chain carries usage data.
        return null
    }

    /**
     * Recursively follows original first, then originalFlip, and returns the deepest item reached.
     * An item with neither link returns itself.
     */
    fun findOriginal(): FeedItem {
        return original?.findOriginal() ?: originalFlip?.findOriginal() ?: this
    }

    fun getArticleUrl(): String? = article?.url

    val flipboardSocialActivityId: String? get() {
        // Items whose service is exactly "flipboard" report their own id; all others report
        // flipboardSocialId, which may be null.
        return if (service == "flipboard") id else flipboardSocialId
    }

    val flintAd: Ad?
        get() = adHolder?.ad

    fun canShowOnCover(): Boolean {
        // Elvis binds tighter than ||, so a missing image counts as false, and any one eligible
        // image among the three is enough.
        return inlineImage?.canShowOnCover() ?: false || albumArtImage?.canShowOnCover() ?: false || image?.canShowOnCover() ?: false
    }

    /**
     * Candidates are this item followed by its inline image items. Each contributes its
     * availableImage if it has one, no-crop images are dropped, and the first maxImages remain.
     * Example: a croppable own image plus inline images [no-crop, A, B] with maxImages 2 gives
     * [own, A].
     */
    fun getCroppableImages(maxImages: Int): List<Image> {
        val items: List<FeedItem> = listOf(this) + (this.inlineItems?.filter { item ->
            item.isImage
        } ?: listOf<FeedItem>())
        val images = items.mapNotNull { feedItem ->
            feedItem.availableImage
        }

        return images.filter { image ->
            !image.noCrop()
        }.take(maxImages)
    }


    /**
     * A null URL returns null at once. Otherwise this item is checked first, then inline items in
     * order, each needing the audio type and an exact URL match.
     */
    fun getAudioItem(audioURL: String?): FeedItem? {
        if (audioURL == null) {
            return null
        }
        if (isAudio && audioURL == this.audioURL) {
            return this
        }
        inlineItems?.forEach { item ->
            if (item.isAudio && audioURL == item.audioURL) {
                return item
            }
        }
        return null
    }


    /**
     * Returns null without an available image, and the best-fit URL when there is no largeURL.
     * largeURL itself is returned only when the animate_gifs preference is on and a cached file
     * for largeURL exists whose path contains "gif". That preference defaults to
     * SettingsFragment.highMemoryDevice.
     */
    fun getBestUrl(constrainWidth: Int, constrainHeight: Int): String? {
        val image: Image? = this.availableImage
        if (image == null) {
            return null
        }
        val largeURL = image.largeURL
        if (largeURL == null) {
            return image.getBestFitUrl(constrainWidth, constrainHeight)
        }
        // If the user has enabled animated gifs, let's try to see if the gif is cached.
        var downloadedFile: String? = null
        if (FlipboardManager.instance.preferences.getBoolean("animate_gifs", SettingsFragment.highMemoryDevice)) {
            downloadedFile = HttpUtil.cachedFile(null as File?, HttpUtil.fileNameFor(largeURL))
        }
        // Nope, it wasn't a gif.
        if (downloadedFile == null || !downloadedFile.contains("gif")) {
            return image.getBestFitUrl(constrainWidth, constrainHeight)
        }
        // Yup, it was a gif file, let's return it.
        return largeURL
    }


    var nsfw = 0

    var canLike = true
    var canUnlike = true
    /**
     * Needs both the service capability and this item's own flag. canUnlike builds on this, so an
     * item that cannot be liked can never be unliked.
     */
    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    fun canUnlike(service: ConfigService): Boolean {
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    var canReply = true

    var canShare = true
    var canShareLink = true
    /**
     * Besides both canShare flags, the service must offer at least one share button title key.
     */
    fun canShare(service: ConfigService): Boolean {
        return canShare && service.canShare &&
                (service.primaryShareButtonTitleKey != null ||
                        service.secondaryShareButtonTitleKey != null)
    }

    /**
     * Returns the first link whose isType matches, or null when sectionLinks is null or nothing
     * matches.
     */
    fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        return sectionLinks?.find { link ->
            link.isType(sectionLinkType)
        }
    }

    var canUnread = true

    class Note : BaseModel() {
        var sectionLinks: List<FeedSectionLink>? = null
        var text: String? = null
    }

    /**
     * Only the reason's section links count; a reason carrying text alone gives false.
     */
    fun hasReason(): Boolean {
        return !reason?.sectionLinks.isNullOrEmpty()
    }

    fun hasReferredByItems(): Boolean {
        return !referredByItems.isNullOrEmpty()
    }

    fun isType(type: String): Boolean {
        return this.type == type
    }

    val isActivityItem: Boolean
        get() {
            return isType("activity")
        }

    val isAlbum: Boolean
        get() {
            return isType("album")
        }

    val isAMP: Boolean
        get() {
            return TextUtils.isEmpty(sourceAMPURL).not()
        }

    /**
     * A status item counts as an added attribution only when its service is not twitter.
     */
    val isAttributionAdd: Boolean
        get() {
            return !isAttributionTweet && "status" == type
        }

    val isAttributionLike: Boolean
        get() {
            return "like" == type
        }

    val isAttributionTweet: Boolean
        get() {
            return "twitter" == service
        }

    val isAudio: Boolean
        get() {
            return isType("audio")
        }

    val isFlipboardItem: Boolean
        get() {
            // Prefix matches, so any service name starting with either word qualifies.
            return service?.startsWith("flipboard") == true || service?.startsWith("googlereader") == true
        }

    val isFlipmagItem: Boolean
        get() {
            return sourceMagazineURL != null
        }

    val isGoogleReaderItem: Boolean
        get() {
            // Needs the googlereader service and a sectionID that is exactly "googlereader" or
            // starts with "auth/googlereader".
            return service == "googlereader" && (sectionID == "googlereader" || sectionID?.startsWith("auth/googlereader", false) == true)
        }

    val isGroup: Boolean
        get() {
            return isType("group")
        }

    val isLikeSubtype: Boolean
        get() {
            return "like" == subtype
        }

    val isImage: Boolean
        get() {
            return isType("image")
        }

    /**
     * True only for a positive multipageSpan. A missing customizer or span gives false, in line
     * with multiPageSpan returning -1.
     */
    val isMultiPage: Boolean
        get() {
            val span = customizer?.customizations?.itemRenderHints?.multipageSpan
            return span?.let { it > 0 } ?: false
        }

    val isNativeAd: Boolean
        get() {
            return isType(TYPE_NATIVE_AD)
        }

    val isMraidAd: Boolean
        get() {
            return isType("mraid")
        }

    val isPagebox: Boolean
        get() {
            return isType("pagebox")
        }

    val isPost: Boolean
        get() {
            return isType("post")
        }

    val isPromotedAction: Boolean
        get() {
            return isType(TYPE_PROMOTED_ACTION)
        }

    val isRateMe: Boolean
        get() {
            return isType(TYPE_RATE_ME)
        }

    val isRoundUp: Boolean
        get() {
            return !similarItems.isNullOrEmpty()
        }

    val isRssItem: Boolean
        get() {
            return rssText != null && rssBaseURL != null
        }

    val isSection: Boolean
        get() {
            return isType(TYPE_SECTION)
        }

    val isSectionCover: Boolean
        get() {
            return isType("sectionCover")
        }

    val isSidebar: Boolean
        get() {
            return isType("sidebar")
        }

    val isStatus: Boolean
        get() {
            return isType("status")
        }

    val isStoryBoard: Boolean
        get() {
            // Requires a phone and a carousel layout hint; on other devices it is always false.
            return FlipboardManager.instance.isPhone && groupRenderHints?.preferredLayoutStyle == "carousel"
        }

    val isVideo: Boolean
        get() {
            return isType("video")
        }

    val isVideoAd: Boolean
        get() {
            // True for the promotedVideo type or for any item carrying a VAST payload, whereas
            // isVast checks only the payload.
            return isType(TYPE_PROMOTED_VIDEO) || VAST != null
        }

    val isVast: Boolean
        get() {
            return VAST != null
        }

    val isComment: Boolean
        get() {
            return "comment" == type
        }

    /**
     * Returns the first referrer that is not a comment, otherwise this item. Example:
     * referredByItems [comment, like L, status S] gives L.
     */
    val primaryItem: FeedItem
        get() {
            return referredByItems?.find { item ->
                !item.isComment
            } ?: this
        }

    fun hasServiceItem(): Boolean {
        return primaryItem !== this
    }

    /**
     * Returns true if the creation date should be hidden.
     */
    fun hideTimelineDate(): Boolean {
        // An unset dateCreated of 0 also hides the date.
        return hideTimelineDate || dateCreated == 0L
    }

    /**
     * Rejects items with no available image or with nsfw above 0. Thresholds are the screen size
     * scaled by the fractions and divided by density, then compared with the image's original
     * size. Example: a 1080x1920 screen at density 3 with fractions 0.5 gives 180x320 and a
     * preferred ratio of 0.5625. A 600x600 image passes the size checks and is accepted if it
     * allows full bleed and its aspectRatio() lies within 0.5 of that, as 1.0 does.
     */
    fun canShowFullBleedImage(minViewWidth: Float, minViewHeight: Float): Boolean {
        val image: Image = availableImage ?: return false
        if (nsfw > 0) {
            return false
        }
        val density = FlipboardManager.instance.resources.displayMetrics.density
        val minWidth = DisplayUtil.getScreenWidth() * minViewWidth / density
        val minHeight = DisplayUtil.getScreenHeight() * minViewHeight / density
        if (image.original_width < minWidth) {
            return false
        }
        if (image.original_height < minHeight) {
            return false
        }
        if (image.canShowFullBleed()) {
            val preferredAspectRatio = minWidth / minHeight
            val actualAspectRatio = image.aspectRatio()
            val ratio = Math.abs(actualAspectRatio - preferredAspectRatio).toDouble()
            if (ratio < 0.5) {
                return true
            }
        }
        return false
    }

    fun canShareUrl(): Boolean {
        // Uses the primaryItem chain of getSourceURL, so a URL on a referring item counts; a null
        // or empty URL gives false.
        return this.canShareLink && getSourceURL()?.isNotEmpty() ?: false
    }

    /**
     * True when the primary item has the flipboard service and leads to a different original.
     * hasRetweetAttribution makes the same test for other services, so at most one of the two is
     * true for any item.
     */
    fun hasDoubleChinAttribution(): Boolean {
        val primaryItem = this.primaryItem
        val originalService = primaryItem.findOriginal()
        val isFlipboard = if (primaryItem.service != null) (primaryItem.service == "flipboard") else false
        return originalService !== primaryItem && isFlipboard
    }

    fun hasRetweetAttribution(): Boolean {
        val primaryItem = primaryItem
        val originalService = primaryItem.findOriginal()
        val isFlipboard = if (primaryItem.service != null) (primaryItem.service == "flipboard") else false

        return originalService !== primaryItem && !isFlipboard
    }

    fun hasSocialContext(): Boolean {
        // A status item, or any item with at least one referrer, has social context.
        return isStatus || !referredByItems.isNullOrEmpty()
    }

    /**
     * Reads authorDisplayName through its getter, so a referrer with only a hostDisplayName or
     * authorUsername also counts.
     */
    fun hasItemActionBarAttribution(): Boolean {
        if (referredByItems != null) {
            for (item in referredByItems!!) {
                if (item.authorDisplayName != null) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * socialId returns flipboardSocialId whenever it is set, so this yields "flipboard" exactly
     * when flipboardSocialId is non-null and service otherwise.
     */
    fun socialServiceName(): String? {
        return if (socialId != null && flipboardSocialId != null && socialId == flipboardSocialId) "flipboard" else service
    }

    val contentConfigService: ConfigService?
        get() {
            // Null when contentService is null; otherwise the manager's lookup result.
            return contentService?.let { FlipboardManager.instance.getConfigService(it) }
        }

    /**
     * Created with CommentaryResult.Item.make() on first access and never serialized. The setter
     * replaces the whole object. setActivity, setNewCommentary and setShared apply their changes
     * on the UI thread.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by LazyProperty { CommentaryResult.Item.make() }
    @delegate:Transient
    var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by LazyProperty {
        mutableListOf<WeakReference<CommentaryChangedObserver>>()
    }

    /**
     * Two items are equal when their ids match, with two null ids also matching, and their
     * hashCode fields match. Example: two copies with id "a" and hashCode 7 are equal even if
     * their titles differ.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj === this) {
            return true
        }
        if (obj is FeedItem) {
            return obj.id == id && hashCode == obj.hashCode
        }
        return false
    }

    override fun hashCode(): Int {
        // Uses the same two inputs as equals, so equal items hash alike: the id's hash times 31
        // plus the Long field's hash.
        return (id?.hashCode() ?: 0) * 31 + hashCode.hashCode()
    }

    val idString: String?
        get() {
            return if (id == null) {
                null
            } else id.toString()
        }

    /**
     * A section item whose section has a socialId reports that. Otherwise flipboardSocialId is
     * used when the social service is flipboard, then id. id must be non-null in that last case,
     * or the assertion throws.
     */
    val activityId: String
        get() {
            // Sections report activity under their own social id.
            return if (isSection && section != null && section!!.socialId != null) {
                section!!.socialId
            } else {
                val socialService = socialServiceName()
                if (socialService != null && socialService == "flipboard" && flipboardSocialId != null) flipboardSocialId!! else id!!
            }
        }

    // The Flipboard social id of this item, falling back to the item id.
    val socialId: String?
        get() {
            return if (flipboardSocialId != null) flipboardSocialId else id
        }

    @delegate:Transient
    val plainText: String? by lazy {
        // HTML-stripped text, computed once and transient; later changes to text do not update it.
        HttpUtil.stripHTML(text)
    }

    /**
     * Makes the same choice as the non-section branch of activityId but returns null instead of
     * throwing when id is null.
     */
    fun getItemActivityId(): String? {
        val service = socialServiceName()
        return if (service != null && service == "flipboard" && flipboardSocialId != null) flipboardSocialId else id
    }

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val optOutSectionLink: FeedSectionLink?
        get() {
            // Matches on both type and linkType, unlike getSectionLink, which only uses isType.
            return sectionLinks?.find { sectionLink ->
                sectionLink.type == "subsection" && sectionLink.linkType == "feature"
            }
        }

    val relatedTopics: List<FeedSectionLink>
        get() {
            // Returns an empty list rather than null when there are no links.
            return sectionLinks?.filter { link ->
                link.isType("topic")
            } ?: listOf()
        }

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    fun isAuthor(user: UserSessionManager): Boolean {
        val primaryItem = primaryItem
        val primaryItemUserId = primaryItem.userid
        // Compares the user with the primary item's userid; a null or "0" user id never matches.
        return user.userId != null && "0" != user.userId && user.userId == primaryItemUserId
    }

    val sectionIdToReportWhenFlagged: String?
        get() {
            // Starts from the last reason link's remoteid, falling back to sectionID. Only a
            // Section.HOME_ID result is replaced below, by a non-empty author-link remoteid.
            var sectionId = reason?.sectionLinks?.lastOrNull()?.remoteid ?: sectionID
            // For cover stories, report the author's section of the item instead.
            if (Section.HOME_ID == sectionId) {
                var item = primaryItem
                // Uses this item's links when the primary item has none but this item does.
                if (item.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) {
                    item = this
                }
                val sectionLink = item.authorSectionLink
                if (sectionLink != null && sectionLink.remoteid?.isNotEmpty() == true) {
                    sectionId = sectionLink.remoteid
                }
            }

            return sectionId
        }

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    /**
     * A null activity is ignored. On the UI thread the expiry is stored, the change check runs
     * before merging, and observers are notified only if something changed.
     */
    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        if (activity == null) {
            return
        }
        FlipboardManager.instance.runOnUiThread(Runnable {
            this.activityExpires = activityExpires
            val hasChanged = commentary.hasChanged(activity)
            commentary = commentary.withActivity(activity)
            if (hasChanged) {
                notifyCommentaryChanged()
            }
        })
    }

    /**
     * Notice that this method may be called on a background thread.
     */
    @JvmOverloads
    fun setNewCommentary(commentary: CommentaryResult.Item?, reset: Boolean = true) {
        if (commentary == null) {
            return
        }
        FlipboardManager.instance.runOnUiThread(Runnable {
            // If commentary is already set, then copy over the fields from it that we care about and update the instance field.
            if (this@FeedItem.commentary.commentary != null && commentary.commentary != null) {
                if (reset) {
                    val newPageHasFacepile = commentary.commentary.any { item ->
                        item.isFacepile
                    }
                    if (!newPageHasFacepile) {
                        // Carry forward the facepile items of the current commentary.
                        this@FeedItem.commentary.commentary.filter { item ->
                            item.isFacepile
                        }.forEach { item ->
                            commentary.commentary.add(item)
                        }
                    }
                    this@FeedItem.commentary = commentary
                } else {
                    val values = this@FeedItem.commentary.commentary
                    values.addAll(commentary.commentary)

                    // An empty page yields an empty type, so no page key changes.
                    val itemType = if (commentary.commentary.isEmpty()) "" else commentary.commentary[0].type
                    when (itemType) {
                        "like" -> this@FeedItem.commentary.likesPageKey = commentary.likesPageKey
                        "share" -> this@FeedItem.commentary.sharesPageKey = commentary.sharesPageKey
                        "comment" -> this@FeedItem.commentary.commentsPageKey = commentary.commentsPageKey
                    }
                }
            }

            notifyCommentaryChanged()
        })
    }

    fun canFetchActivity(): Boolean {
        // Needs a type listed in ItemPreloader.PREVIEW_TYPES and the canFetchCommentary flag.
        return ItemPreloader.PREVIEW_TYPES.contains(type) && canFetchCommentary
    }

    var canFetchCommentary = true

    fun shouldFetchActivity(now: Long): Boolean {
        // Due once now reaches activityExpires, so the default 0 makes a fetch due at once for any
        // non-negative time.
        return activityExpires <= now
    }

    /**
     * Looks up the account for service, not socialServiceName(). A share entry is prepended and
     * shareCount raised only when the account has not shared yet. Observers are notified whenever
     * an account exists, even if nothing changed.
     */
    fun setShared() {
        FlipboardManager.instance.runOnUiThread(Runnable {
            val account = FlipboardManager.instance.user.getAccountForService(service)
            if (account != null) {
                val commentary = commentary
                if (!MetricsHelper.isSharedBy(commentary, account)) {
                    val commentaryItem = ConversionHelper.accountToCommentary("share", null, account)
                    commentary.commentary.add(0, commentaryItem)
                    commentary.shareCount++
                }
                notifyCommentaryChanged()
            }
        })
    }

    // Return a flag indicating if this item has reactions
    fun hasAnyActivity(): Boolean {
        // Recurses through crossPosts, checking later entries first, and is true as soon as any
        // level reports activity.
        return commentary.anyActivity() || (crossPosts != null && crossPosts!!.asReversed().any { item -> item.hasAnyActivity() })
    }

    @delegate:Transient
    val itemForFlipboardLike: FeedItem by lazy {
        val primary = primaryItem
        if (primary.isFlipboardItem) primary else this
    }

    /**
     * Null when the primary item is retweet text. A quote tweet, meaning a twitter primary item
     * whose original is a different item, uses this item's plainText. Otherwise the last
     * referrer's plainText is used if it is non-empty, not retweet text and contained in title.
     * Failing that, the caption item's raw text is used.
     */
    val captionText: String?
        get() {
            return if (primaryItem.isRetweetText) {
                null
            } else {
                val isQuoteTweet = primaryItem.isAttributionTweet && !primaryItem.isRetweetText && primaryItem.findOriginal() != primaryItem
                val attribution: FeedItem? = referredByItems?.lastOrNull()
                when {
                    isQuoteTweet -> plainText
                    attribution != null && !attribution.plainText.isNullOrEmpty() &&
                            !attribution.isRetweetText && title.containsText(attribution.plainText) -> attribution.plainText
                    else -> getCaptionItem()?.text
                }
            }
        }

    fun getCaptionItem(): FeedItem? {
        val item = primaryItem
        val plainText = item.plainText
        // Returns the primary item only when it differs from this item and its non-empty plainText
        // appears in title.
        return if (item !== this && !TextUtils.isEmpty(plainText) && title.containsText(plainText)) item else null
    }

    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    val articlePartnerID: String?
        get() = article?.partnerID ?: partnerID

    /**
     * A valid poster image wins for videos. Albums take the first valid image found recursively
     * among their items. Otherwise the first valid of inlineImage, albumArtImage and image is
     * used. Example: an album whose items have no valid images falls through to its own
     * inlineImage.
     */
    val availableImage: Image?
        get() {
            if (isVideo && posterImage?.isValid == true) {
                return posterImage
            } else if (isAlbum) {
                val albumSubItemImage = items?.asSequence()?.map { item ->
                    item.availableImage
                }?.find { image ->
                    image != null && image.isValid
                }
                if (albumSubItemImage != null) {
                    return albumSubItemImage
                }
            }
            val images = arrayOf(inlineImage, albumArtImage, image)
            images.forEach { image ->
                if (image != null && image.isValid) {
                    return image
                }
            }
            return null
        }

    val imageUrl: String?
        get() {
            // Unlike availableImage, the video poster is used without a validity check. Albums
            // take the first non-null imageUrl of their items, recursively.
            if (isVideo && posterImage != null) {
                return posterImage!!.image
            } else if (isAlbum) {
                // Albums use the first image URL found among their items.
                val items = items
                if (items != null) {
                    val imageUrl = items.mapNotNull { item ->
                        item.imageUrl
                    }
                    val firstImageUrl = if (!imageUrl.isEmpty()) imageUrl[0] else null
                    if (firstImageUrl != null) {
                        return firstImageUrl
                    }
                }
            }

            // Prefer a medium URL, then fall back to largeURL or smallURL.
            var imageUrl =
                    inlineImage?.mediumURL ?: (albumArtImage?.mediumURL ?: (image?.mediumURL ?: (inlineImage?.largeURL ?: (albumArtImage?.largeURL ?: (image?.largeURL ?: (inlineImage?.smallURL ?: (albumArtImage?.smallURL ?: image?.smallURL)))))))
            return imageUrl
        }


    val imageCount: Int
        get() {
            // Counts this item's image if croppable, plus each inline image item with a croppable
            // available image. Example: a croppable own image and inline images [no-crop,
            // croppable] gives 2.
            val count = availableImage?.let { image ->
                if (!image.noCrop()) 1 else 0
            } ?: 0
            return count + (inlineItems?.count { item ->
                item.isImage && item.availableImage?.let { image ->
                    !image.noCrop()
                } ?: false
            } ?: 0)
        }

    val inlineH264VideoItem: FeedItem?
        get() {
            return inlineItems?.find { item ->
                item.isVideo && item.h264URL != null
            }
        }

    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() {
            // && binds tighter than ||, so an h264 URL alone qualifies, while YouTube items need
            // both the domain and a source URL.
            return inlineItems?.find { item ->
                item.isVideo && (item.h264URL != null || "youtube.com" == item.sourceDomain && item.getSourceURL() != null)
            }
        }

    val largestUrl: String?
        get() {
            // Unbounded constraints, so the best-fit choice has no size limit.
            return getBestUrl(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

    val multiPageSpan: Int
        get() {
            // Returns -1 when no customization defines a span.
            return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
        }

    val originalWidth: Int
        get() {
            // Returns 0 when there is no available image, and so does originalHeight.
            return availableImage?.original_width ?: 0
        }

    val originalHeight: Int
        get() {
            return availableImage?.original_height ?: 0
        }

    val itemRenderHints: CustomizationsRenderHints?
        get() {
            return customizer?.customizations?.itemRenderHints
        }

    val overlayCustomizations: List<OverlayCustomizations>?
        get() {
            return itemRenderHints?.overlays
        }

    val galleryCustomizations: List<GalleryCustomizations>?
        get() {
            return customizer?.customizations?.itemRenderHints?.galleryLayout
        }

    val customizerVideoUrl: String?
        get() {
            return customizer?.url
        }

    interface CommentaryChangedObserver {

        /**
         * When this method is called, the implementation should reflect the fact that `commentary` field has changed.
         * This method is called on the main thread.
         */
        fun onCommentaryChanged(item: FeedItem)
    }

    /**
     * Iterates over a copy, so cleared references can be removed, and observers can add or remove
     * themselves, without disturbing the loop. Every caller in this class posts it through
     * runOnUiThread.
     */
    private fun notifyCommentaryChanged() {
        for (observer in commentaryChangedObservers.toList()) {
            val wrappedObserver = observer.get()
            if (wrappedObserver == null) {
                commentaryChangedObservers.remove(observer)
            } else {
                wrappedObserver.onCommentaryChanged(this)
            }
        }
    }

    /**
     * Adds a weak reference to `commentaryChangedObservers` to prevent memory leaks.
     * Notice! Observers are notified on the UI thread, not on the thread calling [setNewCommentary].
     */
    fun addObserver(observer: CommentaryChangedObserver): Boolean {
        // There is no duplicate check: adding the same observer twice stores two references, and
        // it is notified twice per change.
        return commentaryChangedObservers.add(WeakReference(observer))
    }

    /**
     * Remove a weak reference to `commentaryChangedObservers`
     */
    fun removeObserver(observer: CommentaryChangedObserver) {
        // Removes every reference to the observer, compared by identity. The filter builds a
        // separate list, so the observer list is not changed while it is being iterated.
        commentaryChangedObservers.filter { ref ->
            ref.get() === observer
        }.forEach { ref ->
            commentaryChangedObservers.remove(ref)
        }
    }

    companion object {

        /**
         * Type values compared against the type field by the is-checks, e.g. isNativeAd uses
         * TYPE_NATIVE_AD.
         */
        @JvmField
        var TYPE_ALBUM = "album"
        @JvmField
        var TYPE_NATIVE_AD = "native-ad"
        @JvmField
        var TYPE_PROMOTED_ACTION = "promotedAction"
        @JvmField
        var TYPE_PROMOTED_VIDEO = "promotedVideo"
        @JvmField
        var TYPE_RATE_ME = "synthetic-rate-me"
        @JvmField
        var TYPE_SECTION = "section"
        @JvmField
        var TYPE_UNKNOWN = "synthetic-client-unknown-item-type"

        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"
        const val TYPE_MRAID = "mraid"
        const val TYPE_VAST = "vast"
        const val CONTENT_QUALITY_HIGH = "high"

        /**
         * @return the text with line breaks and tabs replaced by spaces within its first characters.
         */
        private fun stripInitialIndentsAndNewlines(text: String): String {
            var head = text
            var tail: String? = null
            if (text.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                head = text.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                tail = text.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, text.length)
            }

            // Remove all newline and tabs that do not need to be displayed to the user
            head = head.replace("\r\n", " ").replace("\n", " ").replace("\t", " ")

            return tail?.let { rest -> head + rest } ?: head
        }

        // Number of leading characters in which newlines and tabs are replaced
        private var CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80
    }

}
