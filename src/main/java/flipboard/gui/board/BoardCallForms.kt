package flipboard.gui.board

// Kotlin call forms of members of this package's views, under the names their Kotlin callers use.

/** The header's carousel progress; the same as [HomeCarouselHeaderView.setProgress]. */
fun HomeCarouselHeaderView.setCarouselProgress(progress: Float) = HomeCarouselHeaderView.setProgress(this, progress)

/** [SlidingTitleLayout.applyPageTransform] with its arguments named as the carousel passes them. */
fun SlidingTitleLayout.applyPageTransform(offset: Float, scale: Float, spacing: Float) = applyPageTransform(offset, scale, spacing)

/** The rows the picker shows in the current mode. */
val TopicCloud.rows: List<TopicCloud.Row> get() = displayedRows

/** A row's adapter view type. */
val TopicCloud.Row.viewType: Int get() = type

/**
 * Shows [results] in place of the topic list, laid out in rows like the list itself; results
 * already chosen show as selected. Topics picked here wait in pendingTopics until
 * [showOriginalList].
 */
fun TopicCloud.showSearchResults(results: List<flipboard.model.TopicInfo>) {
    searchRows.clear()
    val left = results.filter { it.title?.isBlank() == false }.toMutableList()
    left.forEach { it.isSelected = topicsByRemoteId.containsKey(it.remoteid) }
    while (left.isNotEmpty()) {
        val row = TopicCloud.TopicRow()
        fillRow(row, left, 4)
        searchRows.add(row)
    }
    mode = TopicCloud.Mode.SEARCH_RESULTS
}

/** Leaves search: topics picked in the results join the list, which is shown again. */
fun TopicCloud.showOriginalList() {
    val picked = pendingTopics.filter { topicsByRemoteId.containsKey(it.remoteid) }
    pendingTopics.clear()
    searchRows.clear()
    mode = TopicCloud.Mode.ORIGINAL_LIST
    addTopics(picked)
}

/** Sets the picker's selection listener from a function taking the selection and the topic tapped. */
fun TopicPickerCloud.setOnSelectedTopicsChangedListener(listener: (Map<String, flipboard.model.TopicInfo>, flipboard.model.TopicInfo) -> Unit) {
    onSelectedTopicsChangedListener = object : TopicPickerCloud.OnSelectedTopicsChangedListener {
        override fun onSelectedTopicsChanged(selectedTopics: Map<String, flipboard.model.TopicInfo>, lastChangedTopic: flipboard.model.TopicInfo?) {
            if (lastChangedTopic != null) listener(selectedTopics, lastChangedTopic)
        }
    }
}

// The spellings this package uses for members Section declares under another form.
fun flipboard.service.Section.isBoardFeed(): Boolean = isBoardFeed
fun flipboard.service.Section.isMagazineFeed(): Boolean = isMagazineFeed
fun flipboard.service.Section.isHomeSection(): Boolean = isHomeSection
fun flipboard.service.Section.isBoardWithoutRoot(): Boolean = isBoardWithoutRoot
val flipboard.service.Section.boardId: String get() = getBoardId()

// The spellings the ad trackers use for the network client and crash reports.
val flipboard.io.NetworkClient.client: okhttp3.OkHttpClient get() = httpClient
fun flipboard.io.NetworkClient.defaultRequestBuilder(): okhttp3.Request.Builder = flipboard.io.NetworkClient.defaultRequestBuilder()
fun flipboard.util.CrashReports.report(throwable: Throwable, info: String?) = reportWithInfo(throwable, info)

/** True while the device has no network connection. */
fun flipboard.io.NetworkClient.isOffline(): Boolean = !connected

/** The board suggestions for this user, fetched from the server on the I/O scheduler. */
fun flipboard.service.UserSessionManager.fetchRecommendedBoards(): rx.Observable<flipboard.model.flapresponse.RecommendedBoards> =
        flipboard.service.FlipboardManager.instance.flapClient2.client.getRecommendedBoards().subscribeOn(rx.schedulers.Schedulers.io())

/** Sets the function called with the topic of a tapped board. */
fun BoardsRecyclerView.setOnBoardClick(listener: (flipboard.model.TopicInfo) -> Unit) {
    onBoardClick = listener
}

/** Crops the image to fill its view; the same as centerCrop. */
fun flipboard.util.ImageLoader.ImageRequest.crop(): flipboard.util.ImageLoader.ImageRequest = centerCrop()

/** Loads the request into [view]; the same as into. */
fun flipboard.util.ImageLoader.ImageRequest.setImage(view: android.widget.ImageView) = into(view)

/** Starts the magazine creation flow for a result; the same as launch. */
fun flipboard.create_magazine.CreateCustomMagazineActivity.LAUNCHER.launchActivityForResult(
        activity: flipboard.activities.FlipboardActivity2, type: flipboard.create_magazine.CreateCustomMagazineActivity.MagazineType,
        extraFlag: Boolean, navFrom: String, requestCode: Int) = launch(activity, type, extraFlag, navFrom, requestCode)

val flipboard.model.Image.largestAvailableUrl: String? get() = getLargestAvailableUrl()

/** Sets the function called with the type of a tapped metric. */
fun flipboard.gui.MetricBar.setOnMetricClickListener(listener: (String) -> Unit) {
    onMetricClickListener = listener
}

fun flipboard.gui.MetricBar.setSelectedMetric(metricType: String?) {
    selectedMetric = metricType
}

val flipboard.gui.section.adapter.SectionTarget.TocSectionTarget.tocSection: flipboard.model.TocSection get() = boardInfo

/** The topic shown in the tag, as uppercase hashtag text (setTopicText). */
var flipboard.gui.TopicTagView.topicText: String?
    get() = text?.toString()
    set(value) {
        setTopicText(value ?: "")
    }
