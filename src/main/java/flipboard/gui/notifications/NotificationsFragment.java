/*
 * Shows the user's notifications from their Flipboard section in a list with swipe-to-refresh, and
 * opens the matching content when a row is clicked. A refresh registers this object as the
 * section's observer and asks SectionUpdater to reload the section; onEvent then reacts to the
 * section's update messages. On END_UPDATE it clears unread counts and posted system notifications
 * when items arrived, rebuilds the rows and stops the refresh spinner. pause records the first
 * item's date as read and stops observing. When the user has no section, nothing is loaded and the
 * list gets no adapter.
 */
package flipboard.gui.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity2;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.notifications.NotificationDisplay;
import flipboard.app.R;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashReports;
import flipboard.util.FlipboardIntents;

import java.util.ArrayList;
import java.util.List;

public final class NotificationsFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, EventListener {

  private final FlipboardActivity2 activity;

  private View view;

  private NotificationsAdapter adapter;

  private Section section;

  SwipeRefreshLayout refreshLayout;

  /**
   * True only between fetchNotifications and the matching removal, so pause removes the observer
   * only when one was added.
   */
  private boolean observing = false;

  public NotificationsFragment(final FlipboardActivity2 activity) {
    this.activity = activity;

    FlipboardManager flipboardManager = FlipboardManager.getInstance();
    view = activity.getLayoutInflater().inflate(R.layout.notifications_fragment_layout, null, false);

    ListView notificationsList = (ListView) view.findViewById(R.id.notifications_list);
    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    View emptyView = view.findViewById(R.id.empty_view);

    view.findViewById(R.id.find_friends_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        FlipboardIntents.startFindPeople(activity, FlipboardManager.getInstance().getUser().userId, "notification");
      }
    });
    refreshLayout.setEnabled(true);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setColorSchemeResources(R.color.brand_red);

    section = flipboardManager.getUser().getFlipboardSection();
    if (section != null) {
      adapter = new NotificationsAdapter(activity);
      // The refresh is started first so its END_UPDATE is observed, then the items the section
      // already holds are shown right away.
      fetchNotifications();
      loadItems(section);

      notificationsList.setAdapter(adapter);
      notificationsList.setOnItemClickListener(this);
      notificationsList.setEmptyView(emptyView);
    }
  }

  public final View getView() {
    return view;
  }

  @Override
  public final void onEvent(Object object, Object arg, Object moreArgs) {
    Section section = (Section) object;
    Section.SectionMessage message = (Section.SectionMessage) arg;
    boolean finishedUpdating = message == Section.SectionMessage.END_UPDATE ||
        message == Section.SectionMessage.EXCEPTION ||
        message == Section.SectionMessage.RELOGIN;
    // Read-only sections stop being observed once an update ends, fails or needs a relogin.
    if (finishedUpdating && section.readOnly) {
      section.removeObserver(this);
      observing = false;
    }

    if (message == Section.SectionMessage.END_UPDATE) {
      final List<FeedItem> items = section.getItems();
      // Only a non-empty result counts as seeing the notifications: unread counts, the
      // notification display cache and every notification posted by the app ("notification" is the
      // notification system service) are cleared.
      if (!items.isEmpty()) {
        section.setItems(items);
        FlipboardManager.getInstance().getUser().clearUnreadNotifications();
        Context context = activity;
        NotificationDisplay.getCache().clear();
        ((NotificationManager) context.getSystemService("notification")).cancelAll();
      }
      loadItems(section);
      // The spinner is turned off from a posted runnable rather than inside this callback.
      if (refreshLayout.isRefreshing() && refreshLayout.isRefreshing()) {
        FlipboardManager.getInstance().post(new Runnable() {
          @Override
          public void run() {
            refreshLayout.setRefreshing(false);
          }
        });
      }
    }
  }

  /**
   * Builds rows from section.items, dropping items the user has hidden and items of type
   * "sharedwith". Example: three items, one hidden and one "sharedwith", give one item row plus a
   * load-more row when the section is writable and the network is connected.
   */
  private void loadItems(Section section) {
    List<FeedItem> items = section.items;
    final List<NotificationItem> notificationItems = new ArrayList<NotificationItem>();
    UserSessionManager userSessionManager = FlipboardManager.getInstance().getUser();
    for (final FeedItem item : items) {
      if (!userSessionManager.isHidden(item)) {
        NotificationItem notificationItem = NotificationItem.forItem(item);
        // skip notifications of type sharedwith
        if (!item.getNotificationType().equals("sharedwith")) {
          notificationItems.add(notificationItem);
        }
      }
    }

    if (!(section.readOnly) && FlipboardManager.getInstance().getNetworkManager2().isConnected()) {
      notificationItems.add(new NotificationItem(NotificationItem.TYPE_LOAD_MORE, null));
    }
    // The adapter is updated from a posted runnable rather than on the calling thread.
    FlipboardManager.getInstance().post(new Runnable() {
      @Override
      public void run() {
        adapter.setItems(notificationItems);
      }
    });
  }

  @Override
  public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
    final NotificationItem notificationItem = adapter.getItemAt(index);
    // Load-more rows do nothing on click.
    if (notificationItem.type == NotificationItem.TYPE_ITEM) {
      adapter.setNewestReadNotificationTimestamp(notificationItem.item.getDateCreated());
      final FeedItem item = notificationItem.item;
      String type = item.getNotificationType();

      // Follow notifications and items without referred items open their first section link, or
      // else their action URL; a URL that fails to parse or handle is reported with that URL
      // instead of being thrown.
      if (type.equals("follow") ||
          item.getReferredByItems() == null || item.getReferredByItems().isEmpty()) {
        if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
          final FeedSectionLink sectionLink = item.getSectionLinks().get(0);
          FlipboardIntents.openSectionLink(activity, sectionLink, "notification_list");
        } else if (item.getActionURL() != null) {
          try {
            Uri uri = Uri.parse(item.getActionURL());
            FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null);
          } catch (Exception ex) {
            CrashReports.reportWithInfo(ex, item.getActionURL());
          }
        }
      } else if (activity == null || !activity.isActive()) {
        // no active activity to open from
      } else {
        // A magazine link is preferred, with the community link as fallback.
        FeedSectionLink sectionLink = item.getMagazineSectionLink();
        if (sectionLink == null) {
          sectionLink = item.getCommunitySectionLink();
        }

        // Opens the section at page 0, and for an ungrouped item opens its first referred item in
        // that section 500 ms later.
        if (type.equals("addedPost") && (sectionLink != null) && notificationItem.item.hasReferredByItems()) {
          FlipboardIntents.openSectionLinkAtPage(activity, sectionLink, "notification_list", 0);
          if (!item.getGrouped()) {
            final FeedSectionLink link = sectionLink;
            FlipboardManager.getInstance().postDelayed(500, new Runnable() {
              @Override
              public void run() {
                Section section = FlipboardManager.getInstance().getUser().getSectionForLink(link);
                FlipboardIntents.openItem(activity, item.getReferredByItems().get(0), section, "notification_list");
              }
            });
          }
        } else if ((type.equals("addedPost") || type.equals("acceptedYourInvite")) && sectionLink != null) {
          FlipboardIntents.openSectionLinkAtPage(activity, sectionLink, "notification_list", 1);
        } else {
            // Reached only when referred items exist, since the first branch took every null or
            // empty case; uses this object's section field.
            FlipboardIntents.openSocialCard(activity, section, item.getReferredByItems().get(0), "notification_list", false, true, item.getAuthorDisplayName());
        }
      }
    }
  }

  public static void trackEnter() {
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.type, "notification_recent")
        .submit();
  }

  public final void pause() {
    // The first item's creation date is stored as the newest one read.
    if (section != null && section.items.size() > 0) {
      adapter.setNewestReadNotificationTimestamp(section.items.get(0).getDateCreated());
    }
    if (observing) {
      // Looks up the user's section again rather than using the section field.
      FlipboardManager.getInstance().getUser().getFlipboardSection().removeObserver(this);
      observing = false;
    }
  }

  /**
   * The observer is added before the refresh starts so the end-of-update message is not missed;
   * the fetch limit comes from the config's override value.
   */
  final void fetchNotifications() {
    section.addObserver(this);
    observing = true;
    SectionUpdater.refreshSectionWithLimit(section, ConfigAccessor.getConfig().NotificationFetchLimitOverride);
  }

  @Override
  public final void onRefresh() {
    fetchNotifications();
  }
}
