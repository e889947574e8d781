/*
 * Renders the attribution row above a feed item: a face pile of authors, an optional badge, a
 * title naming who shared the item, and a subtitle saying what they did and when. Callers set item
 * and section first, because both text builders read them along with the list of attributed items
 * they are given. Each builder checks retweet, quote-tweet, add, like and tweet flags in a fixed
 * order and uses the first case that matches. The result is styled text: names in a medium
 * typeface, usernames in gray, and some names tappable to open a section. The companion supplies
 * the faces for the pile and the test for whether an author belongs to the current section.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.util.DateFormatter
import flipboard.util.FeedTextHelper
import flipboard.util.FlipboardIntents

class ItemActionBarAttribution : LinearLayout {

    /**
     * Looked up by id in the layout that every constructor inflates, so these are usable once
     * construction finishes.
     */
    val avatarView: OverlappingFacePileView by bindView(R.id.attribution_face_pile)

    private val badgeView: AttributionBadgeView by bindView(R.id.attribution_badge)

    val titleView: FLTextView by bindView(R.id.attribution_title)

    val subtitleView: FLTextView by bindView(R.id.attribution_subtitle)

    /**
     * Must be assigned before buildAttribution or buildSubtitle runs; reading either lateinit
     * property earlier throws UninitializedPropertyAccessException.
     */
    lateinit var item: FeedItem
    lateinit var section: Section
    /**
     * The setter recolors the title and subtitle right away: white_50 on an inverted (dark)
     * background and black otherwise. It also passes the flag on to both text views.
     */
    var inverted: Boolean = false
        set(inverted) {
            field = inverted
            val textColor = if (inverted)
                ContextCompat.getColor(context, R.color.white_50)
            else
                ContextCompat.getColor(context, R.color.black)

            for (view in listOf(titleView, subtitleView)) {
                view.setTextColor(textColor)
                view.setInverted(inverted)
            }
        }

    /**
     * All three constructors do the same setup. The inflate call must come before avatarView is
     * touched, because that view only exists in the inflated layout.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.attribution_item_action_bar, this)
        orientation = LinearLayout.HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Badge priority is add, then like, then tweet. An item flagged as both added and liked shows
     * ADD, and an item with none of the flags hides the badge with GONE, so it takes up no space.
     */
    internal fun setBadge(item: FeedItem) {
        val badgeType: AttributionBadgeView.BadgeType?
        if (item.isAttributionAdd) {
            badgeType = AttributionBadgeView.BadgeType.ADD
        } else if (item.isAttributionLike) {
            badgeType = AttributionBadgeView.BadgeType.LIKE
        } else if (item.isAttributionTweet) {
            badgeType = AttributionBadgeView.BadgeType.TWEET
        } else {
            badgeType = null
        }

        if (badgeType != null) {
            badgeView.setAttribution(badgeType)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    // Title line naming the author(s) behind the attributed items
    fun buildAttribution(items: List<FeedItem>): CharSequence {
        val attributionString = SpannableStringBuilder()
        // The first() call throws on an empty list. Some branches read the item field's
        // primaryItem and others read the first list element, so the two sources can differ.
        val firstItem = items.first()
        val primaryItem = item.primaryItem
        // A retweet shows the original author's text, followed by the original's username when it
        // has one.
        if (primaryItem.isRetweetText) {
            val original = firstItem.findOriginal()
            val date = FeedTextHelper.buildAuthorText(original, section, "layout")
            attributionString.append(date)
            original.authorUsername?.let {
                attributionString.append(" ").append(formatUsername(it))
            }
        } else if (item.isStatus && item.isAttributionAdd && item.findOriginal() != item) {
            val original = item.findOriginal()
            if (original.authorDisplayName != null) {
                attributionString.append(FeedTextHelper.buildAuthorText(original, section, "layout"))
            }
            original.authorUsername?.let {
                attributionString.append(" ").append(formatUsername(it))
            }
        } else if (firstItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            if (isAuthorInSection(item, section)) {
                val spannableString = SpannableStringBuilder(item.authorDisplayName ?: "")
                spannableString.setSpan(FeedTextHelper.TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, spannableString.length, 0)
                attributionString.append(spannableString)
            } else {
                if (item.authorDisplayName != null)
                    attributionString.append(FeedTextHelper.buildAuthorText(item, section, "layout"))
            }
            item.authorUsername?.let { attributionString.append(" ").append(formatUsername(it)) }
        } else if (items.size == 1) {
            val text = FeedTextHelper.buildAuthorText(firstItem, section, "layout")
            if (text != null) {
                attributionString.append(text)
                if (firstItem.isAttributionTweet) {
                    firstItem.authorUsername?.let { attributionString.append(" ").append(formatUsername(it)) }
                }
            }
        } else if (items.size > 1) {
            firstItem.authorDisplayName?.let {
                if (it.isNotEmpty()) {
                    val textFormatRes = if (items.size > 2)
                        R.string.multiple_person_like_plural_format
                    else
                        R.string.multiple_person_like_singular_format
                    attributionString.append(StringFormatter.format(resources.getString(textFormatRes), it, items.size - 1))
                    // The spans are placed at the first case-sensitive match of the name inside
                    // the formatted text.
                    val start = attributionString.indexOf(it, 0, false)
                    val clickableSpan = object : FeedTextHelper.ColorClickableSpan(0xFF000000.toInt()) {
                        override fun onClick(view: View) {
                            val section = FlipboardManager.instance.user.getSectionForLink(firstItem.authorSectionLink)
                            FlipboardIntents.openSection(context, section, "layout")
                        }

                        // Only the color is set here, so the underline that a ClickableSpan
                        // applies by default is not drawn.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = linkColor
                        }
                    }
                    attributionString.setSpan(clickableSpan, start, start + it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    attributionString.setSpan(FeedTextHelper.TypefaceSpan(FlipboardManager.instance.mediumTypeface), start, start + it.length, 0)
                }
            }
        }
        return attributionString
    }

    /**
     * Fills the username into the resource format and colors the whole result gray_light, so it
     * reads as secondary to the name before it.
     */
    private fun formatUsername(username: String): SpannableString {
        val atUsername = StringFormatter.format(context.getString(R.string.flipboard_username_format), username)
        val ss = SpannableString(atUsername)
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_light)), 0, ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return ss
    }

    // Subtitle line describing the activity, followed by its relative time
    internal fun buildSubtitle(items: List<FeedItem>): CharSequence {
        var sectionAttribution: CharSequence? = null
        val spannableOut = SpannableStringBuilder()
        val firstItem = items.first()
        val primaryItem = item.primaryItem
        // The cases are tried in order: retweet, quote tweet, add, like, tweet. If none matches,
        // the subtitle holds only the time.
        if (primaryItem.isRetweetText) {
            val name = primaryItem.authorDisplayName
            if (!name.isNullOrEmpty()) {
                val spannableName: CharSequence?
                if (isAuthorInSection(primaryItem, section)) {
                    val spannableString = SpannableStringBuilder(name)
                    spannableString.setSpan(FeedTextHelper.TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, spannableString.length, 0)
                    primaryItem.authorUsername?.let { spannableString.append(" ").append(formatUsername(it)) }
                    spannableName = spannableString
                } else {
                    spannableName = FeedTextHelper.buildAuthorText(primaryItem, section, "layout")
                }

                if (spannableName != null) {
                    sectionAttribution = insertIntoFormat(R.string.attribution_retweet_subtitle, spannableName)
                }
            }
        } else if (primaryItem.isAttributionTweet && primaryItem.findOriginal() != primaryItem) {
            val quotedItem = primaryItem.findOriginal()
            val spannableString = SpannableStringBuilder(quotedItem.authorDisplayName ?: "")
            spannableString.setSpan(FeedTextHelper.TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, spannableString.length, 0)
            quotedItem.authorUsername?.let { spannableString.append(" ").append(formatUsername(it)) }
            sectionAttribution = insertIntoFormat(R.string.attribution_quote_tweet_subtitle, spannableString)
        } else if (firstItem.isAttributionAdd) {
            val magazineSectionLink = firstItem.magazineSectionLink
            val magazineName = magazineSectionLink?.title
            // The magazine name is shown as a red link only when it is non-blank and differs from
            // the section being viewed. Otherwise, or with no magazine link, the generic "added
            // this story" text is used.
            if (!magazineName.isNullOrBlank() &&
                    section.tocSection.remoteid != magazineSectionLink?.remoteid) {
                val addedString = context.resources.getString(R.string.added_to_magazine_format)
                val clickableSpan = object : FeedTextHelper.ColorClickableSpan(ContextCompat.getColor(context, R.color.brand_red)) {
                    override fun onClick(view: View) {
                        val section = FlipboardManager.instance.user.getSectionForLink(magazineSectionLink)
                        FlipboardIntents.openSection(context, section, "layout")
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = linkColor
                    }
                }
                // The offset is taken from the unformatted string, which works because the text
                // before "%s" is unchanged. For a format such as "Added to %s" and the name
                // "Tech", the span runs from 9 to 13.
                val magazineNameStart = addedString.indexOf("%s")
                val text = StringFormatter.format(addedString, magazineName)
                val magazineNameEnd = magazineNameStart + magazineName.length
                val spannable = SpannableStringBuilder(text)
                spannable.setSpan(clickableSpan, magazineNameStart, magazineNameEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                spannable.setSpan(FeedTextHelper.TypefaceSpan(FlipboardManager.instance.mediumTypeface), magazineNameStart, magazineNameEnd, 0)
                sectionAttribution = spannable
            } else {
                sectionAttribution = context.resources.getString(R.string.added_this_story)
            }
        } else if (firstItem.isAttributionLike) {
            sectionAttribution = context.resources.getString(R.string.liked_this_story)
        } else if (firstItem.isAttributionTweet) {
            // Uses the author link's short summary, and falls back to the "tweeted this story"
            // text when it is null or empty.
            var shortSummary = firstItem.authorSectionLink?.shortSummary
            if (shortSummary.isNullOrEmpty()) {
                shortSummary = context.resources.getString(R.string.tweeted_this_story)
            }
            sectionAttribution = shortSummary
        }

        if (sectionAttribution != null) {
            spannableOut.append(sectionAttribution)
        }

        // dateCreated is in seconds, and 0 or less means no time is shown. For example, 1500000000
        // becomes 1500000000000 ms. The separator is added only when activity text comes before
        // the time.
        if (firstItem.dateCreated > 0) {
            val timestampMillis = firstItem.dateCreated * DateUtils.SECOND_IN_MILLIS
            if (spannableOut.isNotEmpty()) {
                spannableOut.append(resources.getString(R.string.attribution_inline_activity_separator))
            }
            spannableOut.append(DateFormatter.format(context, timestampMillis, true))
        }
        return spannableOut
    }

    // Puts the given styled text in place of the "%s" of a string resource
    private fun insertIntoFormat(stringRes: Int, replace: CharSequence): SpannableStringBuilder {
        val formatString = context.resources.getString(stringRes)
        // The string is split around the first "%s" and the pieces are appended by hand, so the
        // spans on replace survive. A plain string format would turn it into unstyled text. For
        // "Retweeted %s" with start 10, the suffix begins at 12.
        val start = formatString.indexOf("%s")
        val spannableString = SpannableStringBuilder()
        spannableString.append(formatString.subSequence(0, start))
        spannableString.append(replace)
        spannableString.append(formatString.subSequence(start + "%s".length, formatString.length))
        return spannableString
    }

    companion object {
        /**
         * True when the author link's remote id is contained in the section's TOC remote id. This
         * is a substring check, so an item without an author link gives false.
         */
        private fun isAuthorInSection(item: FeedItem, section: Section): Boolean {
            val authorRemoteId = item.authorSectionLink?.remoteid
            return authorRemoteId != null && section.tocSection.remoteid.contains(authorRemoteId)
        }

        /**
         * If any item is a retweet whose original has a display name, the pile shows only that
         * original author. Otherwise there is one face per item that has a display name, in list
         * order, and items without a name are dropped. The image URL may be null.
         */
        internal fun getAuthorFaces(items: List<FeedItem>): List<OverlappingFacePileView.FacePileItem> {
            val retweetItem = items.firstOrNull { it.isRetweetText }
            val original = retweetItem?.findOriginal()
            if (original != null) {
                val displayName = original.authorDisplayName
                if (displayName != null) {
                    return listOf(OverlappingFacePileView.FacePileItem(
                            displayName,
                            original.authorImage?.getSmallestAvailableUrl()
                    ))
                }
            }
            return items.mapNotNull { feedItem ->
                feedItem.authorDisplayName?.let {
                    OverlappingFacePileView.FacePileItem(it, feedItem.authorImage?.getSmallestAvailableUrl())
                }
            }
        }
    }
}
