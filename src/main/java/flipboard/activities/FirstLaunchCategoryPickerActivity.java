/*
 * onCreate builds a FirstLaunchPager, wires the cover's sign-in link, adds category pages from the
 * first-launch config and puts a hint view past the end. Tile taps toggle entries in
 * pickedSections, which completeFirstLaunch later follows once the user over-flips past halfway.
 * Both completing and signing in restart the app from LaunchActivity in a new, cleared task. The
 * earlier screens are thereby removed without this activity calling finish.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.FirstLaunchPager;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.FlipboardManager;
import flipboard.terms.TermsOfUse;
import flipboard.util.FirstLaunchHelper;

/**
 * The first launch of a tablet (on a phone, the cover leads here when it asks for no sign-in first):
 * the cover, which moves on by itself to the pages where the user picks
 * the categories to follow (those the first-launch config offers). Flipping on past the last page
 * completes the first launch: the picked categories are followed and the app starts over from its
 * launch screen. The cover's sign-in link lets a returning user sign in instead.
 */
public class FirstLaunchCategoryPickerActivity extends FlipboardActivity2 {

    /** Tiles on one page: the smallest grid (6 x 3 or 3 x 6) holds this many. */
    private static final int TILES_PER_PAGE = 18;

    /** The categories picked so far, in the order they were picked. */
    private final List<FirstRunSection> pickedSections = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first-launch screen is the root of its flow, so the back gesture is turned off.
        backGestureEnabled = false;
        FirstLaunchPager pager = new FirstLaunchPager(this);
        setContentView(pager);
        // Null when the pager has no sign-in link; then the terms are not shown and no sign-in is
        // offered.
        View signIn = pager.findViewById(R.id.first_launch_cover_sign_in);
        if (signIn != null) {
            // The cover page, where the pager shows the terms (again whenever the config changes).
            pager.coverView = (View) signIn.getParent();
            pager.showTerms();
            signIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signIn();
                }
            });
        }
        ConfigFirstLaunch config = TermsOfUse.INSTANCE.loadFirstLaunchConfig();
        // A missing config or list gives no category pages: only the cover and the end hint.
        if (config != null && config.SectionsToChooseFrom != null) {
            addCategoryPages(pager, config.SectionsToChooseFrom);
        }
        TextView continueHint = new TextView(this);
        continueHint.setGravity(Gravity.CENTER);
        continueHint.setText(R.string.first_launch_category_picker_keep_flipping_to_continue_tablet);
        pager.setOverFlipEndView(continueHint, new FlipView.OverFlipListener() {
            @Override
            public void onOverFlip(float percentage) {
            }

            @Override
            public void onOverFlipReleased(float percentage) {
                // Releasing the over-flip at more than 0.5 completes; a shorter pull just springs
                // back.
                if (percentage > 0.5f) {
                    completeFirstLaunch();
                }
            }
        });
    }

    /** Adds the categories after the cover as pages of tiles; a tap on a tile picks it or puts it back. */
    private void addCategoryPages(FirstLaunchPager pager, List<FirstRunSection> sections) {
        LayoutInflater inflater = LayoutInflater.from(this);
        SelectCategoriesGrid grid = null;
        for (int i = 0; i < sections.size(); i++) {
            // A new grid starts every TILES_PER_PAGE tiles. For example, 40 categories give pages
            // with 18, 18 and 4 tiles, started at i = 0, 18 and 36.
            if (i % TILES_PER_PAGE == 0) {
                grid = new SelectCategoriesGrid(this, null);
                pager.addPage(grid);
            }
            // Final so the tap listener below can capture the section and its views.
            final FirstRunSection section = sections.get(i);
            // Inflated against the grid for its layout parameters but not attached; addView below
            // attaches it.
            final View tile = inflater.inflate(R.layout.first_run_tile, grid, false);
            final FLStaticTextView title = (FLStaticTextView) tile.findViewById(R.id.first_run_tile_title);
            title.setText(section.title);
            // Every tile starts unpicked.
            SelectCategoriesGrid.bindTile(this, tile, title, section, false);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns true only if the section was picked, so a first tap adds it
                    // at the end and a second tap takes it out again. Equal sections count as the
                    // same tile.
                    boolean picked = !pickedSections.remove(section);
                    if (picked) {
                        pickedSections.add(section);
                    }
                    // Redraws the tile in its new state.
                    SelectCategoriesGrid.bindTile(FirstLaunchCategoryPickerActivity.this, tile, title, section, picked);
                }
            });
            grid.addView(tile);
        }
    }

    /** Follows the picked categories, completes the first launch and starts the app over. */
    private void completeFirstLaunch() {
        // Runs even when nothing was picked, with an empty list.
        FirstLaunchHelper.addFirstRunSections(pickedSections);
        FlipboardManager.getInstance().onFirstLaunchCompleted();
        Intent launchIntent = LaunchActivity.createIntent(this, "firstlaunch");
        // The first-launch screens cannot be returned to with back.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launchIntent);
    }

    private void signIn() {
        // The result comes back to the function below as a result code and an intent.
        AccountLoginActivity.startForLoginResult(this, false, true, "firstlaunch", 1338, false, new kotlin.jvm.functions.Function2() {
            @Override
            public Object invoke(Object resultCode, Object data) {
                // The user must both finish the sign-in screen with OK and now have an account;
                // otherwise the first launch carries on where it was.
                if (((Integer) resultCode).intValue() == RESULT_OK && !FlipboardManager.getInstance().getUser().hasNoFlipboardAccount()) {
                    FlipboardManager.getInstance().onFirstLaunchLogin();
                    Intent launchIntent = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    // The first-launch screens cannot be returned to with back.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(launchIntent);
                }
                return null;
            }
        });
    }

    @Override
    public String getScreenName() {
        // Screen name reported for this screen.
        return "firstlaunch_categories";
    }
}
