/*
 * Feeds a RecyclerView one list of FeedSectionLink items, telling rows apart by a subhead marker:
 * "loadingRow" gives a loader row, "magazineFollowerCount" a follower-count summary row, and
 * anything else a user row. Callers append pages through addItems, which keeps a single shared
 * loader item at the tail. Binding the loader row calls retryListener, so bringing the loader into
 * view is what asks the owner for the next page. The owner sets isOwnList, entityType,
 * followerCount and both listeners; the count row reads them when it is bound.
 */
package flipboard.gui.followers

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewBindings
import flipboard.model.FeedSectionLink
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items: MutableList<FeedSectionLink> = mutableListOf()

    /**
     * Single sentinel item; addItems finds it by comparing the last item with ==, and
     * getItemViewType recognises it by its subhead.
     */
    internal val loadingLink = FeedSectionLink().apply {
        subhead = "loadingRow"
    }

    private val TYPE_LOADING = 0
    private val TYPE_COUNT = 1
    private val TYPE_FOLLOWER = 2

    internal var entityType: String? = "user"
    internal var isOwnList = true
    internal var sectionClickListener: ((FeedSectionLink) -> Unit)? = null
    internal var retryListener: (() -> Unit)? = null
    internal var followerCount: Int = 0

    /**
     * Example: items [a, b, loader] with listToAppend [c] and true removes index 2, inserts c at
     * 2, then adds the loader at 3, giving [a, b, c, loader]; an empty list with false just drops
     * the loader.
     */
    fun addItems(listToAppend: List<FeedSectionLink>, addLoadingIndicator: Boolean) {
        // The old loader is removed first so a new page lands after the real rows instead of after
        // the loader.
        if (items.any() && items.last() == loadingLink) {
            val positionStart = items.lastIndex
            items.removeAt(positionStart)
            notifyItemRemoved(positionStart)
        }
        if (listToAppend.any()) {
            val count = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(count, listToAppend.size)
        }
        if (addLoadingIndicator) {
            items.add(loadingLink)
            notifyItemInserted(items.lastIndex)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Any other subhead, including null, is treated as a follower row.
        return when (items[position].subhead) {
            "loadingRow" -> TYPE_LOADING
            "magazineFollowerCount" -> TYPE_COUNT
            else -> TYPE_FOLLOWER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING -> LoadingHolder(parent)
            TYPE_COUNT -> FollowerCountHolder(parent)
            else -> UserRowHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_LOADING -> {
                // Nothing is bound here; each time a loader row is bound, retryListener fires, so
                // a rebind of the same loader triggers another request.
                retryListener?.invoke()
            }
            TYPE_COUNT -> {
                (holder as FollowerCountHolder).let {
                    // A null entityType falls back to "user" in the text.
                    val entityType = this.entityType ?: "user"
                    val count = followerCount
                    // Only a count of exactly 1 takes the singular string; 0 and every other count
                    // use the plural format. Example: another user's list with count 3 and
                    // entityType "magazine" formats otherFollowersPluralFormat with (3,
                    // "magazine").
                    it.followersCountTextView.text = if (isOwnList) {
                        if (count == 1) {
                            it.myFollowersSingular.value
                        } else {
                            StringFormatter.format(it.myFollowersPluralFormat.value, count)
                        }
                    } else {
                        if (count == 1) {
                            StringFormatter.format(it.otherFollowersSingularFormat.value, entityType)
                        } else {
                            StringFormatter.format(it.otherFollowersPluralFormat.value, count, entityType)
                        }
                    }
                }
            }
            TYPE_FOLLOWER -> {
                (holder as UserRowHolder).let {
                    val link = items[position]
                    // The link is kept on the holder so the click listener, attached once in init,
                    // reports whichever item is currently bound.
                    it.link = link
                    it.titleTextView.text = link.title
                    it.titleTextView.setVerifiedType(link.verifiedType)
                    it.descriptionTextView.setTextOrHide(link.description)
                    ImageLoader.newRequest(it.avatarImageView.context)
                            .circleCrop()
                            .placeholder(R.drawable.avatar_default)
                            .load(link.image)
                            .into(it.avatarImageView)
                }
            }
        }
    }

    /**
     * Declared inner so its click handler can reach the adapter's sectionClickListener.
     */
    private inner class UserRowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row, parent, false)) {
        internal val titleTextView: UsernameTextView by ViewBindings.bindView(this, R.id.user_list_row_title)
        internal val descriptionTextView: TextView by ViewBindings.bindView(this, R.id.user_list_row_description)
        internal val avatarImageView: ImageView by ViewBindings.bindView(this, R.id.user_list_row_avatar)
        internal var link: FeedSectionLink? = null

        init {
            itemView.setOnClickListener {
                link?.let { sectionClickListener?.invoke(it) }
            }
        }

    }

    private class FollowerCountHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_follower_count, parent, false)) {
        val followersCountTextView: TextView by ViewBindings.bindView(this, R.id.user_list_follower_count)
        /**
         * The four strings are read through .value when the count row is bound, picking singular
         * or plural and own or other wording.
         */
        val myFollowersSingular= ViewBindings.bindString(itemView, R.string.follower_list_magazine_my_followers_singular)
        val myFollowersPluralFormat = ViewBindings.bindString(itemView, R.string.follower_list_magazine_my_followers_plural_format)
        val otherFollowersSingularFormat = ViewBindings.bindString(itemView, R.string.follower_list_magazine_other_followers_singular_format)
        val otherFollowersPluralFormat = ViewBindings.bindString(itemView, R.string.follower_list_magazine_other_followers_plural_format)
    }

    /**
     * Holds no fields; its only behaviour, firing retryListener, happens in onBindViewHolder.
     */
    private class LoadingHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false))
}
