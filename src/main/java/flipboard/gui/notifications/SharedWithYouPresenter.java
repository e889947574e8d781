/*
 * Builds the shared-with-you notifications screen from the user's own section. The presenter
 * inflates the layout, observes that section, starts a refresh with a configured fetch limit, and
 * fills NotificationsAdapter with items of notification type "sharedwith" that the user has not
 * hidden. onEvent repopulates the list after END_UPDATE and stops the refresh spinner after
 * END_UPDATE, EXCEPTION or RELOGIN. Pull-to-refresh subscribes again, which starts another
 * refresh. Taps open the whole shared-with-you section, the first section link of an item, or a
 * social card.
 */
package flipboard.gui.notifications;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import flipboard.activities.FlipboardActivity2;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.app.R;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items that were shared with the user as a list of notifications.
 */
public final class SharedWithYouPresenter implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, EventListener {

    private final FlipboardActivity2 activity;
    private final View rootView;
    SwipeRefreshLayout swipeRefreshLayout;
    private NotificationsAdapter adapter;
    /**
     * Tracks whether this presenter is an observer of the section, so unsubscribe() removes it at
     * most once per registration.
     */
    private boolean listenerRegistered = false;
    /**
     * The user's own section; when it is null, the constructor gives the list no adapter and
     * disables refresh.
     */
    private Section section;

    @Override
    public final void onEvent(Object object, Object message, Object arg3) {
        // Casts assume the event comes from a Section and carries a Section.SectionMessage.
        Section section = (Section) object;
        Section.SectionMessage sectionMessage = (Section.SectionMessage) message;
        boolean endUpdate = sectionMessage == Section.SectionMessage.END_UPDATE ||
                sectionMessage == Section.SectionMessage.EXCEPTION ||
                sectionMessage == Section.SectionMessage.RELOGIN;
        // unsubscribe from updates once the update has finished
        if (endUpdate && section.readOnly) {
            section.removeObserver(this);
            listenerRegistered = false;
        }

        if (sectionMessage == Section.SectionMessage.END_UPDATE) {
            List<FeedItem> items = section.getItems();
            // The unread count is cleared only when items arrived, but the list is rebuilt either
            // way, so an empty result shows the empty view.
            if (!items.isEmpty()) {
                section.setItems(items);
                FlipboardManager.getInstance().getUser().clearUnreadNotifications();
            }
            populateList(section);
        }
        if (endUpdate) {
            if (swipeRefreshLayout.isRefreshing()) {
                if (swipeRefreshLayout.isRefreshing()) {
                    // Stopping the spinner is posted through FlipboardManager rather than done
                    // inside the observer callback.
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }
    }

    SharedWithYouPresenter(FlipboardActivity2 activity) {
        this.activity = activity;
        FlipboardManager manager = FlipboardManager.getInstance();
        rootView = activity.getLayoutInflater().inflate(R.layout.notifications_shared_with_you_fragment_layout, null, false);
        ListView listView = (ListView) rootView.findViewById(R.id.notifications_list);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        final View emptyView = rootView.findViewById(R.id.empty_view);
        View findFriendsButton = rootView.findViewById(R.id.find_friends_button);
        findFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardIntents.startFindPeople(activity, FlipboardManager.getInstance().getUser().userId, "notification");
            }
        });

        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red);
        section = manager.getUser().getFlipboardSection();
        // Refresh is enabled at first and then switched off when the user has no section.
        swipeRefreshLayout.setEnabled(section != null);

        if (section != null) {
            adapter = new NotificationsAdapter(activity);

            // add an intermediary to check for notification updates
            subscribe();
            // Shows the items the section already holds while the refresh started by subscribe()
            // is still running.
            populateList(section);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setEmptyView(emptyView);
        }
    }

    public View getRootView() {
        return rootView;
    }

    private void populateList(Section section) {
        // Reads the items field directly, while onEvent reads them through getItems().
        List<FeedItem> items = section.items;
        final List<NotificationItem> result = new ArrayList<>();
        UserSessionManager userManager = FlipboardManager.getInstance().getUser();
        for (FeedItem item : items) {
            if (!userManager.isHidden(item)) {
                NotificationItem notification = NotificationItem.forItem(item);

                // A NotificationItem is built for every item that is not hidden, but only
                // "sharedwith" entries are kept.
                if (item.getNotificationType().equals("sharedwith")) {
                    result.add(notification);
                }
            }
        }

        // Add a trailing entry of type 3 that opens the whole shared-with-you section
        if (result.size() > 0) {
            // Added only when at least one entry exists, so two shared items give three rows and
            // no items leave the list empty.
            result.add(new NotificationItem(3, null));
        }

        FlipboardManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The adapter is updated in a posted task, so the new rows appear after the
                // current callback returns.
                adapter.setItems(result);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem notification = adapter.getItemAt(position);
        UserSessionManager userManager = FlipboardManager.getInstance().getUser();
        // The type 3 entry, built with a null item, sets no read timestamp.
        if (notification.item != null) {
            adapter.setNewestReadNotificationTimestamp(notification.item.getDateCreated());
        }
        final FeedItem item;
        // Only types 3 and 0 open anything; other types just record the read timestamp.
        switch (notification.type) {
            case 3:
                if (activity == null) {
                    return;
                }
                // Reuses the section if the user already has it; otherwise it creates one and adds
                // it as pending, then hides it before opening.
                Section s = userManager.findSection("auth/flipboard/curator/magazine/sharedwithyou");
                if (s == null) {
                    s = new Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false);
                    userManager.addPendingSection(s);
                }
                s.visible = false;
                FlipboardIntents.openSection(activity, s, "notification_list");
                break;
            case 0:
                item = notification.item;
                // Follow notifications and items that no other item refers to open their first
                // section link, if there is one. All others open a social card for the first
                // referring item, but only while the activity is resumed.
                if (item.getNotificationType().equals("follow")
                        || item.getReferredByItems() == null || item.getReferredByItems().isEmpty()) {
                    if (item.getSectionLinks() != null && !item.getSectionLinks().isEmpty()) {
                        FeedSectionLink sectionLink = item.getSectionLinks().get(0);
                        FlipboardIntents.openSectionLink(activity, sectionLink, "notification_list");
                    }
                } else {
                    if (activity != null) {
                        if (activity.resumed) {
                            FlipboardIntents.openSocialCard(activity, section, item.getReferredByItems().get(0), "notification_list", false, true, item.getAuthorDisplayName());
                        }
                    }
                }
        }
    }

    public static void trackEnter() {
        // Static, so it records entering the shared-with-you screen without needing a presenter.
        UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit();
    }

    public void unsubscribe() {
        if (listenerRegistered) {
            // Fetches the user's section again at call time instead of using the section field.
            FlipboardManager.getInstance().getUser().getFlipboardSection().removeObserver(this);
            listenerRegistered = false;
        }
    }

    private void subscribe() {
        // Each call adds the observer, sets the flag and starts a refresh limited by
        // NotificationFetchLimitOverride.
        section.addObserver(this);
        listenerRegistered = true;
        SectionUpdater.refreshSectionWithLimit(section, ConfigAccessor.getConfig().NotificationFetchLimitOverride);
    }

    @Override
    public final void onRefresh() {
        subscribe();
    }
}
