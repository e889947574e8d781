/*
 * Builds the board picker panel from one inflated layout: a search bar, a boards list, a loading
 * indicator and a failure view inflated only when needed. At startup and on later events,
 * loadRecommendedBoards fetches recommendations and then the user's favorites. buildBoardList
 * drops titles the user already follows and passes the list to showBoards; search results go
 * through the same favorites filter before they reach showBoards. The host calls
 * updateForSlideOffset as the panel slides, which fades the mask, bottom line and search icon and
 * shows the search bar only when the offset is at least 0.999. The boards field holds the last
 * built default list, and boardsUnchanged lets the back handler know whether a search result list
 * is showing.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.SectionSearchBar
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.ViewBindings
import flipboard.gui.board.BoardsRecyclerView.CustomBoardInfo
import flipboard.gui.board.BoardsRecyclerView.HeaderInfo
import flipboard.gui.board.BoardsRecyclerView.SearchResultTopicInfo
import flipboard.io.FavoritesRepository as UserDataCache
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeComputation
import flipboard.util.FeedTextHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.bindToView
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Action1

/**
 * Handles the logic for loading recommended verticals.
 */
class BoardCreator(
    private val activity: FlipboardActivity2,
    onBoardSelected: ((topic: TopicInfo) -> Unit)?
) {
    /**
     * Fade thresholds on the slide offset: the mask fades out as the offset goes from 0 to 0.2,
     * the bottom line fades in from 0.75 to 1, and the search icon fades in from 0.9 to 1.
     */
    private val maskFadeStart = 0.2f
    private val searchIconFadeStart = 0.9f
    private val bottomLineFadeStart = 0.75f
    @JvmField
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val mask: View = contentView.findViewById(R.id.board_creator_mask)
    private val searchIcon: FLChameleonImageView = contentView.findViewById(R.id.board_creator_search_icon)
    private val searchBar: SectionSearchBar = contentView.findViewById(R.id.board_creator_input)
    private val bottomLine: View = contentView.findViewById(R.id.board_creator_bottom_line)
    private val boardsList: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards_list)
    private val loadingIndicator: View = contentView.findViewById(R.id.board_creator_loading_indicator)
    /**
     * Stays uninflated until the first load error, because a ViewStub can be inflated only once.
     */
    private val loadingFailedViewStub: ViewStub = contentView.findViewById(R.id.board_creator_loading_failed_viewstub)
    private val recommendationsHeaderTitle by ViewBindings.bindString(contentView, R.string.vertical_group_for_you)
    private val defaultListHeaderTitle by ViewBindings.bindString(contentView, R.string.vertical_group_popular)
    private val relatedHeaderTitle by ViewBindings.bindString(contentView, R.string.related_title)
    private val findMoreTitle by ViewBindings.bindString(contentView, R.string.find_more_verticals_placeholder)
    private val createCustomTitle by ViewBindings.bindString(contentView, R.string.vertical_create_placeholder_title)
    private val searchIconColor by ViewBindings.bindColor(contentView, R.color.brand_red)
    private val clearIconColor by ViewBindings.bindColor(contentView, R.color.gray_medium)
    /**
     * Kept so that buildBoardList can run again when favorites change, without fetching
     * recommendations again.
     */
    private var recommendedBoards: RecommendedBoards? = null
    /**
     * The default list from the last buildBoardList; showBoards compares against this exact
     * reference, not its contents.
     */
    private var boards: List<TopicInfo> = emptyList()
    private var loadingFailedView: LoadingFailedViewHolder? = null
    /**
     * True when the user has no uid; it disables search, hides the search icon and leaves out the
     * personal recommendations group.
     */
    private val isIntl = !FlipboardManager.instance.user.hasUid()
    private var lastSlideOffset = 0.0f
    /**
     * True while the list on screen is the boards reference itself, false while search results are
     * shown.
     */
    private var boardsUnchanged = true
    private val floatEvaluator = FloatEvaluator()
    private var hasQuery = false

    /**
     * Ratio of the shrunk hint text size to the original, so 40px shrunk to 30px gives 0.75;
     * titleOffset is then sideMargin times 0.25.
     */
    val titleScale: Float
    val titleOffset: Float

    init {
        // Runs after the property initializers above, so the views it touches already exist;
        // results arrive later on the main thread.
        loadRecommendedBoards()
        boardsList.onBoardClick = { info ->
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (info is CustomBoardInfo && FlipboardManager.instance.user.hasUid()) {
                searchBar.requestFocus()
                inputMethodManager.showSoftInput(searchBar, 0)
            } else {
                inputMethodManager.hideSoftInputFromWindow(contentView.windowToken, 0)
                onBoardSelected?.invoke(info)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Hides the keyboard only on the move out of idle, not on every later state change
                // during the same scroll.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    // When the boards list starts to scroll, hide the keyboard.
                    DisplayUtil.hideSoftKeyboard(activity)
                }
                scrollState = newState
            }
        })

        searchBar.isEnabled = !isIntl
        searchBar.setHintTextColor(if (isIntl) ContextCompat.getColor(activity, R.color.text_black) else ContextCompat.getColor(activity, R.color.gray_light))
        searchBar.hint = activity.getString(if (isIntl) R.string.find_your_passion_title_intl else R.string.find_your_passion_title).uppercase()
        // Forces typed text to upper case, matching the upper-cased hint.
        searchBar.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        searchBar.queryType = "vertical"
        searchBar.setSearchResultObserver(object : SectionSearchBar.SearchResultObserver {
            override fun onSearchResults(resultCategories: List<SearchResultCategory>, query: String) {
                // Favorites are fetched and filtered on the computation scheduler, and the
                // finished list is shown on the main thread.
                UserDataCache.fetchFavorites().subscribeComputation().map {
                    val alreadySubscribed = mutableListOf<String>()
                    val result = mutableListOf<TopicInfo>()
                    it.mapNotNullTo(alreadySubscribed) { it.displayTitle }
                    resultCategories.forEach {
                        if (it.category == "topic") {
                            var headerTitleAdded = false
                            it.searchResultItems?.filterNot { it.title in alreadySubscribed }?.forEach {
                                // The related header goes before the first remaining result whose
                                // title lacks the query, ignoring case; for query ART, results ART
                                // and ARTISTS stay above it, and DESIGN adds the header and is
                                // flagged, as is every later item.
                                if (!headerTitleAdded && it.title != null && !it.title.contains(query, true)) {
                                    result += HeaderInfo(relatedHeaderTitle, true)
                                    headerTitleAdded = true
                                }
                                result += SearchResultTopicInfo(headerTitleAdded).apply {
                                    feedType = Section.topicFeedType
                                    remoteid = it.remoteid as String
                                    title = it.title
                                    customizationType = it.customizationType
                                }
                            }
                        }
                    }
                    result
                }.observeMainThread().doOnNext { showBoards(it) }.subscribe(BaseSubscriber())
            }

            override fun onError(t: Throwable) {
            }

            // Clearing the query puts back the boards reference, so boardsUnchanged becomes true
            // again.
            override fun onClear() {
                showBoards(boards)
            }
        })
        searchBar.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                // hasQuery decides whether a tap on the icon clears the text or opens the
                // keyboard.
                if (editable.isNullOrEmpty()) {
                    hasQuery = false
                    searchIcon.setImageResource(R.drawable.search)
                    searchIcon.defaultColor = searchIconColor
                } else {
                    hasQuery = true
                    searchIcon.setImageResource(R.drawable.icon_clear)
                    searchIcon.defaultColor = clearIconColor
                }
            }
        })
        val res = activity.resources
        val sideMargin = res.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
        // The width the hint may take: screen width less the side margin, less the icon width when
        // the icon is shown.
        var maxTextWidth = DisplayUtil.getScreenWidth() - sideMargin

        if (isIntl) {
            searchIcon.visibility = View.GONE
        } else {
            searchIcon.setOnClickListener {
                if (hasQuery) {
                    searchBar.setText(null)
                } else {
                    searchBar.requestFocus()
                    DisplayUtil.showKeyboard(activity, searchBar, 1)
                }
            }
            maxTextWidth -= res.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
        }
        val originalTextSize = searchBar.textSize
        // Shrinks the search bar's text size until the hint fits maxTextWidth, but not below the
        // minimum dimension.
        FeedTextHelper.shrinkTextToWidth(
                searchBar,
                searchBar.hint.toString(),
                maxTextWidth,
                res.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size),
                DisplayUtil.displayMetrics.density
        )
        titleScale = searchBar.textSize / originalTextSize
        titleOffset = sideMargin * (1 - titleScale)
        // Sets the decorations to their offset 0 state before any slide is reported.
        updateForSlideOffset(0.0f)
        // Rebuilds the list whenever a SectionsLoaded update arrives, for as long as contentView
        // allows through bindToView.
        UserDataCache.updates.events().bindToView(contentView).observeMainThread().doOnNext {
            if (it is UserDataCache.FavoritesAction.SectionsLoaded) {
                buildBoardList(it.sections)
            }
        }.subscribe(BaseSubscriber())

        val backListener = object : FlipboardActivity2.BackPressedListener {
            override fun onBackPressed(): Boolean {
                // While search results are shown, back clears the query and is consumed; otherwise
                // it falls through to the activity.
                return if (!boardsUnchanged) {
                    searchBar.setText(null)
                    true
                } else {
                    false
                }
            }
        }

        // The back listener is tied to the view being in a window, so it is registered only while
        // the panel is attached.
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                activity.registerOnBackPressedListener(backListener)
                // These subscriptions are made on each attach, and each one reloads the
                // recommendations when its event arrives.
                FlipboardManager.instance.user.eventBus.filter(UserSessionManager.SessionEventType.RECOMMENDATIONS_CHANGED).bindToView(contentView)
                        .observeMainThread()
                        .doOnNext { loadRecommendedBoards() }
                        .subscribe()
                // Any event from the manager's event bus triggers a reload, not one kind only.
                FlipboardManager.instance.eventBus.events().bindToView(contentView).observeMainThread().doOnNext {
                    loadRecommendedBoards()
                }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.unregisterOnBackPressedListener(backListener)
            }
        })
    }

    /**
     * Example: offset 0.1 gives mask alpha (0.2 - 0.1) / 0.2 = 0.5, offset 0.875 gives bottom line
     * alpha 0.5, and offset 0.95 gives icon fraction 0.5, with translationX halfway from its
     * measured width to 0.
     */
    fun updateForSlideOffset(slideOffset: Float) {
        if (slideOffset <= maskFadeStart) {
            mask.alpha = (maskFadeStart - slideOffset) / maskFadeStart
            mask.visibility = View.VISIBLE
        } else {
            mask.visibility = View.INVISIBLE
        }
        if (slideOffset >= 0.999f) {
            searchBar.visibility = View.VISIBLE
        } else {
            searchBar.visibility = View.INVISIBLE
            if (lastSlideOffset < 0.999f) {
                // Keep the keyboard closed while the search bar is hidden.
                DisplayUtil.hideSoftKeyboard(activity)
            }
        }
        lastSlideOffset = slideOffset
        if (slideOffset >= bottomLineFadeStart) {
            bottomLine.alpha = (slideOffset - bottomLineFadeStart) / (1 - bottomLineFadeStart)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }
        // GONE means search is disabled for this user, so the icon keeps that state whatever the
        // offset.
        if (searchIcon.visibility != View.GONE) {
            if (slideOffset >= searchIconFadeStart) {
                val fraction = (slideOffset - searchIconFadeStart) / (1 - searchIconFadeStart)
                searchIcon.translationX = floatEvaluator.evaluate(fraction, searchIcon.measuredWidth.toFloat(), 0f)
                searchIcon.alpha = fraction
                searchIcon.visibility = View.VISIBLE
            } else {
                searchIcon.visibility = View.INVISIBLE
            }
        }
    }

    fun showBoards(boardsList: List<TopicInfo>) {
        // Identity check: only the list made by buildBoardList counts as unchanged, even if search
        // results hold equal items.
        boardsUnchanged = boardsList === boards
        this.boardsList.setBoards(boardsList)
        // Each new list starts at the top rather than at the old scroll position.
        this.boardsList.smoothScrollToPosition(0)
    }

    private fun loadRecommendedBoards() {
        loadingIndicator.visibility = View.VISIBLE
        loadingFailedView?.hide()
        // Favorites are collected along with the recommendations so subscribed topics can be left out.
        var favorites: List<Section> = emptyList()
        FlipboardManager.instance.user.run {
            // After the recommendations arrive, favorites are fetched and stored in the local, and
            // the stream keeps emitting the recommendations; each favorites emission rebuilds the
            // list.
            fetchRecommendedBoards().flatMap {
                UserDataCache.fetchFavorites().doOnNext { list -> favorites = list }.map { _ -> it }
            }.observeMainThread().doOnNext { boards: RecommendedBoards ->
                recommendedBoards = boards
                buildBoardList(favorites)
            }.doOnTerminate {
                loadingIndicator.visibility = View.GONE
                loadingFailedView?.hide()
            }.doOnError(LoadErrorHandler(this@BoardCreator))
                    .subscribe(BaseSubscriber<Any>())
        }
    }

    /**
     * Error action passed to doOnError: it hides the indicator, inflates the failure view on first
     * use and fills in its text from the connectivity state.
     */
    private class LoadErrorHandler(val creator: BoardCreator) : Action1<Throwable> {
        override fun call(t: Throwable?) {
            creator.run {
                loadingIndicator.visibility = View.GONE
                // Inflating the stub a second time would fail, so the holder is created once and
                // reused.
                if (loadingFailedView == null) {
                    loadingFailedView = LoadingFailedViewHolder(loadingFailedViewStub.inflate(), RetryClickListener(this@LoadErrorHandler))
                }
                loadingFailedView?.run {
                    if (!FlipboardManager.instance.networkManager2.isConnected()) {
                        titleView.text = offlineSubtitle
                        subtitleView.text = offlineTitle
                    } else {
                        titleView.text = errorTitle
                        subtitleView.text = errorSubtitle
                    }
                    itemView.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Retry runs the full load again, and the load hides the failure view as it starts.
         */
        private class RetryClickListener(val handler: LoadErrorHandler) : (View) -> Unit {
            override fun invoke(view: View) {
                handler.creator.loadRecommendedBoards()
            }
        }
    }

    /**
     * Builds the list in order: the recommended group under its header, then the editorial group,
     * then the custom board entry. The editorial header is added only when something is above it.
     * With no recommendations and 3 unfollowed editorial boards, the list is those 3 plus the
     * custom entry.
     */
    private fun buildBoardList(list: List<Section>) {
        val alreadySubscribed = mutableListOf<String>()
        list.mapNotNullTo(alreadySubscribed) { it.displayTitle }
        val result = mutableListOf<TopicInfo>()
        recommendedBoards?.let {
            if (!isIntl) {
                it.recommendedResults?.filterNot { it.title in alreadySubscribed }?.takeIf(List<TopicInfo>::isNotEmpty)?.let {
                    result.add(HeaderInfo(recommendationsHeaderTitle))
                    result.addAll(it)
                }
            }

            it.editorialResults?.filterNot { it.title in alreadySubscribed }?.takeIf(List<TopicInfo>::isNotEmpty)?.let {
                if (result.isNotEmpty()) {
                    result.add(HeaderInfo(defaultListHeaderTitle))
                }
                result.addAll(it)
            }
        }
        // Always the last entry; its title depends on whether the user has a uid.
        result.add(CustomBoardInfo(if (FlipboardManager.instance.user.hasUid()) findMoreTitle else createCustomTitle))
        boards = result
        // Clearing the text drops any active query, so the freshly built list is what the user
        // sees.
        searchBar.setText(null)
        showBoards(boards)
    }

    companion object {
        /**
         * Logs entering the board creation page.
         */
        @JvmStatic
        fun logEnterEvent() {
            // Builds the usage event with the enter action and submits it.
            FirstLaunchHelper.logExitEvent(UsageEvent.EventAction.enter).submit()
        }
    }
}
