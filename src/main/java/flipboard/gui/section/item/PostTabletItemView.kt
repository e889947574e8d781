/*
 * Renders a feed post as a tablet card with a title, source attribution, excerpt, an optional
 * image with caption, and flip and overflow buttons. bind fills the child views from a FeedItem
 * and its Section. onMeasure picks one of six arrangements from the free space, the image's
 * original size and the mustFullBleed and isOneUp flags, stores it in layoutMode, then restyles
 * and measures the children. onLayout reads that same layoutMode and places each child at the size
 * measurement gave it, so measure must run before layout. bind must succeed before the first
 * measure, because onMeasure reads the lateinit feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.ItemActionMenus
import flipboard.gui.section.SectionCoverUtil.getAuthorWithSource
import flipboard.gui.setMargins
import flipboard.gui.heightWithMargins
import flipboard.gui.widthUsed
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.ShareUtil
import flipboard.util.getActivity

/**
 * Displays a post item on tablets.
 */
class PostTabletItemView(context: Context) : LayoutHelperView(context), SectionItem {

    /**
     * Arrangement chosen in onMeasure and read again in onLayout. Each constant has its own branch
     * in both when blocks, so a new constant needs matching measure and layout branches.
     */
    private enum class LayoutMode {
        LAYOUT_1, // text only
        LAYOUT_2, // fullbleed
        LAYOUT_3, // split fullbleed
        LAYOUT_4, // image on top, text below
        LAYOUT_5, // text + rhs image
        LAYOUT_6  // text + top right image
    }

    init {
        // Inflating with this view as root adds the layout's children directly to this view. The
        // bindView properties below look up their ids among those children.
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)
        val p = resources.getDimensionPixelSize(R.dimen.item_space)
        // The same item_space padding is used on all four sides. With clipToPadding off, the
        // fullbleed modes can draw the image from (0,0) across the padding area.
        setPadding(p, p, p, p)
        clipToPadding = false
    }

    private val excerptTextView: FLStaticTextView by bindView(R.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by bindView(R.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by bindView(R.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by bindView(R.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by bindView(R.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(R.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by bindView(R.id.item_post_tablet_attribution)

    /**
     * Spacing in pixels used for the margins between blocks and for the gutter when the width is
     * split into two columns.
     */
    private val gap: Int by bindDimen(R.dimen.item_space_mini)
    /**
     * Black title for plain backgrounds. The white variant is used only in LAYOUT_2, where the
     * title sits over the darkened image.
     */
    private val colorTitle: Int by bindColor(R.color.black)
    private val colorTitleInverted: Int by bindColor(R.color.white)

    /**
     * Set only by a successful bind. Reading it earlier, through getItem or onMeasure, throws
     * because it is still uninitialized.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Also reported by isFullBleed. When it is true and the image has usable dimensions, onMeasure
     * picks LAYOUT_2 or LAYOUT_3 whatever the space.
     */
    var mustFullBleed: Boolean = false
    /**
     * Only read when mustFullBleed is set: true selects the split LAYOUT_3, false selects
     * LAYOUT_2.
     */
    var isOneUp: Boolean = false

    /**
     * Holds LAYOUT_1 until the first onMeasure replaces it. onLayout trusts whatever the most
     * recent measure left here.
     */
    private var layoutMode: LayoutMode = LayoutMode.LAYOUT_1

    /**
     * Passed to the image group so that taps and long presses on the image reach this view's own
     * click handlers.
     */
    private val clickListener: View.OnClickListener = OnClickListener {
        performClick()
    }

    private val longClickListener: View.OnLongClickListener = OnLongClickListener {
        performLongClick()
    }

    override fun isFullBleed(): Boolean = mustFullBleed

    override fun bind(section: Section?, item: FeedItem?) {
        // A null section or item returns before anything changes, so the views keep the previous
        // item's content.
        if (section == null || item == null) return
        feedItem = item

        // The direction comes from the item's language and is applied to the title and excerpt
        // only.
        val layoutDirection = ShareUtil.getLocaleDirection(item.language)
        titleTextView.layoutDirection = layoutDirection
        excerptTextView.layoutDirection = layoutDirection

        titleTextView.setTextOrHide(item.strippedTitle)

        // set text
        val excerpt = item.strippedExcerptText ?: item.primaryItem.plainText
        // The stripped excerpt is preferred, with the primary item's plain text as a fallback. A
        // null or blank result hides the excerpt entirely.
        if (excerpt.isNullOrBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            val authorDescription = getAuthorWithSource(section, item)
            // When an author/source line exists, it is prefixed with a bullet, for example "Author
            // • excerpt text". Otherwise the excerpt stands alone.
            val excerptWithAuthor = if (authorDescription.isNullOrBlank()) excerpt else "$authorDescription \u2022 $excerpt"
            excerptTextView.setText(excerptWithAuthor, item.language)
            excerptTextView.visibility = View.VISIBLE
        }

        // set image
        val availableImage = item.availableImage
        if (availableImage != null) {
            // When no croppable images come back, the one available image is passed as a
            // single-element list.
            val images = item.getCroppableImages(4).ifEmpty { listOf(availableImage) }
            imageView.setImages(images, clickListener, longClickListener)
            imageView.visibility = View.VISIBLE
            // The caption is shown uppercased. A null attribution passes null through the safe
            // call.
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase())
        } else {
            // The image and its caption are hidden together. onMeasure also sees a null image and
            // falls back to the text-only LAYOUT_1.
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        // show/hide buttons
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE

        // A new listener is installed on every bind, capturing the current item and section, so
        // the overflow menu always acts on the bound item.
        overflowButton.setOnClickListener { ItemActionMenus.showOverflowMenu(getActivity(), overflowButton, item, section) }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): PostTabletItemView = this

    override fun setActionClickListener(buttonId: Int, onClickListener: View.OnClickListener) {
        // Only id 0 is wired to the flip button. Any other id is ignored silently.
        when (buttonId) {
            // 0 is the flip button
            0 -> {
                flipButton.setOnClickListener(onClickListener)
            }
        }
    }

    /**
     * Returns false for every action.
     */
    override fun isFlippable(action: Int): Boolean = false

    override fun onMeasure(widthMS: Int, heightMS: Int) {
        // The spec sizes are used whatever their mode, and the view reports exactly these sizes at
        // the end of onMeasure.
        val measuredWidth = View.MeasureSpec.getSize(widthMS)
        val measuredHeight = View.MeasureSpec.getSize(heightMS)

        val widthAvailable = measuredWidth - paddingLeft - paddingRight
        val heightAvailable = measuredHeight - paddingTop - paddingBottom

        // set title text size
        val dpWidth = widthAvailable / resources.displayMetrics.density
        val dpHeight = heightAvailable / resources.displayMetrics.density
        val titleLength = titleTextView.text.length
        // Example at density 2 with 1200×800 px available: 600×400 dp. A 40-character title gets
        // the large size; a 120-character title gets the small one. A 250 dp wide view is small no
        // matter the title length.
        val titleTextId =
                if (dpWidth < 300 || dpHeight < 271 || titleLength > 100)
                    R.dimen.section_post_title_small_tablet
                else if (dpWidth > 500 && dpHeight > 271 && titleLength < 60)
                    R.dimen.section_post_title_large
                else
                    R.dimen.section_post_title_normal_tablet
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextId).toFloat())

        // determine layout mode
        // different layouts when there isn't an image and we use fullbleed mode
        val image = getItem().availableImage
        // Text-only mode when there is no room, no image, or the image lacks positive original
        // dimensions. This also guards the divisions below against zero.
        if (widthAvailable <= 0 || heightAvailable <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            layoutMode = LayoutMode.LAYOUT_1
        } else if (mustFullBleed) {
            // Fullbleed is decided before any aspect checks, so the image's shape does not matter
            // in this case.
            layoutMode = if (isOneUp) LayoutMode.LAYOUT_3 else LayoutMode.LAYOUT_2
        } else {
            val imageWidth = image.original_width
            val imageHeight = image.original_height
            // Compares the view's aspect ratio with the image's. Example: 1000×400 px available
            // and a 400×400 image give 2.5 / 1.0 = 2.5 > 2, so the image counts as relatively
            // narrow and goes beside the text.
            val imageAspectRatioWide = widthAvailable / heightAvailable.toFloat() / (imageWidth / imageHeight.toFloat()) > 2.0f
            // Height left under the image if it were scaled to the full width. Example: 1000×1200
            // px available and a 1600×900 image give 1200 − 562.5 = 637.5 px, or about 319 dp at
            // density 2.
            val maxTopRightImageHeight = heightAvailable - (imageHeight * widthAvailable).toFloat() / imageWidth
            val maxTopRightImageHeightDp = maxTopRightImageHeight / resources.displayMetrics.density

            // Image on top needs over 240 dp left below it, a landscape image, and an original
            // width over a third of the free width. The 1600×900 example meets all three and gets
            // LAYOUT_4.
            if (maxTopRightImageHeightDp > 240 && imageWidth > imageHeight && imageWidth > widthAvailable / 3f) {
                layoutMode = LayoutMode.LAYOUT_4
            } else if (imageAspectRatioWide) {
                layoutMode = LayoutMode.LAYOUT_6
            } else {
                layoutMode = LayoutMode.LAYOUT_5
            }
        }

        // Casts each child's params to MarginLayoutParams. This requires the inflated children to
        // carry margin-capable params, or the cast throws.
        fun marginParams(view: View) = view.layoutParams as MarginLayoutParams

        // reset margins, they will be readjusted based on layout mode
        marginParams(titleTextView).setMargins(0, 0, 0, 0)
        // Margin params persist across measure passes, so the margins set by one mode are cleared
        // before the chosen mode sets its own.
        marginParams(excerptTextView).setMargins(0, 0, 0, 0)
        marginParams(buttonsContainerView).setMargins(0, 0, 0, 0)

        // In each layout mode,
        //   1. apply chameleonStyle/colors to each view
        //   2. measure each view.
        when (layoutMode) {
            // The buttons are measured first so that their width, margin included, can be
            // subtracted from the title's width on the shared row.
            LayoutMode.LAYOUT_1 -> {
                // unbound
                // +---------------------+
                // | text    | buttons   |
                // | source attribution  |
                // | excerpt             |
                // |                     |
                // |                     |
                // +---------------------+
                attributionView.setInverted(false)
                ShareUtil.applyChameleonStyle(flipButton, false, false)
                ShareUtil.applyChameleonStyle(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                marginParams(buttonsContainerView).setMargins(gap, 0, 0, 0)
                measureChildView(buttonsContainerView, widthMS, heightMS)

                measureChildWithMargins(titleTextView, widthMS, buttonsContainerView.widthUsed, heightMS, 0)
                measureChildView(attributionView, widthMS, heightMS)

                // The first row is as tall as the taller of the title and the buttons. The excerpt
                // is measured with that height plus the attribution's height already used.
                val titleHeight = Math.max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins)
                measureChildWithMargins(excerptTextView, widthMS, 0, heightMS, titleHeight + attributionView.heightWithMargins)
            }


            LayoutMode.LAYOUT_2 -> {
                // fullbleed bottom buttons
                // +---------------------+
                // | image               |
                // | text                |
                // | attrib.   [buttons] |
                // |       image caption |
                // | excerpt             |
                // +---------------------+
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                // The image gets a darkening foreground, so the attribution, buttons and title
                // switch to inverted colors to stay readable on top of it.
                attributionView.setInverted(true)
                ShareUtil.applyChameleonStyle(flipButton, true, false)
                ShareUtil.applyChameleonStyle(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)

                // The excerpt gets top spacing from the caption, and the buttons get spacing from
                // the attribution and the image's bottom edge.
                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).setMargins(gap, 0, 0, gap)

                // measure image
                LayoutHelperView.measureView(imageView, View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4 * measuredHeight / 5, View.MeasureSpec.AT_MOST))
                // The image spans the full measured width, padding included, and may take at most
                // four fifths of the full height. Example: 1000 px tall allows up to 800 px.
                measureChildView(imageAttributionTextView, widthMS, heightMS)

                // Image plus caption form the top block. The excerpt gets only what is left below
                // it, after the bottom padding.
                val imageHeight = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins

                // measure excerpt in remaining space
                LayoutHelperView.measureViewBelow(excerptTextView, View.MeasureSpec.makeMeasureSpec(widthAvailable, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST), imageHeight + paddingBottom)

                // measure buttons + title
                measureChildView(buttonsContainerView, widthMS, heightMS)
                // The attribution shares the image's bottom row with the buttons, so the buttons'
                // used width is removed from its width.
                measureChildWithMargins(attributionView, widthMS, buttonsContainerView.widthUsed, heightMS, 0)
                measureChildView(titleTextView, widthMS, heightMS)
            }


            LayoutMode.LAYOUT_3 -> {
                // split fullbleed
                // +---------------------+
                // | image               |
                // |           [buttons] |
                // | text     | caption  |
                // | attrib.  | excerpt  |
                // +---------------------+
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))

                // The title and attribution sit below the image on the plain background, so they
                // stay in normal colors. Only the buttons, drawn over the image, get the
                // over-image style.
                attributionView.setInverted(false)
                ShareUtil.applyChameleonStyle(flipButton, true, false)
                ShareUtil.applyChameleonStyle(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)

                // Gaps separate the title and excerpt from the image edge, and lift the buttons
                // off the image's bottom.
                marginParams(titleTextView).topMargin = gap
                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).bottomMargin = gap

                measureChildView(buttonsContainerView, widthMS, heightMS)

                // Two equal columns with one gap between them. Example: 1000 px free and a 10 px
                // gap give 495 px per column.
                val halfWidthMS = View.MeasureSpec.makeMeasureSpec((widthAvailable - gap) / 2, View.MeasureSpec.EXACTLY)

                // measure attribution + title
                LayoutHelperView.measureView(attributionView, halfWidthMS, heightMS)
                // The left column's height, attribution plus title, is measured first. The image
                // is then measured with that height already used, so it shrinks to leave room for
                // the text.
                val titleHeight = attributionView.heightWithMargins
                LayoutHelperView.measureViewBelow(titleTextView, halfWidthMS, heightMS, titleHeight)
                val textHeight = titleHeight + titleTextView.heightWithMargins

                // measure image + excerpt
                LayoutHelperView.measureViewBelow(imageView, View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY), heightMS, textHeight)
                // The right column, caption and excerpt, may use only the height below the image,
                // minus the bottom padding.
                val excerptHeightMS = View.MeasureSpec.makeMeasureSpec(measuredHeight - imageView.heightWithMargins - paddingBottom, View.MeasureSpec.AT_MOST)
                LayoutHelperView.measureView(imageAttributionTextView, halfWidthMS, excerptHeightMS)
                LayoutHelperView.measureViewBelow(excerptTextView, halfWidthMS, excerptHeightMS, imageAttributionTextView.heightWithMargins)
            }


            LayoutMode.LAYOUT_4 -> {
                // image on top, text below
                // +---------------------+
                // | image               |
                // |       image caption |
                // | text      [buttons] |
                // | source attribution  |
                // | excerpt             |
                // +---------------------+
                imageView.setMediaViewGroupForeground(null)
                // Text sits below an undarkened image, so every element uses the normal,
                // non-inverted style.
                attributionView.setInverted(false)
                ShareUtil.applyChameleonStyle(flipButton, false, false)
                ShareUtil.applyChameleonStyle(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                marginParams(titleTextView).topMargin = gap
                // The buttons get a left gap from the title and a top gap from the caption above
                // them.
                marginParams(buttonsContainerView).setMargins(gap, gap, 0, 0)

                // measure image + image attribution
                LayoutHelperView.measureView(imageView, View.MeasureSpec.makeMeasureSpec(widthAvailable, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3 * heightAvailable / 5, View.MeasureSpec.AT_MOST))
                // The image takes the full padded width and at most three fifths of the free
                // height. Example: 1000 px free allows up to 600 px.
                measureChildView(imageAttributionTextView, widthMS, heightMS)

                val imageWithCaptionHeight = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins

                // measure source + source attribution
                measureChildWithMargins(attributionView, widthMS, 0, heightMS, imageWithCaptionHeight)

                // measure buttons + title
                val titleDy = attributionView.heightWithMargins + imageWithCaptionHeight
                // titleDy is the height already taken by the image, caption and attribution. The
                // title is measured beside the buttons with that height subtracted.
                measureChildView(buttonsContainerView, widthMS, heightMS)
                measureChildWithMargins(titleTextView, widthMS, buttonsContainerView.widthUsed, heightMS, titleDy)
                // The title row is as tall as the taller of the title and the buttons. The excerpt
                // then gets whatever height remains after that row and titleDy.
                val titleHeight = Math.max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins)

                // measure excerpt
                measureChildWithMargins(excerptTextView, widthMS, 0, heightMS, titleHeight + titleDy)
            }


            LayoutMode.LAYOUT_5 -> {
                // text with the image on the right
                // +---------------------+
                // | text      [buttons] |
                // | source attribution  |
                // | excerpt  | image    |
                // | excerpt  | caption  |
                // +---------------------+
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                ShareUtil.applyChameleonStyle(flipButton, false, false)
                ShareUtil.applyChameleonStyle(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)

                // Only the buttons get a margin here, a left gap between them and the title.
                marginParams(buttonsContainerView).setMargins(gap, 0, 0, 0)
                // measure title + buttons
                measureChildView(buttonsContainerView, widthMS, heightMS)
                measureChildView(attributionView, widthMS, heightMS)
                // The attribution's height is passed as used height for the title, and titleHeight
                // counts both, so the image area starts below the whole header.
                val topMargin = attributionView.heightWithMargins
                measureChildWithMargins(titleTextView, widthMS, buttonsContainerView.widthUsed, heightMS, topMargin)
                val titleHeight = Math.max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins) + topMargin

                // The starting box for the image is half the width, minus the gap, by the height
                // left under the header. Example: 1000×800 px free, a 10 px gap and a 200 px
                // header give 495×600.
                var heightAvailable2 = heightAvailable - titleHeight
                var widthAvailable2 = (widthAvailable - gap) / 2

                // compute available width and height for image
                val availableImageAspectRatio = widthAvailable2 / heightAvailable2.toFloat()
                // The image ratio is treated as width over height, since the fitted height is
                // computed below as width divided by it. The non-null assertion relies on
                // onMeasure reaching this mode only with a non-null image.
                val imageAspectRatio = image!!.aspectRatio()

                // Example with the 495×600 box (ratio 0.825): an image ratio of 1.5 keeps a width
                // of 495 and gets a height of 330. A ratio of 0.5 keeps a height of 600 and gets a
                // width of 300.
                if (imageAspectRatio >= availableImageAspectRatio) {
                    heightAvailable2 = (widthAvailable2 / imageAspectRatio).toInt()
                } else {
                    widthAvailable2 = (heightAvailable2 * imageAspectRatio).toInt()
                    // A fitted width under 120 px, such as 600 × 0.15 = 90, hides the image and
                    // caption. bind makes them visible again for the next item.
                    if (widthAvailable2 < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }

                // Measured exactly at the fitted box, so the image keeps its aspect ratio inside
                // the column.
                LayoutHelperView.measureView(imageView, View.MeasureSpec.makeMeasureSpec(widthAvailable2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightAvailable2, View.MeasureSpec.EXACTLY))
                val imageWidth = imageView.widthUsed
                val imageHeight = imageView.heightWithMargins

                // The caption may be no wider than the image, and it is measured with the header
                // and image heights already used.
                LayoutHelperView.measureViewBelow(imageAttributionTextView, View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(heightAvailable, View.MeasureSpec.AT_MOST), titleHeight + imageHeight)
                // The wrap area covers the image and its caption. The excerpt's width beside that
                // area is the padded width minus the image and gap, so its text can continue under
                // the image.
                excerptTextView.setWrapArea(FLStaticTextView.WRAP_MODE_NARROW, widthAvailable - imageWidth - gap, imageAttributionTextView.heightWithMargins + imageHeight)
                measureChildWithMargins(excerptTextView, widthMS, 0, heightMS, titleHeight)
            }


            LayoutMode.LAYOUT_6 -> {
                // image on the right
                // +---------------------+
                // | text     | [buttons]|
                // | attrib.  | image    |
                // | excerpt  |          |
                // |          | caption  |
                // +---------------------+
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, R.color.image_foreground_darkening))
                // The buttons sit over the image's top edge and so get the over-image style. The
                // darkened image carries no text in this mode.
                attributionView.setInverted(false)
                ShareUtil.applyChameleonStyle(flipButton, true, false)
                ShareUtil.applyChameleonStyle(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)

                // measure overflow buttons
                marginParams(buttonsContainerView).setMargins(0, gap, gap, 0)
                measureChildView(buttonsContainerView, widthMS, heightMS)
                // The image column may take at most half the width minus the gap. Its height is
                // capped at the full free height.
                val imageWidthMS = View.MeasureSpec.makeMeasureSpec((widthAvailable - gap) / 2, View.MeasureSpec.AT_MOST)
                val heightAvailMS = View.MeasureSpec.makeMeasureSpec(heightAvailable, View.MeasureSpec.AT_MOST)

                // measure image
                LayoutHelperView.measureView(imageAttributionTextView, imageWidthMS, heightAvailMS)
                // The caption is measured first so that the image gets the free height minus the
                // caption's height.
                LayoutHelperView.measureViewBelow(imageView, imageWidthMS, heightAvailMS, imageAttributionTextView.heightWithMargins)

                // measure text beside the image
                val rhsLeftDx = (imageView.widthUsed + gap)
                // The caption is measured again, limited to the image's measured width, so it does
                // not extend past the image.
                LayoutHelperView.measureView(imageAttributionTextView, View.MeasureSpec.makeMeasureSpec(imageView.widthUsed, View.MeasureSpec.AT_MOST), heightAvailMS)
                // rhsLeftDx is the image column plus the gap. It is passed as used width, so the
                // attribution, title and excerpt fill the remaining text column.
                measureChildWithMargins(attributionView, widthMS, rhsLeftDx, heightMS, 0)
                measureChildWithMargins(titleTextView, widthMS, rhsLeftDx, heightMS, attributionView.heightWithMargins)
                // The excerpt is measured with the attribution and title heights already used, so
                // it fills the rest of the text column.
                measureChildWithMargins(excerptTextView, widthMS, rhsLeftDx, heightMS, attributionView.heightWithMargins + titleTextView.heightWithMargins)
            }
        }

        // The view always takes exactly the size its parent offered, whatever the mode measured
        // for the children.
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * l, t, r and b are in the parent's coordinates. The bounds below are relative to this view,
     * reduced by padding.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        var y = top

        // In each layout mode just place the views where they were measured.
        when (layoutMode) {
            LayoutMode.LAYOUT_1 -> {
                // unbound
                // +---------------------+
                // | text    | buttons   |
                // | source attribution  |
                // | excerpt             |
                // |                     |
                // |                     |
                // +---------------------+

                val titleHeight = layoutChild(titleTextView, y, left, right, Gravity.START)
                // The buttons share the title's row, aligned to the end edge. The row advances by
                // the taller of the two.
                val buttonsHeight = layoutChild(buttonsContainerView, y, left, right, Gravity.END)
                y += Math.max(titleHeight, buttonsHeight)

                // The attribution and excerpt stack below that row in the same order onMeasure
                // used to subtract their heights.
                y += layoutChild(attributionView, y, left, right, Gravity.CENTER_HORIZONTAL)
                layoutChild(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
            }

            LayoutMode.LAYOUT_2 -> {
                // fullbleed bottom buttons
                // +---------------------+
                // | image               |
                // | text                |
                // | attrib.   [buttons] |
                // |       image caption |
                // | excerpt             |
                // +---------------------+

                val imageHeight = imageView.measuredHeight
                // The image is placed at the view's origin, across the padding. That matches its
                // measurement at the full measured width.
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                val attribHeight = layoutChildFromBottom(attributionView, imageHeight, left, right, Gravity.START)
                val buttonsHeight = layoutChildFromBottom(buttonsContainerView, imageHeight, left, right, Gravity.END)
                // The attribution and buttons are bottom-aligned to the image's lower edge. The
                // title goes directly above the taller of them, inside the image area.
                y = imageHeight - Math.max(attribHeight, buttonsHeight)

                // Layout title above.
                layoutChildFromBottom(titleTextView, y, left, right, Gravity.START)

                // Layout image caption.
                y = imageHeight + layoutChild(imageAttributionTextView, imageHeight, left, right, Gravity.END)

                // Layout excerpt.
                layoutChild(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
            }

            LayoutMode.LAYOUT_3 -> {
                // split fullbleed
                // +---------------------+
                // | image               |
                // |           [buttons] |
                // | text     | caption  |
                // | attrib.  | excerpt  |
                // +---------------------+

                // place image
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                // place buttons
                layoutChildFromBottom(buttonsContainerView, imageHeight, left, right, Gravity.END)

                // The title is placed just under the image in the left column. y then points just
                // below the title for the attribution.
                y = imageHeight + layoutChild(titleTextView, imageHeight, left, right, Gravity.START)

                // layout source attribution
                layoutChild(attributionView, y, left, right, Gravity.START)
                // The right column starts again at the image's bottom edge: caption first, then
                // the excerpt below it.
                y = imageHeight + layoutChild(imageAttributionTextView, imageHeight, left, right, Gravity.END)
                layoutChild(excerptTextView, y, left, right, Gravity.END)
            }

            LayoutMode.LAYOUT_4 -> {
                // image on top, text below
                // +---------------------+
                // | image               |
                // |       image caption |
                // | text      [buttons] |
                // | source attribution  |
                // | excerpt             |
                // +---------------------+
                y += layoutChild(imageView, y, left, right, Gravity.CENTER_HORIZONTAL)
                // A strict top-to-bottom stack, with each call's returned height added to y. The
                // buttons share the title row, as in onMeasure.
                y += layoutChild(imageAttributionTextView, y, left, right, Gravity.END)
                val titleHeight = layoutChild(titleTextView, y, left, right, Gravity.START)
                val flipHeight = layoutChild(buttonsContainerView, y, left, right, Gravity.END)
                y += Math.max(titleHeight, flipHeight)
                y += layoutChild(attributionView, y, left, right, Gravity.CENTER_HORIZONTAL)
                layoutChild(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)
            }


            LayoutMode.LAYOUT_5 -> {
                // text with the image on the right
                // +---------------------+
                // | text      [buttons] |
                // | source attribution  |
                // | excerpt  | image    |
                // | excerpt  | caption  |
                // +---------------------+

                // place title and buttons
                val titleHeight = layoutChild(titleTextView, y, left, right, Gravity.START)
                // The buttons are aligned to the end of the title row. y advances by the taller of
                // the two, as in onMeasure's titleHeight.
                val buttonsHeight = layoutChild(buttonsContainerView, y, left, right, Gravity.END)
                y += Math.max(titleHeight, buttonsHeight)

                y += layoutChild(attributionView, y, left, right, Gravity.CENTER_HORIZONTAL)
                // the excerpt flows around the image, which starts at the same height
                layoutChild(excerptTextView, y, left, right, Gravity.CENTER_HORIZONTAL)

                // place image
                y += layoutChild(imageView, y, left, right, Gravity.END)
                // The image's returned height is added to y, so the caption sits directly below
                // the image at the end edge.
                layoutChild(imageAttributionTextView, y, left, right, Gravity.END)
            }

            LayoutMode.LAYOUT_6 -> {
                // image on the right
                // +---------------------+
                // | text     | [buttons]|
                // | attrib.  | image    |
                // | excerpt  |          |
                // |          | caption  |
                // +---------------------+
                y += layoutChild(titleTextView, y, left, right, Gravity.START)
                y += layoutChild(attributionView, y, left, right, Gravity.START)
                layoutChild(excerptTextView, y, left, right, Gravity.START)
                // The image is pinned to the top at the end edge, the caption to the bottom edge,
                // and the buttons over the image's top corner. The text column stacks from the
                // top.
                layoutChild(imageView, top, left, right, Gravity.END)
                layoutChildFromBottom(imageAttributionTextView, bottom, left, right, Gravity.END)
                layoutChild(buttonsContainerView, top, left, right, Gravity.END)
            }
        }
    }
}
