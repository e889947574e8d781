/*
 * Draws a button made of an optional icon, a text label and a loading group with optional loading
 * text, all inflated from one layout into a view that measures and places them itself. XML
 * attributes are read once at construction into fields and child views. The stored background is
 * then wrapped with an optional tint and a touch-feedback color before it is applied. showLoading
 * and hideLoading swap which children are visible. onMeasure and onLayout place the icon and text
 * either as one centered group or with the icon at the left edge.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.setTextOrHide

class IconButton : LayoutHelperView {
    /**
     * The drawable as callers supplied it, before tint and touch feedback are added; getBackground
     * returns this, not the composed drawable.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * Zero means no tint is applied, so a fully transparent color cannot serve as a tint.
     */
    @ColorInt private var backgroundTint: Int = 0

    /**
     * Each child accessor looks the view up again on every access, and the views exist only after
     * the constructor has inflated the layout.
     */
    private val iconImageView: ImageView get() = findViewById(R.id.icon_button_icon)
    private val textView: TextView get() = findViewById(R.id.icon_button_text)
    private val loadingViewGroup: View get() = findViewById(R.id.icon_button_loading_viewgroup)
    private val loadingIndicatorView: ProgressBar get() = findViewById(R.id.icon_button_loading_indicator)
    private val loadingTextView: TextView get() = findViewById(R.id.icon_button_loading_text)

    /**
     * Holds its value before applyAttributes runs, so it is the fallback when the attribute is
     * absent.
     */
    @ColorInt private var touchFeedbackColor: Int = ContextCompat.getColor(context, R.color.rich_item_white_pressed_color)

    private var centerIconAndTextTogether: Boolean = false

    /**
     * Every constructor inflates the layout, colors the progress indicator white and then reads
     * attributes, in that order, because applyAttributes writes into the inflated children.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context,
                R.color.white), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context,
                R.color.white), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context,
                R.color.white), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    /**
     * Each attribute falls back to the value the field or child already holds, so only attributes
     * set in XML change anything.
     */
    private fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.IconButton).let { a ->
            backgroundTint = a.getColor(R.styleable.IconButton_backgroundTint, backgroundTint)
            touchFeedbackColor = a.getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
            centerIconAndTextTogether = a.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
            textView.setAllCaps(a.getBoolean(R.styleable.IconButton_android_textAllCaps, false))
            setIcon(a.getDrawable(R.styleable.IconButton_android_src))
            textView.text = a.getString(R.styleable.IconButton_android_text)
            setTextColor(a.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.IconButton_android_textSize, textView.textSize))
            // Skipped in the layout editor preview, where the FlipboardManager singleton is not
            // used; there the text keeps its default typeface.
            if (!isInEditMode) {
                val fontFamilyName = a.getString(R.styleable.IconButton_fontweight) ?: "normal"
                textView.typeface = FlipboardManager.instance.getTypefaceByName(fontFamilyName)
            }
            // The typed array must be recycled once it has been read.
            a.recycle()
        }
        // Runs after the tint and feedback color are known, so the current background is rebuilt
        // with them.
        updateBackground()
    }

    /**
     * A null backgroundDrawable clears the background. Otherwise the drawable is tinted when
     * backgroundTint is nonzero and wrapped with touchFeedbackColor. The result goes to
     * super.setBackground, which bypasses this class's override.
     */
    private fun updateBackground() {
        val drawable = backgroundDrawable
        if (drawable == null) {
            super.setBackground(null)
        } else {
            val newBackground = ColorUtils.withTouchFeedback(
                    if (backgroundTint != 0) ColorUtils.tint(drawable, backgroundTint) else drawable,
                    touchFeedbackColor)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Retain padding after changing the background on SDK < 21
                val paddingLeft = this.paddingLeft
                val paddingTop = this.paddingTop
                val paddingRight = this.paddingRight
                val paddingBottom = this.paddingBottom
                super.setBackground(newBackground)
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            } else {
                super.setBackground(newBackground)
            }
        }
    }

    /**
     * Stores the raw drawable and rebuilds the composed background; passing an equal drawable does
     * nothing.
     */
    override fun setBackground(background: Drawable?) {
        if (backgroundDrawable != background) {
            backgroundDrawable = background
            updateBackground()
        }
    }

    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    /**
     * Only a real change asks for a new layout pass, since this flag changes both measuring and
     * placement.
     */
    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            requestLayout()
        }
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        // A null icon is hidden, so it takes no space in onMeasure and onLayout.
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setText(@StringRes textId: Int) {
        textView.setText(textId)
    }

    fun setTextColor(@ColorInt textColor: Int) {
        textView.setTextColor(textColor)
    }

    fun showLoading(loadingText: CharSequence?) {
        // Clicks are off while loading, and icon and text are hidden so only the loading group
        // shows.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        loadingTextView.setTextOrHide(loadingText)
    }

    fun hideLoading() {
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure the icon
        measureView(iconImageView, widthMeasureSpec, heightMeasureSpec)
        var iconOrImageWidth = iconImageView.widthUsed
        // This is the width reserved beside the text: one icon width when icon and text form a
        // centered group, and two otherwise, so the text keeps an icon-wide gap on each side. With
        // a 24px icon and 100px text, the width before padding is 48 + 100 = 148 when not grouped
        // and 124 when grouped.
        var horizontalSpaceLeft = iconOrImageWidth * (if (centerIconAndTextTogether) 1 else 2)
        measureChildWithMargins(textView, widthMeasureSpec, horizontalSpaceLeft, heightMeasureSpec, 0)
        // The loading group is measured but adds nothing to the desired size, which comes only
        // from icon and text.
        measureView(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)
        var measuredWidth = horizontalSpaceLeft + textView.widthUsed
        var measuredHeight = Math.max(iconImageView.heightWithMargins, textView.heightWithMargins)
        measuredWidth += paddingLeft + paddingRight
        measuredHeight += paddingTop + paddingBottom
        // resolveSize lets the parent's exact or at-most constraint override the desired size.
        setMeasuredDimension(View.resolveSize(measuredWidth, widthMeasureSpec), View.resolveSize(measuredHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // l, t, r and b are in the parent's coordinates, so the content box is rebuilt in this
        // view's own coordinates inside the padding.
        val left = paddingLeft
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom

        if (centerIconAndTextTogether) {
            val iconOrImageWidth = iconImageView.widthUsed
            val horizontalContentWidth = iconOrImageWidth + textView.widthUsed
            // This is the left edge of the centered group: with width 200, no padding, a 24px icon
            // and 100px text, it is (200 - 124) / 2 = 38.
            val horizontalSpaceLeft = left + (right - left - horizontalContentWidth) / 2
            // The value layoutVertically returns for the icon is added to the group's left edge to
            // find where the text starts.
            val nextLeft = horizontalSpaceLeft + iconImageView.layoutVertically(horizontalSpaceLeft, top, bottom, Gravity.CENTER_VERTICAL)
            textView.layoutVertically(nextLeft, top, bottom, Gravity.CENTER_VERTICAL)
        } else {
            iconImageView.layoutVertically(left, top, bottom, Gravity.CENTER_VERTICAL)
            // The icon sits at the left edge while the text gets the whole content box.
            textView.layoutView(left, top, right, bottom)
        }
        // The loading group always covers the whole content box, in either mode.
        loadingViewGroup.layoutView(left, top, right, bottom)
    }
}
