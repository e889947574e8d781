/*
 * Shows a native Facebook ad as a section item, filled from the content item the ad refers to.
 * bind copies the promoted text, title, excerpt, call to action and image into inflated child
 * views, and a config flag picks either the Facebook media view or the app's own image view. The
 * native ad is registered for interaction only while the view is attached and after an ad item has
 * been bound, and detaching unregisters it. onMeasure stacks the children's heights, steps the
 * title style down until the title fits, and stores excerptGravity, which onLayout reads to put
 * the excerpt either above the button or beside it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import flipboard.app.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.heightWithMargins
import flipboard.gui.startMargin
import flipboard.model.FeedItem
import flipboard.service.ConfigAccessor
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.util.FeedTextHelper
import flipboard.util.getActivity

/**
 * A native Facebook ad.
 */
class FacebookAdView(context: Context) : LayoutHelperView(context), SectionItem {
    override fun getView() = this
    /**
     * Returns the referred content item, not the ad item, so it throws until bind has received an
     * ad whose refersTo is non-null.
     */
    override fun getItem(): FeedItem = contentItem

    /**
     * The ad is registered only when this is true and adRegistered is false, so registration
     * happens once per attach.
     */
    private var attached = false
    private var adRegistered = false

    /**
     * updateRegistration checks that this is initialized, so attaching before any bind registers
     * nothing.
     */
    private lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem

    private val titleView: FLTextView by bindView(R.id.item_facebook_ad_title)
    private val excerptView: FLStaticTextView by bindView(R.id.item_facebook_ad_excerpt)
    private val callToActionButton: FLTextView by bindView(R.id.item_facebook_ad_call_to_action)
    private val promotedTextView: FLTextView by bindView(R.id.item_facebook_ad_promoted_text)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_facebook_ad_image)
    private val adChoicesContainer: FrameLayout by bindView(R.id.item_facebook_ad_choices_container)

    private val facebookMediaView: MediaView by bindView(R.id.item_facebook_ad_media)
    private val mediaLayout: FrameLayout by bindView(R.id.item_facebook_ad_media_layout)

    private val itemSpace: Int by bindDimen(R.dimen.item_space)
    private val itemSpaceOverFlow: Int by bindDimen(R.dimen.item_space_overflow)

    /**
     * Written in onMeasure and read in onLayout, so layout follows the choice made by the latest
     * measure pass.
     */
    private var excerptGravity = Gravity.BOTTOM

    override fun bind(section: Section?, adItem: FeedItem?) {
        // A null ad item leaves every view unchanged. A null refersTo stores the ad item but
        // leaves the views and contentItem unchanged.
        if (adItem != null) {
            this.adItem = adItem
            val refersTo = adItem.refersTo
            if (refersTo != null) {
                contentItem = refersTo

                // This runs after adItem is assigned, so a view that was attached before its first
                // bind registers here.
                updateRegistration()

                val prefixText: String? = contentItem.reason?.text
                val sponsoredTitle = resources.getString(R.string.sponsored_title).uppercase()
                // The reason text wins when present. Otherwise the attribution format is filled
                // with the upper-cased sponsored title and the author's display name.
                promotedTextView.text = prefixText ?: StringFormatter.format(context.getString(R.string.publisher_author_attribution_format), sponsoredTitle, contentItem.authorDisplayName)

                val title = contentItem.strippedTitle
                if (title != null && title.isNotBlank()) {
                    titleView.text = title
                    titleView.visibility = View.VISIBLE
                } else {
                    titleView.visibility = View.GONE
                }

                val excerpt = contentItem.strippedExcerptText
                if (excerpt != null && excerpt.isNotBlank()) {
                    excerptView.text = excerpt
                    excerptView.visibility = View.VISIBLE
                } else {
                    excerptView.visibility = View.GONE
                }
                excerptView.setWrapArea(0, 0, 0)

                val cta = contentItem.callToActionText
                // TextUtils.isEmpty only rejects null or "", so a call to action of spaces is
                // still shown, unlike the title and excerpt, which use isNotBlank.
                if (!TextUtils.isEmpty(cta)) {
                    callToActionButton.text = cta
                    callToActionButton.visibility = View.VISIBLE
                    callToActionButton.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
                } else {
                    callToActionButton.visibility = View.GONE
                }

                val image = contentItem.availableImage
                // Each branch hides the other branch's view, so at most one image surface is
                // visible. The Facebook media view is shown only when the content item has an
                // available image.
                if (ConfigAccessor.getConfig().DisableFacebookMediaView) {
                    if (image != null) {
                        imageView.visibility = View.VISIBLE
                        imageView.setImages(listOf(image), null, null)
                    } else {
                        imageView.visibility = View.GONE
                    }

                    facebookMediaView.visibility = View.GONE
                } else {
                    if (image != null) {
                        facebookMediaView.visibility = View.VISIBLE
                        facebookMediaView.setNativeAd(adItem.facebookNativeAd)
                    } else {
                        facebookMediaView.visibility = View.GONE
                    }

                    imageView.visibility = View.GONE
                }

                if (image != null) {
                    val choicesView = AdChoicesView(context, adItem.facebookNativeAd)
                    // Old choice views are removed first, so binding the same view again does not
                    // stack AdChoices views.
                    adChoicesContainer.removeAllViews()
                    adChoicesContainer.addView(choicesView)
                    adChoicesContainer.visibility = View.VISIBLE
                } else {
                    adChoicesContainer.visibility = View.GONE
                }
            }
        }
    }

    override fun isFlippable(position: Int): Boolean {
        return false
    }

    override fun showsDivider(): Boolean {
        return false
    }

    override fun setActionClickListener(position: Int, listener: View.OnClickListener?) {}

    /**
     * The attached flag is set before updateRegistration, which needs it to register an ad that
     * was bound before attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        updateRegistration()
    }

    override fun onDetachedFromWindow() {
        attached = false
        // The registered flag is cleared here, so the next attach registers the ad again.
        if (adRegistered) {
            adItem.facebookNativeAd?.unregisterView()
            adRegistered = false
        }
        super.onDetachedFromWindow()
    }

    // Registers the ad view with the native ad once it is attached.
    private fun updateRegistration() {
        if (attached && !adRegistered && this::adItem.isInitialized) {
            adItem.facebookNativeAd?.registerViewForInteraction(this)
            adRegistered = true
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        val innerWidth = maxWidth - paddingLeft - paddingRight
        val innerHeight = maxHeight - paddingTop - paddingBottom

        // The density converts pixel sizes to dp for the fixed dp thresholds below.
        val density = getActivity().resources.displayMetrics.density
        val innerWidthDp = innerWidth / density
        val innerHeightDp = innerHeight / density

        val titleTextLength = titleView.text.length

        // With no image both sizes are 0, which later makes the media height 0.
        val actualImageWidth = contentItem.availableImage?.original_width ?: 0
        val actualImageHeight = contentItem.availableImage?.original_height ?: 0

        val mediaLayoutParams = mediaLayout.layoutParams as MarginLayoutParams
        measureView(callToActionButton, widthMeasureSpec, heightMeasureSpec)
        // The call to action's height counts as used space before the promoted text, which is
        // measured below it.
        val middleTop = callToActionButton.heightWithMargins
        measureChildWithMargins(promotedTextView, widthMeasureSpec, 0, heightMeasureSpec, middleTop)
        val iconBottom = middleTop + promotedTextView.heightWithMargins
        // This is the height left for the title below the call to action and the promoted text.
        val textHeightAvailable = innerHeight - iconBottom

        // For example, an inner size of 300x200 dp gives the small phone style, 300x400 dp gives
        // the normal style, and a width of 220 dp gives tiny whatever the height.
        var titleStyle = when {
            innerWidthDp < 230 || innerHeightDp < 130 -> R.dimen.section_post_title_tiny
            innerHeightDp < 370 -> R.dimen.section_post_title_small_phone
            else -> R.dimen.section_post_title_normal_phone
        }

        var titleTextSize: Int = getActivity().resources.getDimensionPixelSize(titleStyle)
        val titleParams = titleView.layoutParams as MarginLayoutParams
        val titleAvailableWidth = innerWidth - titleParams.leftMargin - titleParams.rightMargin

        // This is the extra space per line beyond the text size. With size 40, multiplier 1.2 and
        // extra 0, the gap is 8.
        val titleLineGap = titleTextSize * titleView.lineSpacingMultiplier + titleView.lineSpacingExtra - titleTextSize

        // Step down through the title styles until the title fits.
        while (titleStyle != R.dimen.section_post_title_tiny && // tiny showing but not fitting is okay.
                !FeedTextHelper.canFitText(titleAvailableWidth, textHeightAvailable, titleTextLength, titleView.maxLines, titleTextSize, titleLineGap)) {
            // Each pass steps the style down once. The loop condition ends at tiny even when the
            // title still does not fit, so it runs at most twice.
            if (titleStyle == R.dimen.section_post_title_normal_phone) {
                titleStyle = R.dimen.section_post_title_small_phone
            } else if (titleStyle == R.dimen.section_post_title_small_phone) {
                titleStyle = R.dimen.section_post_title_tiny
            }

            titleTextSize = getActivity().resources.getDimensionPixelSize(titleStyle)
        }

        titleView.applyTextSize(0, getActivity().resources.getDimensionPixelSize(titleStyle))
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, iconBottom)
        // bottomEdge tracks the height used so far, so the media and excerpt measure against the
        // space that is left.
        var bottomEdge = iconBottom + titleView.heightWithMargins

        if (mediaLayout.visibility == View.VISIBLE) {
            val bottomMediaSpace = innerHeight - bottomEdge - mediaLayoutParams.topMargin - mediaLayoutParams.bottomMargin
            val mediaWidth = innerWidth - mediaLayoutParams.leftMargin - mediaLayoutParams.rightMargin
            // The media keeps the image's aspect ratio with integer maths: a width of 600 and a
            // 1200x800 image give 400. A zero image width gives 0 and avoids dividing by zero.
            var mediaHeight = if (actualImageWidth > 0) mediaWidth * actualImageHeight / actualImageWidth else 0
            // The media height is capped so it does not go past the space left below the title.
            mediaHeight = Math.min(mediaHeight, bottomMediaSpace)
            mediaLayout.measure(View.MeasureSpec.makeMeasureSpec(mediaWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(mediaHeight, View.MeasureSpec.EXACTLY))
            bottomEdge += mediaLayout.heightWithMargins
        }

        if (excerptView.visibility == View.VISIBLE) {
            val excerptParams = excerptView.layoutParams as MarginLayoutParams
            // The call to action's height is left out of the used height, because the excerpt may
            // sit beside the button.
            val excerptHeightUsed = bottomEdge - middleTop
            // This leaves room for the excerpt's minimum lines and top margin. For example, with
            // an inner height of 800, 500 used, two lines of 40 and a margin of 10, 210 pixels are
            // left.
            val excerptHeightAvailable = innerHeight - excerptHeightUsed - excerptView.lineHeight * excerptView.minLines - excerptParams.topMargin
            val heightAvailableDp = excerptHeightAvailable / density
            if (heightAvailableDp < 0) {
                // Give up if the excerpt's minimum lines don't fit.
                excerptView.visibility = View.GONE
            } else if (heightAvailableDp > 35) {
                excerptGravity = Gravity.BOTTOM
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, bottomEdge)
            } else {
                // The excerpt sits beside the call to action button.
                excerptGravity = Gravity.CENTER_VERTICAL
                // The width and start margin of the button are passed as used width so the excerpt
                // stops short of the button beside it.
                val buttonEnd = callToActionButton.measuredWidth + callToActionButton.startMargin()
                // The used height is excerptHeightUsed rather than bottomEdge, because the excerpt
                // shares the call to action's band.
                measureChildWithMargins(excerptView, widthMeasureSpec, buttonEnd, heightMeasureSpec, excerptHeightUsed)
            }
        }

        // The view always takes the full size its parent offers, whatever the measure spec mode.
        setMeasuredDimension(maxWidth, maxHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentLeft = paddingLeft
        var nextTop = paddingTop
        val parentRight = right - left - paddingRight
        val parentBottom = bottom - top - paddingBottom

        // Each layoutChild result is added to nextTop, so the media, title and promoted text stack
        // from the top in that order.
        nextTop += layoutChild(mediaLayout, nextTop, parentLeft, parentRight, Gravity.CENTER)
        nextTop += layoutChild(titleView, nextTop, parentLeft, parentRight, Gravity.START)
        nextTop += layoutChild(promotedTextView, nextTop, parentLeft, parentRight, Gravity.START)
        // This follows the choice made in onMeasure: beside the button, the button is centred from
        // the right in the space below, and otherwise it is placed at the bottom end.
        if (excerptGravity == Gravity.CENTER_VERTICAL) {
            layoutChild(excerptView, nextTop, parentLeft, excerptView.startMargin(), Gravity.START)
            layoutChildFromRight(callToActionButton, parentRight, nextTop, parentBottom, Gravity.CENTER)
        } else {
            layoutChild(excerptView, nextTop, parentLeft, parentRight, Gravity.START)
            layoutChildFromBottom(callToActionButton, parentBottom, parentLeft, parentRight, Gravity.END)
        }
    }

    init {
        // The child IDs bound above are looked up in this inflated layout.
        View.inflate(context, R.layout.item_facebook_ad, this)

        // The bottom padding uses the overflow dimension instead of the item space, and only
        // phones get any padding.
        if (FlipboardManager.instance.isPhone) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpaceOverFlow)
        }
    }
}
