/*
 * Implements a search screen as a RelativeLayout that turns typing into typeahead suggestions,
 * full searches and streamed third-party results. It shows them either in one ListView or, when
 * the default start page is the home carousel, in a tabbed ViewPager. Text edits, the Enter key,
 * delay-timer ticks and SearchManager callbacks all become SearchEvent values handled by
 * handleEvent. handleEvent is the only place the code moves searchState between IDLE, DELAYING,
 * SEARCHING and DONE and switches the ViewFlipper between the suggestion, list and tab panels.
 * Callback and timer events are deferred through postEvent, while text and key events are handled
 * on the spot. Recent searches sit at the head of the suggestion list, are persisted as JSON in
 * shared preferences, and usage events are submitted on result arrival, tab changes and result
 * clicks.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import flipboard.activities.FlipboardActivity2;
import flipboard.perf.AdUtil;
import flipboard.base.JsonParser;
import com.google.gson.reflect.TypeToken;
import flipboard.model.ConfigService;
import flipboard.model.Magazine;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SuggestedSearchItem;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlapApi;
import flipboard.service.FlapApi.SearchCallback;
import flipboard.service.FlapApi.SearchType;
import flipboard.service.FlipboardManager;
import flipboard.service.SearchManager;
import flipboard.service.SearchManager.SearchResultsListener;
import flipboard.service.SearchManager.SearchableItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import static flipboard.util.ShareUtil.assertOnUiThread;

/**
 * The search implementation
 *
 */
public class FLSearchView  extends RelativeLayout implements TextWatcher,
        AdapterView.OnItemClickListener, View.OnKeyListener, SuggestionAdapter.ClearHistoryListener, Comparator {

    /**
     * The kind of result set reported in usage events.
     */
    enum SearchResultKind {
        /**
         * Result of the initial search
         */
        initial_search,
        /**
         * More search results
         */
        more_results,
        /**
         * Result of a third party search
         */
        third_party_search
    }

    /**
     * The controller listens for user input and emits events.
     */
    enum SearchEvent {
        /**
         * Handled by hiding the keyboard and, only when the state is DELAYING, starting a
         * TYPE_MEDIUM2 search for the trimmed text if the network is connected.
         */
        ENTER_PRESSED,
        /**
         * Handled synchronously from afterTextChanged, onKey and the auto-search path; its
         * behaviour depends on whether searchState is already SEARCHING.
         */
        TEXT_CHANGED,
        /**
         * Posted from the TimerTask built in scheduleDelayedSearch; ignored unless the state is
         * still DELAYING when it arrives.
         */
        DELAY_TIMER_FIRED,
        /**
         * One streamed third-party result; args are the callback, the query and the
         * SearchResultItem.
         */
        SEARCH_ONE_RESULT,
        /**
         * A list of result categories; args are the callback, the query, the category list and,
         * for "more" or typeahead batches, a fourth token argument.
         */
        SEARCH_RESULTS,
        /**
         * End of a request, on success or failure; args are the callback, the query, the request
         * start time and, on failure, the Throwable.
         */
        SEARCH_COMPLETE,
        /**
         * Emitted when the local search complete and returns results
         */
        LOCAL_SEARCH_COMPLETE
    }

    /**
     * This is the main search state that drives the visual rendering of the screen.
     */
    enum SearchState {
        /**
         * Not searching; the recent and trending topics panel are shown
         */
        IDLE,
        /**
         * We're waiting for the user to stop typing before firing off a search
         */
        DELAYING,
        /**
         * An outstanding search request is pending.
         */
        SEARCHING,
        /**
         * The last search is complete and all results are shown
         */
        DONE
    }

    public static final Logger2 log = Logger2.getLogger("flsearchview");
    /**
     * Largest float, so in sortKey any header outranks ordinary items (0) and collapsed markers
     * (-1) of the same category when compare orders keys in descending order.
     */
    private static final float SORT_KEY_HEADER = Float.MAX_VALUE;
    /**
     * Bundle key for the edit text contents, written by saveState and read by restoreState next to
     * the "state_state" key that holds the state name.
     */
    private static String searchTextKey = "search_text";
    /**
     * Category name of the latest "more" batch added to a tab; reported as target_id in the
     * tab-mode receive event.
     */
    private String currentCategory;

    /**
     * When set, openSection hands the chosen Section to this action instead of opening it through
     * FlipboardIntents.
     */
    public Action1<Section> sectionListener;
    /**
     * True when the first category of an initial response is a top-result category; reset on each
     * SEARCH_RESULTS, reported as top_result_offered, and in tab mode adds one to the counted
     * items because that category gets no sub header.
     */
    private boolean hasTopResult;

    /**
     * The spinner in the top right corner
     */
    private ProgressBar spinner;
    /**
     * Tab views are only looked up in tab mode and stay null otherwise, so each use in this class
     * sits behind a useTabs check.
     */
    private TabLayout resultTabs;
    private ViewPager resultPager;

    /**
     * The EditText where the user types his search term
     */
    protected EditText searchEditText;

    /**
     * The ListView showing the recent and trending searches
     */
    private ListView suggestionList;

    /**
     * The ListView showing the search results
     */
    ListView resultList;

    /**
     * The SuggestionAdapter that holds the recent and trending searches
     */
    private SuggestionAdapter suggestionAdapter;

    /**
     * The adapter that holds the search results
     */
    SearchListAdapter resultAdapter;

    /**
     * The main search controller
     */
    protected SearchManager searchService;

    /**
     * The list of recent and trending searches
     */
    List<SuggestedSearchItem> suggestions;

    /**
     * A map of CollapsedCategory objects, one for each category in the result list
     */
    private Map<String, CollapsedCategory> collapsedCategories;

    /**
     * The currently active timer task
     */
    private TimerTask delayTimer;

    /**
     * The number of new search result items in the current "batch" of results.
     */
    int loadedCount;

    /**
     * Holds one adapter per tab: page 0 receives every category with sub headers, higher pages
     * receive their own category, and page 4 collects streamed third-party results.
     */
    SearchPagerAdapter pagerAdapter;
    /**
     * Reset when a search completes; a result click in tab mode reports the milliseconds since
     * then as time_spent.
     */
    private long lastEventTime = System.currentTimeMillis();
    /**
     * Chosen once in the constructor and never changed, so the list and tab layouts are never
     * mixed within one view instance.
     */
    boolean useTabs = false;
    /**
     * Set true when categories arrive and false when the completion carries a Throwable; reported
     * as success in the receive event.
     */
    private boolean searchSuccess;

    /**
     * The view flipper containing suggestion list and result list.
     */
    private ViewFlipper contentFlipper;

    /**
     * The view when ListView reaches bottom, to provide "See more" text entry.
     */
    View footerView;

    /**
     * Keep track of number of categories returned.
     */
    private int categoryCount = 0;

    /**
     * The kind of result type displayed, reported in usage events.
     */
    private String resultKind = null;

    /**
     * This is the main, only search state variable.
     */
    SearchState searchState = SearchState.IDLE;

    /**
     * The source of the current navigation instance (e.g. trending_search, main_search etc)
     */
    String navSource;

    /**
     * The query of the last completed search
     */
    String searchTerm;

    /**
     * The most recent submitted query
     */
    String submittedQuery;

    /**
     * handleEvent compares args[0] against this object and drops SEARCH_ONE_RESULT, SEARCH_RESULTS
     * and SEARCH_COMPLETE events whose first argument differs.
     */
    protected flipboard.service.FlapApi.SearchCallback searchCallback;
    /**
     * Adapter count at the moment the "See more" footer was clicked; streamed results scroll the
     * list to this row while the user is above it.
     */
    int moreResultsOffset;

    /**
     * Index in the result list where the current page of results starts
     */
    int pageStart = 0;
    /**
     * Added to pageStart on a TYPE_MEDIUM completion and compared with 15 to decide on a follow-up
     * TYPE_QUERY search; reset to 0 by clearSearchResults.
     */
    private int pageSize = 0;
    /**
     * Set after TEXT_CHANGED starts a full search; in tab mode the next TYPE_MEDIUM2 completion
     * that has results clears it and requests one TYPE_QUERY search.
     */
    private boolean pendingAutoSearch = false;

    /**
     * False once a full search has been requested; true again while auto suggestions are shown
     */
    boolean suggestionsShown = true;

    /**
     * Set when a typeahead request returns no suggestions. While true, scheduleDelayedSearch waits
     * 1000 ms, the next timer tick runs a full search instead of typeahead, and SEARCH_COMPLETE is
     * ignored. TEXT_CHANGED clears it.
     */
    private boolean autoSearchPending = false;
    /**
     * Up to three matches from the user's own profile, sections and magazines, stored by
     * LOCAL_SEARCH_COMPLETE and merged as an extra category into the initial results.
     */
    private List<SearchResultItem> localResults;
    /**
     * Ids of those local matches; addSearchResult drops streamed results that carry one of these
     * ids.
     */
    private HashSet<String> localSearchIds;
    /**
     * categoryList names that already received a top header in addSearchResult; its size becomes
     * categoryCount for a TYPE_QUERY completion in list mode.
     */
    private HashSet<String> seenCategoryLists;
    /**
     * Turns local matches into a posted LOCAL_SEARCH_COMPLETE event, so they are stored by
     * handleEvent like remote results.
     */
    private flipboard.service.SearchManager.SearchResultsListener localSearchCallback;
    /**
     * Host activity cast in onFinishInflate; used for string resources and as the context when
     * opening a section.
     */
    private flipboard.activities.FlipboardActivity2 activity;

    /**
     * Called from the xml layout as a constructor
     * @param context The context
     * @param attrs The attribute set
     */
    public FLSearchView(Context context, AttributeSet attrs, int defStyle) {
        // Inflates search_view with this layout as parent and attaches its children directly; the
        // child views are looked up later in onFinishInflate, after the XML children exist.
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_view, this, true);

        // Tab mode is taken from the default start page at construction time, so a later change of
        // that setting does not affect an existing view.
        if(FlipboardManager.getInstance().getDefaultTab() == FlipboardManager.StartPage.HOME_CAROUSEL){
            useTabs = true;
        }

        // Inflated without a parent because it is attached and detached later through
        // addFooterView and removeFooterView on resultList.
        footerView = inflater.inflate(R.layout.search_results_footer, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            // listener for "See more" footer clicks
            @Override
            public void onClick(View view) {
                // The footer removes itself while more results load. pageStart is moved to the
                // current count so addSearchResult only re-sorts the new batch, and the query
                // comes from searchService rather than the edit text.
                resultList.removeFooterView(footerView);
                int currentIndex = resultAdapter.getCount();
                searchState = SearchState.SEARCHING;
                String keyword = searchService.query;
                pageStart = currentIndex;
                loadedCount = 0;
                searchService.search(keyword, FlapApi.SearchType.TYPE_QUERY, searchCallback, null);
                // Set right after the request; results only reach handleEvent through posted
                // events, so the offset is in place before the first streamed result is handled.
                moreResultsOffset = currentIndex; /* Remember where we are in list */
            }
        });
        searchService = new SearchManager();
        // Inside these anonymous methods "this" is the callback object itself, which is what
        // handleEvent compares with searchCallback to accept the event.
        searchCallback = new SearchCallback() {
            @Override
            public void onResult(String query, SearchResultItem item) {
                postEvent(SearchEvent.SEARCH_ONE_RESULT, this, query, item);
            }

            @Override
            public void onCategories(String query, List<SearchResultCategory> categories) {
                postEvent(SearchEvent.SEARCH_RESULTS, this, query, categories);
            }

            @Override
            public void onCategoriesWithSeeMore(String query, List<SearchResultCategory> categories,
                    String moreToken) {
                // The token becomes a fourth argument, which handleEvent uses to tell "more" and
                // typeahead batches apart from an initial result set.
                postEvent(SearchEvent.SEARCH_RESULTS, this, query, categories, moreToken);
            }

            @Override
            public void onComplete(String query, long requestTime) {
                log.info("search complete: %s", searchService.query);
                postEvent(SearchEvent.SEARCH_COMPLETE, this, query, requestTime);
            }

            @Override
            public void onFailure(Throwable t, String query, long requestTime) {
                log.warn("search error: %s", t);
                // A failure is reported as SEARCH_COMPLETE with the Throwable appended, so the
                // normal completion path runs and marks searchSuccess false.
                postEvent(SearchEvent.SEARCH_COMPLETE, this, query, requestTime, t);
            }
        };

        // Local matches come back through this listener, which also posts an event instead of
        // storing the lists directly.
        localSearchCallback = new SearchResultsListener() {
            @Override
            public void onResults(List<SearchResultItem> results, HashSet<String> ids) {
                postEvent(SearchEvent.LOCAL_SEARCH_COMPLETE, this, results, ids);
            }
        };
    }


    public FLSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public FLSearchView(Context context) {
        this(context, null);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Check if we're handling search results
        Adapter baseAdapter = parent.getAdapter();
        // Adding the footer makes ListView wrap its adapter in a HeaderViewListAdapter, so the
        // wrapped adapter is unwrapped before the type check.
        if (baseAdapter instanceof HeaderViewListAdapter) {
            baseAdapter = ((HeaderViewListAdapter)baseAdapter).getWrappedAdapter();
        }

        if (baseAdapter instanceof SearchListAdapter) {

            SearchResultItem item = (SearchResultItem) baseAdapter.getItem(position);
            String term = searchEditText.getText().toString();
            // For an auto-suggest row, state and suggestionsShown are set before setText. setText
            // fires afterTextChanged, which runs TEXT_CHANGED synchronously, and in SEARCHING that
            // starts the full search at once instead of scheduling typeahead. saveRecentSearch
            // then stores the new text.
            if (item.feedType.equals(SearchResultItem.FEED_TYPE_AUTO_SUGGEST)) {
                // Get selected search suggestion
                searchState = SearchState.SEARCHING;
                navSource = "typeahead_search";
                suggestionsShown = false;
                searchEditText.setText((String) item.remoteid);
                hideKeyboard();
                saveRecentSearch();
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_MORE)) {
                // The user has clicked on a "More results" item. Trigger a new search using the moreResult token
                searchState = SearchState.SEARCHING;
                navSource = "main_search";
                loadedCount = 0;
                // A "More results" row carries the server's more token in remoteid; the reply
                // arrives as SEARCH_RESULTS with that token, which the handler uses to find the
                // row again.
                searchService.search(term, FlapApi.SearchType.TYPE_MEDIUM2_SEE_MORE, searchCallback, (String) item.remoteid);
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_COLLAPSED)) {
                ((CollapsedCategory) item).expand();
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_LOADING)) {
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
                // Sub-headers are informational only. Never open search on any of these.
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_TOPIC) && item.topicList != null && item.topicList.size() > 0) {
            } else {
                // Otherwise, we're handling a normal search result
                Section section = new Section(item);
                // Set to 1 when the clicked row counts as the top result; loading rows, headers
                // and topic rows that have a topic list fall through the branches above and open
                // nothing here.
                int isTopResult = 0;
                if (useTabs) {
                    // On page 0 the top-result category is added without a sub header, so a
                    // non-header row at position 0 of the first tab is the top result.
                    if(resultPager.getCurrentItem()==0 && position == 0) {
                        SearchResultItem topResult = (SearchResultItem) baseAdapter.getItem(position);
                        if(topResult != null && topResult.feedType != null && !topResult.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)){
                            isTopResult = 1;
                        } else {
                            isTopResult = 0;
                        }
                    }
                    // Milliseconds since the last search completed, reported as time_spent
                    // together with the tab name and the clicked position.
                    long timeSpent = System.currentTimeMillis() - lastEventTime;
                    int currentPage = resultPager.getCurrentItem();
                    UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
                            .set(UsageEvent.CommonEventData.search_term, searchTerm)
                            .set("item_why", submittedQuery)
                            .set(UsageEvent.CommonEventData.nav_from, tabCategoryName(currentPage) + "_tab")
                            .set("top_result_selected", isTopResult)
                            .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                            .set(UsageEvent.CommonEventData.time_spent, timeSpent)
                            .set(UsageEvent.CommonEventData.type, item.feedType)
                            .set(UsageEvent.CommonEventData.item_id, position)
                            .submit();

                } else {
                    // In list mode position 0 is the sub header of the first category; if that
                    // header's category is the top-result category, the row at position 1 is the
                    // top result.
                    if (position == 1) {
                        SearchResultItem firstResult =
                                (SearchResultItem)resultList.getItemAtPosition(0);
                        if (firstResult != null && firstResult.category != null &&
                                firstResult.category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT)) {
                            isTopResult = 1;

                        }
                    }
                    // AdUtil.logSearchResult builds the event and it is submitted here; the tab
                    // branch above builds its own navigate event instead.
                    AdUtil.logSearchResult(term, item, isTopResult).submit();
                }

                // Open the section
                openSection(section);
            }
        }
    }

    /**
     * Lets an embedding screen take over navigation through sectionListener; otherwise opens the
     * section with "search" as its source.
     */
    final void openSection(Section section) {
        if (sectionListener != null) {
            sectionListener.call(section);
        } else {
            FlipboardIntents.openSection(activity, section, "search");
        }
    }

    /**
     * Tab indexes follow the pager order used elsewhere: setSearchResultTabPosition selects 1 for
     * '#' queries and 3 for '@' queries, and third-party results go to page 4.
     */
    static String tabCategoryName(int currentPage) {
        // Instrumentation data encoding page category of currently visible tab.
        switch (currentPage) {
            case 0: return "top";
            case 1: return "topics";
            case 2: return "magazines";
            case 3: return "profiles";
            case 4: return "social";
            default: return "not_categorized";
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The host context must be a FlipboardActivity2; any other context makes this cast throw
        // ClassCastException during inflation.
        activity = (flipboard.activities.FlipboardActivity2) getContext();

        final Context ctxt = getContext();
        final flipboard.activities.FlipboardActivity2 activity = (flipboard.activities.FlipboardActivity2) ctxt;
        resultAdapter = new SearchListAdapter(activity);
        resultList = (ListView) findViewById(R.id.search_result_list_view);

        resultList.setAdapter(resultAdapter);
        FLTextView emptyTextView = (FLTextView)findViewById(R.id.empty_text);
        if (emptyTextView != null) {
            // The empty text view is optional in the layout; when present, ListView shows it
            // whenever the adapter holds no rows.
            resultList.setEmptyView(emptyTextView);
        }
        resultList.setOnItemClickListener(this);
        // When a drag begins, the edit text loses focus and the keyboard is hidden so more results
        // are visible.
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    searchEditText.clearFocus();
                    hideKeyboard();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        contentFlipper=(ViewFlipper)findViewById(R.id.content_drawer_lower_view_flipper);
        // Keyed by result category name; addSearchResult creates one CollapsedCategory per new
        // category, and clearSearchResults empties the map.
        collapsedCategories = new ArrayMap<String, CollapsedCategory>();
        seenCategoryLists = new HashSet<String>();
        spinner = (ProgressBar) findViewById(R.id.spinner);

        searchEditText = (EditText) findViewById(R.id.searchEditText);
        searchEditText.clearFocus();
        // Gaining focus calls onSearchClicked, which only shows the suggestions panel while the
        // state is IDLE.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    onSearchClicked();
                }
            }
        });
        searchEditText.setOnKeyListener(this);
        searchEditText.addTextChangedListener(this);

        suggestionList = (ListView) contentFlipper.findViewById(R.id.recent_trending_list_view);
        suggestions = new ArrayList<>();

        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // Stored as a JSON array of strings by saveRecentSearch; the empty default skips the
        // recent group entirely.
        String recentSuggestions = FlipboardManager.getInstance().getPreferences().getString("recent_search_suggestions", "");
        if (!recentSuggestions.isEmpty()) {
            // The recent group goes in first so saveRecentSearch finds its header at index 0 and
            // the recent entries from index 1.
            addSuggestionGroup(JsonParser.fromJson(recentSuggestions, new TypeToken<List<String>>() {}),
                    activity.getResources().getString(R.string.recent_searches), SuggestedSearchItem.TYPE_RECENT);
        }

        // Trending terms follow the recent group; addSuggestionGroup adds nothing when the list is
        // empty.
        addSuggestionGroup(FlipboardManager.getInstance().trendingSearches, activity.getResources().getString(R.string.trending_searches), SuggestedSearchItem.TYPE_TRENDING);


        suggestionAdapter = new SuggestionAdapter(activity, suggestions);
        // The adapter reports a history clear to onClearHistory, which only logs.
        suggestionAdapter.clearHistoryListener = this;
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list has no header or footer views, so the click position indexes
                // suggestions directly. Header rows are ignored, and as with auto-suggest rows,
                // SEARCHING is set before setText so the text change starts the full search at
                // once.
                SuggestedSearchItem item = suggestions.get((int) position);
                if (!item.isHeaderTitle) {
                    searchState = SearchState.SEARCHING;
                    suggestionsShown = false;
                    searchEditText.setText(item.itemText);
                    hideKeyboard();
                    saveRecentSearch();
                    if (item.type.equals(SuggestedSearchItem.TYPE_RECENT)) {
                        navSource = "recent_search";
                    } else if (item.type.equals(SuggestedSearchItem.TYPE_TRENDING)) {
                        navSource = "trending_search";
                    }
                    // A suggestion tap is not a typed query, so submittedQuery is cleared and
                    // item_why is reported empty for this search.
                    submittedQuery=null;
                }
            }
        });


        // Tab mode wires the ViewPager and TabLayout to a SearchPagerAdapter that points back to
        // this view.
        if(useTabs){
            resultPager = (ViewPager) findViewById(R.id.search_result_view_pager);
            resultTabs = (TabLayout) findViewById(R.id.search_result_sliding_tabs);

            pagerAdapter = new SearchPagerAdapter(getContext());
            pagerAdapter.searchView = this;
            resultPager.setAdapter(pagerAdapter);
            resultTabs.setupWithViewPager(resultPager);

            resultPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Each tab selection logs an interact event of type "tap_" plus the tab's
                    // category name, for example "tap_magazines" for page 2.
                    logSearchInteraction(searchTerm, submittedQuery, "tap_" + tabCategoryName(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            });


            // Tab mode logs an enter_bar event once per inflation of the view.
            UsageEvent.create(UsageEvent.EventAction.enter_bar,UsageEvent.EventCategory.search).submit();
        }


    }

    /**
     * Only logs a clear_search_history interaction in tab mode; this method does not change the
     * suggestion list.
     */
    @Override public final void onClearHistory(){
        if(useTabs) {
            logSearchInteraction(searchTerm, submittedQuery, "clear_search_history");
        }
    }

    /**
     * Appends a header row followed by one row per string, all tagged with the given type; for
     * items ["a","b"] it appends header, "a", "b". An empty list adds no header.
     */
    private void addSuggestionGroup(List<String> items, String title, String type) {
        int n = items.size();
        if (n > 0) {
            insertSuggestion(suggestions.size(), title, true, type);
            for (int i = 0; i < n; i++) {
                insertSuggestion(suggestions.size(), items.get(i), false, type);
            }
        }
    }

    /**
     * Moves the trimmed edit text to the front of the recent entries, case-insensitively removing
     * an earlier copy, and persists the recent entries; empty text changes nothing.
     */
    final void saveRecentSearch() {
        String newSuggestion = searchEditText.getText().toString().trim();
        if (!newSuggestion.isEmpty()) {
            // Ensures the recent header sits at index 0, so a first search adds the header before
            // any trending header.
            if (suggestions.isEmpty() || !suggestions.get(0).itemText.equals(activity.getResources().getString(R.string.recent_searches))) {
                insertSuggestion(0, activity.getResources().getString(R.string.recent_searches), true, SuggestedSearchItem.TYPE_RECENT);
            }
            boolean found = false;
            // Scans recent entries from index 1 up to the next header. A case-insensitive match is
            // removed and re-inserted at 1. Reaching index 5 removes that entry instead, so with
            // five recents a new term drops the fifth and the count stays five. With fewer recents
            // and no match, the term is simply added at 1.
            for (int i = 1; i < suggestions.size() && !suggestions.get(i).isHeaderTitle; i++) {
                if (newSuggestion.toLowerCase().equals(suggestions.get(i).itemText.toLowerCase()) || i == 5) {
                    suggestions.remove(i);
                    insertSuggestion(1, newSuggestion, false, SuggestedSearchItem.TYPE_RECENT);
                    found = true;
                    break;
                }
            }

            if (!found) {
                insertSuggestion(1, newSuggestion, false, SuggestedSearchItem.TYPE_RECENT);
            }
            suggestionAdapter.notifyDataSetChanged();

            // Save to preferences
            List<String> items = new ArrayList<String>();
            // Persists only the rows between the recent header and the next header, so trending
            // terms are never written into the recent list.
            for (int i = 1; i < suggestions.size() && !suggestions.get(i).isHeaderTitle; i++) {
                items.add(suggestions.get(i).itemText);
            }
            String stringItems = JsonParser.toJson(items);
            FlipboardManager.getInstance();
            // SharedPreferences.Editor.apply commits in memory at once and writes to disk in the
            // background.
            FlipboardManager.getInstance().getPreferences().edit().putString("recent_search_suggestions", stringItems).apply();
        }
    }

    /**
     * Builds a SuggestedSearchItem and inserts it at index, shifting later rows; callers must
     * notify the adapter themselves.
     */
    private void insertSuggestion(int index, String text, boolean isHeaderTitle, String type) {
        SuggestedSearchItem suggestion = new SuggestedSearchItem();
        suggestion.itemText = text;
        suggestion.isHeaderTitle = isHeaderTitle;
        suggestion.type = type;
        suggestions.add(index, suggestion);
    }

    /**
     * Removes the text watcher, so later edits no longer reach handleEvent.
     */
    public final void detachListeners() {
        if (searchEditText != null) {
            searchEditText.setOnEditorActionListener(null);
            searchEditText.removeTextChangedListener(this);
        }
    }

    /**
     * Returns true only when the state was not IDLE and the edit text exists. Clearing the text
     * fires TEXT_CHANGED synchronously, which runs clearSearchResults before the state is set to
     * IDLE here.
     */
    public final boolean resetSearch() {
        if(this.searchState != SearchState.IDLE) {
            if (searchEditText != null) {
                hideKeyboard();
                searchEditText.setText("");
                searchEditText.clearFocus();
                showSuggestionsPanel();
                searchState = SearchState.IDLE;

                return true;
            }
        }

        return false;
    }

    /**
     * Runs from the focus listener; outside IDLE it does nothing, so focusing the box during a
     * search keeps the results panel.
     */
    public final void onSearchClicked() {
        assertOnUiThread("FLSearchView:onSearchClicked");
        if(searchState==SearchState.IDLE){
            showSuggestionsPanel();
            if (searchEditText != null) {
                searchEditText.requestFocus();
            }
        }
    }

    /**
     * setText fires TEXT_CHANGED. In IDLE or DONE the state becomes DELAYING and a typeahead
     * search follows after 250 ms; in SEARCHING a full search starts immediately.
     */
    public void setSearchQuery(String request) {
        assertOnUiThread("FLSearchView:onSearchClicked");
        if(searchEditText != null){
            searchEditText.setText(request);
        }
    }

    /**
     * Child 2 of the flipper holds the suggestion list; handleEvent uses child 0 for the single
     * result list and child 1 for the tabs.
     */
    private void showSuggestionsPanel() {
        if (contentFlipper.getDisplayedChild() != 2) {
            contentFlipper.setDisplayedChild(2);
        }
    }

    /**
     * This method is called from various listeners
     * @param event The event
     * @param args Arguments for the event
     */
    final void postEvent(final SearchEvent event, final Object... args) {
        // Defers the event through the shared manager's post. The handlers call assertOnUiThread
        // in clearSearchResults and addSearchResult, so events coming from the timer thread or
        // network callbacks have to be handled there.
        flipboard.service.FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                handleEvent(event, args);
            }
        });
    }

    /**
     * This is the main search controller. All events flow through here and we use them
     * to manage our search state.
     * @param event The event
     * @param args Arguments for the event
     */
    final void handleEvent(SearchEvent event, Object... args) {
        // The state before the event is kept so the panel switch at the end of this method only
        // runs when the event changed the state.
        final SearchState oldState = searchState;

        switch (event) {
            case ENTER_PRESSED:
                hideKeyboard();
                cancelDelayedSearch();

                // If there's some search text, kick off a new search and switch state from DELAYING to SEARCHING
                if (searchState == SearchState.DELAYING) {
                    String text = searchEditText.getText().toString().trim();
                    // Text that SearchManager does not count as non-blank returns the view to
                    // IDLE, which shows the suggestions panel.
                    if(!SearchManager.isNotBlank(text)) {
                        searchState = SearchState.IDLE;
                    }
                    else if (FlipboardManager.getInstance().getNetworkManager2().isConnected()){
                        clearSearchResults();
                        searchState = SearchState.SEARCHING;
                        suggestionsShown = false;
                        searchService.search(text, FlapApi.SearchType.TYPE_MEDIUM2, searchCallback, null);
                    } else {
                        // Offline, a toast is shown and the state stays DELAYING, so nothing is
                        // searched until the text or connectivity changes.
                        Toaster.show((FlipboardActivity2)getContext(), getContext().getString(R.string.network_not_available));
                    }
                }
                break;

            case TEXT_CHANGED:
                cancelDelayedSearch();
                autoSearchPending = false;
                // Any pending delayed search is cancelled first, so rapid typing restarts the 250
                // ms wait instead of stacking timer events.
                String text = searchEditText.getText().toString().trim();
                if (text.length() > 0) {
                    if (!SearchManager.isNotBlank(text)) {
                        searchState = SearchState.IDLE;
                    } else {
                        // User has entered at least one character
                        if (searchState == SearchState.SEARCHING) {
                            if (spinner != null) {
                                spinner.setVisibility(VISIBLE);
                            }
                            loadedCount = 0;
                            SearchManager search = searchService;
                            SearchResultsListener listener = localSearchCallback;

                            // Add flipsearch config service
                            Map<String, ConfigService> servicesById = ConfigServiceRegistry.getServicesById();
                            // Registers a config service under this id with a section-list method,
                            // once per process, before results that refer to it are shown.
                            if (!servicesById.containsKey("flipsearch")) {
                                ConfigService service =  new ConfigService();
                                service.id = "flipsearch";
                                service.subsectionMethodName = "v1/social/sectionList";
                                servicesById.put("flipsearch", service);
                            }

                            // Get local results
                            List<SearchResultItem> localResults;
                            HashSet<String> localSearchIds;
                            // The searchable items are built once per SearchManager and cached in
                            // search.results: the profile when logged in and it has a remoteid,
                            // every non-home section, and every magazine with a remoteid.
                            if (search.results == null) {
                                search.results = new ArrayList<SearchManager.SearchableItem>();

                                // Only add the profile section if the user is not logged out
                                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                                if (!flipboardManager.getUser().isLoggedOut()) {
                                    Account account = flipboardManager.getUser().getAccountForService("flipboard");
                                    if (account.userInfo.getProfileSection() != null) {
                                        if (account.userInfo.getProfileSection().remoteid != null) {
                                            SearchableItem profile = new SearchableItem(account);
                                            search.results.add(profile);
                                        }
                                    }
                                }

                                List<Section> flipboardManagerSections = flipboardManager.getUser().sections;
                                if (flipboardManagerSections != null) {
                                    for (Section section : flipboardManagerSections) {
                                        if (!section.isHomeSection()) {
                                            SearchableItem item = new SearchableItem(section);
                                            search.results.add(item);
                                        }
                                    }
                                }

                                List<Magazine> flipboardManagerMagazines= flipboardManager.getUser().magazines;
                                if (flipboardManagerMagazines != null) {
                                    for (Magazine magazine : flipboardManagerMagazines) {
                                        if (magazine.remoteid != null) {
                                            SearchableItem item = new SearchableItem(magazine);
                                            search.results.add(item);
                                        }
                                    }
                                }
                            }

                            localResults = new ArrayList<SearchResultItem>();
                            localSearchIds = new HashSet<String>();
                            // Keeps items whose searchText contains the lowercased query, skipping
                            // repeated ids and stopping at three. With five matching sections,
                            // only the first three in cache order are kept.
                            for (SearchableItem item : search.results) {
                                if (item.remoteid != null && item.searchText.contains(text.toLowerCase()) && !localSearchIds.contains(item.remoteid)) {
                                    localResults.add(item);
                                    localSearchIds.add(String.valueOf(item.remoteid));
                                }
                                if (localResults.size() == 3) {
                                    break;
                                }
                            }
                            // The listener posts LOCAL_SEARCH_COMPLETE, so localResults and
                            // localSearchIds are updated by a later handleEvent call, not by this
                            // one.
                            listener.onResults(localResults, localSearchIds);
                            // Get web results
                            searchService.search(text, FlapApi.SearchType.TYPE_MEDIUM2, searchCallback, null);
                            // Marks that, in tab mode, the TYPE_MEDIUM2 completion should be
                            // followed by a TYPE_QUERY search for the same text.
                            pendingAutoSearch = true;
                        } else {
                            // Outside SEARCHING, each keystroke moves to DELAYING and restarts the
                            // timer, so only a pause of 250 ms sends a typeahead request.
                            searchState = SearchState.DELAYING;
                            scheduleDelayedSearch();
                        }
                    }
                } else {
                    // User has cleared the search box
                    clearSearchResults();
                }
                break;

            case DELAY_TIMER_FIRED:
                // User has paused typing in the search box. Kick off a new SEARCHING state
                if (searchState == SearchState.DELAYING) {
                    text = searchEditText.getText().toString().trim();
                    if (!SearchManager.isNotBlank(text)) {
                        searchState = SearchState.IDLE;
                    } else {
                        if (spinner != null) {
                            spinner.setVisibility(VISIBLE);
                        }
                        // submittedQuery keeps the untrimmed text and is reported as item_why in
                        // usage events.
                        submittedQuery = searchEditText.getText().toString();
                        // When the previous typeahead found no suggestions, the pause is treated
                        // as a submitted search. The state becomes SEARCHING, the term is saved,
                        // and TEXT_CHANGED is re-run so its SEARCHING branch performs the full
                        // search.
                        if (autoSearchPending) {
                            searchState = SearchState.SEARCHING;
                            navSource = "auto_search";
                            searchEditText.setSelection(submittedQuery.length());
                            hideSpinner();
                            saveRecentSearch();
                            autoSearchPending = false;
                            handleEvent(SearchEvent.TEXT_CHANGED);
                        } else {
                            // Otherwise a typeahead request is sent with the "autosuggest" token,
                            // which SEARCH_RESULTS recognises as its fourth argument.
                            navSource = "typeahead_search";
                            searchService.search(text, FlapApi.SearchType.TYPE_MEDIUM2_SEE_MORE, searchCallback, "autosuggest");
                        }
                    }
                }
                break;

            case SEARCH_ONE_RESULT:
                // Only results for the callback whose query equals the current trimmed text are
                // added, so results for text the user has since changed are dropped.
                if (args[0] == searchCallback) {
                    String t = searchEditText.getText().toString().trim();
                    if (searchService.query.equals(t)) {
                        SearchResultItem result = (SearchResultItem) args[2];
                        if (addSearchResult(result)) {
                            this.loadedCount++;
                        }

                        // After "See more", the list scrolls to the first new row over 250 ms,
                        // posted so it runs after the adapter change is laid out.
                        if (resultList.getFirstVisiblePosition() < moreResultsOffset){
                            resultList.post(new Runnable() {
                                @Override public void run() {
                                    resultList.smoothScrollToPositionFromTop(moreResultsOffset, 0, 250);
                                }
                            });
                        }
                    }
                }
                break;

            case SEARCH_RESULTS:
                if (args[0] == searchCallback) {
                    String query = searchEditText.getText().toString().trim();
                    // Cleared before the stale check, so even a discarded response counts as no
                    // suggestions shown, which later picks the tab or list panel.
                    suggestionsShown = false;
                    // Responses for text that no longer matches the edit box are ignored.
                    if (!args[1].equals(query)) {
                        break;
                    }
                    ArrayList<SearchResultCategory> categories = (ArrayList<SearchResultCategory>) args[2];

                    /* Log api result success for usage logging */
                    searchSuccess = true;
                    // Counters describe the latest response and feed the receive event sent on
                    // SEARCH_COMPLETE.
                    categoryCount = categories.size();
                    loadedCount = 0;
                    hasTopResult = false;
                    // Check if we're processing partial results
                    if (args.length > 3) {
                        // Process more results then get out of here
                        resultKind = SearchResultKind.more_results.name();

                        // The fourth argument is the more token: "autosuggest" for typeahead,
                        // otherwise the token stored in a "More" row.
                        String moreToken = (String) args[3];
                        if (moreToken.equals("autosuggest")) {
                            if(categories.size() > 0) {
                                SearchResultCategory category = categories.get(0);

                                // Clear the results and show auto search results
                                if (category.category != null && category.category.equals(SearchResultItem.FEED_TYPE_AUTO_SUGGEST) && category.searchResultItems != null && category.searchResultItems.size() > 0) {
                                    // Suggestions replace all current rows only when the first
                                    // category is an auto-suggest category with items.
                                    resultAdapter.clearItems();

                                    //If the preview title does not match with search query
                                    //Add "See more results for keyword" entry to the top row of the auto suggestion dropdown
                                    if (!query.equalsIgnoreCase(category.searchResultItems.get(0).title)) {
                                        // If the first suggestion title differs from the query
                                        // ignoring case, a row for the typed query itself is put
                                        // first; typing "cats" with a first suggestion "Cats" adds
                                        // none.
                                        SearchResultItem resultItem = new SearchResultItem();
                                        resultItem.title = query;
                                        resultItem.feedType = SearchResultItem.FEED_TYPE_AUTO_SUGGEST;
                                        resultItem.remoteid = query;
                                        resultAdapter.addItem(resultItem);
                                    }

                                    resultAdapter.addItems(category.searchResultItems);
                                    suggestionsShown = true;

                                    // Remove footer when auto suggestions are displayed
                                    if (resultList.getFooterViewsCount() != 0 && footerView != null) {
                                        resultList.removeFooterView(footerView);
                                    }
                                }
                            }
                            // No auto suggestions: schedule a full search instead
                            if(!suggestionsShown) {
                                // With no suggestions to show, a full search is scheduled:
                                // autoSearchPending makes the timer wait 1000 ms and the next tick
                                // search for real.
                                autoSearchPending = true;
                                searchState = SearchState.DELAYING;
                                scheduleDelayedSearch();
                            }
                        }
                        else if (useTabs) {
                            // The user asked for more results so add more results to the tab

                            int pageIndex = pagerAdapter.tabForFeedType(moreToken);

                            // The token picks the tab. On pages above 0 the "More" row was
                            // appended last, so the new items go just before the last row. On page
                            // 0 the row is found by its token and items go before it.
                            if (categories.size() > 0 && pageIndex >= 0) {
                                SearchResultCategory category = categories.get(0);
                                if (category != null && category.searchResultItems != null && category.searchResultItems.size() > 0) {
                                    currentCategory=category.category;
                                    int morePosition;
                                    if(pageIndex>0){
                                        pagerAdapter.getAdapterForPage(pageIndex).addItemsAt(pagerAdapter.getItemCountForPage(pageIndex)-1, category.searchResultItems);
                                        morePosition = pagerAdapter.getItemCountForPage(pageIndex)-1;
                                    }else {
                                        morePosition = pagerAdapter.getAdapterForPage(pageIndex).indexOfMoreItem(moreToken);
                                        if(morePosition>0) {
                                            pagerAdapter.getAdapterForPage(pageIndex).addItemsAt(morePosition, category.searchResultItems);
                                            // With the "More" row at 4 and 5 new items inserted
                                            // there, the row moves to 4 + 5 = 9, which is where
                                            // its token is then updated or the row removed.
                                            morePosition = morePosition + category.searchResultItems.size();
                                        } else {
                                            // If the token is not found at a positive index on
                                            // page 0, nothing is inserted and the position falls
                                            // back to 0.
                                            morePosition = 0;
                                        }
                                    }

                                    // The row keeps serving further pages by taking the next
                                    // token; without one it is removed.
                                    if (category.moreResult != null) {
                                        ((SearchResultItem)pagerAdapter.getAdapterForPage(pageIndex).getItem(morePosition)).remoteid = category.moreResult;
                                    } else {
                                        pagerAdapter.getAdapterForPage(pageIndex).removeItemAt(morePosition);
                                    }
                                }

                            }else if(categories.size()==0 && pageIndex>=0) {
                                // An empty batch means nothing more to load, so the "More" row is
                                // removed: the last row on pages above 0, the row found by its
                                // token on page 0.
                                if (pageIndex > 0) {
                                    pagerAdapter.getAdapterForPage(pageIndex).removeItemAt(pagerAdapter.getItemCountForPage(pageIndex) - 1);
                                } else {
                                //take the see more item out
                                    int morePosition = pagerAdapter.getAdapterForPage(pageIndex).indexOfMoreItem(moreToken);
                                    pagerAdapter.getAdapterForPage(pageIndex).removeItemAt(morePosition);
                                }
                            }
                        }else{
                            // In list mode the "More" row is found by its token; a missing row
                            // (index 0 or below) drops the batch.
                            int pos = resultAdapter.indexOfMoreItem(moreToken);
                            if (pos > 0) {
                                if (categories.size() > 0) {
                                    SearchResultCategory category = categories.get(0);
                                    String catName = category.category;
                                    if (category.searchResultItems != null) {
                                        // When the category has no name, the first item's feedType
                                        // is used to decide whether this is a topic batch.
                                        if (catName == null && category.searchResultItems.size() > 0) {
                                            catName = category.searchResultItems.get(0).feedType;
                                        }
                                        if (catName != null && catName.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
                                            // Topic batches grow the single topic row above the
                                            // "More" row instead of adding rows. topicLineNumber
                                            // starts at 2 and gains 3 per batch: 5, 8, 11, 14,
                                            // then 17, where the "More" row is removed. That
                                            // allows five batches.
                                            resultAdapter.topicLineNumber += 3;
                                            boolean isMoreWithTopics = resultAdapter.topicLineNumber < 17;
                                            if (!isMoreWithTopics) {
                                                resultAdapter.removeItemAt(pos);
                                            }
                                            SearchResultItem item = (SearchResultItem) resultAdapter.getItem(pos - 1);

                                            item.topicList.addAll(category.searchResultItems);
                                            resultAdapter.notifyDataSetChanged();
                                        } else {
                                            // Other categories replace the "More" row with the new
                                            // items and, when another token arrives, re-add the
                                            // row after them at pos + loadedCount.
                                            resultAdapter.removeItemAt(pos);
                                            resultAdapter.addItemsAt(pos, category.searchResultItems);
                                            loadedCount = category.searchResultItems.size();
                                            if (category.moreResult != null) {
                                                SearchResultItem more = new SearchResultItem();
                                                more.feedType = SearchResultItem.FEED_TYPE_MORE;
                                                more.remoteid = category.moreResult;
                                                more.title = category.categoryTitle;
                                                resultAdapter.addItemAt(pos + loadedCount, more);
                                            }
                                        }
                                    }
                                } else {
                                    // An empty batch only removes the "More" row.
                                    resultAdapter.removeItemAt(pos);
                                }
                            }
                        }
                        break;
                    }


                    // Process initial search

                    if (useTabs) {
                        // A new initial result clears every tab and selects the tab that matches
                        // the query's first character.
                        pagerAdapter.clearAdapters();
                        setSearchResultTabPosition(query);
                    }
                    resultAdapter.clearItems();
                    // Topic chips inside a topic row open their section through this listener and
                    // log the click with top-result flag 0.
                    resultAdapter.topicClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SearchResultItem clicked = (SearchResultItem)view.getTag();
                            Section section = new Section(clicked);
                            AdUtil.logSearchResult(searchService.query, clicked, 0);
                            openSection(section);

                        }
                    };

                    // Process the list of categories and add items for each one
                    resultKind = SearchResultKind.initial_search.name();

                    if (!categories.isEmpty()) {
                        ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();

                        // Only the first category is checked, and its category name is assumed
                        // non-null here.
                        hasTopResult = categories.get(0).category.contains(SearchResultItem.FEED_TYPE_TOP_RESULT);

                        // Local matches are merged as a "following" category before the rows are
                        // built, so they get a header and position like any other category.
                        if (localResults != null && localResults.size() > 0) {
                            mergeLocalResults(categories);
                        }

                        // Each category gets a sub header row; its items and, when a more token
                        // exists, a "More" row follow it.
                        for (SearchResultCategory category : categories) {
                            // Create an item for the header
                            SearchResultItem header = new SearchResultItem();
                            header.title = category.categoryTitle;
                            header.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB;
                            header.category = category.category;


                            // Add the items for each category
                            items.add(header);
                            int pageIndex = 0;
                            if (category.searchResultItems != null && category.category != null) {
                                if (useTabs) {
                                    // In tab mode items go to their own tab when it is above 0,
                                    // and always to page 0. Page 0 also gets the sub header unless
                                    // the category is the top result.
                                    pageIndex = pagerAdapter.tabForFeedType(category.category);
                                    if (pageIndex > 0) {
                                        pagerAdapter.getAdapterForPage(pageIndex).addItems(category.searchResultItems);
                                    }
                                    if(!header.category.equals(SearchResultItem.FEED_TYPE_TOP_RESULT)){
                                        pagerAdapter.getAdapterForPage(0).addItem(header);
                                    }
                                    pagerAdapter.getAdapterForPage(0).addItems(category.searchResultItems);

                                } else {
                                    // In list mode a topic category becomes one row holding the
                                    // whole topic list, and topicLineNumber restarts at 2.
                                    if (category.category.equals(SearchResultItem.FEED_TYPE_TOPIC)) {
                                        SearchResultItem topicArray = new SearchResultItem();
                                        topicArray.feedType = SearchResultItem.FEED_TYPE_TOPIC;
                                        List<SearchResultItem> topicList = new ArrayList<SearchResultItem>();
                                        topicList.addAll(category.searchResultItems);
                                        topicArray.topicList = topicList;
                                        items.add(topicArray);
                                        resultAdapter.topicLineNumber = 2;
                                    } else {
                                        items.addAll(category.searchResultItems);
                                    }
                                    loadedCount += category.searchResultItems.size();
                                }

                                // Create a result item for the "More results" node and add it to the list
                                if (category.moreResult != null) {
                                    // The "More" row keeps the category title and the server token
                                    // in remoteid, so a later click can request the next page of
                                    // this category.
                                    SearchResultItem less = new SearchResultItem();
                                    less.feedType = SearchResultItem.FEED_TYPE_MORE;
                                    less.remoteid = category.moreResult;
                                    less.title = category.categoryTitle;
                                    if (useTabs) {
                                        if (pageIndex > 0) {
                                            pagerAdapter.getAdapterForPage(pageIndex).addItem(less);
                                        } else {
                                            pagerAdapter.getAdapterForPage(0).addItem(less);
                                        }
                                    } else {
                                        items.add(less);
                                    }
                                }

                            }

                        }
                        // In tab mode the items list holds only the sub headers, because result
                        // items and "More" rows went to the pager adapters.
                        resultAdapter.addItems(items);

                        // Add footer "See more" view to the end of the list
                        if (resultList.getFooterViewsCount() == 0 && footerView != null) {
                            // The "See more" footer is attached once per result set;
                            // clearSearchResults and the auto-suggest path detach it.
                            resultList.addFooterView(footerView);
                        }
                    }
                }
                break;

            case SEARCH_COMPLETE:
                // While a fallback full search is pending, the typeahead request's completion is
                // skipped so it neither marks DONE nor logs.
                if (autoSearchPending) {
                    break;
                }
                // Completion counts only for the current callback and the current trimmed text;
                // older requests leave the state untouched.
                if(args[0] == this.searchCallback && args[1].equals(searchEditText.getText().toString().trim())) {
                    searchState = SearchState.DONE;
                    searchTerm = searchEditText.getText().toString().trim();
                    long requestTime = (Long) args[2];
                    long currentTime = System.currentTimeMillis();
                    // Request duration in milliseconds, from the start time in the callback
                    // arguments to now.
                    long timeSpend = (currentTime - requestTime);
                    lastEventTime = System.currentTimeMillis();
                    if (args.length > 3) {
                        //Log failed api result for usage logging
                        if (args[3] instanceof  Throwable){
                            searchSuccess = false;
                        }
                    }
                    hideSpinner();
                    // searchService.count records the type of the finished request and picks the
                    // follow-up step.
                    if (searchService.count == SearchType.TYPE_MEDIUM) {
                        pageStart = pageStart + pageSize;
                        if (pageSize < 15) {
                            searchState = SearchState.SEARCHING;
                            String keyword = searchService.query;
                            searchService.search(keyword, SearchType.TYPE_QUERY, searchCallback, null);
                        }
                    } else if (searchService.count == SearchType.TYPE_MEDIUM2) {
                        // A TYPE_MEDIUM2 search that produced no rows falls back to a TYPE_QUERY
                        // search for the same text and drops the footer.
                        if (resultAdapter.getCount() <= 0) {
                            if (footerView != null) {
                                resultList.removeFooterView(footerView);
                            }
                            searchService.search(searchEditText.getText().toString().trim(), SearchType.TYPE_QUERY, searchCallback, null);
                        } else {
                            if (useTabs && pendingAutoSearch) {
                                pendingAutoSearch = false;
                                searchService.search(searchEditText.getText().toString().trim(), SearchType.TYPE_QUERY, searchCallback, null);
                            }
                        }
                    } else if (searchService.count == SearchType.TYPE_QUERY) {
                        // In list mode a TYPE_QUERY completion reports the streamed third-party
                        // results: no top result, and one category per distinct categoryList.
                        if (!useTabs) {
                            resultKind = SearchResultKind.third_party_search.name();
                            hasTopResult = false;
                            categoryCount = seenCategoryLists.size();
                        }
                    }
                    // Tab mode sends the receive event only for full results, not typeahead
                    // suggestions; list mode sends it on each accepted completion with loadedCount
                    // and a fixed "main_search" source.
                    if(useTabs) {
                        if (!suggestionsShown) {
                            // Page 0 holds items plus one sub header per non-top category.
                            // Example: top result 1 item, topics 4, magazines 3 and no "More" rows
                            // give 1 + 5 + 4 = 10 rows; 10 - 3 categories + 1 = 8 items.
                            int numberItems = pagerAdapter.getItemCountForPage(0) - categoryCount;
                            if (hasTopResult) {
                                numberItems++;
                            }
                            UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
                                    .set(UsageEvent.CommonEventData.search_term, searchTerm)
                                    .set("item_why", submittedQuery)
                                    .set("top_result_offered", hasTopResult ? 1 : 0)
                                    .set(UsageEvent.CommonEventData.item_type, resultKind)
                                    .set(UsageEvent.CommonEventData.nav_from, navSource)
                                    .set("target_id", currentCategory)
                                    .set(UsageEvent.CommonEventData.time_spent, timeSpend)
                                    .set(UsageEvent.CommonEventData.number_items, numberItems)
                                    .set(UsageEvent.CommonEventData.success, searchSuccess ? 1 : 0)
                                    .submit();
                        }
                    }else
                    {
                        // Log usage event for `search.receive` after search completes
                        UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
                                .set(UsageEvent.CommonEventData.search_term, searchTerm)
                                .set(UsageEvent.CommonEventData.number_items, this.loadedCount)
                                .set("top_result_offered", hasTopResult ? 1 : 0)
                                .set(UsageEvent.CommonEventData.item_type, resultKind)
                                .set("number_categories", categoryCount)
                                .set(UsageEvent.CommonEventData.success, searchSuccess ? 1 : 0)
                                .set(UsageEvent.CommonEventData.time_spent, timeSpend)
                                .set(UsageEvent.CommonEventData.nav_from, "main_search")
                                .submit();
                    }

                }
                break;
            case LOCAL_SEARCH_COMPLETE:
                if (args[0] == localSearchCallback) {
                    // Stored for the next initial result set and for filtering streamed results in
                    // addSearchResult.
                    localResults = (List<SearchResultItem>)args[1];
                    localSearchIds = (HashSet<String>)args[2];
                }
        }

        // IDLE shows suggestions. In tab mode, full results show the pager (child 1). Otherwise
        // the single list (child 0) shows results or typeahead rows.
        if (oldState != searchState) {
            log.debug("STATE %s => %s ON %s", oldState, searchState, event);
            log.debug("Search query is: " + searchService.query);
            if (searchState == SearchState.IDLE) {
                showSuggestionsPanel();
            }
            else if (!suggestionsShown && useTabs) {
                if (contentFlipper.getDisplayedChild() != 1) {
                    contentFlipper.setDisplayedChild(1);
                }
            }
            else {
                if (contentFlipper.getDisplayedChild() != 0) {
                    contentFlipper.setDisplayedChild(0);
                }
            }
        }
    }

    /**
     * Inserts the local matches as a "following" category right after the first category flagged
     * showLocalResultNext, or at the front when none is flagged; the list passed in is changed in
     * place.
     */
    private void mergeLocalResults(List<SearchResultCategory> categories) {
        int count = categories.size();
        int insertIndex = 0;
        for (int i = 0; i < count; i++) {
            if (categories.get(i).showLocalResultNext) {
                insertIndex = i + 1;
                break;
            }
        }

        // Local items whose remoteid also appears among the remote items are collected first and
        // removed afterwards, so localResults is not changed while it is iterated.
        List<SearchResultItem> duplicates = null;
        for (SearchResultItem local : localResults) {
            for (SearchResultCategory category : categories) {
                List<SearchResultItem> items = category.searchResultItems;
                for (SearchResultItem remote : items) {
                    if (local.remoteid.equals(remote.remoteid)) {
                        if (duplicates == null) {
                            duplicates = new ArrayList<SearchResultItem>();
                        }
                        duplicates.add(local);
                    }
                }
            }
        }
        if (duplicates != null) {
            for (SearchResultItem duplicate : duplicates) {
                localResults.remove(duplicate);
            }
        }
        // If every local match was a duplicate, no "following" category is added.
        if (!localResults.isEmpty()){
            SearchResultCategory followedEntitiesCategory = new SearchResultCategory();
            followedEntitiesCategory.searchResultItems = localResults;
            followedEntitiesCategory.category = "following";
            followedEntitiesCategory.categoryTitle = getContext().getString(R.string.following_title);
            categories.add(insertIndex, followedEntitiesCategory);
        }
    }

    /**
     * Remove the spinner from the view
     */
    private void hideSpinner() {
        // The spinner is optional in the layout; hiding uses GONE so it takes no space.
        if (spinner !=null) {
            spinner.clearAnimation();
            spinner.setVisibility(GONE);
        }
    }

    /**
     * Create a new TimerTask and schedule it to fire in the near future
     */
    private void scheduleDelayedSearch() {
        // Cancelling first keeps at most one pending timer task, so only the last pause triggers
        // an event.
        cancelDelayedSearch();
        delayTimer = new TimerTask() {
            @Override
            public void run() {
                postEvent(SearchEvent.DELAY_TIMER_FIRED);
            }
        };

        long millis;
        // if an auto search is pending, wait one second for more characters before the full search
        // otherwise display auto-suggestions quickly
        millis = autoSearchPending ?  1000 : 250;

        // The task runs on the manager's shared Timer thread and only posts DELAY_TIMER_FIRED,
        // leaving the work to handleEvent.
        flipboard.service.FlipboardManager.getInstance().timer.schedule(delayTimer, millis);
    }

    /**
     * If there is a delayed timer, cancel it and clear the reference.
     */
    private void cancelDelayedSearch() {
        // TimerTask.cancel stops a task that has not run; an event it already posted still
        // arrives, and handleEvent then ignores it unless the state is DELAYING.
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    /**
     * Resets everything tied to one result set: collapsed categories, seen category lists, rows in
     * all adapters, paging counters and the footer. It also shows the suggestions panel.
     */
    private void clearSearchResults() {
        assertOnUiThread("FLSearchView:clearSearchResults");

        collapsedCategories.clear();
        seenCategoryLists.clear();
        hideSpinner();
        resultAdapter.clearItems();
        if(useTabs && pagerAdapter != null) {
            pagerAdapter.clearAdapters();
        }
        showSuggestionsPanel();
        pageStart = 0;
        pageSize = 0;
        // The footer is only removed when the list reports one, since it may already have been
        // removed by a click or by the auto-suggest path.
        if (resultList.getFooterViewsCount() > 0 && footerView != null) {
            resultList.removeFooterView(footerView);
        }
    }

    /**
     * Turn the keyboard off
     */
    final void hideKeyboard() {
        // Hides the soft keyboard for the edit text's window; the flag 0 requests no special hide
        // behaviour.
        if (searchEditText != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }


    /**
     * '#' queries open tab 1 (topics), '@' queries tab 3 (profiles), everything else tab 0; the
     * query must be non-empty because charAt(0) is read.
     */
    private void setSearchResultTabPosition(String query) {
        TabLayout.Tab tab;
        if(query.charAt(0)=='#'){
            tab = resultTabs.getTabAt(1);
        }else if(query.charAt(0)=='@'){
            tab = resultTabs.getTabAt(3);
        }else{
            tab = resultTabs.getTabAt(0);
        }
        if(tab!=null){
            tab.select();
        }
    }


    /**
     * Shared logger for interact events; the existing type names the action, such as "tap_topics",
     * "more_" plus a service, or "clear_search_history".
     */
    static void logSearchInteraction(String searchTerm, String submittedQuery, String existingType){
        // The user interacts with search results or clears search history
        UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, searchTerm)
                .set("item_why", submittedQuery)
                .set(UsageEvent.CommonEventData.type, existingType)
                .submit();
    }

    /**
     * Orders rows by categoryListWeight descending, with the top header first within equal
     * weights. Then by categoryWeight descending, with the sub header first. Within one category
     * sortKey puts headers, then items, then the collapsed marker; different categories fall back
     * to name order.
     */
    @Override public int compare(Object lhsObj, Object rhsObj) {
        SearchResultItem lhs = (SearchResultItem)lhsObj;
        SearchResultItem rhs = (SearchResultItem)rhsObj;
        final float lhsOrder = lhs.categoryListWeight;
        final float rhsOrder = rhs.categoryListWeight;
        if (rhsOrder != lhsOrder) {
            // Higher weight sorts first: weights 2.0 and 1.0 give 1 for (1.0, 2.0), so the 2.0 row
            // comes before.
            return rhsOrder - lhsOrder > 0 ? 1 : -1;

        } else if (lhs.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            return -1;

        } else if (rhs.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            return 1;

        } else {
            final float lhsCategoryWeight = lhs.categoryWeight;
            final float rhsCategoryWeight = rhs.categoryWeight;
            if (rhsCategoryWeight != lhsCategoryWeight) {
                return rhsCategoryWeight - lhsCategoryWeight > 0 ? 1 : -1;

            } else if (lhs.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
                return -1;

            } else if (rhs.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
                return 1;

            } else {
                String lhsCategory = lhs.category;
                String rhsCategory = rhs.category;
                // A null left category is treated as the same category, so such rows are ordered
                // only by sortKey.
                if (lhsCategory == null || lhsCategory.equals(rhsCategory)) {
                    final float lhsSortKey = sortKey(lhs);
                    final float rhsSortKey = sortKey(rhs);
                    if (rhsSortKey - lhsSortKey > 0) {
                        return 1;
                    } else if (rhsSortKey == lhsSortKey) {
                        return 0;
                    } else {
                        return -1;
                    }

                } else {
                    // Categories of equal weight are ordered alphabetically by name, so their rows
                    // stay grouped.
                    return lhsCategory.compareTo(rhsCategory);
                }
            }
        }
    }

    /**
     * Headers get the largest key, collapsed markers -1 and other rows 0, so with descending order
     * a category reads header, results, then the "more" marker.
     */
    private static float sortKey(SearchResultItem item) {
        if (item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
            return SORT_KEY_HEADER;
        } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
            return SORT_KEY_HEADER;
        } else if (item.feedType.contains(SearchResultItem.FEED_TYPE_COLLAPSED)) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        // Enter saves the recent term and, for non-empty text, marks a submitted search before
        // TEXT_CHANGED runs, so that handler starts the full search instead of scheduling
        // typeahead.
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            saveRecentSearch();
            hideKeyboard();
            if (!TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
                searchState = SearchState.SEARCHING;
                navSource = "main_search";
                submittedQuery = searchEditText.getText().toString();
                suggestionsShown = false;
            }
            // Runs even for empty text, where TEXT_CHANGED clears the results.
            handleEvent(SearchEvent.TEXT_CHANGED);
            handled = true;
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit, including setText calls from this class, reaches handleEvent synchronously,
        // which is why callers set searchState before calling setText.
        handleEvent(SearchEvent.TEXT_CHANGED);
    }

    /**
     * A category of third party results that shows only a few items until expanded.
     */
    public final class CollapsedCategory extends SearchResultItem implements Comparable {
        /**
         * True until expand runs; only collapsed categories move extra results into pendingItems.
         */
        boolean collapsed;
        /**
         * Result rows currently shown for this category, kept sorted, plus this marker while it is
         * shown.
         */
        List<SearchResultItem> visibleItems = new ArrayList<SearchResultItem>();
        /**
         * Results moved out of the adapter while collapsed; expand puts them back.
         */
        List<SearchResultItem> pendingItems = new ArrayList<SearchResultItem>();

        /**
         * The marker row takes the weights, category and service of the category's first result,
         * so compare places it with that category's rows.
         */
        public CollapsedCategory(String category, float categoryWeight, float categoryListWeight, String service) {
            this.category = category;
            this.categoryWeight = categoryWeight;
            this.categoryListWeight = categoryListWeight;
            this.service = service;
            this.collapsed = true;
            this.feedType = SearchResultItem.FEED_TYPE_COLLAPSED;
        }

        /**
         * Replaces the marker row with the hidden results, sorted, at the marker's former index in
         * the list adapter or on tab page 4; a second call does nothing.
         */
        public final void expand() {
            if (collapsed) {
                this.collapsed = false;

                SearchListAdapter adapter;
                if (useTabs) {
                    adapter = pagerAdapter.getAdapterForPage(4);
                } else {
                    adapter = resultAdapter;
                }
                visibleItems.remove(this);

                // removeItem returns the index the marker had, which becomes the insertion point
                // for the hidden results.
                int at = adapter.removeItem(this);
                Collections.sort(pendingItems, FLSearchView.this);
                for (SearchResultItem item : pendingItems) {
                    visibleItems.add(item);
                    adapter.addItemAt(at, item);
                    at++;
                }
                pendingItems.clear();
                // After expanding, visibleItems holds every result of the category in comparator
                // order.
                Collections.sort(visibleItems, FLSearchView.this);
                if(useTabs) {
                    logSearchInteraction(searchTerm, submittedQuery, "more_" + service);
                }
            }
        }

        /**
         * Orders by categoryWeight descending, then by category name.
         */
        @Override public final int compareTo(Object other) {
            SearchResultItem that = (SearchResultItem)other;
            if (this.categoryWeight > that.categoryWeight) {
                return -1;
            } else if (this.categoryWeight < that.categoryWeight) {
                return 1;
            } else {
                return this.category.compareTo(that.category);
            }
        }
    }

    /**
     * Adds one streamed third-party result under its category's headers, re-sorts the current page
     * and collapses categories beyond three visible results; returns false when the result is
     * filtered out.
     */
    private boolean addSearchResult(SearchResultItem result) {
        assertOnUiThread("FLSearchView:addSearchResult");

        // Filter external search result items that we already have local copies of
        if (result.remoteid != null && localSearchIds != null && localSearchIds.contains(result.remoteid)) {
            return false;
        }
        // Filter flipboard service search results
        if (result.category != null && result.category.startsWith("flipboard")) {
            return false;
        }

        SearchListAdapter adapter;
        // In tab mode streamed results go to page 4, the "social" tab in tabCategoryName.
        if (useTabs) {
            adapter = pagerAdapter.getAdapterForPage(4);
        } else {
            adapter = resultAdapter;
        }

        // The first result of a category creates its CollapsedCategory and sub header; later
        // results reuse them.
        CollapsedCategory collapsedCategory = collapsedCategories.get(result.category);
        if (collapsedCategory == null) {
            collapsedCategory = new CollapsedCategory(result.category, result.categoryWeight, result.categoryListWeight, result.service);

            collapsedCategories.put(result.category, collapsedCategory);

            SearchResultItem categoryItem = new SearchResultItem();
            categoryItem.title = result.categoryTitle;
            categoryItem.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB;
            categoryItem.category = result.category;
            categoryItem.categoryTitle = result.categoryTitle;
            categoryItem.service = result.service;

            categoryItem.categoryList = result.categoryList;
            categoryItem.categoryWeight = result.categoryWeight;
            categoryItem.categoryListWeight = result.categoryListWeight;
            // A top header is added once per categoryList across the whole result set, using
            // seenCategoryLists.
            if (result.categoryList != null && !seenCategoryLists.contains(result.categoryList)) {
                seenCategoryLists.add(result.categoryList);
                SearchResultItem categoryItemListHeader = new SearchResultItem();
                categoryItemListHeader.title = result.categoryList;
                categoryItemListHeader.feedType = SearchResultItem.FEED_TYPE_HEADER_TOP;
                categoryItemListHeader.category = result.category;
                categoryItemListHeader.categoryTitle = result.categoryTitle;
                categoryItemListHeader.service = result.service;
                categoryItemListHeader.categoryList = result.categoryList;
                categoryItemListHeader.categoryWeight = result.categoryWeight;
                categoryItemListHeader.categoryListWeight = result.categoryListWeight;
                categoryItemListHeader.bannerColor = result.bannerColor;
                adapter.addItem(categoryItemListHeader);
            }

            adapter.addItem(categoryItem);
        }
        // The feed type is overwritten so this row is drawn as a third-party result.
        result.feedType = SearchResultItem.FEED_TYPE_3RD_PARTY_RESULT;
        adapter.addItem(result);

        collapsedCategory.visibleItems.add(result);

        // Sort the items of the current page
        int segmentStart = pageStart;
        assertOnUiThread("SearchListAdapter:sortSegment");
        // Only the rows from pageStart on are sorted, so rows above the "See more" point keep
        // their order.
        if (adapter.items.size() > segmentStart) {
            Collections.sort(adapter.items.subList(segmentStart, adapter.items.size()), this);
            adapter.notifyDataSetChanged();
        }

        Collections.sort(collapsedCategory.visibleItems, FLSearchView.this);

        // A collapsed category shows at most three results and the marker. With the fifth result,
        // the last two after sorting move to pendingItems and the marker is added, leaving 3 +
        // marker. From then on each new result pushes the row just before the marker into
        // pendingItems.
        if (collapsedCategory.collapsed && collapsedCategory.visibleItems.size() > 3) {
            if (collapsedCategory.pendingItems.isEmpty()) {
                if (collapsedCategory.visibleItems.size() > 4) {
                    for (int i = 0; i < 2; i++) {
                        SearchResultItem item = collapsedCategory.visibleItems.remove(collapsedCategory.visibleItems.size() - 1);
                        collapsedCategory.pendingItems.add(item);
                        adapter.removeItem(item);
                    }
                    collapsedCategory.visibleItems.add(collapsedCategory);
                    adapter.addItem(collapsedCategory);
                }
            } else {
                // remove the least interesting visible item
                SearchResultItem item = collapsedCategory.visibleItems.remove(collapsedCategory.visibleItems.size() - 2);
                collapsedCategory.pendingItems.add(item);
                adapter.removeItem(item);
            }
        }

        return true;
    }

    /**
     * Saves only the state name and the raw edit text; results are rebuilt after restore.
     */
    public final void saveState(Bundle outState) {
        outState.putString("state_state", searchState.name());
        outState.putString(searchTextKey, searchEditText.getText().toString());
    }

    /**
     * The state is restored before the text, so the TEXT_CHANGED fired by setText sees it. A
     * restored SEARCHING runs a full search, other states schedule typeahead. An unknown state
     * name makes valueOf throw.
     */
    public final void restoreState(Bundle inState) {
        if (inState.getString("state_state") != null) {
            searchState = SearchState.valueOf(inState.getString("state_state"));
        }
        String text = inState.getString(searchTextKey);
        if (text != null && text.length() != 0) {
            searchEditText.setText(text);
        }
    }
}
