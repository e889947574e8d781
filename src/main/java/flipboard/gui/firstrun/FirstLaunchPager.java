/*
 * Runs the first-launch flip pager, whose page 0 is an inflated cover layout; every other index
 * counts as the category selector. One second after construction a cancellable task starts an
 * automatic scroll unless the user has already touched the pager. A touch, an interaction
 * callback, detaching, or moving off index 0 cancels that task. When reportUsage sees the page
 * type change, it submits an exit event for the old type and an enter event for the new one. While
 * the pager is attached, it watches config.json and shows the terms text on the cover view
 * whenever content arrives.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import flipboard.app.flipping.FlipboardParentView;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.PullRefreshConfigFactory;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

import java.io.IOException;

/**
 * Pager on the first launch screen that advances from the cover page to the category selector automatically.
 */
public final class FirstLaunchPager extends FlipboardParentView {
    public Button signInButton;
    /**
     * showTerms does nothing while this is null.
     */
    public View coverView;

    public enum PageType {
        cover,
        category_selector;
    }

    /**
     * Posted once from the constructor. Cancelling it also cancels any scroll it has already
     * started.
     */
    private final FlipboardParentView.CancellableTask autoScrollTask;
    /**
     * The page type last reported. reportUsage compares it with the current type to detect a
     * change.
     */
    private PageType lastPageType;
    private WatchedFile.WatchedFileListener configListener;
    private WatchedFile configService;

    /**
     * Read inside the delayed task and written from touch and detach callbacks, so it is volatile
     * to keep those reads up to date.
     */
    volatile boolean userInteracted = false;

    public FirstLaunchPager(Context context) {
        super(context, PullRefreshConfigFactory.createConfig());
        canPullLeft = false;
        View headerView = inflate(context, R.layout.first_launch_cover_categories, null);
        FLTextView signInLink = (FLTextView) headerView.findViewById(R.id.first_launch_cover_sign_in);
        if (signInLink != null) {
            // OR-ing the flag adds the underline and keeps the paint flags already set.
            signInLink.setPaintFlags(signInLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        // The cover becomes the first page, which getCurrentPageType maps to PageType.cover.
        addPage(headerView).isCover = true;

        autoScrollTask = new FlipboardParentView.CancellableTask() {
            // Handle of the scroll started by run, kept so that cancel can stop a scroll already
            // in progress.
            FlipboardParentView.CancellableTask previousTask;

            @Override
            public void run() {
                // Checked again when the task runs, because the user may have touched the pager
                // during the one-second delay.
                if (!userInteracted) {
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                previousTask = autoScroll(65, 1500);
                            }
                        });
                }
            }

            @Override
            public void cancel() {
                if (previousTask != null) {
                    previousTask.cancel();
                }

                super.cancel();
            }
        };

        // Schedules the auto-scroll one second after construction.
        FlipboardManager.getInstance().postDelayed(1000, autoScrollTask);
        lastPageType = getCurrentPageType();
    }

    @Override
    public void setCurrentViewIndex(int viewIndex) {
        super.setCurrentViewIndex(viewIndex);
        // The pending scroll survives only while the user has not interacted and index 0 is
        // showing.
        if (userInteracted || viewIndex != 0) {
            autoScrollTask.cancel();
        }
        lastPageType = getCurrentPageType();
    }

    @Override
    protected void reportUsage() {
        super.reportUsage();
        PageType currentPageType = getCurrentPageType();
        if (lastPageType != currentPageType) {
            UsageEvent usageEvent = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch);
            usageEvent.set(CommonEventData.type, lastPageType);
            if (lastPageType == PageType.category_selector) {
                usageEvent.set(CommonEventData.success, 0);
            } else if (lastPageType == PageType.cover) {
                usageEvent.set(CommonEventData.success, 1);
            }

            UsageEvent enter = UsageEvent.create(EventAction.enter, EventCategory.firstlaunch);
            enter.set(CommonEventData.type, currentPageType);
            if (PageType.cover == getCurrentPageType()) {
                // Persistent counter, incremented on each entry to the cover. With no stored
                // value, the first entry records 0 + 1 = 1.
                int viewCount = FlipboardManager.getInstance().getPreferences().getInt("app_view_count", 0) + 1;
                FlipboardManager.getInstance().getPreferences().edit().putInt("app_view_count", viewCount).apply();
                enter.set(CommonEventData.view_count, viewCount);
            }

            boolean newUser = !FlipboardManager.getInstance().getUser().isLoggedIn();
            if (newUser) {
                usageEvent.set(CommonEventData.method, UsageEvent.MethodEventData.new_user);
                enter.set(CommonEventData.method, UsageEvent.MethodEventData.new_user);
            } else {
                usageEvent.set(CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                enter.set(CommonEventData.method, UsageEvent.MethodEventData.existing_user);
            }

            // Exit is submitted before enter, and lastPageType is then advanced so the same change
            // is not reported twice.
            usageEvent.submit();
            enter.submit();
            lastPageType = currentPageType;
        }
    }

    /**
     * Stops the automatic scrolling when the user first touches the pager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret;
        // Only the first touch seeds the drag. Later touches go straight to the superclass.
        if (!userInteracted) {
            userInteracted = true;
            autoScrollTask.cancel();

            float pivotPoint;
            float touch;
            if (isVertical()) {
                pivotPoint = viewHeight / 2;
                touch = event.getY();
            } else {
                pivotPoint = viewWidth / 2;
                touch = event.getX();
            }

            // Offset of the touch from the centre, clamped to ±pivot. For width 1000: pivot 500,
            // swipeArea 250. A touch at x=600 gives offset 100, dragOffset 250 and delta -150. A
            // touch at x=100 gives offset -400, dragOffset -400 and delta 0.
            float normalizedTouch = StringUtil.clamp(touch - pivotPoint, -pivotPoint, pivotPoint);
            final float swipeArea = pivotPoint / 2;
            // A touch exactly at the centre counts as a forward drag.
            if (0 <= normalizedTouch) {
                dragOffset = Math.max(normalizedTouch, swipeArea);
            } else {
                dragOffset = Math.min(normalizedTouch, -swipeArea);
            }
            dragOffsetDelta = normalizedTouch - dragOffset;
        }
        ret = super.onInterceptTouchEvent(event);

        return ret;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoScrollTask.cancel();
        // Setting the flag also stops a task that is already running from starting a scroll.
        userInteracted = true;
        // Removes the listener registered in onAttachedToWindow, so repeated attach and detach
        // cycles do not stack listeners.
        if (configListener != null) {
            configService.removeListener(configListener);
            configListener = null;
            configService = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        configListener = new WatchedFile.WatchedFileListener() {
            @Override
            public void onContent(String url, byte[] bytes, boolean contentChanged) throws IOException {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTerms();
                    }
                });
            }

            @Override
            public void onFailure(String url) {
            }

            @Override
            public void onServiceDown(String url) {
            }
        };
        // The returned handle is kept so that onDetachedFromWindow can remove the listener.
        configService = FlipboardManager.getInstance().watchFile("config.json", configListener);
    }

    @Override
    public void onInteraction() {
        super.onInteraction();
        autoScrollTask.cancel();
    }

    /**
     * signInButton must have been assigned by the caller; nothing in this class sets it.
     */
    public void setSignInEnabled(boolean enabled) {
        signInButton.setEnabled(enabled);
    }

    public void showTerms() {
        if (coverView != null) {
            // Looks up the terms view inside coverView, makes it visible and fills it for the
            // "firstlaunch" context.
            FLTextView terms = (FLTextView) coverView.findViewById(R.id.first_run_terms);
            terms.setVisibility(View.VISIBLE);
            SectionCoverUtil.setTermsText(terms, "firstlaunch");
        }
    }

    public PageType getCurrentPageType() {
        switch (currentViewIndex) {
            case 0:
                return PageType.cover;
            default:
                return PageType.category_selector;
        }
    }
}
