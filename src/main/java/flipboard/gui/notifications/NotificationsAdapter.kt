/*
 * Supplies the rows of a notification list from a plain list of NotificationItem, picking one of
 * four row layouts by each item's numeric type: 0 (or any type not otherwise handled) is a
 * notification, 1 a header, 2 a loading row and 3 a shared-with-you row. setItems replaces the
 * whole list and triggers a redraw. Notification rows are bound through a ViewHolderNotification
 * kept in the row's tag, and each one shows a new-item indicator by comparing its creation time
 * with a read timestamp held in global shared preferences. Binding the loading row also asks the
 * user's notifications section for its next page.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.service.SectionUpdater
import flipboard.toolbox.LongGetter
import flipboard.toolbox.LongSetter
import flipboard.toolbox.SharedPreference
import flipboard.toolbox.setTextOrHide
import flipboard.util.DateFormatter
import flipboard.util.FeedTextHelper
import flipboard.util.FlipboardIntents
import flipboard.util.ImageLoader

/**
 * An adapter supplying the views for a list of [NotificationItem]s.
 */
class NotificationsAdapter(val context: Context) : BaseAdapter() {
    /**
     * Backing list that positions index directly; setItems is the only place that changes its
     * contents.
     */
    private val items: MutableList<NotificationItem>

    init {
        items = ArrayList<NotificationItem>()
    }

    /**
     * The timestamp of the most recently read notification. Notifications
     * newer than this date are marked as new in the UI.
     */
    var newestReadNotificationTimestamp: Long by SharedPreference(globalSharedPrefs, -1L,
            LongGetter(), LongSetter())

    override fun getItem(position: Int): Any {
        return getItemAt(position)
    }

    /**
     * Ids are positions, so they do not stay attached to the same item after setItems.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Must return a value below getViewTypeCount; an item type of 4 or more would break view
     * recycling.
     */
    override fun getItemViewType(position: Int): Int {
        return getItemAt(position).type
    }

    override fun getViewTypeCount(): Int {
        return 4  // header, notification, loading, shared with you
    }

    override fun isEnabled(position: Int): Boolean {
        // Header (1) and loading (2) rows report themselves as not enabled, so they cannot be
        // selected or clicked.
        val viewType = getItemViewType(position)
        // only notification rows (0) and the shared-with-you row (3) are clickable
        return viewType == 0 || viewType == 3
    }

    /**
     * Get the [NotificationItem] at a specific index.
     *
     * @param position the index of the item
     * @return the notification
     */
    fun getItemAt(position: Int): NotificationItem {
        return items[position]
    }


    /**
     * A recycled convertView always comes from the same view type, so the tag casts below match
     * the holder created for that layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView

        val notification = getItemAt(position)
        when (notification.type) {
            1 -> {
                // header
                val holder: NotificationsAdapter.ViewHolderHeader

                if (view != null) {
                    holder = view.tag as NotificationsAdapter.ViewHolderHeader
                } else {
                    val flTextView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header,
                            parent, false) as FLTextView
                    holder = NotificationsAdapter.ViewHolderHeader(flTextView)
                    flTextView.tag = holder
                    view = flTextView
                }

                holder.title.text = notification.subtitle
            }
            2 -> {
                // load more
                val notificationsSection = FlipboardManager.instance.user.notificationsSection
                // Binding this row has a side effect: each time the loading row is drawn and the
                // section already has items, the next page is requested.
                if (notificationsSection.hasItems) {
                    SectionUpdater.loadNextPage(notificationsSection)
                }

                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_loading, parent, false)
                }
            }
            3 -> {
                // shared with you
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.notifications_shared_with_you_row, parent, false)
                }
                // nothing else to bind
            }
            else -> {

                // fill in any details dynamically here
                val item = notification.item
                val holder: NotificationsAdapter.ViewHolderNotification

                if (view != null) {
                    // reuse views
                    holder = view.tag as NotificationsAdapter.ViewHolderNotification
                    // Clears the image left over from the row's previous item before the new one
                    // is bound.
                    holder.itemImage.reset()
                } else {
                    // create a new view
                    view = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, parent, false)
                    holder = NotificationsAdapter.ViewHolderNotification(view)
                    view.tag = holder
                }

                // ======== bind the row to the view holder

                val type = item.notificationType
                val referredBy = item.referredByItems

                // Every branch sets the visibility of the image, badge, reply and follow views,
                // because a recycled row keeps whatever state its previous item left behind.
                // Unknown type names fall through to the final else branch, which shows only the
                // item image.
                if (NotificationsAdapter.NotificationType.TYPE_COMMENT.typeName == type) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.COMMENT)
                    holder.followButton.visibility = View.GONE

                    if (referredBy != null && referredBy.isNotEmpty()) {
                        holder.replyButton.visibility = View.VISIBLE
                        // The listener captures this row's referredBy and item, and binding the
                        // row again replaces it.
                        holder.replyButton.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // The adapter must be built with an Activity context, or this cast
                                // fails when the reply button is tapped.
                                val activity = context as Activity
                                FlipboardIntents.openSocialCard(activity,
                                        FlipboardManager.instance.user.notificationsSection,
                                        referredBy.get(0), "notification_list", true, true, item.authorDisplayName)
                            }
                        })
                    } else {
                        holder.replyButton.visibility = View.GONE
                    }
                } else if (NotificationsAdapter.NotificationType.TYPE_FOLLOW_YOU.typeName == type) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE

                    val sectionLinks = item.sectionLinks
                    if (sectionLinks != null && sectionLinks.isNotEmpty()) {
                        holder.followButton.visibility = View.VISIBLE
                        // Only the first section link is used to decide which section the follow
                        // button acts on.
                        holder.followButton.setSection(FlipboardManager.instance.user.getSectionForLink(sectionLinks.get(0)))
                    } else {
                        holder.followButton.visibility = View.GONE
                    }
                } else if (NotificationsAdapter.NotificationType.TYPE_ADD.typeName == type || NotificationsAdapter.NotificationType.TYPE_RETWEET.typeName == type) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.ADD)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else if (NotificationsAdapter.NotificationType.TYPE_LIKE.typeName == type) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.BadgeType.LIKE)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                }

                // image
                var imageUrl: String? = null
                // The first referring item's image takes priority; the content image is only a
                // fallback when that is missing.
                if (referredBy != null && referredBy.size > 0) {
                    imageUrl = referredBy.get(0).imageUrl
                }

                val iconSize = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size_notification)
                if (imageUrl == null) {
                    // no referring item image; use the content image
                    val image = item.contentImage
                    if (image != null) {
                        // Requests a square image at the row's icon size, for example 48 by 48
                        // pixels if the dimension resolves to 48.
                        imageUrl = image.getBestFitUrl(iconSize, iconSize)
                    }
                }

                // The image stays hidden when its branch above hid it (comment and follow rows)
                // and also when neither source gave a URL.
                if (holder.itemImage.visibility == View.VISIBLE && imageUrl != null) {
                    ImageLoader.newRequest(context).load(imageUrl).into(holder.itemImage)
                } else {
                    holder.itemImage.visibility = View.GONE
                }

                // avatar
                ImageLoader.newRequest(context).asBitmap().placeholder(R.drawable.avatar_default).load(item.authorImage).into(holder.avatar)

                var text = SpannableStringBuilder(item.text ?: "")
                val subject = item.authorDisplayName
                // Bolds the part of the text that matches the author's name, then appends a space
                // and the formatted creation date in light gray.
                text = FeedTextHelper.applyTypefaceStyleToMatch(text, subject,
                        FlipboardManager.instance.getTypefaceByName("bold"))
                text = FeedTextHelper.appendColoredText(text, " " + DateFormatter.formatTimestamp(context,
                        item.dateCreated * 1000L, true),
                        ContextCompat.getColor(context, R.color.text_lightgray))

                holder.text.text = text
                holder.titleText.setTextOrHide(item.contentTitle)

                // indicator
                holder.indicatorView.visibility = if (item.dateCreated > newestReadNotificationTimestamp) View.VISIBLE else View.INVISIBLE
            }
        }
        return view
    }

    fun setItems(newItems: List<NotificationItem>) {
        // Copies the elements into the adapter's own list, so later changes to newItems do not
        // reach the adapter until setItems is called again.
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Set the time of the most recently read notification.
     *
     * Will cause a full data change so that all views are re-rendered and their
     * dates updated.
     *
     * @param timestamp the time of the most recently read notification
     */
    fun updateNewestReadNotificationTimestamp(timestamp: Long) {
        // The timestamp only moves forward; an equal or older value is ignored and causes no
        // redraw.
        if (timestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timestamp
            // Rebinding every row is what refreshes the new-item indicators against the updated
            // timestamp.
            notifyDataSetChanged() // force the new one to draw properly
        }
    }

    /**
     * Holds the views of a header row.
     */
    class ViewHolderHeader(view: View) {
        val title: TextView = view.findViewById(R.id.title) as TextView
    }

    /**
     * Loads the view holder.
     *
     * @param view the view to hold
     */
    class ViewHolderNotification(view: View) {
        val avatar: ImageView = view.findViewById(R.id.row_notification_author_avatar) as ImageView
        val indicatorView: View = view.findViewById(R.id.row_notification_indicator_view)
        val attributionBadge: AttributionBadgeView = view.findViewById(R.id.row_notification_attribution_badge) as AttributionBadgeView
        val titleText: TextView = view.findViewById(R.id.row_notification_title_text) as TextView
        val text: TextView = view.findViewById(R.id.row_notification_text) as TextView
        val itemImage: FLMediaView = view.findViewById(R.id.row_notification_item_image) as FLMediaView
        val replyButton: View = view.findViewById(R.id.row_notification_reply_button)
        val followButton: FollowButton = view.findViewById(R.id.row_notification_follow_button) as FollowButton

        init {
            // Same source label that the reply action passes when it opens the social card.
            followButton.from = "notification_list"
        }
    }

    /**
     * typeName holds the string that is matched against each item's notificationType.
     */
    enum class NotificationType private constructor(var typeName: String) {
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet"),
    }
}
