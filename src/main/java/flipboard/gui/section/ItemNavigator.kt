/*
 * Routes a tapped feed item to the screen that suits it. openFeedItem first logs an ad click when
 * the item carries an ad. It then takes the first matching branch in a fixed order: deeplink ad,
 * section cover, section link, album, status, detail paging, video, and finally the plain detail
 * view. Both detail branches end in launchDetail. Depending on a preference, launchDetail either
 * builds a DetailViewActivity intent from the section's flattened items or starts the caller's
 * intent for a result.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity2
import flipboard.detail.DetailViewActivity
import flipboard.app.R
import flipboard.feeditem.fromFeedItem
import flipboard.model.FeedItem
import flipboard.perf.AdUtil
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipboardIntents
import flipboard.util.SocialActions
import flipboard.util.VideoPlayer

object ItemNavigator {

    /**
     * Branch order matters. On a tablet, or with detail_to_detail_on_phone set, a video reaches
     * the detail-paging branch before the isVideo check, so VideoPlayer plays it only on phones
     * with that preference off.
     */
    fun openFeedItem(item: FeedItem, section: Section, otherItems: List<SectionPageGroup>, pagesSinceLastAd: Int, activity: FlipboardActivity2, launchedFromSeneca: Boolean, view: View?, navFrom: String) {
        // The click is logged before any routing, so it is recorded even for section covers, which
        // otherwise do nothing.
        item.flintAd?.let {
            AdManager.logAdClick(item.clickValue, item.clickTrackingUrls, it, false)
        }

        // The safe call yields null when there is no ad, and == true treats null as false.
        if (item.flintAd?.deeplink_clicks == true) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
        } else if (item.isSectionCover) {
            // Taps on section covers are ignored.
        } else if (item.isSection && item.section?.remoteid != null) {
            // This is a link to another section on Flipboard.
            val viewSection = FlipboardManager.instance.user.getSectionForLink(item.detailSectionLink)
            // When the section link comes from an ad, the ad's id, section key and metrics, plus
            // the current section's remote id, are written onto the section before it opens.
            item.flintAd?.let {
                viewSection.count = it.ad_id
                viewSection.sectionKey = AdUtil.getSectionKey(it)
                viewSection.name = section.tocSection.remoteid
                viewSection.adMetrics = it.metricValues
            }
            FlipboardIntents.openSection(activity, viewSection, "section_item")
        } else if (item.isAlbum) {
            SocialActions.openItem(item, activity, "item-album")
        } else if (item.isStatus) {
            SocialActions.openComments(item, section, activity, "layout_item", false)
        } else if (FlipboardManager.instance.preferences.getBoolean("detail_to_detail_on_phone", false) || FlipboardManager.instance.isTablet2) {
            // Collect the ids of the surrounding items so the detail view can page through them.
            val itemIds = otherItems.flatMap { it.items }.filter {
                // Items with a null type are dropped, as are sections and statuses, since those
                // open other screens.
                it.type != null && !it.isSection && !it.isStatus
            }.flatMap { feedItem ->
                when {
                    // An album adds at most its first five children. For example, an 8-photo album
                    // plus one article gives 6 ids.
                    feedItem.isAlbum -> feedItem.items?.take(5) ?: emptyList()
                    // Items with a null id fall back to the items that refer to them.
                    feedItem.id != null -> listOf(feedItem)
                    else -> feedItem.referredByItems ?: emptyList()
                }
            }.map {
                it.id
            }.toTypedArray()

            // Unlike the default branch, access is not checked here, so false is passed where the
            // default passes the isItemAccessible result.
            val intent = FlipboardIntents.createDetailIntent(activity, item.id, section.tocSection.remoteid, false, true, navFrom)
            intent.putExtra("extra_item_ids", itemIds)
            launchDetail(intent, item, section, pagesSinceLastAd, activity, view)
        } else if (item.isVideo) {
            VideoPlayer.play(activity, section.tocSection.remoteid, item, null, navFrom, true)
        } else {
            if (item.isRoundUp) {
                // Roundups are handled with index 0 before the access check and the intent are
                // built.
                AdUtil.handleRoundUp(section, item, 0)
            }
            val granted = FlipboardIntents.isItemAccessible(activity, item)
            val intent = FlipboardIntents.createDetailIntent(activity, item.id, section.tocSection.remoteid, granted, true, navFrom)
            // These extras are added only when the navigation starts from Seneca; other launches
            // omit them.
            if (launchedFromSeneca) {
                intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
                intent.putExtra("opened_from_seneca", true)
            }
            launchDetail(intent, item, section, pagesSinceLastAd, activity, view)
        }
    }

    /**
     * The caller's intent is used only on the legacy path. The new detail view ignores it, along
     * with pagesSinceLastAd and view.
     */
    private fun launchDetail(intent: Intent,item: FeedItem, section: Section, pagesSinceLastAd: Int, activity: FlipboardActivity2, view: View?) {
        if (FlipboardManager.instance.preferences.getBoolean("pref_key_show_new_detail_view", false)) {
            // Group items are replaced by their children, and items that fromFeedItem cannot
            // convert are dropped by mapNotNull.
            val readyItems = section.items
                    .flatMap { if (it.isGroup) it.items ?: emptyList() else listOf(it) }
                    .mapNotNull { fromFeedItem(it, false) }
            val selectedItem = fromFeedItem(item, true)
            // The tapped item must equal one of the converted items. If it does not, index is -1
            // and check throws IllegalStateException before any activity starts.
            val index = readyItems.indexOf(selectedItem)
            check(index in 0 until readyItems.size) { "$index is not in 0..${readyItems.size}" }

            val detailIntent = Intent(activity, DetailViewActivity::class.java)
            detailIntent.putExtra(DetailViewActivity.EXTRA_SECTION_ID, section.tocSection.remoteid)
            // Copied into an ArrayList because putParcelableArrayListExtra takes only that type.
            detailIntent.putParcelableArrayListExtra(DetailViewActivity.EXTRA_ITEMS, ArrayList(readyItems))
            detailIntent.putExtra(DetailViewActivity.EXTRA_START_INDEX, index)
            activity.startActivity(detailIntent)
        } else {
            intent.putExtra("pages_since_last_ad", pagesSinceLastAd)

            // The lookup is by id, so an item whose id is already present is not added again.
            if (section.findItemById(item.id) == null) {
                // Make sure the section contains the opened item.
                section.addItems(listOf(item))
            }

            if (FlipboardManager.instance.isTablet2 && view != null) {
                // The detail scales up from the tapped view's full bounds, from 0,0 to its width
                // and height.
                val startScale = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
                FlipboardIntents.startItemForResultWithOptions(activity, item, section, intent, ErrorReporter.nextRequestCode(), startScale.toBundle())
            } else {
                FlipboardIntents.startItemForResult(activity, item, section, intent, ErrorReporter.nextRequestCode())
                if (item.isImage) {
                    // A fade-in replaces the default enter animation, and 0 disables the exit
                    // animation. This happens only on the non-animated path.
                    activity.overridePendingTransition(R.anim.fade_in, 0)
                    // Log the tap-to-expand ad metric of image items.
                    item.adMetricValues?.tap_to_expand?.let {
                        AdManager.logImpression(it, item.flintAd, true, false)
                    }
                }
            }
        }
    }
}
