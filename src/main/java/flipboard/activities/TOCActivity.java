/*
 * Hosts the table of contents as a TocGrid of section pages and keeps it in step with the user's
 * session. onCreate sends first launches, and the isBarnes case, to the first-launch flow. It
 * restores default sections when the list is nearly empty, builds the grid and subscribes to
 * network changes. onResume registers a sync-failure listener that onPause removes, trims cached
 * section items in the background and calls refreshTocPages, which fetches user state when a
 * refresh is due. dispatchTouchEvent watches for a quick swipe from the screen edge to open the
 * content drawer, and several UI handlers first close an open section preview.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.toc.TOCPage;
import flipboard.gui.toc.TocGrid;
import flipboard.io.NetworkAvailable;
import flipboard.model.ConfigFirstLaunch;
import flipboard.perf.AdUtil;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.service.UserSessionManager;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.events.ReferralSource;
import flipboard.util.CrashReports;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;
import flipboard.util.SwipeTracker;

import java.util.List;
import java.util.Set;

public class TOCActivity extends FlipboardActivity2 {

    /**
     * True until the first onResume has refreshed the pages.
     */
    private boolean firstLoad = true;

    /**
     * Created in onCreate; it stays null when onCreate leaves early, and some callers check for
     * that.
     */
    public TocGrid tocView;
    /**
     * Set only while the user has no state: it is registered in onResume, then removed and cleared
     * in onPause.
     */
    private EventListener<UserSessionManager, UserSessionManager.SessionEventType, Object> sectionsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Disabled before super.onCreate runs, so the setting is already in place during the
        // parent's setup.
        backGestureEnabled = false;
        super.onCreate(savedInstanceState);
        if(isFinishing()) {
            return;
        }
        // A fresh install starts with the first launch, which comes back here once completed.
        if (FlipboardManager.getInstance().isFirstLaunch()) {
            startActivity(FlipboardIntents.createFirstLaunchIntent(this));
            finish();
            return;
        }

        // Reload the default TOC if it is empty
        final UserSessionManager user = FlipboardManager.getInstance().getUser();
        // One or fewer sections counts as empty. If the user removed tiles on purpose, that is
        // only logged. Otherwise it is reported, and the default sections from the first-launch
        // config are inserted at index 0.
        if (user.sections == null || user.sections.size() <= 1) {
            if (UserSessionManager.hasRemovedSection()) {
                Logger2.main.warn("User removed all TOC tiles");
            } else {
                CrashReports.reportWithInfo(new IllegalStateException("No sections in TOC"), null);

                // Fall back to the default TOC
                Logger2.main.warn("Have to load default TOC, because it's empty.");
                final ConfigFirstLaunch firstLaunchConfig = TermsOfUse.INSTANCE.loadFirstLaunchConfig();
                // With no config, no defaults can be added and the TOC stays as it is.
                if (firstLaunchConfig != null) {
                    user.addFirstLaunchSections(firstLaunchConfig, 0, "sstream_default");
                }
            }
        }

        Intent intent = getIntent();
        // In the isBarnes case the TOC is never shown: the first-launch screen is brought to the
        // front with this intent's extras and this activity finishes, leaving tocView null.
        if (FlipboardManager.getInstance().isBarnes()) {
            Intent launchContentDrawer = FlipboardIntents.createFirstLaunchIntent(TOCActivity.this);
            launchContentDrawer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launchContentDrawer.putExtras(getIntent());
            startActivity(launchContentDrawer);
            finish();
        } else {
            handleIntent(intent);

            // The start page comes from the launching intent, or 0 when absent; a saved position,
            // when present, replaces it in onRestoreInstanceState.
            int currentIndex = intent.getIntExtra("extra_start_page_index", 0);
            int sectionCount = user.sections.size();
            tocView = new TocGrid(TOCActivity.this);
            setFlipController(tocView);
            tocView.setCurrentViewIndex(currentIndex);
            setContentView(tocView);
            TocGrid.log.debug("Starting TOC activity: N sections = %d", sectionCount);

            // A signed-in user whose state has not been loaded yet gets a sync started now, with
            // no listener.
            if (user.hasUid() && !user.hasUserState()) {
                user.syncUserState((EventListener) null);
            }
            // The subscription is tied to this activity's lifecycle, and each NetworkAvailable
            // event re-runs refreshTocPages.
            FlipboardManager.getInstance().getNetworkManager2().getNetworkStateSubject()
                    .events().compose(ReferralSource.bindToLifecycle(this)).subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object event) {
                    if (event instanceof NetworkAvailable) {
                        refreshTocPages();
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Edge swipes are checked only past the first page and while no other activity is being
        // launched; the event is passed to super afterwards in every case.
        if (tocView.getCurrentViewIndex() > 0 && !launchingActivity) {
            int width = getContentRoot().getWidth();
            if (gestureTracker != null) {
                SwipeTracker tracker = gestureTracker;
                // Detects a quick swipe that starts at the trailing edge of the screen
                boolean swiped = false;
                if (!tracker.cancelled && ev.getPointerCount() <= 1) {
                    float startX = tracker.startX;
                    // The gesture must start within edgeWidth of the right screen edge.
                    if (width - startX < SwipeTracker.edgeWidth) {
                        float startY = tracker.startY;
                        float offsetY = tracker.offsetY;
                        float offsetX = tracker.offsetX;
                        float rawX = ev.getRawX();
                        float deltaY = offsetY + (ev.getRawY() - startY);
                        float deltaX;
                        boolean reversed;
                        // Right-to-left layouts mirror the axis, so deltaX is negative for a move
                        // to the left in LTR and to the right in RTL. reversed marks a finger that
                        // moved the other way since the last sample.
                        if (ShareUtil.isRtlLayoutActive()) {
                            deltaX = startX - rawX + offsetX;
                            reversed = tracker.lastX > rawX;
                        } else {
                            deltaX = rawX - startX + offsetX;
                            reversed = tracker.lastX < rawX;
                        }
                        if (!reversed) {
                            // Too much vertical drift cancels the gesture for the rest of the
                            // touch.
                            if (Math.abs(deltaY) >= SwipeTracker.maxVerticalDrift) {
                                tracker.cancelled = true;
                            } else if (!(deltaX > 0.0F || -deltaX < SwipeTracker.minSwipeDistance)) {
                                long elapsed = ev.getEventTime() - tracker.startTime;
                                if ((int) (Math.abs((float) (int) (deltaX * SwipeTracker.density + 0.5) / elapsed) * 1000.0F) >= SwipeTracker.edgeWidth / 2) {
                                    swiped = true;
                                } else if (elapsed >= 500L) {
                                    tracker.cancelled = true;
                                }
                            }
                        }
                    }
                }
                if (swiped) {
                    // Dropping the tracker keeps the rest of this touch sequence from opening the
                    // drawer again.
                    gestureTracker = null;
                    ContentDrawerTabletActivity.openCategory(this, null, "toc");
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance get the same handling as the launching one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A selection path opens the content drawer at that path.
        if (intent.getStringExtra("selection_path") != null) {
            ContentDrawerBaseActivity.openContentDrawer(this, intent.getStringExtra("selection_path"));
        }

        // App opened from the widget
        String launchFrom = intent.getStringExtra("launch_from");
        if (launchFrom != null && launchFrom.equals("widget") ) {
            AdUtil.handleIntent(intent, null, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserSessionManager user = service.getUser();
        // Report sync failures while the user state is missing
        if (!user.hasUserState()) {
            // Shows a toast on each SYNC_FAILED event and ignores other events.
            sectionsListener = new EventListener<UserSessionManager, UserSessionManager.SessionEventType, Object>() {
                @Override
                public void onEvent(UserSessionManager observable, UserSessionManager.SessionEventType event, Object instance) {
                    switch (event) {
                    case SYNC_FAILED:
                        Toaster.show(TOCActivity.this, getResources().getString(R.string.never_synced_message));
                        break;
                    }
                }
            };
            user.addObserver(sectionsListener);
        }
        // Pending sections are cleared each time the TOC resumes.
        service.getUser().pendingSections.clear();
        // Runs off the UI thread. Hidden sections are reset, and visible ones lose their muted
        // items and sidebar groups. Sections that pass the check below save their items before
        // dropping them from memory and clearing readOnly.
        FlipboardManager.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                for (Section s : service.getUser().sections) {
                    if (s.hidden) {
                        s.reset();
                    } else {
                        s.mutedItems = (Set) kotlin.collections.SetsKt.emptySet();
                        s.sidebarGroups = null;
                        //No need to modify home section items when opening TOC
                        if (!s.userId && !s.updating.get() && !s.isHomeSection() && !s.items.isEmpty()) {
                            //Remove items if not modifying a home section.
                            s.save();
                            s.setItems((List) kotlin.collections.CollectionsKt.emptyList());
                            s.readOnly = false;
                        }
                    }
                }
            }
        });

        ServiceAlerts.INSTANCE.checkForAppUpdate(this);
        // Schedules the compatibility warning after a 1500 ms delay.
        FirstLaunchHelper.scheduleCompatWarning(this, 1500L);

        if (firstLoad) {
            refreshTocPages();
            firstLoad = false;
        } else {
            refreshTocPages();
        }
        // Each page is told whether the device is online right now.
        final boolean connected = FlipboardManager.getInstance().getNetworkManager2().isConnected();
        for (TOCPage page : tocView.getPages()) {
            page.setConnected(connected);
        }
    }

    private void refreshTocPages() {
        // When offline nothing happens here, and the pages keep the connected state set elsewhere.
        if (FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
            final UserSessionManager userSession = service.getUser();
            // The time is read once, so the due check and the later age check both measure from
            // the moment of the request.
            final long now = System.currentTimeMillis();
            if (userSession.shouldRefresh(now)) {
                userSession.fetchUserState(new FlapApi.Callback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Off Wi-Fi, refresh sections once the last refresh is ten minutes old
                        if (!FlipboardManager.getInstance().getNetworkManager2().isOnWifi() &&
                                now - userSession.lastRefresh >= 600000L) {
                            // For example, a last refresh 12 minutes before the request gives
                            // 720000 ms, at least 600000, so sections refresh without forcing. On
                            // Wi-Fi, or within ten minutes, the grid is only marked connected.
                            userSession.refreshSections(false);
                        } else {
                            if (tocView != null) {
                                tocView.setConnected(true);
                            }
                        }
                    }

                    // A failed fetch leaves the grid as it is.
                    @Override
                    public void onError(String errorMessage) {

                    }
                });
            } else {
                if (tocView != null) {
                    tocView.setConnected(true);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // An open preview is closed before the activity leaves the foreground.
        if (tocView != null && tocView.isSectionPreviewVisible()) {
            tocView.hideSectionPreview();
        }
        // Removes the listener added in onResume, so it does not stay registered while the
        // activity is paused.
        if (sectionsListener != null) {
            service.getUser().removeObserver(sectionsListener);
            sectionsListener = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current page under the key that onRestoreInstanceState reads back.
        outState.putInt("flip_position", tocView.getCurrentViewIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("flip_position")) {
            this.tocView.setCurrentViewIndex(savedInstanceState.getInt("flip_position"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Forces a section refresh when online, or shows a toast when offline; any open preview is
     * closed in both cases.
     */
    public final void refreshSections() {
        UserSessionManager userSession = service.getUser();
        if (FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
            userSession.refreshSections(true);
        } else {
            Toaster.show(this, getResources().getString(R.string.network_not_available));
        }
        if (tocView.isSectionPreviewVisible()) {
            tocView.hideSectionPreview();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens search in its own activity; returning true reports the request as handled.
        startActivity(new Intent(this, SearchTabletActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open section preview and only otherwise leaves the screen.
        if (tocView.isSectionPreviewVisible()) {
            tocView.hideSectionPreview();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The clicked view is not used; a click on a page only closes an open preview.
     */
    public void onPageClicked(View v) {
        if (tocView.isSectionPreviewVisible()) {
            tocView.hideSectionPreview();
        }
    }

    public void openContentDrawer(View header) {
        // Opens the content drawer with no category and "simple_content_guide" as the source tag.
        ContentDrawerTabletActivity.openCategory(this, null, "simple_content_guide");
    }

    public void onAccountClicked(View accountTile) {
        // Opens the favorites category of the content drawer with "avatar" as the source tag.
        ContentDrawerTabletActivity.openCategory(this, "content_drawer_category_favorites", "avatar");
    }

    @Override
    public String getScreenName() {
        return "toc";
    }
}
