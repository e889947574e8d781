/*
 * Hosts a search screen built around an FLSearchView and feeds it every incoming intent, both at
 * creation and through onNewIntent. The view saves and restores its own state alongside the
 * activity's bundle, and its listeners are detached on destroy. A back press first lets the view
 * reset its search. Only when the view declines does the activity finish with the stack_push /
 * slide_out_to_end transition, the same exit used when the user taps outside.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.FLSearchView;
import flipboard.app.R;

public class SearchTabletActivity extends ContentDrawerBaseActivity {
    private FLSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tablet);

        // The view must be looked up before handleSearchIntent runs, because that method and every
        // later callback dereference it.
        searchView = (FLSearchView) findViewById(R.id.search_view);
        restoreDrawerState(savedInstanceState);
        handleSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    protected final void onBackNavigation() {
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    public void onBackPressed() {
        // resetSearch returning true means the view used up the back press, so the activity stays
        // open.
        if (!searchView.resetSearch()) {
            finishOtherSectionActivities();
        }
    }

    public void onClickOutside(View view) {
        finishOtherSectionActivities();
    }

    @Override
    public final void finishOtherSectionActivities() {
        finish();
        // The transition is applied right after finish() so that this exit replaces the default
        // animation.
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        searchView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchView.restoreState(savedInstanceState);
    }

    private void handleSearchIntent(Intent intent) {
        // Open search view if a search action was requested
        Bundle extras = intent.getExtras();
        // Extras can be null when the intent carries none. A missing "search_requested" reads as
        // false, so the intent is then ignored.
        if (extras != null && extras.getBoolean("search_requested")) {
            String searchTerm = extras.getString("search_term");
            // With no "search_term" the view is only opened, as if its search button had been
            // clicked.
            if (searchTerm != null) {
                searchView.setSearchQuery(searchTerm);
            } else {
                searchView.onSearchClicked();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchView.detachListeners();
    }

    @Override
    public final String getScreenName() {
        return "search_tablet";
    }
}
