/*
 * Builds the notifications screen from a layout holding a pager of notification sub-tabs, a tab
 * strip and settings and refresh buttons, and hosts it in a FrameLayout that getView returns. The
 * constructor inflates it once and registers an observer on FlipboardManager; when the
 * account-created event arrives, createView runs again on a posted runnable and the new view
 * replaces the old one in the container, which also replaces pagerAdapter. release removes the
 * observer and pauses the recent page and unsubscribes the shared page of the current adapter.
 */
package flipboard.gui.notifications;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.activities.FlipboardActivity2;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.EventListener;
import flipboard.util.FlipboardIntents;

public final class NotificationTabs {

  /**
   * Replaced on every createView call, so release and the refresh button act on the adapter of the
   * view currently shown.
   */
  NotificationsPagerAdapter pagerAdapter;

  private final boolean openSubTab;

  final FlipboardActivity2 activity;

  private final boolean showTitle;
  public FrameLayout container;

  private AccountListener accountListener = new AccountListener();

  final class AccountListener implements EventListener {
    @Override
    public final void onEvent(Object object, Object arg, Object moreArgs) {
      final NotificationTabs tabs = NotificationTabs.this;
      // Only account creation triggers a rebuild; every other event is ignored.
      if ((FlipboardManager.FlipboardEvent) arg == FlipboardManager.FlipboardEvent.FLIPBOARD_ACCOUNT_CREATED) {
        FlipboardManager.getInstance().post(new Runnable() {
          @Override
          public final void run() {
            // The old view is only removed after the new one has been inflated, and only when an
            // activity is present.
            if (tabs.activity != null) {
              View view = createView(LayoutInflater.from(activity), container);
              container.removeAllViews();
              container.addView(view);
            }
          }
        });
      }
    }
  }

  public NotificationTabs(FlipboardActivity2 activity, boolean showTitle) {
    this.activity = activity;
    this.showTitle = showTitle;

    container = new FrameLayout(activity);

    // Fixed to false, so createView leaves the pager on its first page.
    openSubTab = false;

    View rootView = createView(activity.getLayoutInflater(), container);

    container.addView(rootView);
    // Registered for the object's lifetime; release is the only place it is removed.
    FlipboardManager.getInstance().addObserver(accountListener);
  }

  public final View getView() {
    return container;
  }

  final View createView(final LayoutInflater inflater, ViewGroup container) {
    View rootView = inflater.inflate(R.layout.notifications_sub_tabs, container, false);
    ViewPager notificationTabPager = (ViewPager) rootView.findViewById(R.id.notification_sub_tab_pager);
    SlidingTabLayout tabStrip = (SlidingTabLayout) rootView.findViewById(R.id.notification_sub_sliding_tabs);
    View subTitle = rootView.findViewById(R.id.notification_sub_tab_title);

    pagerAdapter = new NotificationsPagerAdapter(activity);
    notificationTabPager.setAdapter(pagerAdapter);
    // The title view stays in the layout but is hidden when showTitle is false.
    if (!showTitle) {
      subTitle.setVisibility(View.GONE);
    }
    tabStrip.setViewPager(1, notificationTabPager, pagerAdapter);
    tabStrip.setSelectedIndicatorColors(ContextCompat.getColor(activity, R.color.brand_red));

    rootView.findViewById(R.id.notification_sub_tab_settings).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        FlipboardIntents.openSettings(inflater.getContext(), 1, null);
      }
    });
    rootView.findViewById(R.id.notification_refresh_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Reads the field at click time, so after a rebuild it refreshes the newest adapter's
        // recent page.
        pagerAdapter.recentPage.fetchNotifications();
      }
    });

    if (openSubTab) {
      notificationTabPager.setCurrentItem(1, false);
    }
    return rootView;
  }

  public final void release() {
    FlipboardManager.getInstance().removeObserver(accountListener);
    // Skipped when no adapter has been set.
    if (pagerAdapter != null) {
      NotificationsPagerAdapter adapter = pagerAdapter;
      adapter.recentPage.pause();
      adapter.sharedPage.unsubscribe();
    }
  }

}
