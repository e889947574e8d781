package flipboard.gui.community

import flipboard.gui.FollowButton
import flipboard.model.Commentary

// Kotlin call forms of members this package's views use under other names.

fun FollowButton.setFrom(navFrom: String?) {
    from = navFrom
}

/** Called when the last row is bound, to fetch the next page; the same as onLastItemBound. */
var ContributorAdapter.onBottomReached: (() -> Unit)?
    get() = onLastItemBound
    set(value) {
        onLastItemBound = value
    }

/** Appends a page of contributors; the same as addContributors. */
fun ContributorAdapter.addItems(contributorList: List<Commentary>) = addContributors(contributorList)

val flipboard.service.Section.ContentGuideEntry.remoteId: String? get() = remoteid

/** The number the entry's subtitle shows; entries carry it as their follower count. */
val flipboard.service.Section.ContentGuideEntry.position: Int get() = followers

fun FollowDiscoveryItemView.setOnFollow(listener: (FollowDiscoveryItemView) -> Unit) {
    onFollow = listener
}

fun flipboard.service.Section.Meta.setLastShownFollowDiscoveryTimeMillis(timeMillis: Long) {
    lastShownFollowDiscoveryTimeMillis = timeMillis
}

/** The space a measured child takes across: its measured width plus its margins. */
val android.view.View.horizontalSpace: Int get() = flipboard.gui.LayoutHelperView.getMeasuredWidthWithMargins(this)

/** The space a measured child takes down: its measured height plus its margins. */
val android.view.View.verticalSpace: Int get() = flipboard.gui.LayoutHelperView.getMeasuredHeightWithMargins(this)

/** The account's user name, sent unchanged with a profile update. */
fun flipboard.service.Account.getProfileData(): String? = userInfo?.screenname

/** Updates the profile keeping the given user name; the server generates none. */
fun flipboard.service.FlapNetwork.updateUserProfile(name: String?, imageType: String?, description: String?, username: String?) =
        updateUserProfile(name, imageType, description, username, false)
