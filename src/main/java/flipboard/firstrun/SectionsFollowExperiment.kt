/*
 * Places a logged-out phone user into one of four bucket ranges by device udid, logs the matched
 * group and exposes two flags from it. It also holds five fixed first-run sections that are built
 * once on first use.
 */
package flipboard.firstrun

import flipboard.experiments.ExperimentLogger
import flipboard.experiments.Bucketer
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager

/**
 * Assigns new users to a First Run Experience experiment group by bucket:
 * - accountless FRE (1-5)
 * - accountless FRE w/ favorites (6-10)
 * - control group (91-95)
 * - control group (96-100)
 */
object SectionsFollowExperiment {
    /**
     * Built once on first access, and the same list is returned on every later read.
     */
    val sectionsToFollow: List<FirstRunSection> by lazy {
        listOf(
            FirstRunSection().apply {
                remoteid = "flipboard/curator%2Fmagazine%2FkimJNmW-QhOhq-jQZkvz9A%3Am%3A43591897"
                title = "News"
                feedType = "magazine"
            },
            FirstRunSection().apply {
                remoteid = "flipboard/curator%2Fmagazine%2F5GfrBnLdS6WV9B6-C_bP6g%3Am%3A43591897"
                title = "Technology"
                feedType = "magazine"
            },
            FirstRunSection().apply {
                remoteid = "flipboard/topic%2Ftravel"
                title = "Travel"
                feedType = "topic"
            },
            FirstRunSection().apply {
                remoteid = "flipboard/topic%2Ffoodcooking"
                title = "Food & Dining"
                feedType = "topic"
            },
            FirstRunSection().apply {
                remoteid = "flipboard/topic%2Fscience"
                title = "Science"
                feedType = "topic"
            }
        )
    }

    /**
     * The bounds go to Bucketer.isInBucket, groupId is what gets logged, and the two flags feed
     * isAccountlessGroup and shouldAddFavorites; no entry's bounds cover 11 to 90.
     */
    private enum class ExperimentGroup(
        val lowerBound: Int,
        val upperBound: Int,
        val groupId: Int,
        val accountless: Boolean,
        val shouldAddFavorites: Boolean
    ) {
        ACCOUNTLESS(1, 5, 1, true, false),
        ACCOUNTLESS_WITH_FAVORITES(6, 10, 2, true, true),
        CONTROL_1(91, 95, 3, false, false),
        CONTROL_2(96, 100, 4, false, false)
    }

    // Looked up again on every access; signed-in users and tablets are never enrolled.
    private val activeGroup: ExperimentGroup?
        get() {
            if (FlipboardManager.instance.user.isLoggedIn || FlipboardManager.instance.isTablet2) {
                return null
            }

            val udid = FlipboardManager.instance.udid
            // Entries are tried in declaration order and the first match is returned. Nothing is
            // cached, so the group is logged again on every read that finds one.
            ExperimentGroup.values().forEach {
                if (Bucketer.isInBucket(352, udid, it.lowerBound, it.upperBound)) {
                    ExperimentLogger.addClientExperiment("352",  it.groupId.toString())
                    return it
                }
            }

            return null
        }

    /**
     * True only for ACCOUNTLESS and ACCOUNTLESS_WITH_FAVORITES; false when no group applies.
     */
    val isAccountlessGroup: Boolean get() = activeGroup?.accountless ?: false

    val shouldAddFavorites: Boolean get() = activeGroup?.shouldAddFavorites ?: false
}
