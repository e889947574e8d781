package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.LayoutHelperView
import flipboard.model.Image
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class SectionContentGuideHeaderView : LayoutHelperView {

    enum class AvatarDisplayType {
        /**
         * Hides the section avatar and the author row.
         */
        HIDDEN,
        /**
         * Shows the author row with a small avatar and name.
         */
        SMALL_INLINE,
        /**
         * Shows a large avatar at the top.
         */
        LARGE_TOP
    }

    private val optionsView: View
    private val sectionAvatarView: ImageView
    private val titleView: TextView
    private val authorRowView: View
    private val authorAvatarView: ImageView
    private val authorNameView: TextView
    private val descriptionView: TextView

    /**
     * Starts as SMALL_INLINE until applyAvatar sets it.
     */
    private var avatarDisplayType: AvatarDisplayType

    /**
     * Function to handle clicks on the options view.
     */
    var onOptionsClick: (View) -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
        val sidePaddingBottom = resources.getDimensionPixelSize(R.dimen.spacing_8)
        // Only vertical padding is applied; horizontal padding is set to zero.
        setPadding(0, sidePaddingBottom, 0, sidePaddingBottom)

        optionsView = findViewById(R.id.section_content_guide_header_options)
        sectionAvatarView = findViewById(R.id.section_content_guide_header_section_avatar) as ImageView
        titleView = findViewById(R.id.section_content_guide_header_title) as TextView
        authorRowView = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar) as ImageView
        authorNameView = findViewById(R.id.section_content_guide_header_author_name) as TextView
        descriptionView = findViewById(R.id.section_content_guide_header_description) as TextView

        avatarDisplayType = AvatarDisplayType.SMALL_INLINE

        optionsView.setOnClickListener { v ->
            onOptionsClick(v)
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Sets the title to display.
     */
    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /**
     * Sets the avatar image by url.
     * @param displayType where to place the avatar. Use [AvatarDisplayType.HIDDEN] to hide it.
     * @param title the author name to show in the small inline row.
     */
    fun setAvatarUrl(displayType: AvatarDisplayType, url: String?, title: CharSequence?) {
        // A null url gives a null image, leaving the placeholder shown.
        applyAvatar(displayType, url?.let { Image(url) }, title)
    }

    /**
     * Places the avatar according to the display type and loads the image into it.
     * @param displayType where to place the avatar. Use [AvatarDisplayType.HIDDEN] to hide it.
     */
    fun applyAvatar(displayType: AvatarDisplayType, image: Image? = null, title: CharSequence? = null) {
        // Stored before the early return so HIDDEN is also recorded.
        avatarDisplayType = displayType

        if (displayType == AvatarDisplayType.HIDDEN) {
            sectionAvatarView.visibility = View.GONE
            authorRowView.visibility = View.GONE
            return
        }

        val imageView: ImageView
        if (displayType == AvatarDisplayType.SMALL_INLINE) {
            imageView = authorAvatarView
            sectionAvatarView.visibility = View.GONE
            authorRowView.visibility = View.VISIBLE
            // A null or empty title hides the name but keeps the author row visible.
            authorNameView.setTextOrHide(title)
        } else {
            imageView = sectionAvatarView
            sectionAvatarView.visibility = View.VISIBLE
            authorRowView.visibility = View.GONE
        }

        // Image may be null; the placeholder then remains in the chosen view.
        ImageLoader.newRequest(context)
                .placeholder(R.drawable.avatar_default)
                .load(image)
                .into(imageView)
    }

    /**
     * Sets the optional description to display.
     */
    fun setDescription(text: CharSequence?) {
        descriptionView.setTextOrHide(text)
    }

    /**
     * Height is the sum of each row's height and margins plus vertical padding; the options view
     * adds no height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = paddingTop + paddingBottom

        measureChild(optionsView, widthMeasureSpec, heightMeasureSpec)
        // The options view's width and horizontal margins are passed as used width, so the avatar,
        // title and author row keep clear of it.
        val subWidthSpec = optionsView.measuredWidth + LayoutHelperView.getHorizontalMargins(optionsView)

        measureChildWithMargins(sectionAvatarView, widthMeasureSpec, subWidthSpec,
                heightMeasureSpec, 0)
        height += getHeightWithMargins(sectionAvatarView)

        measureChildWithMargins(titleView, widthMeasureSpec, subWidthSpec, heightMeasureSpec, 0)
        height += getHeightWithMargins(titleView)

        measureChildWithMargins(authorRowView, widthMeasureSpec, subWidthSpec, heightMeasureSpec, 0)
        height += getHeightWithMargins(authorRowView)

        // The description is measured without the margin offset, so it may span the full width
        // under the options view.
        measureChild(descriptionView, widthMeasureSpec, heightMeasureSpec)
        height += getHeightWithMargins(descriptionView)

        // Width always takes the spec size, whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, leftIn: Int, topIn: Int, rightIn: Int, bottomIn: Int) {
        var top = paddingTop
        val left = paddingLeft
        val right = rightIn - leftIn - paddingRight
        // The options view sits beside the content, so it does not push the rows down
        layoutChild(optionsView, top, left, right, Gravity.END)

        // Each row starts where the previous one ended; a gone view presumably contributes no
        // height.
        top += layoutChild(sectionAvatarView, top, left, right, Gravity.START)
        top += layoutChild(titleView, top, left, right, Gravity.START)
        top += layoutChild(authorRowView, top, left, right, Gravity.START)

        // Last row, so its returned height is not needed.
        layoutChild(descriptionView, top, left, right, Gravity.START)
    }
}
