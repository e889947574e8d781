/*
 * Shows one followable section as a row with avatar, title, subtitle and follow button, filled
 * from either a ConfigSection or a Section.ContentGuideEntry. Both setItem overloads resolve a
 * Section, preferring one the current user already has, and pass plain values to bind. bind builds
 * the subtitle and wires the follow and open actions. onMeasure sizes the avatar and button first
 * so the text gets the remaining width. onLayout then places the avatar at the start, the title
 * and subtitle stacked beside it, and the button at the end.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.LayoutHelperView
import flipboard.gui.ViewBindings
import flipboard.gui.layoutEnd
import flipboard.gui.layoutVertically
import flipboard.gui.layoutVertical
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItemSection
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.setTextOrHide
import flipboard.util.FlipboardIntents
import flipboard.gui.widthUsed
import flipboard.gui.heightWithMargins

class FollowDiscoveryItemView(context: Context) : LayoutHelperView(context) {

    private val titleView: TextView by ViewBindings.bindView(this, R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by ViewBindings.bindView(this, R.id.follow_discovery_list_item_subtitle)
    private val avatarView: FLMediaView by ViewBindings.bindView(this, R.id.follow_discovery_list_item_avatar)
    private val followButton: FollowButton by ViewBindings.bindView(this, R.id.follow_discovery_list_item_follow_button)

    private val avatarSize: Int by ViewBindings.bindDimen(this, R.dimen.search_row_magazine_icon_width)
    private val borderThicknessPx: Int by ViewBindings.bindDimen(this, R.dimen.facepile_border_thickness)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    /**
     * Invoked with this row after the follow button is clicked, but only wired when bind received
     * a non-null section.
     */
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    fun setItem(configSection: ConfigSection) {
        // A null remoteid leaves section null, so no follow or open action is set up. When the
        // user has no matching section, the cast requires configSection to be a
        // ContentDrawerListItemSection, or a ClassCastException is thrown. The follower count is
        // passed as 0, so the subtitle is just the description.
        val section = (configSection.remoteid?.toString())?.let {
            FlipboardManager.instance.user.findSection(it) ?: Section(configSection as ContentDrawerListItemSection)
        }
        bind(configSection.title, configSection.description, configSection.imageURL, section, 0)
    }

    fun setItem(recommendationItem: Section.ContentGuideEntry) {
        val section = recommendationItem.remoteid?.let {
            // When the user does not already hold the section, a new Section is built from the
            // remote id and title.
            FlipboardManager.instance.user.findSection(it) ?: Section(it, null, recommendationItem.title, null, null, false)
        }
        bind(recommendationItem.title, recommendationItem.description, recommendationItem.image?.getSmallestAvailableUrl(),
                section, recommendationItem.followers)
    }

    // With a positive follower count the subtitle shows the count, followed by the description if there is one
    private fun bind(title: String?, subtitle: String?, avatarUrl: String?, section: Section?, followerCount: Int) {
        titleView.text = title
        // For example, count 1 gives the singular header. Count 5 with subtitle "Tech" gives the
        // plural format filled with 5, then the dot separator, then "Tech". A count of 0 or less
        // yields the subtitle alone, which may be null.
        var formattedFollowersCount = if (followerCount <= 0) subtitle else when(followerCount) {
            1 -> context.getString(R.string.follower_list_header_singular)
            else -> StringFormatter.format(context.getString(R.string.follower_list_header_plural_format), followerCount)
        }
        if (followerCount > 0 && !subtitle.isNullOrBlank()) formattedFollowersCount += context.getString(R.string.dot_separator) + subtitle
        subtitleView.setTextOrHide(formattedFollowersCount)
        SectionCoverUtil.showAvatar(context, title, avatarUrl, avatarView, avatarSize, borderThicknessPx)

        if (section != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(section)
            followButton.setOnClickListener { onFollow?.invoke(this) }
            setOnClickListener { FlipboardIntents.openSection(context, section, "follow_discovery") }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The avatar and button are measured first because their used widths are subtracted from
        // the space the title and subtitle may take. For example, 60 and 100 px leave the text 160
        // px narrower than the available width.
        measureView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureView(followButton, widthMeasureSpec, heightMeasureSpec)
        val avatarAndButtonSpace = avatarView.widthUsed + followButton.widthUsed
        measureChildWithMargins(titleView, widthMeasureSpec, avatarAndButtonSpace, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, avatarAndButtonSpace, heightMeasureSpec, 0)

        val desiredHeight = paddingTop + paddingBottom +
                // Total height is the tallest of the avatar, the follow button and the title plus subtitle
                Math.max(
                        avatarView.heightWithMargins,
                        Math.max(
                                titleView.heightWithMargins + subtitleView.heightWithMargins,
                                followButton.heightWithMargins
                        ))
        // Width is taken straight from the spec size, whatever its mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), desiredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val leftStart = paddingLeft
        // Bounds are in this view's own coordinates, hence r - l and b - t.
        val rightEnd = r - l - paddingRight
        val topStart = paddingTop
        val bottomEnd = b - t - paddingBottom

        // Title and subtitle are stacked to the right of the avatar, the follow button sits at the end
        val subtitleStart = leftStart +
                avatarView.layoutVertically(leftStart, topStart, bottomEnd, Gravity.TOP)
        // The value returned by the title's layout is added to topStart to give the subtitle's
        // top, just as the avatar's returned value set the text's left edge.
        val subtitleTop = topStart +
                titleView.layoutVertical(topStart, subtitleStart, rightEnd, Gravity.LEFT)
        subtitleView.layoutVertical(subtitleTop, subtitleStart, rightEnd, Gravity.LEFT)
        followButton.layoutEnd(rightEnd, topStart, bottomEnd, Gravity.TOP)
    }
}
