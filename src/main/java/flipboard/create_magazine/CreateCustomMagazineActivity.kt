/*
 * Runs a bottom-sheet flow that creates either a board built from chosen sources or a magazine,
 * then hands the new item's remote id back to the caller as the activity result. A Mode value
 * drives the screen. setMode shows the ViewFlipper child given by the mode's index, swaps the
 * registered back-press listener, and updates the privacy and heading texts. The create button's
 * click handler dispatches on the current mode. For boards, the button first opens the source
 * picker, which can push a search screen on top; each pushed layer keeps the mode to return to.
 * The last press calls createBoard or createMagazine2, which call the server, can add the result
 * to favorites, and close the sheet with an exit animation.
 */
package flipboard.create_magazine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper
import com.jakewharton.rxbinding.widget.RxTextView
import rx.Observable
import rx.functions.Action1
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.FLSearchView
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.gui.board.logSectionEvent
import flipboard.gui.video.AlertDialogBuilder
import flipboard.io.FavoritesRepository
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.sources.SourceItem
import flipboard.sources.SourcePicker
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.ShareUtil
import flipboard.gui.board.logMagazineVisibility

class CreateCustomMagazineActivity : FlipboardActivity2() {
    companion object LAUNCHER {
        /**
         * The type key, the favorites flag and the navigation origin travel as intent extras;
         * onCreate reads them back with the same keys.
         */
        fun launch(activity: FlipboardActivity2, type: MagazineType, extraFlag: Boolean, navFrom: String, requestCode: Int) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra(CreateMagazineExtras.typeExtra, type.key)
            intent.putExtra(CreateMagazineExtras.extraFlagKey, extraFlag)
            intent.putExtra("extra_nav_from", navFrom)
            activity.startActivityForResult(intent, requestCode)
            // Turns off the system transition, because the activity slides its own sheet in from
            // onCreate.
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Adds the picker view as the flipper child after the form and switches to BoardMode
         * (index 1) so that child is shown. The previous mode is kept as lastMode for the search
         * screen to return to.
         */
        private fun CreateCustomMagazineActivity.showSourcePicker() {
            // Each time the picker reports a selection, the selection's remote ids are stored for
            // createBoard and the button is enabled only if at least one source is chosen.
            val sourcePicker = SourcePicker(this, { this.sources = it.map { it.remoteId }
                updateCreateButton(!it.isEmpty())}, showSearch = { this.showSearchScreen(it) })
            val flipper = viewFlipper

            flipper.addView(sourcePicker.view)
            flipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            flipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)

            // Back from the picker removes its view and returns to SourcePickerMode. Because the
            // old index 1 is greater than or equal to the new index 0, setMode unregisters this
            // same listener.
            val backListener = object : FlipboardActivity2.BackPressedListener {
                override fun onBackPressed(): Boolean {
                    this@showSourcePicker.viewFlipper.inAnimation = AnimationUtils.loadAnimation(this@showSourcePicker, R.anim.fade_in)
                    this@showSourcePicker.viewFlipper.outAnimation = AnimationUtils.loadAnimation(this@showSourcePicker, R.anim.fade_out)
                    this@showSourcePicker.viewFlipper.removeView(sourcePicker.view)
                    this@showSourcePicker.createButton.setText(R.string.next_button)
                    updateCreateButton(true)
                    setMode(Mode.SourcePickerMode())
                    return true
                }
            }

            this.setMode(Mode.BoardMode(mode, backListener))
            createButton.setText(R.string.done_button)
            // The button stays disabled until the picker reports at least one source.
            updateCreateButton(false)
            DisplayUtil.hideSoftKeyboard(this)

        }

        /**
         * Inflates the search layout without attaching it, then adds it as the flipper child after
         * the picker, so SearchMode's index 2 selects it.
         */
        private fun CreateCustomMagazineActivity.showSearchScreen(sourcePicker: SourcePicker) {
            searchScreenView = layoutInflater.inflate(R.layout.search_screen_layout, viewFlipper, false)
            val searchScreenView = searchScreenView
            val searchView = searchScreenView!!.findViewById(R.id.search_view) as FLSearchView

            // A chosen search result becomes a selected source at the top of the picker's list.
            // Its image falls back in order: the TOC item's image, then the topic image, then the
            // section's image URL, else null. A missing title becomes "Unknown".
            searchView.sectionListener = Action1 {
                val item = listOf(it).map { SourceItem(it.tocSection.remoteid, it.displayTitle ?: "Unknown", it.authorName, it.tocItem?.availableImage ?: it.meta2.topicImage ?: it.tocSection.imageUrl?.let(::Image), !it.isMagazineFeed, true)}
                sourcePicker.sources = item + sourcePicker.sources
                sourcePicker.adapter.notifyDataSetChanged()
                // Passes only the selected items, so the picker reports the full current
                // selection, not just the new item.
                sourcePicker.sourcesUpdated(sourcePicker.sources.filter { it.selected })
                closeSearchScreen()
            }

            searchView.onSearchClicked()

            val flipper = viewFlipper

            flipper.addView(searchScreenView)
            flipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
            flipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out)

            updateCreateButton(true)

            // SearchMode remembers the current mode (BoardMode) as lastMode. Going from index 1 to
            // 2 leaves the board listener registered and adds this one on top.
            setMode(Mode.SearchMode(mode, object :FlipboardActivity2.BackPressedListener{override fun onBackPressed(): Boolean {
                this@showSearchScreen.closeSearchScreen()
                return true
            }}))
        }

        /**
         * A blank description is sent as null.
         */
        private fun createBoard(activity: CreateCustomMagazineActivity, title: String, description: String, sources: List<String>) {
            activity.createButton.showLoading(activity.getString(R.string.create_magazine_progress_text))
            // If results is empty, first() throws inside flatMap, so the error branch runs and
            // shows the dialog instead of finishing.
            FlipboardManager.instance.flapClient2.client.createBagBoard(title, if (description.isBlank()) null else description, sources).subscribeIo().flatMap { response ->
                FavoritesRepository.updates.emit(FavoritesRepository.FavoritesAction.SectionRemoved(response.results.first().remoteid))

                // With the flag set, the new section is added to favorites first, and that call's
                // value is mapped back to the original response so doOnNext always receives the
                // board response.
                if(activity.extraFlag) {
                    FavoritesRepository.addFavorite2(Section(response.results.first()), "board_creation").map { _ -> response }
                } else {
                    Observable.just(response)
                }
            }.observeMainThread().doAfterTerminate { activity.createButton.hideLoading() }
            .doOnError {
                // The 0 and 1 passed to logSectionEvent separate the failure log here from the
                // success log below.
                logSectionEvent("bag_feed", 0, activity.navFrom, null)
                // InvalidStateException picks the maximum-number message; any other error falls
                // back to the generic retry message.
                val errorMessage = if (it is InvalidStateException) {
                    R.string.home_maximum_number_error_message
                } else R.string.please_try_again_later

                AlertDialogBuilder().setTitle(R.string.compose_upload_failed_title).setMessage(errorMessage).show(activity, "error_creating_board")
                it.printStackTrace()
            }.doOnNext {
                val remoteId = it.results[0]
                logSectionEvent("bag_feed", 1, activity.navFrom, remoteId)
                val intent = Intent()
                intent.putExtra(CreateMagazineExtras.remoteIdExtra, remoteId.remoteid)
                intent.putExtra(CreateMagazineExtras.extraFlagKey, activity.extraFlag)
                activity.setResult(Activity.RESULT_OK, intent)
                // finish() is the overridden version, so the sheet slides out before the activity
                // actually closes.
                activity.finish()
            }.subscribe(BaseSubscriber())
        }
    }

    private val contentSheetView: View by bindView(R.id.create_magazine_content)

    private val spaceView: View by bindView(R.id.create_magazine_space)
    val titleView: FLEditText by bindView(R.id.create_magazine_title)

    private val descriptionView: FLEditText by bindView(R.id.create_magazine_description)

    private val createButton: IconButton by bindView(R.id.create_magazine_button)

    private val privacyTextView: TextView by bindView(R.id.create_magazine_privacy_text)

    private val privacyToggle: SwitchCompat by bindView(R.id.create_magazine_privacy_toggle)

    private val modeTextView: TextView by bindView(R.id.create_magazine_mode_text)

    private val viewFlipper: ViewFlipper by bindView(R.id.create_magazine_view_flipper)

    /**
     * Kept so closeSearchScreen can remove exactly the view that was added; it is null whenever no
     * search screen is showing.
     */
    private var searchScreenView: View? = null

    /**
     * When true, the created board or magazine is also added to favorites, and the flag is echoed
     * in the result intent.
     */
    private var extraFlag: Boolean = false
    private var navFrom: String? = null

    /**
     * index is the ViewFlipper child each mode displays, and setMode compares indexes to decide
     * whether to drop the old back listener. lastMode is where closeSearchScreen returns.
     * MagazineMode and GroupMagazineMode share index 0 with SourcePickerMode because they stay on
     * the form.
     */
    sealed class Mode(val index: Int, val lastMode: Mode?, val backListener: FlipboardActivity2.BackPressedListener?) {
        class SourcePickerMode : Mode(0, null, null)
        class BoardMode(lastMode: Mode, onBackPressedListener: FlipboardActivity2.BackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        class SearchMode(lastMode: Mode, onBackPressedListener: FlipboardActivity2.BackPressedListener) : Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * key is the integer stored in the type extra; onCreate maps it back to a starting Mode.
     */
    enum class MagazineType(val key: Int) {
        Board(0), Magazine(1), GroupMagazine(2)
    }

    private var mode : Mode = Mode.SourcePickerMode()
    /**
     * Remote ids of the picker's selected sources. createBoard sends them, and closeSearchScreen
     * uses them to decide whether the button is enabled.
     */
    private var sources : List<String> = emptyList()

    private fun setMode(value: Mode) {
        // The old listener is unregistered only when moving to an equal or lower index. Going from
        // board (1) to search (2) keeps the board listener; going from search back to board
        // removes the search listener.
        if (mode.index >= value.index) {
            val b = mode.backListener
            if (b != null) unregisterOnBackPressedListener(b)
        }

        if (value is Mode.SourcePickerMode) {
            privacyTextView.setText(R.string.magazine_private)
        } else {
            privacyTextView.setText(R.string.make_magazine_private_label)
        }

        mode = value
        viewFlipper.displayedChild = value.index
        if (value.backListener != null) registerOnBackPressedListener(value.backListener)
        // INVISIBLE rather than GONE, so the toggle keeps its space in SourcePickerMode.
        privacyToggle.visibility = if (value is Mode.SourcePickerMode) View.INVISIBLE else View.VISIBLE
        modeTextView.setText(if (value is Mode.SourcePickerMode) R.string.make_a_magazine_for_specific_sources_title else if (value is Mode.GroupMagazineMode) R.string.make_a_magazine_for_sharing_in_group_title else R.string. make_a_magazine_for_collecting_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.create_magazine_flow)

        extraFlag = intent.getBooleanExtra(CreateMagazineExtras.extraFlagKey, false)
        navFrom = intent.getStringExtra("extra_nav_from")

        // Both a missing extra (0) and any unknown key fall through to SourcePickerMode, which is
        // also the board flow's start.
        val typeInt = intent.getIntExtra(CreateMagazineExtras.typeExtra, 0)
        setMode(if (typeInt == MagazineType.Magazine.key) Mode.MagazineMode() else if (typeInt == MagazineType.GroupMagazine.key) Mode.GroupMagazineMode() else Mode.SourcePickerMode())

        spaceView.setOnClickListener { finish() }

        // RxBinding emits the current text when subscribed, so an empty title disables the button
        // right away. distinctUntilChanged limits updates to changes between blank and non-blank.
        RxTextView.textChanges(titleView)
            .map{it.isNotBlank()}
            .distinctUntilChanged()
            .doOnNext { updateCreateButton(it) }.subscribe()

        // In SourcePickerMode the button means "next"; in BoardMode it means "done"; in SearchMode
        // it only closes search; in either magazine mode it creates the magazine.
        createButton.setOnClickListener {
            val mode = this@CreateCustomMagazineActivity.mode
            if (mode is Mode.SourcePickerMode) {
                showSourcePicker()
            } else if (mode is Mode.BoardMode) {
                createBoard(this, titleView.text.toString(), descriptionView.text.toString(), sources)
            } else if (mode is Mode.SearchMode) {
                closeSearchScreen()
            } else if (mode is Mode.MagazineMode || mode is Mode.GroupMagazineMode) {
                createMagazine2(this)
            }
        }

        // Posted so the heights are measured first. For example, a 600px sheet and a 48px button
        // start 648px down and slide to 0 over 300 ms.
        contentSheetView.post {
            contentSheetView.translationY = contentSheetView.height.toFloat() + createButton.height
            contentSheetView.animate().translationY(0F).setInterpolator(DecelerateInterpolator()).setDuration(300)
            createButton.translationY = createButton.height.toFloat()
            createButton.animate().translationY(0F).setInterpolator(DecelerateInterpolator()).setDuration(300)
        }
    }

    private fun updateCreateButton(enabled: Boolean) {
        createButton.setTextColor(ContextCompat.getColor(this, if (enabled) R.color.white else R.color.white_50))
        createButton.isEnabled = enabled
    }

    /**
     * Slides the form, or the flipper when another child is shown, down by its height plus the
     * button's height. The real finish runs only when that animation ends, with the system
     * transition turned off.
     */
    override fun finish() {
        val flipper = viewFlipper
        val view : View= if (flipper.displayedChild == 0) contentSheetView else flipper
        view.animate().translationY(view.height.toFloat() + createButton.height).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super@CreateCustomMagazineActivity.finish()
                overridePendingTransition(0, 0)
            }

        })
        createButton.animate().translationY(createButton.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    /**
     * Reverses showSearchScreen: removes the inflated view, clears the reference, and restores the
     * stored lastMode. setMode then drops the search back listener, because 2 is at least 1.
     */
    private fun closeSearchScreen() {
        val flipper = viewFlipper
        flipper.inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_in)
        flipper.outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, R.anim.fade_out)
        searchScreenView?.apply(flipper::removeView)

        searchScreenView = null
        mode.lastMode?.apply(this::setMode)

        // Back on the picker, the button follows the selection again and stays disabled if nothing
        // is selected.
        updateCreateButton(sources.isNotEmpty())
    }

    /**
     * The privacy toggle sets the visibility key sent to the server. Unlike the board flow, the
     * description is checked for blankness on the field itself before being sent.
     */
    private fun createMagazine2(activity: CreateCustomMagazineActivity) {
        val desc = if (descriptionView.text.isNotBlank()) descriptionView.text.toString() else null
        val visibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine

        activity.createButton.showLoading(activity.getString(R.string.create_magazine_progress_text))
        // A reply without a magazine becomes an IllegalArgumentException, so it takes the same
        // error dialog path as a failed request.
        FlipboardManager.instance.flapClient2.client.createMagazine(activity.titleView.text.toString(), desc, visibility.key).subscribeIo().map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }.flatMap {
            ShareUtil.submitMagazineUsageEvent(it, "magazine_create")
            FlipboardManager.instance.user.addMagazine(it)
            // The magazine is recorded in the usage event and added to the user before the
            // optional favorite. Mapping the favorite's value back to the magazine keeps doOnNext
            // receiving the magazine.
            if (activity.extraFlag) FavoritesRepository.addFavorite2(Section(it.remoteid, Section.magazineFeedType, it.title, "flipboard", null, it.magazineVisibility == MagazineVisibility.privateMagazine), "magazine_creation").map { _-> it } else Observable.just(it)
        }.observeMainThread().doOnTerminate { activity.createButton.hideLoading() }
        .doOnError {
            logMagazineVisibility(visibility, 0, activity.navFrom, null, null)
            AlertDialogBuilder().setTitle(R.string.compose_upload_failed_title).setMessage(R.string.please_try_again_later).show(activity, "error_creating_magazine")
            it.printStackTrace()

        }.doOnNext {
             logMagazineVisibility(visibility, 1, activity.navFrom, it.authStrippedRemoteId, it.title)

             val intent = Intent()
             intent.putExtra(CreateMagazineExtras.remoteIdExtra, it.remoteid)
             intent.putExtra(CreateMagazineExtras.extraFlagKey, activity.extraFlag)
             // Only the group flow adds the group flag to the result; callers that don't see this
             // extra are getting a regular magazine.
             if (mode is Mode.GroupMagazineMode) intent.putExtra(CreateMagazineExtras.groupFlagExtra, true)
             activity.setResult(RESULT_OK, intent)
             finish()
        }.subscribe(BaseSubscriber())
    }

    override fun getScreenName(): String
        = "create_custom_magazine"
}
