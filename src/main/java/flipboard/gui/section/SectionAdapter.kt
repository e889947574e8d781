/*
 * Shows a list of header and content rows in a RecyclerView. getItemViewType reads each row's
 * viewType, onCreateViewHolder maps that value to a header or item holder, and onBindViewHolder
 * passes the row to that holder's bind. Each holder casts or type-checks the row itself, so a
 * row's class and its viewType must agree. Assigning items swaps the whole list but does not
 * notify the RecyclerView by itself.
 */
package flipboard.gui.section

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class SectionAdapter : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {

    /**
     * A plain property with no setter logic, so callers must trigger the adapter's notify methods
     * after changing it.
     */
    var items: List<ListItem> = emptyList()

    /**
     * Only 0 and 1 are accepted. Any other viewType throws IllegalArgumentException when the
     * holder is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when(viewType) {
        HEADER_TYPE -> HeaderViewHolder(parent)
        ITEM_TYPE -> ItemViewHolder(parent)
        else -> throw IllegalArgumentException("Unknown view type: $viewType")
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    /**
     * The type comes from the row itself, which keeps holder creation in step with binding.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    abstract class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: ListItem)
    }

    private class HeaderViewHolder(parent: ViewGroup) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {
        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)
        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)

        override fun bind(item: ListItem) {
            // Smart-casts the row, and throws ClassCastException if a non-HeaderItem row reports
            // HEADER_TYPE.
            item as HeaderItem
            titleView.text = item.title
            actionView.setTextOrHide(item.subtitle)
            // The listener is reset on every bind, so a recycled holder invokes the current row's
            // action.
            actionView.setOnClickListener { item.doAction() }
        }
    }

    private class ItemViewHolder(parent: ViewGroup) : SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {
        private val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val actionView: ImageView = itemView.findViewById(R.id.list_item_action)

        /**
         * Both branches set every view's visibility and click listener, so a recycled holder keeps
         * nothing from its previous row.
         */
        override fun bind(item: ListItem) {
            if (item is SectionActionItem) {
                iconView.setImageResource(item.priority)
                badgeView.visibility = View.GONE
                titleView.text = item.actionName
                descriptionView.setTextOrHide(item.label)
                actionView.visibility = View.GONE
                // The whole row is the tap target here, and the action icon stays hidden.
                itemView.setOnClickListener { item.doAction() }
            } else if (item is ContentItem) {
                val context = itemView.context
                ImageLoader.newRequest(context)
                        .placeholderRes(item.imageResId).let {
                            // The default transform is added only when circleCrop is true;
                            // otherwise the request is used unchanged.
                            if (item.circleCrop) it.useDefaultTransform() else it
                        }.setImage(item.image).into(iconView)

                // Exact match only: a null or any other source hides the badge.
                if (item.source == "twitter") {
                    badgeView.setAttribution(AttributionBadgeView.BadgeType.TWEET)
                    badgeView.visibility = View.VISIBLE
                } else {
                    badgeView.visibility = View.GONE
                }
                titleView.text = item.title
                descriptionView.setTextOrHide(item.subtitle)
                itemView.setOnClickListener { item.openItem() }
                // An iconResId of 0 means no action icon. An icon with an iconTintResId of 0 is
                // shown untinted.
                if (item.iconResId != 0) {
                    var drawable = ContextCompat.getDrawable(itemView.context, item.iconResId)
                    // getDrawable may return null, so only a non-null drawable is tinted.
                    if (drawable != null && item.iconTintResId != 0) {
                        drawable = ColorUtils.tint(drawable, ContextCompat.getColor(itemView.context, item
                                .iconTintResId))
                    }
                    actionView.setImageDrawable(drawable)
                    actionView.visibility = View.VISIBLE
                } else {
                    actionView.visibility = View.GONE
                }
                // The listener is set even while the icon is hidden, and a null extraAction makes
                // a tap do nothing.
                actionView.setOnClickListener { item.extraAction?.invoke() }
            }
        }
    }

    companion object {
        /**
         * These must match the viewType values that HeaderItem and ContentItem pass to ListItem.
         */
        const val HEADER_TYPE = 0
        const val ITEM_TYPE = 1
    }
}
