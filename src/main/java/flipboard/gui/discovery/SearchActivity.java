/*
 * Full-screen search page that slides its content up into place and then focuses the search field.
 * onCreate starts the content root pushed down by the action bar height, with results hidden.
 * onStart animates the root up by that height while it still sits at that offset, and the
 * animation's end focuses the field and opens the keyboard. Typing shows the result list, and
 * clearing the text hides it and refocuses the field. finish and any release of a touch no view
 * consumed close the page with no transition animation.
 */
package flipboard.gui.discovery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity2;
import flipboard.app.R;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.DisplayUtil;

public class SearchActivity extends FlipboardActivity2 {

    private FLSearchEditText searchEditText;
    private FLSearchView searchView;
    /**
     * Pixel height used both to offset the content in onCreate and to recognise that offset in
     * onStart.
     */
    private int actionBarHeight;
    ListView searchResultList;
    private ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen_layout);
        searchView = (FLSearchView) findViewById(R.id.search_view);
        searchResultList = (ListView) findViewById(R.id.search_result_list_view);

        searchEditText = (FLSearchEditText) findViewById(R.id.searchEditText);
        backButton = (ImageButton) findViewById(R.id.left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        getContentRoot().setTranslationY(actionBarHeight);
        searchResultList.setVisibility(View.GONE);
        View spinner = findViewById(R.id.spinner);
        // The cast requires the spinner's parent to give it margin layout params. Only a right
        // margin, the notification icon size, is set.
        ViewGroup.MarginLayoutParams spinnerLp = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
        spinnerLp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.row_icon_size_notification), 0);
        spinner.setLayoutParams(spinnerLp);

        backButton.setColorFilter(ColorUtils.getColor(getApplicationContext(), R.color.nav_gray));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    searchResultList.setVisibility(View.VISIBLE);
                } else {
                    // Emptied text refocuses the field before hiding the list, so the keyboard is
                    // shown again for the next query.
                    focusSearchField();
                    searchResultList.setVisibility(View.GONE);
                }
            }
        });

        // DiscoveryView.openSearch sets this extra only for a non-empty query.
        if (getIntent().hasExtra("search_text")) {
            searchView.setSearchQuery(getIntent().getStringExtra("search_text"));
        }
        backGestureEnabled = false;
        // setElevation exists only from Lollipop, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchEditText.setElevation(0);
            backButton.setElevation(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Exact float comparison: the slide runs only while the root is still at its starting
        // offset. A later onStart, after the root has reached 0, does not move it again. Example:
        // with a root top of 0 and a 56px action bar, getY() is 56, and the root animates by -56
        // to 0.
        if (getContentRoot().getY() == actionBarHeight) {
            getContentRoot().animate()
                    .setDuration(100)
                    .translationYBy(-actionBarHeight)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            focusSearchField();
                        }
                    });
        }
    }

    @Override
    public String getScreenName() {
        return "search";
    }


    public void focusSearchField() {
        int titleTextColor = ContextCompat.getColor(this, R.color.white);
        searchEditText.setBackgroundColor(titleTextColor);
        searchEditText.requestFocus();
        DisplayUtil.showKeyboard(this, searchEditText, 0);
        backButton.setImageResource(R.drawable.material_arrow_back_white_24dp);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make closing instant, matching the no-transition open in
        // DiscoveryView.openSearch.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // close this activity when a touch no view consumed is released
                finish();
                handled = true;
                break;
            default:
                // Down and move events go to the default handling, so only the release closes the
                // page.
                handled = super.onTouchEvent(event);
        }
        return handled;
    }

}
