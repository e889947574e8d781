package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import flipboard.activities.FlipboardActivity2
import flipboard.activities.ProfileActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.notifications.NotificationsPagerAdapter
import flipboard.gui.personal.TocView
import flipboard.io.FavoritesRepository
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.FlipboardIntents
import flipboard.util.bindToActivity
import java.io.Serializable

/** The carousel page of the cover stories section, the first page. */
const val coverStoriesPosition = 0

/**
 * The phone home screen: a carousel of the user's favorite sections, cover stories first and the
 * board creator last, under a header with the user's avatar, notifications, contents, search and
 * settings. An intent may name a page or sheet to open (OpenTarget).
 */
class HomeCarouselActivity : FlipboardActivity2() {

    private lateinit var viewPager: HomeCarouselViewPager
    private lateinit var headerWrapper: View
    private lateinit var headerView: HomeCarouselHeaderView
    private lateinit var adapter: HomeCarouselAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh install starts with the first launch, which comes back here once completed; the
        // accountless first run comes here from it at once ("firstlaunch") and stays.
        if (FlipboardManager.instance.isFirstLaunch && intent.getStringExtra("flipboard_nav_from") != "firstlaunch") {
            startActivity(FlipboardIntents.createFirstLaunchIntent(this))
            finish()
            return
        }
        enableBottomSheet()
        setContentView(R.layout.home_carousel)
        viewPager = findViewById(R.id.home_carousel_viewpager)
        headerWrapper = findViewById(R.id.home_carousel_header_wrapper)
        headerView = findViewById(R.id.home_carousel_header)
        val slidingTitleLayout: SlidingTitleLayout = findViewById(R.id.home_carousel_title_slider)

        adapter = HomeCarouselAdapter(this, viewPager, headerView, slidingTitleLayout,
                { topic -> createBoard(topic) },
                { _, openFraction -> headerWrapper.translationY = -headerWrapper.height * (1 - openFraction) })
        viewPager.adapter = adapter

        headerView.setSearchClickListener { FlipboardIntents.openSearch(this, null) }
        headerView.setSettingsClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        headerView.setFindFriendsClickListener { FlipboardIntents.startFindPeople(this, FlipboardManager.instance.user.userId, "home_carousel") }
        headerView.setProfileClickListener { open(OpenTarget.ProfileTarget()) }
        headerView.setTocClickListener { open(OpenTarget.TocTarget()) }
        headerView.setNotificationsClickListener { open(OpenTarget.NotificationsTarget()) }
        headerView.setLogoClickListener { open(OpenTarget.HomeSectionTarget()) }

        loadFavorites()
        openTargetOf(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openTargetOf(intent)
    }

    override fun onResume() {
        super.onResume()
        headerView.updateAvatar(this)
        // The notifications badge shows the unread count as the home comes forward.
        FlipboardManager.instance.user.fetchUnreadNotificationCount()
    }

    override fun getScreenName() = "home_carousel"

    /** Fills the carousel with the user's favorite sections. */
    private fun loadFavorites() {
        FavoritesRepository.fetchFavorites()
                .observeMainThread()
                .bindToActivity(this)
                .doOnNext { adapter.setFavorites(it) }
                .subscribe(BaseSubscriber())
    }

    /**
     * Creates a board on the topic the user picked in the board creator, adds it to the favorites
     * and shows its page.
     */
    private fun createBoard(topic: TopicInfo) {
        FlipboardManager.instance.flapClient2.client.createBoard(topic.title, topic.remoteid, emptyList())
                .subscribeIo()
                .flatMap { response -> FavoritesRepository.addFavorite2(Section(response.results.first()), "board_creation") }
                .observeMainThread()
                .bindToActivity(this)
                .doOnNext { sections ->
                    adapter.setFavorites(sections)
                    sections.lastOrNull()?.let { viewPager.scrollToPage(adapter.findSectionIndex(it.tocSection.remoteid)) }
                }
                .doOnError { messageBar.showError(getString(R.string.please_try_again_later)) }
                .subscribe(BaseSubscriber())
    }

    private fun openTargetOf(intent: Intent) {
        (intent.getSerializableExtra(extraOpenTarget) as? OpenTarget)?.let {
            intent.removeExtra(extraOpenTarget)
            open(it)
        }
    }

    /** Shows the page or sheet target names. */
    private fun open(target: OpenTarget) {
        when (target) {
            is OpenTarget.HomeSectionTarget -> viewPager.scrollToPage(coverStoriesPosition)
            is OpenTarget.CreateBoardTarget -> viewPager.scrollToPage(adapter.count - 1)
            is OpenTarget.ProfileTarget -> startActivity(Intent(this, ProfileActivity::class.java))
            is OpenTarget.TocTarget -> bottomSheet.showWithSheetView(TocView(this, false).contentView)
            is OpenTarget.NotificationsTarget -> bottomSheet.showWithSheetView(ViewPager(this).apply {
                adapter = NotificationsPagerAdapter(this@HomeCarouselActivity)
            })
        }
    }

    /** What to open once the home screen is shown. */
    sealed class OpenTarget : Serializable {
        /** The user's profile. */
        class ProfileTarget : OpenTarget()
        /** The list of the user's sections. */
        class TocTarget : OpenTarget()
        /** The user's notifications. */
        class NotificationsTarget : OpenTarget()
        /** The board creator, the last page. */
        class CreateBoardTarget : OpenTarget()
        /** The home section (cover stories), the first page. */
        class HomeSectionTarget : OpenTarget()
    }

    companion object intentFactory {
        private const val extraOpenTarget = "extra_open_target"

        /** An intent for the home screen, opened from navFrom, that opens openTarget if given. */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String?, openTarget: OpenTarget?): Intent =
                Intent(context, HomeCarouselActivity::class.java)
                        .putExtra("flipboard_nav_from", navFrom)
                        .putExtra(extraOpenTarget, openTarget)
    }
}
