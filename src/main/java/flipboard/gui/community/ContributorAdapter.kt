/*
 * Binds Commentary authors into rows showing name, description, avatar and follow button.
 * Contributors only ever grow, through addContributors, which appends and rebinds the whole list.
 * onLastItemBound lets the owner react whenever the final row is bound.
 */
package flipboard.gui.community

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity2
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.Commentary
import flipboard.app.R
import flipboard.service.Section
import flipboard.util.FlipboardIntents

/**
 * Adapter that shows the contributors of a community group.
 */
class ContributorAdapter(private val activity: FlipboardActivity2, private val tabString: String) : RecyclerView.Adapter<ContributorAdapter.ContributorViewHolder>() {
    /**
     * Fires each time the last position is bound, so it can fire again when that row is rebound.
     * With 20 contributors, binding position 19 triggers it, and after addContributors the trigger
     * moves to the new last index.
     */
    var onLastItemBound: (() -> Unit)? = null
    private var contributors = listOf<Commentary>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Only the exact tab string "experts" picks brand red; "members" or any other value falls
        // back to white. The resolved color is handed to the avatar call.
        val indexAsColor =
            if (tabString == "experts") {
                R.color.brand_red
            } else {
                R.color.white
            }

        val item = contributors[position]

        val colorAsInt = ContextCompat.getColor(activity, indexAsColor)

        holder.titleTextView.text = item.authorDisplayName
        holder.subtitleTextView.text = item.authorDescription

        // When authorImage is null, a null URL is passed; otherwise the URL that best fits a
        // square of avatarSize pixels is requested.
        SectionCoverUtil.showAvatarWithSize(holder.itemView.context, null,
            item.authorImage?.getBestFitUrl(holder.avatarSize, holder.avatarSize), holder.avatarImageView,
            holder.avatarSize, holder.borderThicknessPx, colorAsInt)

        // Without an author section link, the follow button and row click are not set up for this
        // row.
        item.findAuthorSectionLink()?.let { link ->
            holder.followButton.from = "group_member_list"
            val section = Section(link)
            holder.followButton.setSection(section)
            holder.itemView.setOnClickListener { FlipboardIntents.openSection(holder.itemView.context,
                    section, "group_member_list") }
        }

        if (position == (contributors.size - 1)) {
            onLastItemBound?.invoke()
        }
    }

    /**
     * Builds a new list with the items appended, without dropping duplicates, then redraws every
     * row; an empty list still triggers a full refresh.
     */
    fun addContributors(contributorList: List<Commentary>) {
        contributors += contributorList
        notifyDataSetChanged()
    }

    override fun getItemCount() = contributors.size

    /**
     * The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
     */
    class ContributorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_group_contributor_item, parent, false)) {
        val titleTextView: TextView by ViewBindings.bindView(this, R.id.community_group_contributor_item_title)
        val subtitleTextView: TextView by ViewBindings.bindView(this, R.id.community_group_contributor_item_subtitle)
        val avatarImageView: FLMediaView by ViewBindings.bindView(this, R.id.community_group_contributor_item_avatar)
        val followButton: FollowButton by ViewBindings.bindView(this, R.id.community_group_contributor_item_follow_button)
        val avatarSize: Int by ViewBindings.bindDimen(this, R.dimen.recommended_user_avatar_size)
        val borderThicknessPx: Int by ViewBindings.bindDimen(this, R.dimen.facepile_border_thickness)
    }
}
