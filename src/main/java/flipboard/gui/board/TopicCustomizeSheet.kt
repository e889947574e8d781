/*
 * Builds a bottom-sheet view that lets the user change which topics a board section follows. On
 * construction it fetches the board's current topics, marks them selected and keeps them as a
 * baseline, then requests topic groups for the root topic and merges them into the picker. Picker
 * callbacks, the search bar and the back button switch between the topic cloud and search results,
 * while selectedTopics follows the user's choice. The done button sends only the difference from
 * the baseline, and the dismiss listener logs a usage event when no edit went through.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import rx.Observable
import flipboard.activities.FlipboardActivity2
import flipboard.gui.IconButton
import flipboard.gui.SectionSearchBar
import flipboard.gui.Toaster
import flipboard.gui.bindDimen
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.perf.AdUtil
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent

/**
 * All wiring happens in init; notifyDismissed runs when the parent sheet is dismissed, before the
 * keyboard is hidden and the event is logged.
 */
class TopicCustomizeSheet(
        private val section: Section,
        flipboardActivity: FlipboardActivity2,
        parentBottomSheet: BottomSheetLayout,
        private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String,
        notifyDismissed: () -> Unit
) {

    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)
    private val searchBar: SectionSearchBar = contentView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)
    private val navBackButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
    val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)
    private val spacing: Int by contentView.bindDimen(R.dimen.topic_grid_spacing)

    /**
     * Baseline from the board fetch; the done button compares selectedTopics against it to work
     * out additions and removals.
     */
    private var originalTopics: Set<TopicInfo> = setOf()
    var selectedTopics: Set<TopicInfo> = setOf()
    /**
     * Used as the target_id list in logEditEvent; replaced by the server's subsections after a
     * successful update.
     */
    private var currentSubsections: List<TopicInfo> = listOf()
    private var rootTopicRemoteId: String? = null
    /**
     * Set only after an update returns a result; it drives the success flag and stops the dismiss
     * listener from logging a second time.
     */
    private var sectionEdited = false

    init {
        // Width left for the cloud after padding and three gaps, e.g. screen 1080, padding 32 each
        // side, spacing 8 gives 1080 - 64 - 24 = 992.
        val topicWidth = DisplayUtil.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight - (spacing * 3)
        topicPicker.topicRowLayoutResId = R.layout.board_related_topic_row
        topicPicker.topicPickerList = TopicCloud(
                topicPicker.topicAdapter,
                topicWidth,
                R.layout.board_related_topic_row,
                R.layout.board_related_topic_view)
        topicPicker.adapter = topicPicker.topicAdapter

        // Stays -1 until the fetch delivers; the done handler captures it, so an update sent
        // before then carries -1.
        var version = -1
        FlipboardManager.instance.flapClient2.fetchBoardInfo(section)
                .subscribeIo()
                .observeMainThread()
                .doOnNext {
                    // first() throws on an empty result list, ending the stream with an error;
                    // doOnTerminate still fires the group request, then with a null root id.
                    val toc = it.results.first()
                    toc.subsections.forEach { it.isSelected = true }
                    currentSubsections = toc.subsections
                    topicPicker.updateTopics(toc.subsections)
                    rootTopicRemoteId = toc.rootTopic?.remoteid
                    originalTopics = toc.subsections.toSet()
                    selectedTopics = originalTopics
                    version = toc.version
                }
                .doOnTerminate {
                    // The topic groups are requested once the board's current topics and root topic are known
                    FlipboardManager.instance.flapClient2.client.customizeBoard(rootTopicRemoteId)
                            .subscribeIo()
                            .flatMap { customizeBoardResponse -> Observable.from(customizeBoardResponse.groups) }
                            .observeMainThread()
                            .doOnNext {
                                topicPicker.updateTopics(it.subsections)
                                // Preselected topics join the selection only while
                                // section.autoUpdate is set; the flag is cleared when the group
                                // stream completes, so later sheets for this section skip
                                // preselection.
                                if (section.autoUpdate) {
                                    val preselectedTopics = it.subsections.filter { it.preselect }
                                    preselectedTopics.forEach { it.isSelected = true }
                                    selectedTopics += preselectedTopics
                                    topicPicker.topicAdapter.notifyDataSetChanged()
                                }
                            }
                            .doOnCompleted { section.autoUpdate = false }
                            .subscribe(BaseSubscriber())
                }
                .subscribe(BaseSubscriber())

        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, lastChangedTopic: TopicInfo?) {
            // A callback without a changed topic is ignored.
            val topicInfo = lastChangedTopic ?: return
            // A quasi topic opens search instead of changing the selection, so selectedTopics is
            // left as it was.
            if (topicInfo.isQuasiTopic()) {
                setSearchMode(true)
                topicPicker.hideAllTopics()
            } else {
                // Replaced wholesale from the picker's map, so it mirrors the picker instead of
                // accumulating.
                selectedTopics = currentSelectedTopics.values.toSet()
            }
        }
        }

        // Gaining focus enters search mode and expands the sheet so results have room; losing
        // focus does nothing here.
        searchBar.onFocusChangeListener = View.OnFocusChangeListener {
            _, hasFocus ->

            if (hasFocus) {
                setSearchMode(true)
                parentBottomSheet.expandSheet()
                topicPicker.hideAllTopics()
            }
        }

        searchBar.setSearchResultObserver(object : SectionSearchBar.SearchResultObserver {
            override fun onError(t: Throwable) {}

            override fun onSearchStarted() {
                topicPicker.hideAllTopics()
            }

            override fun onSearchResults(resultCategories: List<SearchResultCategory>?, query: String) {
                if (resultCategories != null) {
                    for (category in resultCategories) {
                        val list = category.searchResultItems.map{
                            TopicInfo().apply {
                                feedType = Section.topicFeedType
                                remoteid = it.remoteid as String
                                title = it.title
                            }
                        }
                        // Each category posts its own update to the view's message queue, in
                        // category order.
                        contentView.post { topicPicker.topicPickerList?.showSearchResults(list)}
                    }
                }
            }
        })

        // Leaves search: clears the query, restores the topic list and drops focus and the
        // keyboard.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            setSearchMode(false)
            topicPicker.topicPickerList?.showOriginalList()
            contentView.requestFocus()
            DisplayUtil.hideSoftKeyboard(flipboardActivity)
        }

        doneButton.setOnClickListener {
            // An empty selection is refused with an error toast and no request.
            if (selectedTopics.isEmpty()) {
                Toaster.showError(flipboardActivity, flipboardActivity.getString(R.string.personalize_deselect_all_error_message))
                return@setOnClickListener
            }

            // Example: original {A, B} and selected {B, C} give add {C} and remove {A}.
            val topicsToAdd = selectedTopics subtract originalTopics
            val topicsToRemove = originalTopics subtract selectedTopics
            if (topicsToAdd.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                // takeIf turns an empty id list into null, so an unchanged side is sent as null
                // rather than an empty list.
                val addIds = topicsToAdd.map { it.remoteid }.takeIf { it.isNotEmpty() }
                val removeIds = topicsToRemove.map { it.remoteid }.takeIf { it.isNotEmpty() }

                // The button shows progress and is disabled while the request runs; doOnTerminate
                // restores it on both success and error.
                doneButton.showLoading(flipboardActivity.getString(R.string.editing_magazine_progress_text))
                doneButton.setEnabled(false)
                FlipboardManager.instance.flapClient2.client.updateBoardAddAndRemoveSections(section.getBoardId(), addIds, removeIds, version)
                        .subscribeIo()
                        .observeMainThread()
                        .doOnTerminate {
                            doneButton.hideLoading()
                            doneButton.setEnabled(true)
                        }
                        .doOnNext {
                            // With no result in the response, the section is not marked edited and
                            // nothing is logged here.
                            it.results.firstOrNull()?.apply {
                                markSectionEdited()
                                currentSubsections = this.subsections
                                logEditEvent()
                            }
                        }
                        .doOnCompleted {
                            // On completion the sheet closes, and only then is a section refresh
                            // requested.
                            Toaster.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                            parentBottomSheet.dismissSheet()
                            SectionUpdater.updateSection(section, false, 0, null, false, 60)
                        }
                        .doOnError({_: Throwable -> Toaster.showError(flipboardActivity, flipboardActivity.getString(R.string.please_try_again_later))} )
                        .subscribe(BaseSubscriber())
            }
            else {
                // With no differences the sheet just closes without a request.
                parentBottomSheet.dismissSheet()
            }
        }

        parentBottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed.invoke()
                DisplayUtil.hideSoftKeyboard(flipboardActivity)
                // After a successful edit the event was already logged with success 1; otherwise
                // it is logged here with success 0.
                if (!sectionEdited) {
                    logEditEvent()
                }
                // The listener removes itself so it runs only for the first dismissal.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    // In search mode the back button replaces the search icon
    private fun setSearchMode(isSearchMode: Boolean) {
        navBackButton.visibility = if (isSearchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (isSearchMode) View.GONE else View.VISIBLE
    }

    private fun markSectionEdited() {
        sectionEdited = true
    }

    private fun logEditEvent() {
        // Logs a magazine edit event; target_id holds the current subsection ids joined with
        // commas, e.g. "a,b".
        AdUtil.createUsageEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
            set(UsageEvent.CommonEventData.success, if (sectionEdited) 1 else 0)
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            set(UsageEvent.CommonEventData.method, methodEventData)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.target_id, currentSubsections.joinToString(separator = ",") {it.remoteid})
            set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            submit()
        }
    }
}
