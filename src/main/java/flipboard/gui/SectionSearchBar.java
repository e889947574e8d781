/*
 * Debounces typing with one posted runnable: each text change cancels the pending search and, when
 * the trimmed text is not empty, posts it again 300 ms later, while empty text clears currentQuery
 * and tells the observer. search() stores the query in currentQuery before calling SearchManager.
 * Every answer is posted back to the view's thread and delivered only if its query still equals
 * currentQuery. A newer query or a clear therefore discards the results and errors of older
 * requests.
 */
package flipboard.gui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.List;

import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.service.FlapApi;
import flipboard.service.SearchManager;

/**
 * A search field that searches sections as the user types: once typing pauses, the trimmed text is
 * sent as a section search (with {@link #queryType} as the "see more" kind of results when set) and
 * the result categories go to the {@link SearchResultObserver}. Answers to older queries are dropped.
 */
public class SectionSearchBar extends EditText {

    /** Told about the searches of the bar, on the main thread. */
    public interface SearchResultObserver {
        default void onSearchStarted() {
        }

        void onSearchResults(List<SearchResultCategory> resultCategories, String query);

        /** The search failed. */
        default void onError(Throwable error) {
        }

        /** The query was cleared; the observer goes back to what it showed before searching. */
        default void onClear() {
        }
    }

    /** Typing pause after which the search starts. */
    private static final long SEARCH_DELAY_MS = 300;

    /** Kind of results asked for (for example "vertical"); null for all sections. */
    public String queryType;
    private SearchResultObserver observer;
    private String currentQuery;
    /**
     * A single shared instance, so removeCallbacks cancels exactly the search posted earlier.
     */
    private final Runnable searchRunnable = this::search;

    public SectionSearchBar(Context context) {
        super(context);
        init();
    }

    public SectionSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SectionSearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling first means only the last change within 300 ms starts a search;
                // typing "abc" quickly runs one search for "abc".
                removeCallbacks(searchRunnable);
                if (s.toString().trim().length() > 0) {
                    postDelayed(searchRunnable, SEARCH_DELAY_MS);
                } else {
                    // With currentQuery null, every answer still in flight fails the equality
                    // check in deliver and onFailure.
                    currentQuery = null;
                    if (observer != null) {
                        observer.onClear();
                    }
                }
            }
        });
    }

    public void setSearchResultObserver(SearchResultObserver observer) {
        this.observer = observer;
    }

    private void search() {
        final String query = getText().toString().trim();
        // Without an observer nothing is searched and currentQuery keeps its previous value.
        if (query.isEmpty() || observer == null) {
            return;
        }
        currentQuery = query;
        observer.onSearchStarted();
        // A set queryType selects the see-more kind of search and is also passed as the last
        // argument of the request.
        int type = queryType != null ? FlapApi.SearchType.TYPE_MEDIUM2_SEE_MORE : FlapApi.SearchType.TYPE_MEDIUM2;
        new SearchManager().search(query, type, new FlapApi.SearchCallback() {
            @Override
            public void onCategories(String q, List<SearchResultCategory> categories) {
                // Both category callbacks deliver the categories the same way.
                deliver(q, categories);
            }

            @Override
            public void onCategoriesWithSeeMore(String q, List<SearchResultCategory> categories, String seeMore) {
                deliver(q, categories);
            }

            @Override
            public void onComplete(String q, long requestId) {
            }

            @Override
            public void onFailure(Throwable error, String q, long requestId) {
                // Posted like results, so the check against currentQuery and the observer call run
                // on the view's thread.
                post(() -> {
                    if (q.equals(currentQuery) && observer != null) {
                        observer.onError(error);
                    }
                });
            }

            @Override
            public void onResult(String q, SearchResultItem searchResultItem) {
            }
        }, queryType);
    }

    private void deliver(String query, List<SearchResultCategory> categories) {
        // Posting moves delivery to the view's thread, and the check runs there so it compares
        // against the latest currentQuery; a result for an older query is dropped.
        post(() -> {
            if (query.equals(currentQuery) && observer != null) {
                observer.onSearchResults(categories, query);
            }
        });
    }
}
