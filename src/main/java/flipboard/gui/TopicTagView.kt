/*
 * Single-line, centered, bold tag that shows a topic as uppercase hashtag text and opens that
 * topic's section on click. Text color and background follow two flags, selected and inverted.
 * Each constructor, and every change to either flag, ends in updateAppearance. The three
 * background drawables default to built-in selectors and can be replaced through styled
 * attributes.
 */
package flipboard.gui

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import flipboard.app.R
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.perf.AdUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipboardIntents
import flipboard.util.TouchScaler

class TopicTagView : FLTextView {

    /**
     * In dp; used when no textSize attribute is given.
     */
    private val defaultTextSize = 12f

    private val touchScaler = TouchScaler(this)

    private var selectedBackgroundRes = R.drawable.topic_tag_solid_red_selector
    private var unselectedBackgroundRes = R.drawable.topic_tag_border_gray_selector
    private var invertedBackgroundRes = R.drawable.topic_tag_border_white_selector

    private var inverted: Boolean = false
    private var selected: Boolean = false
    var touchScalingEnabled: Boolean = false

    /**
     * Kotlin runs this block inside each secondary constructor after the super call and before
     * that constructor's own body.
     */
    init {
        gravity = Gravity.CENTER
        setMaxLines(1)
        ellipsize = TextUtils.TruncateAt.END
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) letterSpacing = 0.05f
        setTypeface(FlipboardManager.instance.normalBoldTypeface)
    }

    /**
     * No attributes here, so the default size is set directly and the appearance is applied once.
     */
    constructor(context: Context) : super(context) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        updateAppearance(inverted, selected)
    }

    constructor(context: Context, set: AttributeSet) : super(context, set, 0) {
        applyAttributes(set, 0)
    }

    constructor(context: Context, set: AttributeSet, defStyle: Int) : super(context, set, defStyle) {
        applyAttributes(set, defStyle)
    }

    private fun applyAttributes(set: AttributeSet, defStyle: Int) {
        val typedArray = context.theme.obtainStyledAttributes(set, R.styleable.TopicTagView, defStyle, 0)

        // -1 marks an absent attribute; in that case the 12 dp default applies, otherwise the
        // resolved pixel size is used.
        val size = typedArray.getDimensionPixelSize(R.styleable.TopicTagView_android_textSize, -1)
        if (size == -1) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        } else {
            applyTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
        selectedBackgroundRes = typedArray.getResourceId(R.styleable.TopicTagView_selectedBackground, selectedBackgroundRes)
        unselectedBackgroundRes = typedArray.getResourceId(R.styleable.TopicTagView_unselectedBackground, unselectedBackgroundRes)
        invertedBackgroundRes = typedArray.getResourceId(R.styleable.TopicTagView_invertedBackground, invertedBackgroundRes)
        // Runs after the background resources are read, so the first appearance uses any
        // overrides.
        updateAppearance(inverted, selected)

        // Returns the TypedArray for reuse; its values must not be read after this.
        typedArray.recycle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) touchScaler.handleTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun setInverted(inverted: Boolean) {
        // Only a real change redraws, so repeated calls with the same value leave color and
        // background alone.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateAppearance(inverted, selected)
        }
    }

    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            updateAppearance(inverted, selected)
        }
    }

    /**
     * Reports this class's own flag, the one setSelected keeps.
     */
    override fun isSelected(): Boolean {
        return selected
    }

    private fun updateAppearance(inverted: Boolean, selected: Boolean) {
        val color: Int
        val resId: Int
        // Selected wins over inverted: when both are true the tag still gets white text on the
        // selected background.
        if (selected) {
            color = R.color.white
            resId = selectedBackgroundRes
        } else if (inverted) {
            color = R.color.white
            resId = invertedBackgroundRes
        } else {
            color = R.color.topic_tag_text
            resId = unselectedBackgroundRes
        }
        setTextColor(ContextCompat.getColor(context, color))
        setBackgroundResource(resId)
    }

    fun setTopicText(topicDisplayName: String) {
        // Uppercasing uses the text locale, falling back to the configuration locale when none is
        // set.
        val uppercaseName = topicDisplayName.uppercase(textLocale ?: context.resources.configuration.locale)
        text = SectionCoverUtil.getHashtagText(uppercaseName)
    }

    fun bind(parentSection: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        setTopicText(topicSectionLink.title)
        setOnClickListener {
            val user = FlipboardManager.instance.user
            val section = user.getSectionForLink(topicSectionLink)
            val ad = item.flintAd
            // For an ad item, the ad's id, its section key and, when present, the parent section's
            // remote id are written onto the resolved section before it is opened.
            if (ad != null) {
                section.count = ad.ad_id
                section.sectionKey = AdUtil.getSectionKey(ad)
                if (parentSection != null) {
                    section.name = parentSection.tocSection.remoteid
                }
            }
            val intent = FlipboardIntents.createSectionIntent(context, section.tocSection.remoteid, "topic_tag")
            context.startActivity(intent)
        }
    }
}
