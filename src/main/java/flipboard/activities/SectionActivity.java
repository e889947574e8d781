/*
 * Shows one section's feed in a SectionFragment kept under the tag "section" in
 * fragment_container, so the fragment can be found again after recreation. On phones a bottom bar
 * is also built. Its ViewSwitcher trades a swipe hint for an account-setup button after the first
 * flip past the first page. A preference remembers this, so later sections show the button at
 * once. Public View-taking handlers forward clicks to the fragment's SectionView or open the
 * compose, audio, share and item screens. onStart can close the other SectionActivity instances
 * when the intent asks for it.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import rx.Observable;

import flipboard.app.flipping.FlipTransitions;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SectionView;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.Callback;
import flipboard.util.FlipboardIntents;
import flipboard.util.SocialActions;

import java.util.List;

public class SectionActivity extends FlipboardActivity2 {
    public SectionFragment sectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An activity that is already finishing skips all setup. super.onCreate is still called,
        // as Android requires, but with null so the saved state is not restored.
        if (!isFinishing() && !finishing) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            bottomSheetEnabled = true;

            FlipboardManager.getInstance();
            // Phones get the layout with the bottom bar. Other devices get a bare fragment
            // container.
            if (FlipboardManager.getInstance().isPhone()) {
            	TextView swipeHintText;
                ViewSwitcher viewFlipper;
            	final View accountToken;

                setContentView(R.layout.section_activity_view);
                accountToken = findViewById(R.id.section_bottom_bar_save_account);
                swipeHintText = (TextView) findViewById(R.id.section_bottom_bar_swipe_hint);
                viewFlipper = (ViewSwitcher) findViewById(R.id.section_bottom_bar_viewflipper);

                accountToken.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        FlipboardIntents.openAccountSetup(SectionActivity.this);
                    }
                });
                accountToken.setBackground(SectionCoverUtil.createPressableBackground(ContextCompat.getColor(this,
                        R.color.blue_dark)));

                // When orientation is not locked to portrait, the hint uses the tablet wording
                // instead.
                if (!FlipboardManager.getInstance().isPortraitLocked()) {
                    swipeHintText.setText(R.string.first_launch_category_picker_keep_flipping_to_continue_tablet);
                }

                FlipboardManager.getInstance();
                SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
                // If a swipe was already recorded, the switcher moves on to the account button at
                // once. The getCurrentView check stops showNext from moving away when that button
                // is already showing.
                if (prefs.getBoolean("has_swiped_in_section", false) && viewFlipper.getCurrentView() != accountToken) {
                	viewFlipper.showNext();
                } else {
                	// Without the recorded swipe, it listens to flip events and keeps only
                	// FLIP_WILL_COMPLETE and FLIPS_IDLE.
                	Observable gestureObservable = FlipTransitions.events().filter(new rx.functions.Func1() {
                		@Override
                		public final Object call(Object o) {
                			FlipTransitions.Event event = (FlipTransitions.Event) o;
                			return event.type == FlipTransitions.EventType.FLIP_WILL_COMPLETE
                					|| event.type == FlipTransitions.EventType.FLIPS_IDLE;
                		}
                	}).compose(ReferralSource.bindToLifecycle(this));

                	// subscribeOn places the subscription on the Android main thread.
                	Observable ob = gestureObservable.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                	ob.subscribe(new BaseSubscriber() {
                		@Override
                		public final void onNext(Object o) {
                			FlipTransitions.Event event = (FlipTransitions.Event) o;
                			// Index 0 events are ignored, so staying on the first page changes
                			// nothing. The first event at index 1 or higher reveals the button and
                			// stores the flag. unsubscribe then stops any further switching.
                			if (event.index > 0 && viewFlipper.getCurrentView() != accountToken) {
                				viewFlipper.showNext();

                				FlipboardManager.getInstance();
                				FlipboardManager.getInstance().getPreferences().edit().putBoolean("has_swiped_in_section", true).apply();

                				unsubscribe();
                			}
                		}
                	});
                }
            } else {
                setContentView(R.layout.fragment_container);
            }

            // On a fresh launch a new fragment is added. After recreation the fragment manager has
            // already restored the "section" fragment, and adding another would duplicate it.
            if (savedInstanceState == null) {
                String sectionId = intent.getStringExtra("sid");
                String navFrom = intent.getStringExtra("flipboard_nav_from");
                boolean launchedFromPartner = intent.getBooleanExtra("extra_launched_from_samsung", false);
                // The third argument is true if launchedExternally is set, if the partner-launch
                // extra is true, or if launchedByFlipboard is false. For example, a normal in-app
                // launch (false, false, true) passes false.
                sectionFragment = SectionFragment.factory.build(sectionId, navFrom, launchedExternally || launchedFromPartner || !launchedByFlipboard);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, sectionFragment, "section")
                        .commit();
            } else {
                sectionFragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("section");
            }
        } else {
            super.onCreate(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        // finish other section activities
        if (extras.getBoolean("should_finish_other_section_activites")) {
            // After 300 ms, each SectionActivity handed to the callback other than this one is
            // finished.
            FlipboardManager.getInstance().postDelayed(300L, new Runnable() {
                @Override
                public final void run() {
                    FlipboardActivity2.forEachActivity(SectionActivity.class, new Callback() {
                        @Override
                        public final void onResult(Object o) {
                            SectionActivity sectionActivity = (SectionActivity) o;
                            if (sectionActivity != SectionActivity.this) {
                                sectionActivity.finish();
                            }
                        }
                    });
                    getIntent().getExtras().remove("should_finish_other_section_activites");
                }
            });
        }
    }

    @Override
    protected final void recreateSectionFragment() {
        // replace swaps out the current "section" fragment instead of stacking a second one on
        // top. The fragment is rebuilt for the same section id with nav source "recreate".
        sectionFragment = SectionFragment.factory.build(getSectionId(), "recreate", false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, sectionFragment, "section")
                .commit();
    }

    @Override
    protected final String getSectionId() {
        // The remote id of the section the fragment is showing is preferred. The superclass value
        // is used when there is no fragment yet or its view holds no section.
        Section section = sectionFragment != null ? sectionFragment.sectionView.getSection() : null;
        return section != null ? section.tocSection.getRemoteid() : super.getSectionId();
    }

    public void onPageboxClick(View view) {
        // Clicks are forwarded only when bug reporting is off and a view was passed in.
        if (!FlipboardManager.getInstance().isReportBugEnabled() && view != null) {
            sectionFragment.sectionView.onPageboxClick(view);
        }
    }

    public void onComposeClicked(View view) {
        Intent intent = new Intent(this, ComposeActivity.class);
        // The section id extra is added only when a section is known. Otherwise ComposeActivity
        // starts without it.
        if (section != null) {
            intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
        }
        startActivity(intent);
    }

    public void onAudioControlClicked(View v) {
        startActivity(new Intent(this, AudioPlayerActivity.class));
    }

    @Override
    public final void onFeedItemSelected(final FeedItem item) {
        super.onFeedItemSelected(item);
        SectionView sectionView = sectionFragment.sectionView;
    }

    public void onSectionButton(View view) {
        // The clicked view's tag must hold the FeedItem to open, or the cast fails.
        SocialActions.openItem((FeedItem) view.getTag(), this, "item-album");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sectionFragment != null) {
            // The support FragmentActivity packs a fragment index into the upper 16 bits of
            // request codes started from fragments. Masking with 0xFFFF recovers the fragment's
            // own code, so 0x00010005 becomes 5.
            sectionFragment.onActivityResult(requestCode & 0xFFFF, resultCode, data);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Only isTablet2 devices open SearchTabletActivity and report the request as handled.
        // Others get the default search behaviour.
        if (!FlipboardManager.getInstance().isTablet2()) {
            return super.onSearchRequested();
        } else {
            Intent intent = new Intent(this, SearchTabletActivity.class);
            startActivity(intent);
            return true;
        }
    }

    public void onShareClicked(View view) {
        Object tag = view.getTag();
        // Views whose tag is not a FeedItem are ignored.
        if (tag != null && tag instanceof FeedItem) {
            SocialActions.shareItem(this, (FeedItem) tag, section, "layout");
        }
    }

    @Override
    public final String getScreenName() {
        return "section";
    }

    @Override
    public final List<FeedItem> getFeedItems() {
        // Before any fragment exists this returns null, not an empty list.
        return sectionFragment != null ? sectionFragment.getFeedItems() : null;
    }

    @Override
    protected void onDestroy() {
        if (section != null) {
            section.adMetrics = null;
        }
        super.onDestroy();
    }
}
