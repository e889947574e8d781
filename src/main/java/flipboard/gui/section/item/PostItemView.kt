/*
 * Shows one feed item as a card page, with its title, excerpt, topic tag, attributions and either
 * a static image, an image gallery or an inline video. bind copies the FeedItem's content into the
 * child views and decides between video and image. onMeasure then picks one of five Layout2
 * arrangements, once, and sizes the children, and onLayout places them using the same arrangement.
 * The layout setter applies each arrangement's look, and LayoutChooser.chooseLayout picks the
 * arrangement from the card size and the image proportions. bind must run before the first
 * measure, because onMeasure and updateImageCarousel read the lateinit feedItem. The gallery and
 * full-bleed flags must be set before that measure, because the layout is chosen only once.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.AutoplayVideoUtil
import flipboard.util.FlipboardIntents
import flipboard.util.SocialActions
import flipboard.util.ShareUtil
import flipboard.util.FeedTextHelper
import flipboard.util.VideoPlayer
import flipboard.util.getActivity

/**
 * Acts as a carousel page, where setCarouselPageActive starts or pauses the inline video and
 * activates the image group. It also acts as a section item through bind, getItem, setTopOffset
 * and isFullBleed.
 */
class PostItemView(context: Context) : LayoutHelperView(context), CarouselPage, SectionItem {
    /**
     * Any assignment, whether from a caller or from the first onMeasure, sets layoutSet. Nothing
     * in this class clears layoutSet, so the arrangement then stays fixed across later measures
     * and rebinds. The setter reads the visibilities of the bottom bars and of the media view, so
     * it relies on bind and onMeasure having set them first.
     */
    var layout: Layout2 = Layout2.NO_IMAGE
        set(value) {
            field = (value)
            layoutSet = true

            // FULL_BLEED draws text over the media, so it needs inverted bars, a white title and a
            // darkened media foreground. Every other layout gets black text.
            val isFullBleed = layout == Layout2.FULL_BLEED

            // The darkening foreground is only added here. Switching to another layout leaves
            // whatever foreground the media views already carry.
            if (isFullBleed) {
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                videoView.setForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
            }

            // The excerpt is hidden in FULL_BLEED. In other layouts onMeasure may still set it
            // GONE when fewer than its minimum lines fit.
            excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE

            // Only views that are not GONE are inverted. When the setter runs from onMeasure,
            // these visibilities have just been set by the tiny-card check.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(isFullBleed)
            }
            if (itemActionBar.visibility != View.GONE) {
                itemActionBar.setInverted(isFullBleed)
            }
            if (publisherAttributionView.visibility != View.GONE) {
                publisherAttributionView.setInverted(isFullBleed)
            }

            titleView.setTextColor(if (isFullBleed)
                ContextCompat.getColor(context, R.color.white)
            else
                ContextCompat.getColor(context, R.color.black))

            // Only IMAGE_RIGHT wraps the excerpt around the image. Every other layout clears the
            // wrap area, and onMeasure sets it again on each pass.
            if (layout != Layout2.IMAGE_RIGHT) {
                excerptView.setWrapArea(0, 0, 0)
            }

            // imageOrVideoView resolves to whichever media view bind left visible, so this hides
            // or shows the video or the image, not both.
            imageOrVideoView.visibility = if (layout == Layout2.NO_IMAGE) View.GONE else View.VISIBLE
            requestLayout()
        }
    private var layoutSet: Boolean = false
    /**
     * Holds the layout direction that ShareUtil returns for the item's language. Comparing it with
     * LAYOUT_DIRECTION_RTL decides which side the image goes on in the two image-right layouts.
     */
    private var textDirection: Int = 0
    /**
     * When nonzero, this overrides the computed image width in IMAGE_RIGHT and
     * IMAGE_RIGHT_FULL_HEIGHT. Both of those branches write the measured width back here, so later
     * passes reuse the same width. Being public, it can also be set from outside.
     */
    var commonImageWidth: Int = 0
    /**
     * Selects a multi-image gallery in updateImageCarousel and forces IMAGE_TOP in chooseLayout.
     * The first onMeasure may clear it when the gallery would get less than 200 dp.
     */
    private var isGalleryPost: Boolean = false
    private var canFullBleed: Boolean = false
    private var mustFullBleed: Boolean = false
    /**
     * Reset to 0 by bind and set by setTopOffset. It is applied only through fullBleedOffset, so
     * FULL_BLEED ignores it.
     */
    private var topOffset: Int = 0
    private var allowAutoPlay: Boolean = false
    private val itemSpace: Int by bindDimen(R.dimen.item_space)

    /**
     * These listeners are handed to the image group so that taps and long presses on an image run
     * this card's own click handling.
     */
    private val clickListener = OnClickListener { performClick() }

    private val longClickListener = OnLongClickListener { performLongClick() }


    /**
     * Inflates the children that the bindView properties below look up by id.
     */
    init {
        View.inflate(context, R.layout.item_post_phone, this)
    }

    private val topicTagView: TopicTagView by bindView(R.id.item_post_topic_tag)
    private val titleView: FLStaticTextView by bindView(R.id.item_post_title)
    private val excerptView: FLStaticTextView by bindView(R.id.item_post_excerpt)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.item_post_publisher)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_image)
    private val imageAttributionView: TextView by bindView(R.id.item_post_image_attribution)
    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_video)

    private val videoIconView: ImageView by bindView(R.id.item_post_video_indicator)

    private val itemActionBar: ItemActionBar by bindView(R.id.item_post_item_action_bar)

    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_attribution_small)

    private lateinit var feedItem: FeedItem

    /**
     * Whichever media view bind made visible. The video view wins when visible, otherwise the
     * image group is used even when it is GONE.
     */
    private val imageOrVideoView: View get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    /**
     * Autoplay needs both this card's flag and the global autoplay setting. With either one off,
     * bind shows the static image instead of the inline video.
     */
    fun getAllowAutoPlay(): Boolean {
        return allowAutoPlay && AutoplayVideoUtil.isAutoplayEnabled()
    }

    /**
     * In FULL_BLEED the media starts at y = 0 and covers the whole card, so the top offset is
     * dropped.
     */
    private val fullBleedOffset: Int
        get() = if (layout == Layout2.FULL_BLEED) 0 else topOffset

    /**
     * As used below: NO_IMAGE shows text only. IMAGE_RIGHT puts the media beside the text under
     * the title. IMAGE_RIGHT_FULL_HEIGHT puts the media down one side at up to 40% of the width.
     * IMAGE_TOP puts the media above the title. FULL_BLEED fills the card with media and overlays
     * the text at the bottom.
     */
    enum class Layout2 {
        NO_IMAGE,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
        IMAGE_TOP,
        FULL_BLEED
    }

    companion object LayoutChooser {
        /**
         * The checks run in a fixed order, and the first match wins: null item, gallery, forced
         * full bleed, no image, small card, unknown image size, full bleed, then image top, image
         * right or full height. Example at density 2: widthPx 720, heightPx 600, a 1200x800 image,
         * a 40-character title and no full bleed. This gives IMAGE_RIGHT, because only 60 dp
         * remain under a full-width image against the 80 dp wanted. With a 10-character title only
         * 40 dp are wanted, so it gives IMAGE_TOP.
         */
        fun chooseLayout(widthPx: Int, heightPx: Int, fullHeightPx: Int, item: FeedItem?, mustFullBleed: Boolean,
                         canFullBleed: Boolean, isGalleryPost: Boolean): Layout2 {
            if (item == null) {
                return Layout2.NO_IMAGE
            }

            // Pixel sizes are turned into dp using the app-wide display density, so the thresholds
            // below are in dp.
            val density = FlipboardManager.instance.resources.displayMetrics.density
            val iPixelWidth = (widthPx / density).toInt()
            val iPixelHeight = (heightPx / density).toInt()

            // Gallery is checked before mustFullBleed, so a gallery post gets IMAGE_TOP even when
            // full bleed is forced. It also gets IMAGE_TOP when the item has no image.
            if (isGalleryPost) {
                return Layout2.IMAGE_TOP
            }

            if (mustFullBleed) {
                return Layout2.FULL_BLEED
            }

            val image = item.availableImage ?: return Layout2.NO_IMAGE

            // Rejects zero sizes and cards whose dp area is below the threshold. For example,
            // 720x600 px at density 2 is 360x300 dp, which is 108000 and passes. 300x120 px at
            // density 2 is 150x60 dp, which is 9000 and gets NO_IMAGE.
            if (widthPx == 0 || heightPx == 0 || iPixelWidth * iPixelHeight < 21000) {
                return Layout2.NO_IMAGE
            }

            val originalWidth = image.original_width
            val originalHeight = image.original_height
            // Without original dimensions no aspect ratio can be computed, and the ratios below
            // would divide by zero.
            if (originalWidth == 0 || originalHeight == 0) {
                return Layout2.NO_IMAGE
            }

            // heightPx arrives with the bottom bars and the offset already removed, while
            // fullHeightPx is the whole card. The full-bleed ratio is therefore measured against
            // the whole card.
            val iPixelHeightItem = (fullHeightPx / density).toInt()
            // This is the image height in pixels when scaled to the card width. For example,
            // 800/1200 × 720 = 480 px, which is 240 dp at density 2.
            val imageHeightWidth = originalHeight.toFloat() / originalWidth * widthPx
            val imageHeightDp = imageHeightWidth / density

            // Compares the image's original pixel width with the card's dp width divided by 1.3. A
            // 360 dp card needs more than about 276.9, which a 1200-wide image passes.
            val iPixelWidthAndShortEnough = originalWidth > iPixelWidth / 1.3

            // graphics only go full bleed when they come with an inline video
            if (canFullBleed && imageHeightDp / iPixelHeightItem > 0.7 && iPixelWidthAndShortEnough
                    && (!image.isGraphic || item.inlineH264VideoItem != null)) {
                return Layout2.FULL_BLEED
            }

            // These are the dp left under a full-width image, and the value is negative when the
            // scaled image is taller than heightPx. For example, (600 − 480) / 2 = 60 dp.
            val availableHeight = ((heightPx - imageHeightWidth) / density).toInt()

            // This is a rough title estimate. Over 3 characters counts as 2 lines and over 30
            // counts as 4, with each line taken as 20 dp in the check below.
            var additionalTitleLines = 0
            val title = item.strippedTitle
            if (title != null) {
                if (title.length > 3) {
                    additionalTitleLines = 2
                }
                if (title.length > 30) {
                    additionalTitleLines += 2
                }
            }

            // IMAGE_TOP needs a landscape image and room for the estimated title. Otherwise
            // IMAGE_RIGHT needs at least 180 dp of height and an aspect-to-card ratio above 0.5.
            // For example, 1.5 × 300/360 = 1.25 qualifies, while a 600x1200 image gives 0.5 ×
            // 300/360 ≈ 0.42 and falls through to IMAGE_RIGHT_FULL_HEIGHT.
            if (availableHeight > additionalTitleLines * 20 && originalWidth > originalHeight && iPixelWidthAndShortEnough) {
                return Layout2.IMAGE_TOP
            } else if (iPixelHeight >= 180 && originalWidth.toFloat() / originalHeight * iPixelHeight / iPixelWidth > 0.5f) {
                return Layout2.IMAGE_RIGHT
            } else {
                return Layout2.IMAGE_RIGHT_FULL_HEIGHT
            }
        }
    }

    /**
     * Returns without changing anything when section or item is null, so the card keeps its
     * previous content. topOffset is reset here, so setTopOffset must be called after bind.
     * layoutSet is not reset, so a rebound card keeps its arrangement.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section == null || item == null) {
            return
        }
        this.feedItem = item
        topOffset = 0

        smallAttributionView.bind(section, item)
        // Tapping the small attribution opens the item's comments in the hosting activity.
        smallAttributionView.setOnClickListener {
            val activity = getActivity()

            SocialActions.openComments(item, section, activity, "layout_button", false)
        }
        itemActionBar.bind(section, item)

        publisherAttributionView.bind(section, item)
        // Every text view gets the layout direction of the item's language, so titles and excerpts
        // in right-to-left languages are mirrored.
        textDirection = ShareUtil.getLocaleDirection(item.language)
        imageAttributionView.layoutDirection = textDirection
        topicTagView.layoutDirection = textDirection
        titleView.layoutDirection = textDirection
        publisherAttributionView.layoutDirection = textDirection
        excerptView.layoutDirection = textDirection

        // The title is shown only when it is non-null and not blank. Otherwise it is GONE, and its
        // text length still feeds updateTitleSize through titleView.text.
        run {
            val textView = titleView
            val text = item.strippedTitle
            if (text != null && text.isNotBlank()) {
                (textView as FLStaticTextView).setText(text, item.language)
                textView!!.visibility = View.VISIBLE
            } else {
                textView!!.visibility = View.GONE
            }
        }

        run {
            val textView = excerptView
            val excerpt = item.strippedExcerptText
            if (excerpt != null && excerpt.isNotBlank()) {
                (textView as FLStaticTextView).setText(excerpt, item.language)
                textView!!.visibility = View.VISIBLE
            } else {
                textView!!.visibility = View.GONE
            }
        }

        // The topic tag is bound and shown only when the item's topic section link has a non-blank
        // title.
        run {
            val sectionLink = item.topicSectionLink
            val tagView = topicTagView
            val title = sectionLink?.title
            if (title != null && title.isNotBlank()) {
                if (sectionLink != null) {
                    (tagView as TopicTagView).bind(section, item, sectionLink)
                }
                tagView.visibility = View.VISIBLE
            } else {
                tagView.visibility = View.GONE
            }
        }

        topicTagView.isSelected = true

        // The inline video replaces the image only when autoplay is allowed. Otherwise the image
        // path below runs, and the play indicator can still open the video.
        val inlineH264VideoItem = item.inlineH264VideoItem
        run {
            if (inlineH264VideoItem != null && getAllowAutoPlay()) {
                imageView.visibility = View.GONE
                val videoView = videoView
                videoView.visibility = View.VISIBLE
                // Prefers the clip URL and falls back to the full H.264 URL.
                val url = inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL
                videoView.setVideoUrl(url)
                // The video's own size is used when both dimensions are known, and otherwise the
                // image's original size. With neither, no size is set.
                if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                    this.videoView.setVideoSize(inlineH264VideoItem.width, inlineH264VideoItem.height)
                } else {
                    val image = item.availableImage
                    if (image != null) {
                        this.videoView.setVideoSize(image.original_width, image.original_height)
                    }
                }
                this.videoView.setAutoPlay(getAllowAutoPlay())
            } else {
                videoView.visibility = View.GONE
                val image = item.availableImage
                if (image != null) {
                    imageView.visibility = View.VISIBLE
                    val textView = imageAttributionView
                    textView.setTextOrHide(item.imageAttribution?.uppercase())
                    // Runs after feedItem is assigned above, because updateImageCarousel reads it
                    // together with the current gallery flag.
                    updateImageCarousel()
                } else {
                    imageView.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }
            }
        }

        // This local shadows the videoView property. It covers both H.264 and YouTube items, so
        // the play indicator appears for either kind.
        val videoView = item.inlineH264OrYoutubeVideoItem
        if (videoView != null) {
            videoIconView.visibility = View.VISIBLE
            // Ad items first log any tap-to-expand impression and click value, then the item is
            // opened. The player starts 500 ms later.
            videoIconView.setOnClickListener {
                val metricValues = item.adMetricValues
                if (metricValues != null && metricValues.tap_to_expand != null) {
                    AdManager.logImpression(metricValues.tap_to_expand, item.flintAd, true, false)
                }
                val clickValue = item.clickValue
                if (clickValue != null) {
                    AdManager.logAdClick(clickValue, item.clickTrackingUrls, item.flintAd, false)
                }

                FlipboardIntents.openItem(getActivity(), item, section, "layout_video_indicator")

                val dlg = FlipboardManager.instance
                dlg.postDelayed(500) {
                    // Ad items play the inline H.264 URL and pass portrait when the image is
                    // narrower than it is tall. Other items play through the section's remote id
                    // and the article URL.
                    if (item.flintAd != null) {
                        val image = item.availableImage
                        val isPortrait = image != null && image.aspectRatio() < 1f
                        VideoPlayer.play(getActivity(), inlineH264VideoItem?.h264URL, item.metricValues, isPortrait, section)
                    } else {
                        VideoPlayer.play(getActivity(), section.tocSection.remoteid, item.inlineH264OrYoutubeVideoItem ?: item, item.getArticleUrl(), "layout_video_indicator", false)
                    }
                }
            }
        } else {
            // The click listener is cleared as well, so a recycled card cannot open the previous
            // item's video.
            videoIconView.visibility = View.GONE
            videoIconView.setOnClickListener(null)
        }
    }

    /**
     * Takes the full size of both specs whatever their mode. It then measures the bottom bars,
     * chooses the layout on the first pass only, and measures the children of that layout.
     * Children that do not fit are set GONE. paddingTop counts the vertical space used so far,
     * including the bottom bars, not a y position.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(maxWidth, maxHeight)

        // figure out our various offsets
        val density = getActivity().resources.displayMetrics.density
        val maxWidthDp = maxWidth / density
        val maxHeightDp = maxHeight / density
        val topOffset = fullBleedOffset
        // 100 dp in pixels, kept free below a gallery for text.
        val magicPostExcerptSense = (density * 100).toInt()
        val titleLength = titleView.text.length

        val item = feedItem
        val image = item.availableImage
        val imageWidth = image?.original_width ?: 0
        val imageHeight = image?.original_height ?: 0

        var params: MarginLayoutParams
        params = imageOrVideoView.layoutParams as MarginLayoutParams
        val categoryParams = topicTagView.layoutParams as MarginLayoutParams
        var goAwayTiny = false
        // A tiny card is at most 180 dp tall or 220 dp wide. It drops the topic tag, the action
        // bar and the publisher, and shows the small attribution only if that has content. Only
        // bind makes the topic tag visible again.
        if (maxHeightDp <= 180 || maxWidthDp <= 220) {
            goAwayTiny = true
            topicTagView.visibility = View.GONE
        }
        itemActionBar.visibility = if (goAwayTiny) View.GONE else View.VISIBLE
        // The small attribution appears only on tiny cards, and the action bar only on cards that
        // are not tiny.
        smallAttributionView.visibility = if (goAwayTiny && smallAttributionView.hasContent()) View.VISIBLE else View.GONE
        publisherAttributionView.visibility = if (goAwayTiny || publisherAttributionView.text.isEmpty()) View.GONE else View.VISIBLE

        // Measure video icon first so we can decide whether to skip it
        measureView(videoIconView, widthMeasureSpec, heightMeasureSpec)

        measureView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        measureView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // The bottom bars sit at the card's bottom edge in onLayout, so their height is reserved
        // before any content is sized.
        val bottomStuff = getHeightWithMargins(itemActionBar) + getHeightWithMargins(smallAttributionView)

        var paddingTop = topOffset + bottomStuff

        // On the first pass a gallery falls back to a single image when less than 200 dp would
        // remain. For example, at density 2 with maxHeight 900 and paddingTop 120, 900 − 120 − 200
        // = 580 px, which is at least 400, so the gallery stays.
        if (layoutSet == false) {
            if (isGalleryPost) {
                if (maxHeight - paddingTop - magicPostExcerptSense < (density * 200).toInt()) {
                    isGalleryPost = false
                    updateImageCarousel()
                }
            }
            // heightPx excludes the reserved bottom space, while fullHeightPx is the whole card.
            layout = LayoutChooser.chooseLayout(maxWidth, maxHeight - paddingTop, maxHeight, feedItem, mustFullBleed, canFullBleed, isGalleryPost)
        }

        when (layout) {
            // The media is measured exactly at full card size. The topic tag and publisher heights
            // are added before the title is sized, so the title gets only the height that is left.
            PostItemView.Layout2.FULL_BLEED -> {
                categoryParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                paddingTop += getHeightWithMargins(topicTagView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(publisherAttributionView)

                params.setMargins(0, 0, 0, 0)
                imageOrVideoView!!.measure(
                        View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY))
                updateVideoIconVisibility()
                updateTitleSize(maxWidthDp.toFloat(), maxHeightDp.toFloat(), maxWidth, titleLength, maxHeight - paddingTop)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                measureView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
            }

            // Spaces are added in measure order: image attribution, publisher, media, then title.
            // The remainder decides whether the excerpt fits.
            PostItemView.Layout2.IMAGE_TOP -> {
                categoryParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)

                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)
                measureView(imageAttributionView, widthMeasureSpec, heightMeasureSpec)
                paddingTop += getHeightWithMargins(imageAttributionView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(publisherAttributionView)

                params.setMargins(0, 0, 0, 0)
                // A gallery holds back 100 dp for the text below it, and a single image may use
                // all the remaining height. Either way it is only an upper bound.
                val availableHeight =
                        if (isGalleryPost)
                            maxHeight - paddingTop - magicPostExcerptSense
                        else
                            maxHeight - paddingTop

                imageOrVideoView!!.measure(
                        View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST))
                updateVideoIconVisibility()
                paddingTop += getHeightWithMargins(imageOrVideoView)

                updateTitleSize(maxWidthDp.toFloat(), maxHeightDp.toFloat(), maxWidth, titleLength, maxHeight - paddingTop)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                // When the title gets no height, the publisher is dropped and its space is given
                // back so the title can be measured again.
                if (titleView.measuredHeight == 0) {
                    paddingTop -= getHeightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = View.GONE
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                }
                paddingTop += getHeightWithMargins(titleView)

                // The excerpt is kept only if more than its minimum number of lines fits below.
                if (maxHeight - paddingTop > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setWrapArea(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The title runs across the full width above the media. The media sits beside the
            // publisher and excerpt, and the excerpt wraps under it.
            PostItemView.Layout2.IMAGE_RIGHT -> {
                categoryParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)

                paddingTop += getHeightWithMargins(topicTagView)

                updateTitleSize(maxWidthDp.toFloat(), maxHeightDp.toFloat(), maxWidth, titleLength, maxHeight - paddingTop)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)

                paddingTop += getHeightWithMargins(titleView)

                var leftStuff = 0

                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    params.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    params.setMargins(0, itemSpace, itemSpace, 0)
                }

                val availableHeight = maxHeight - paddingTop - params.topMargin - params.bottomMargin
                val heightWithPaddingAndMargin = maxHeight - paddingTop - params.topMargin - params.bottomMargin
                val widthWithMargin = maxWidth - params.leftMargin - params.rightMargin
                // Starts at half the width inside the margins and shrinks so the aspect-scaled
                // height fits. For example, with 704 px the width is 352, and 352 × 800/1200 =
                // 234. If only 200 px of height are free, the width becomes 200 × 1200/800 = 300.
                var measureWidth = widthWithMargin / 2
                if (measureWidth * imageHeight / imageWidth > heightWithPaddingAndMargin) {
                    measureWidth = heightWithPaddingAndMargin * imageWidth / imageHeight
                }
                commonImageWidth.let {
                    if (it != 0) {
                        measureWidth = it
                    }
                }
                // Media 100 px wide or less is hidden with its attribution. When the media is
                // shown, leftStuff carries its width so the publisher is measured in the remaining
                // column.
                if (measureWidth > 100) {
                    measureChildWithMargins(imageAttributionView, View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.AT_MOST), 0, heightMeasureSpec, paddingTop)
                    imageOrVideoView!!.measure(
                            View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(availableHeight - getHeightWithMargins(imageAttributionView), View.MeasureSpec.AT_MOST))
                    updateVideoIconVisibility()
                    leftStuff += getWidthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView!!.measuredWidth
                } else {
                    imageOrVideoView!!.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, leftStuff, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(publisherAttributionView)

                if (maxHeight - paddingTop > excerptView.lineHeight * excerptView.minLines) {
                    // The excerpt wraps narrowly for the height of the media column, which is the
                    // attribution plus the media minus the publisher already beside it. Below that
                    // height it uses the full width.
                    val excerptHeightAdditional = getHeightWithMargins(imageAttributionView) + getHeightWithMargins(imageOrVideoView) - getHeightWithMargins(publisherAttributionView)
                    params = excerptView.layoutParams as MarginLayoutParams
                    excerptView.setWrapArea(FLStaticTextView.WRAP_MODE_NARROW, maxWidth - leftStuff - params.leftMargin - params.rightMargin, excerptHeightAdditional)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }

            // The media takes the full height between the top and the bottom bars, and its width
            // is passed as the width used by every text view.
            PostItemView.Layout2.IMAGE_RIGHT_FULL_HEIGHT -> {
                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    params.setMargins(itemSpace, itemSpace, 0, itemSpace)
                } else {
                    params.setMargins(0, itemSpace, itemSpace, itemSpace)
                }

                val availableHeight = maxHeight - getHeightWithMargins(itemActionBar) - getHeightWithMargins(smallAttributionView) - params.topMargin - params.bottomMargin
                // The width follows the aspect ratio, capped at 40% of the card. For example, with
                // a 720 px card and 500 px of height for a 1200x800 image, 750 is capped to 288.
                val maxImageWidth = (maxWidth * 0.4f).toInt()
                val measureWidth = Math.min(availableHeight * imageWidth / imageHeight, maxImageWidth)
                var topSpace = 0
                var measureWidthActual = if (commonImageWidth != 0) commonImageWidth else measureWidth

                if (measureWidthActual > 100) {
                    imageOrVideoView!!.measure(
                            View.MeasureSpec.makeMeasureSpec(measureWidthActual, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY))
                    updateVideoIconVisibility()
                    measureView(imageAttributionView,
                            View.MeasureSpec.makeMeasureSpec(measureWidthActual, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.AT_MOST))
                    topSpace += getWidthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView!!.measuredWidth
                } else {
                    imageOrVideoView!!.visibility = View.GONE
                    imageAttributionView.visibility = View.GONE
                }

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, topSpace, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(publisherAttributionView)

                categoryParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(topicTagView, widthMeasureSpec, topSpace, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(topicTagView)

                val layoutParams = titleView.layoutParams as MarginLayoutParams
                // If fewer than two title lines fit, the topic tag is dropped and its height is
                // given back to the title.
                if (maxHeight - paddingTop < layoutParams.topMargin + titleView.lineHeight * 2f + layoutParams.bottomMargin) {
                    paddingTop -= getHeightWithMargins(topicTagView)
                    topicTagView.visibility = View.GONE
                }

                updateTitleSize(maxWidthDp.toFloat(), maxHeightDp.toFloat(), maxWidth - topSpace, titleLength, maxHeight - paddingTop)
                measureChildWithMargins(titleView, widthMeasureSpec, topSpace, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(titleView)

                if (maxHeight - paddingTop > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setWrapArea(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, topSpace, heightMeasureSpec, paddingTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }


            // The video indicator is hidden because no media is shown.
            PostItemView.Layout2.NO_IMAGE -> {
                categoryParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(topicTagView, widthMeasureSpec, heightMeasureSpec)

                paddingTop += getHeightWithMargins(topicTagView)

                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                paddingTop += getHeightWithMargins(publisherAttributionView)

                videoIconView.visibility = View.GONE
                updateTitleSize(maxWidthDp.toFloat(), maxHeightDp.toFloat(), maxWidth, titleLength, maxHeight - paddingTop)
                measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)

                paddingTop += getHeightWithMargins(titleView)

                if (maxHeight - paddingTop > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setWrapArea(0, 0, 0)
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, paddingTop)
                } else {
                    excerptView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Places children in the order of the arrangement chosen in onMeasure. The bottom bars go
     * first along the bottom edge, and the other children are stacked from paddingTop downward or
     * from paddingBottom upward.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val topOffset = fullBleedOffset
        var paddingTop = topOffset

        // Coordinates are relative to this view, so the width and height come from the edge
        // differences.
        val width = right - left
        val height = bottom - top

        // the small attribution and the action bar share the bottom edge
        var paddingBottom = height - layoutChildFromBottom(smallAttributionView, height, 0, width, Gravity.CENTER) -
                layoutChildFromBottom(itemActionBar, height, 0, width, Gravity.CENTER)

        when (layout) {
            // The media covers the whole card, bars included. The publisher, title and topic tag
            // stack upward from the top of the bars, and the image attribution sits at the bottom
            // end.
            PostItemView.Layout2.FULL_BLEED -> {
                setBounds(imageOrVideoView, 0, paddingTop, width, height)
                setBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                paddingBottom -= layoutChildFromBottom(publisherAttributionView, paddingBottom, 0, width, Gravity.START)
                paddingBottom -= layoutChildFromBottom(titleView, paddingBottom, 0, width, Gravity.START)
                layoutChildFromBottom(topicTagView, paddingBottom, 0, width, Gravity.START)
                layoutChildFromBottom(imageAttributionView, height, 0, width, Gravity.END)
            }

            // The topic tag is laid out upward from the media's lower edge, so it overlaps the
            // bottom of the media. The image attribution, title, publisher and excerpt follow
            // below it.
            PostItemView.Layout2.IMAGE_TOP -> {
                paddingTop += layoutChild(imageOrVideoView, paddingTop, 0, width, Gravity.CENTER)
                setBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutChildFromBottom(topicTagView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(imageAttributionView, paddingTop, 0, width, Gravity.END)
                paddingTop += layoutChild(titleView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(publisherAttributionView, paddingTop, 0, width, Gravity.START)
                layoutChild(excerptView, paddingTop, 0, width, Gravity.START)
            }

            // The media goes on the right, or on the left for right-to-left text, starting just
            // below the title. The publisher and excerpt start at the same top, and the image
            // attribution sits under the media.
            PostItemView.Layout2.IMAGE_RIGHT -> {
                paddingTop += layoutChild(topicTagView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(titleView, paddingTop, 0, width, Gravity.START)
                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    layoutChildFromLeft(imageOrVideoView, 0, paddingTop, paddingBottom, Gravity.TOP)
                } else {
                    layoutChildFromRight(imageOrVideoView, width, paddingTop, paddingBottom, Gravity.TOP)
                }
                setBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutChild(imageAttributionView, paddingTop + getHeightWithMargins(imageOrVideoView), 0, width, Gravity.END)
                paddingTop += layoutChild(publisherAttributionView, paddingTop, 0, width, Gravity.START)
                layoutChild(excerptView, paddingTop, 0, width, Gravity.START)
            }

            // The media is centred vertically between the offset and the bottom bars, and its
            // attribution is laid out upward from the media's bottom within the media's own width.
            PostItemView.Layout2.IMAGE_RIGHT_FULL_HEIGHT -> {
                if (textDirection == View.LAYOUT_DIRECTION_RTL) {
                    layoutChildFromLeft(imageOrVideoView, 0, paddingTop, paddingBottom, Gravity.CENTER)
                } else {
                    layoutChildFromRight(imageOrVideoView, width, paddingTop, paddingBottom, Gravity.CENTER)
                }
                setBounds(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                layoutChildFromBottom(imageAttributionView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                paddingTop += layoutChild(topicTagView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(titleView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(publisherAttributionView, paddingTop, 0, width, Gravity.START)
                layoutChild(excerptView, paddingTop, 0, width, Gravity.START)
            }

            PostItemView.Layout2.NO_IMAGE -> {
                paddingTop += layoutChild(topicTagView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(titleView, paddingTop, 0, width, Gravity.START)
                paddingTop += layoutChild(publisherAttributionView, paddingTop, 0, width, Gravity.START)
                layoutChild(excerptView, paddingTop, 0, width, Gravity.START)
            }
        }
    }

    /**
     * Hides the play indicator when it is wider or taller than 80% of the media. For example, on
     * media 200 px wide, an indicator 170 px wide exceeds 160 and is hidden. Only bind shows it
     * again.
     */
    private fun updateVideoIconVisibility() {
        if (videoIconView.visibility == View.GONE) {
            return
        }

        if (videoIconView.measuredWidth > imageOrVideoView.measuredWidth * 0.8F ||
                videoIconView.measuredHeight > imageOrVideoView.measuredHeight * 0.8F) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun getView(): PostItemView {
        return this
    }

    /**
     * Only button 0 gets the listener, set on the action bar's view for that button. Other indices
     * are ignored.
     */
    override fun setActionClickListener(actionBarButton: Int, listener: OnClickListener?) {
        when (actionBarButton) {
            0 -> {
                itemActionBar.getActionView(actionBarButton)?.setOnClickListener(listener)
                smallAttributionView
            }
        }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    fun setIsGalleryPost(toSet: Boolean) {
        isGalleryPost = toSet
    }

    /**
     * The video responds only while it is visible and autoplay is allowed. Activation enables
     * autoplay and plays, and deactivation pauses.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == View.VISIBLE && getAllowAutoPlay()) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }

        if (imageView.visibility == View.VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * A gallery asks for croppable images with 4 as the argument, and a single post uses its one
     * available image. An empty list leaves the image group unchanged.
     */
    private fun updateImageCarousel() {
        val item = feedItem
        val images: List<Image?> = if (!isGalleryPost) {
            listOfNotNull(item.availableImage)
        } else {
            item.getCroppableImages(4)
        }

        if (!images.isEmpty()) {
            imageView.setImages(images, clickListener, longClickListener)
        }
    }

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    /**
     * Always accepts the offset. Because bind resets it, the offset has to be set after each bind.
     */
    override fun setTopOffset(pixels: Int): Boolean {
        topOffset = pixels
        return true
    }

    override fun isFullBleed(): Boolean {
        return layout == Layout2.FULL_BLEED
    }

    /**
     * Chooses the starting size from the card's dp size: tiny under 230 dp wide or 130 dp tall,
     * small under 370 dp tall, and normal otherwise. It then steps down from normal to small to
     * tiny until FeedTextHelper reports that the title fits in the given width and height. Tiny is
     * applied without any check. For example, a 360x300 dp card starts at small and drops to tiny
     * only if the title does not fit.
     */
    private fun updateTitleSize(widthDp: Float, heightDp: Float, width: Int, titleLength: Int, availableHeight: Int) {
        var dimen = when {
            widthDp < 230 || heightDp < 130 -> R.dimen.section_post_title_tiny
            heightDp < 370 -> R.dimen.section_post_title_small_phone
            else -> R.dimen.section_post_title_normal_phone
        }

        val params = titleView.layoutParams as ViewGroup.MarginLayoutParams

        // The space available for the title is the given width minus the title's own horizontal
        // margins.
        var titleSpace = width - params.leftMargin - params.rightMargin

        var fontSize = getActivity().resources.getDimensionPixelSize(dimen)
        // resize until title fits in allotted space

        while (dimen != R.dimen.section_post_title_tiny &&
                !FeedTextHelper.canFitText(titleSpace, availableHeight,
                        titleLength, titleView.maxLines, fontSize, titleView.lineSpacingExtra)) {
            if (dimen == R.dimen.section_post_title_normal_phone) {
                dimen = R.dimen.section_post_title_small_phone
            } else if (dimen == R.dimen.section_post_title_small_phone) {
                dimen = R.dimen.section_post_title_tiny
            }
            fontSize = getActivity().resources.getDimensionPixelSize(dimen)
        }
        // Applies the final size using the pixel value of the chosen dimension.
        titleView.applyTextSize(0, getActivity().resources.getDimensionPixelSize(dimen))
    }
}
