/*
 * Square magazine tile that inflates its layout into itself and then measures and places each
 * child by hand. onMeasure gives every child specs of the incoming width in both directions. It
 * measures the options icon before the title, and the title and icons before the subtitle, so
 * later views can subtract the space already taken. onLayout follows the same plan: the background
 * covers the padded area, the options icon sits at the top end with the title to its left, the
 * subtitle goes below the title, and the icons run along the bottom end.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

class MagazineTileView(context: Context) : LayoutHelperView(context) {
    val backgroundImageView by bindView<FLMediaView>(R.id.magazine_tile_image)
    val titleTextView by bindView<TextView>(R.id.magazine_tile_title)
    val subtitleTextView by bindView<TextView>(R.id.magazine_tile_subtitle)
    val typeIconView by bindView<ImageView>(R.id.magazine_tile_type_icon)
    val privateIconView by bindView<ImageView>(R.id.magazine_tile_private_icon)
    val optionsIconView by bindView<ImageView>(R.id.magazine_tile_options)
    private val iconsSpacerView by bindView<View>(R.id.magazine_tile_icons_right_spacer)

    init {
        LayoutInflater.from(this.context).inflate(R.layout.magazine_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        val childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        // Height also comes from the width, so a tile 300 px wide measures its children against
        // 300 by 300.
        val childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        measureView(backgroundImageView, childWidthMeasureSpec, childHeightMeasureSpec)
        measureView(optionsIconView, childWidthMeasureSpec, childHeightMeasureSpec)
        // measuring the title needs to go after the options to know the right title constraints
        measureChildWithMargins(titleTextView, childWidthMeasureSpec, optionsIconView.widthUsed, childHeightMeasureSpec, 0)
        measureView(iconsSpacerView, childWidthMeasureSpec, childHeightMeasureSpec)
        measureView(typeIconView, childWidthMeasureSpec, childHeightMeasureSpec)
        measureView(privateIconView, childWidthMeasureSpec, childHeightMeasureSpec)
        // measuring the subtitle needs to go after the title and icons to account for their heights
        val downOffset = titleTextView.heightWithMargins + typeIconView.heightWithMargins.coerceAtLeast(privateIconView.heightWithMargins)
        measureChildWithMargins(subtitleTextView, childWidthMeasureSpec, 0, childHeightMeasureSpec, downOffset)
        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        // Right and bottom are local: r - l and b - t are this view's width and height, here
        // reduced by padding.
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        setBounds(backgroundImageView, left, top, right, bottom)
        val titleRight = right - optionsIconView.layoutEnd(right, top, bottom, Gravity.TOP)
        val subtitleTop = top + titleTextView.layoutVertical(top, left, titleRight, Gravity.START)
        subtitleTextView.layoutVertical(subtitleTop, left, right, Gravity.START)
        // Icons go right to left; each layoutEnd result is subtracted, so the next icon starts
        // left of the one just placed.
        var iconsRight = right - iconsSpacerView.layoutEnd(right, top, bottom, Gravity.BOTTOM)
        iconsRight -= typeIconView.layoutEnd(iconsRight, top, bottom, Gravity.BOTTOM)
        privateIconView.layoutEnd(iconsRight, top, bottom, Gravity.BOTTOM)
    }
}
