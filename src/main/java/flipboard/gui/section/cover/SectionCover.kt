/*
 * Draws a magazine-style section cover. The background image fills the view under a bottom
 * gradient, with title, subtitle and contributor byline stacked from the top, and attribution text
 * above a shared row of metric bar and privacy icon at the bottom. bind stores the section and its
 * cover item, queues the background load, shows profile metrics and shrinks the title to fit the
 * screen. onAttachedToWindow, which only acts after bind, turns matching section update events
 * into contributor lists for updateContributors and requests contributors from the server. The
 * contributorCount field, written by updateContributors, decides where a tap on the byline goes.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.LayoutHelperView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.SectionCoverUtil
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.ConfigAccessor
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.events.ReferralSource
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.FlipboardIntents
import flipboard.util.SocialActions

/**
 * Cover view used as a section item. It is not flippable, has no overlay and ignores action click
 * listeners, so taps are handled by its own listeners on the byline, info text and invite button.
 */
class SectionCover : LayoutHelperView, SectionItem {
    private val backgroundImageView: FLMediaView by bindView(R.id.section_cover_background_image)
    private val bottomGradient: View by bindView(R.id.section_cover_bottom_gradient)
    private val titleTextView: TextView by bindView(R.id.section_cover_title)
    private val subtitleTextView: TextView by bindView(R.id.section_cover_subtitle)
    private val contributorInfo: View by bindView(R.id.section_cover_contributors_info)
    private val authorTextView: TextView by bindView(R.id.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(R.id.section_cover_invite_contributors)
    private val infoTextView: TextView by bindView(R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(R.id.section_cover_metric_bar)
    private val privacyIcon: View by bindView(R.id.section_cover_privacy_icon)

    /**
     * Either the item passed to bind or the section's own cover item when none is passed. getItem
     * returns it, and the contributor mapping reads it.
     */
    private var coverItem: FeedItem? = null
    private var section: Section? = null
    /**
     * Number of contributors from the most recent update. It stays 0 until the first update
     * arrives, so byline taps before then take the author-profile path.
     */
    private var contributorCount = 0

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The companion's inviteContributors receives this view so it can read the bound section
        // and toggle the button.
        inviteButton.setOnClickListener { inviteContributors(this) }
        metricBar.unselectedTextColor = ContextCompat.getColor(context, R.color.white)
        bottomGradient.background = SectionCoverUtil.getGradientDrawable(ContextCompat.getColor(context, R.color.gradient_base), Gravity.BOTTOM)
        contributorAvatars.avatarSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size)
    }

    /**
     * Takes the full size of both specs, whatever their mode. Every child is measured against the
     * parent specs with no width used, except the metric bar. privacyIcon must be measured first,
     * because its measured width plus margins is charged to the metric bar so the two fit on one
     * row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(metricBar, widthMeasureSpec, LayoutHelperView.getWidthWithMargins(privacyIcon), heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        backgroundImageView.layout(left, top, right, bottom)
        bottomGradient.layout(left, bottomGradient.measuredHeight, right, bottom)
        val paddingLeft = paddingLeft
        // Right edge for children in local coordinates. For example, a 1080 px wide cover with 48
        // px right padding gives 1032. The top stack starts at y = 0, not at paddingTop.
        val availableWidth = right - left - paddingRight

        var topOffset = 0
        // Each layoutChild call returns the height it used. Adding that height moves the next
        // child below the previous one: title, then subtitle, then the contributor info.
        topOffset += LayoutHelperView.layoutChild(titleTextView, topOffset, paddingLeft, availableWidth, Gravity.START)
        topOffset += LayoutHelperView.layoutChild(subtitleTextView, topOffset, paddingLeft, availableWidth, Gravity.START)
        LayoutHelperView.layoutChild(contributorInfo, topOffset, paddingLeft, availableWidth, Gravity.START)

        // The bottom stack works upward from the bottom padding. Only the info text's height is
        // subtracted, so the metric bar (start) and the privacy icon (end) share one baseline
        // directly above it.
        var bottomOffset = bottom - top - paddingBottom
        bottomOffset -= LayoutHelperView.layoutChildFromBottom(infoTextView, bottomOffset, paddingLeft, availableWidth, Gravity.CENTER_HORIZONTAL)
        LayoutHelperView.layoutChildFromBottom(metricBar, bottomOffset, paddingLeft, availableWidth, Gravity.START)
        LayoutHelperView.layoutChildFromBottom(privacyIcon, bottomOffset, paddingLeft, availableWidth, Gravity.END)
    }

    override fun getItem(): FeedItem? {
        return coverItem
    }

    override fun getView(): View {
        return this
    }

    override fun setActionClickListener(id: Int, onClickListener: OnClickListener) {
        // No-op
    }

    override fun isFlippable(id: Int): Boolean {
        return false
    }

    override fun hasOverlay(): Boolean {
        return false
    }

    /**
     * Does nothing until bind has set both a section and a cover item. Each attach adds one event
     * subscription and one server request, both bound to this view's lifecycle.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val section = section ?: return
        if (coverItem == null) return

        // Update the contributors whenever this section changes
        Section.sectionEventsBus.events()
                .filter(Func1<Section.SectionUpdate, Boolean> { sectionUpdate -> (sectionUpdate is Section.SectionUpdate.SectionUpdateItem) && sectionUpdate.section.sameAs(section) })
                .compose(ReferralSource.bindToLifecycle(this))
                .map(Func1<Section.SectionUpdate, List<SectionContributor>> { sectionUpdate -> SectionCoverUtil.getContributors(sectionUpdate.section, coverItem) })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Action1<List<SectionContributor>> { contributors ->
                    updateContributors(contributors)
                })
                .subscribe(BaseSubscriber())

        // Fetch information about magazine contributors from the server
        val pair = FlipboardManager.instance.flapClient2.client
                .magazineContributors(section.tocSection.remoteid)
        // The contributors request runs on the io scheduler, and its results go to
        // Section.ContributorsObserver for this section rather than straight to this view.
        pair.subscribeIo().subscribe(Section.ContributorsObserver(section))
    }

    /**
     * A null section returns at once and keeps whatever was bound before.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section
        val coverItem = item ?: section.coverItem
        this.coverItem = coverItem

        // The lock-style privacy icon shows only for magazines that are not public.
        privacyIcon.setVisibility(if (section.isPublicMagazine) View.GONE else View.VISIBLE)

        if (coverItem != null) {
            // Modify background
            post(Runnable {
                // Posted to this view's queue, so the image load and attribution text run after
                // bind returns.
                setBackgroundImageView(coverItem)
            })

            // Update profile metrics
            if (coverItem.commentary.profileMetrics != null && !coverItem.shouldFetchActivity(System.currentTimeMillis())) {
                showProfileMetrics(coverItem.commentary.profileMetrics)
            } else {
                coverItem.getItemActivityId()?.let {
                    FlipboardManager.instance.fetchCommentary(listOf(it)) { result ->
                        val metrics = result.profileMetrics
                        metrics?.run {
                            FlipboardManager.instance.post(Runnable { showProfileMetrics(metrics) })
                        }
                    }
                }
            }

            // Update title
            val title = coverItem.title
            if (title.isNullOrBlank()) {
                titleTextView.visibility = View.GONE
            } else {
                // Despite its name, this is a side margin of 32 dp. It is doubled in pixels below
                // to reserve both margins.
                val minTextSize = 32f // margin in dp on each side
                val maxTextSize = resources.getDimensionPixelSize(R.dimen.section_item_cover_title)
                val minTextSizePx = DisplayUtil.dpToPx(minTextSize, context) * 2
                val fontSizePx = DisplayUtil.toDip(maxTextSize, context)
                // The title may shrink to 85% of its full size. For example, a full size of 40
                // gives a floor of 34, so the loop tries 40, 39, down to 34.
                val minFontSizePx = (0.85f * fontSizePx).toInt()
                val windowWidth = DisplayUtil.getScreenWidth()
                // Kept invisible while candidate sizes are measured, then shown once a size is
                // settled.
                titleTextView.visibility = View.INVISIBLE
                titleTextView.text = title
                if (fontSizePx >= minFontSizePx) {
                    for (size in fontSizePx downTo minFontSizePx) {
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
                        // Measured unconstrained, so measuredWidth is the single-line text width.
                        // It is compared against the screen width minus both margins.
                        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                        val textWidth = titleTextView.measuredWidth
                        if (textWidth + minTextSizePx < windowWidth) {
                            break
                        } else {
                            // A failed size is put back to full size before the next try. If no
                            // size down to the floor fits, the title ends at full size rather than
                            // the smallest size.
                            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizePx.toFloat())
                        }
                    }
                }
                titleTextView.visibility = View.VISIBLE
            }
            DisplayUtil.setTextOrGone(subtitleTextView, coverItem.description)
        }

        // Open the contributors or the author's profile when the byline is tapped
        contributorInfo.setOnClickListener {
            // Reads contributorCount at tap time, so the result follows the latest contributor
            // update. Options open only when the section also has a non-empty contributors list.
            if (contributorCount > 1) {
                val contributors = section.contributors
                if (contributors != null && !contributors.isEmpty()) {
                    FlipboardIntents.openSectionOptions(context, section.tocSection.remoteid, "magazine_cover")
                }
            } else {
                // With at most one contributor, the tap opens the profile section behind
                // profileSectionLink. It does nothing if that link is null.
                section.meta2.profileSectionLink?.let {
                    val profileSection = FlipboardManager.instance.user.getSectionForLink(it)
                    FlipboardIntents.openSection(context, profileSection, "mag_cover")
                }
            }
        }
    }

    /**
     * Fills the byline, shows or hides the invite button, and loads up to five avatars. It runs on
     * the main thread through the observeOn in onAttachedToWindow.
     */
    private fun updateContributors(contributors: List<SectionContributor>) {
        // Update the cover byline text
        if (contributors.size > 1) {
            // Calculate a suitable fit for this screen width
            val marginPx = resources.getDimensionPixelSize(R.dimen.container_margin) * 2
            // Local variable shadowing the field of the same name; the field is updated further
            // down. The loop starts with three names and drops one at a time. For example, with a
            // 1080 px screen and 96 px of margins, a 1100 px three-name byline fails, a 950 px
            // two-name one passes (950 + 96 < 1080), and two names are kept. One name is always
            // accepted.
            var contributorCount = 3
            authorTextView.visibility = View.INVISIBLE
            while (true) {
                authorTextView.text = SectionCoverUtil.buildByline(contributors, contributorCount)
                authorTextView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + marginPx < DisplayUtil.getScreenWidth() || contributorCount == 1) {
                    break
                }
                --contributorCount
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            // Lists of zero or one contributor skip the fitting loop and build a one-name byline.
            DisplayUtil.setTextOrGone(authorTextView, SectionCoverUtil.buildByline(contributors, 1))
        }

        // Update the visibility of the invite button
        val currentSection = section
        // Only magazine feeds can show the invite button. The owner can always invite. Other users
        // can invite only when the section has a magazine target, the user is a contributor to it,
        // and the magazine lets contributors invite others.
        val canInvite = if (currentSection != null && currentSection.isMagazineFeed) {
            val magazineTarget = currentSection.meta2.magazineTarget
            val contributorsCanInvite = if (magazineTarget != null) {
                val user = FlipboardManager.instance.user
                user.isContributorMagazine(magazineTarget) && currentSection.meta2.magazineContributorsCanInviteOthers
            } else {
                false
            }
            currentSection.isOwnedBy(FlipboardManager.instance.user) || contributorsCanInvite
        } else {
            false
        }

        inviteButton.setVisibility(if (canInvite) View.VISIBLE else View.GONE)

        // Update the avatar images
        contributorCount = contributors.size
        contributorAvatars.setVisibility(View.VISIBLE)
        // Each avatar uses the contributor's smallest available image URL, which is null when the
        // contributor has no image.
        val itemList = contributors
                .take(5) // Up to 5 avatars are loaded
                .map { contributor ->
                    OverlappingFacePileView.FacePileItem(contributor.name, contributor.image?.getSmallestAvailableUrl())
                }
        contributorAvatars.setFacePileList(itemList)
    }

    private fun showProfileMetrics(metrics: List<Metric>) {
        // Caps the bar at four metrics: six metrics show the first four, two metrics show both.
        val max = Math.min(4, metrics.size)
        val maxMetrics = metrics.subList(0, max)
        metricBar.addMetrics(maxMetrics) {
            false
        }
    }

    private fun setInfoText(item: FeedItem) {
        val attribution = SectionCoverUtil.getImageAttributionText(item)
        DisplayUtil.setTextOrGone(infoTextView, attribution)

        val sourceUrl = item.sourceURL
        // A click listener is set only when the item has a source URL. Tapping opens that URL with
        // an ACTION_VIEW intent.
        if (sourceUrl != null) {
            infoTextView.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl))
                context.startActivity(intent)
            }
        }
    }

    /**
     * Picks the image in this order: the main item's available image, then the item's coverImage,
     * then the first image item among the section's items, then the configured default magazine
     * image URL. Attribution text comes from whichever item supplied the image; the default URL
     * case leaves the info text as it was.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val imageRequest: ImageLoader.ImageRequest
        val mainItem = item.mainItem
        val availableImage: Image? = mainItem?.availableImage
        if (mainItem != null && availableImage != null) {
            imageRequest = ImageLoader.newRequest(context).setImage(availableImage)
            setInfoText(mainItem)
        } else if (item.coverImage != null) {
            imageRequest = ImageLoader.newRequest(context).setImage(item.coverImage)
            setInfoText(item)
        } else {
            val itemWithImage = SectionCoverUtil.findFirstImageItem(section?.items)
            if (itemWithImage != null) {
                imageRequest = ImageLoader.newRequest(context).setImage(itemWithImage.availableImage)
                setInfoText(itemWithImage)
            } else {
                imageRequest = ImageLoader.newRequest(context)
                        .setUrl(ConfigAccessor.getConfig().DefaultMagazineImageURLString)
            }
        }
        imageRequest.intoMediaView(backgroundImageView)
    }

    companion object {
        /**
         * Does nothing when no section is bound. The view's context must be a FlipboardActivity2,
         * because the cast throws otherwise.
         */
        private fun inviteContributors(cover: SectionCover) {
            val section = cover.section ?: return
            val activity = cover.context as FlipboardActivity2
            // The shortened result pairs the invite link (first) with the magazine link (second).
            // Both are used for the invite and the usage event.
            val pair = FlipboardManager.instance.flapClient2.shortenSection2(activity, section.tocSection.remoteid, section.displayTitle, section.tocSection.imageUrl, true)
            pair.doOnNext(Action1<Pair<String, String>> { links: Pair<String, String> ->
                val inviteLink = links.first
                val magazineLink = links.second
                val account = FlipboardManager.instance.user.getAccountForService("flipboard")
                // The invite button is hidden while the invite is sent and shown again afterwards.
                cover.inviteButton.setVisibility(View.INVISIBLE)
                // Requires a signed-in flipboard account with a name and a section title; the
                // non-null assertions throw without them.
                val name = account?.name!!
                SocialActions.sendContributorInvite(activity, name, section.title!!, inviteLink, magazineLink)
                cover.inviteButton.setVisibility(View.VISIBLE)

                // Logs the tap as an email invite from the magazine cover, including the magazine
                // id, invite link and partner id.
                UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.magazine_id, section.tocSection.remoteid)
                        .set(UsageEvent.CommonEventData.url, inviteLink)
                        .set(UsageEvent.CommonEventData.partner_id, section.meta2.partnerId)
                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                        .set(UsageEvent.CommonEventData.nav_from, "magazine_cover")
                        .submit()
            })
                    .compose(ReferralSource.bindToLifecycle(cover))
                    .subscribe(BaseSubscriber())
        }
    }
}
