/*
 * Turns incoming push messages into shown notifications, grouping messages of the same kind under
 * one notification. showNotification logs receipt and drops muted, empty or wrong-user messages.
 * It then picks an integer group key from the message type and loads the message list already
 * saved under that key from a lazily created file cache. From the list's size it builds either a
 * grouped or a single notification, attaches a clear broadcast and shows it. Finally it writes the
 * list back to the cache. cancelNotification deletes the saved list for an id, so the next message
 * of that kind starts a new group.
 */
package flipboard.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import flipboard.experiments.ExperimentLogger;
import flipboard.app.R;
import flipboard.base.GsonSerializer;
import com.google.gson.reflect.TypeToken;
import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.memcache.FileObjectCache;
import flipboard.toolbox.memcache.ObjectCache;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class NotificationDisplay {
    /**
     * Created lazily by getCache; callers should go through getCache so it exists before use.
     */
    private static ObjectCache cache;

    public static void cancelNotification(Context context, int notificationId) {
        // Grouped notifications use their group key as their id, so removing this entry resets
        // that group's accumulated messages.
        getCache().remove(cacheKey(notificationId));
        BaseNotification.cancel(context, notificationId);
    }

    private static String cacheKey(int notificationId) {
        return "notification_" + notificationId;
    }

    public static ObjectCache getCache() {
        if (cache == null) {
            // Uses the application context's cache directory, not a caller's context, and Gson to
            // store the lists.
            cache = new FileObjectCache(FlipboardManager.getInstance().appContext.getCacheDir(), new GsonSerializer());
        }
        return cache;
    }

    public static void showNotification(Context context, NotificationMessage message) {
        String actionURL = message.actionURL;
        String usage_event_type = message.usage_event_type;

        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "received")
                .set(UsageEvent.CommonEventData.url, actionURL)
                .set(UsageEvent.CommonEventData.type, usage_event_type)
                .submit();

        // Messages whose group actor is muted are logged as dropped and never shown or cached.
        if (message.group.actor != null && message.group.actor.isMuted()) {
            logDroppedEvent("muted", message.actionURL, message.usage_event_type);
            return;
        }

        UserSessionManager userSession = FlipboardManager.getInstance().getUser();
        // A case-insensitive "true" in ignoreUid, such as "TRUE", skips the user-id check.
        // Otherwise message.uid must equal the signed-in user's id.
        boolean containsWildcardUid = (message.ignoreUid != null && message.ignoreUid.equalsIgnoreCase("true"));
        if (TextUtils.isEmpty(message.getContentText(context)) || (!containsWildcardUid && (message.uid == null || !message.uid.equals(userSession.userId)))) {
            // Empty content text is reported as the drop reason before a uid mismatch.
            logDroppedEvent(TextUtils.isEmpty(message.getContentText(context)) ? "no message" : "bad uid", message.actionURL, message.usage_event_type);
            Logger2.main.warn("unable to display notification: (uid=%s): %s [%s]", message.uid, message, message.actionURL);
            return;
        }

        // log the notification for flab/ab testing
        if (message.flab_experiment_id != null && message.flab_cell_id != null) {
            ExperimentLogger.addClientExperiment(message.flab_experiment_id, message.flab_cell_id);
        }

        Bundle args = new Bundle();
        args.putLong("timeReceived", System.currentTimeMillis());
        if (message.actionURL != null) {
            args.putString(UsageEvent.CommonEventData.url.toString(), message.actionURL);
        }
        if (!TextUtils.isEmpty(message.usage_event_type)) {
            args.putString(UsageEvent.CommonEventData.type.toString(), message.usage_event_type);
        }

        // The key is both the cache slot and, for grouped or coalesced notifications, the
        // notification id. followedYou maps to 1 and sharedWithYou to 2, other known types map to
        // 0, and unknown types map to 5.
        int cacheKey;
        if (message.isOfKnownType()) {
            switch (message.group.type) {
                case "followedYou":
                    cacheKey = 1;
                    break;
                case "sharedWithYou":
                    cacheKey = 2;
                    break;
                default:
                    cacheKey = 0;
            }
        } else {
            cacheKey = 5;
        }
        // The anonymous TypeToken subclass captures the full generic type
        // ArrayList<NotificationMessage>, which the cache needs to deserialize the list.
        Type messageListType = new TypeToken<ArrayList<NotificationMessage>>() {
        }.getType();
        // This call also creates the cache if needed, which lets the direct use of cache at the
        // end rely on it being non-null.
        List<NotificationMessage> messages = (List<NotificationMessage>) getCache().get(cacheKey(cacheKey), messageListType);
        if (messages == null) {
            messages = new ArrayList<>();
        }

        BaseNotification notification;
        if (message.isOfKnownType()) {
            messages.add(message);
            String singleActorCoverURL = null;
            // Only a lone message passes its actor's image as a cover; for larger groups the usage
            // type becomes the group type and a display_group event is logged.
            if (messages.size() == 1) {
                singleActorCoverURL = message.group.actor.image;
            } else {
                args.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                logGroupDisplayEvent(messages.size(), message.group.type);
            }
            args.putInt(UsageEvent.CommonEventData.number_items.toString(), messages.size());

            String title = buildTitle(context, cacheKey, messages);
            String[] bodies = buildContentTexts(context, messages);

            notification = new GroupedNotification(cacheKey, message.actionURL, singleActorCoverURL, title, bodies, args);
        } else if (!TextUtils.isEmpty(message.actionURL)) {
            if (message.largeImage != null) {
                notification = new LargeImageNotification(BaseNotification.nextId++, message.getContentTitle(context), message.getContentText(context), message.actionURL, message.largeImage, message.dateSent, args);
            } else {
                notification = new SmallImageNotification(BaseNotification.nextId++, message.getContentTitle(context), message.getContentText(context), message.actionURL, message.smallImage, message.dateSent, args);
            }
            if (message.expireAt > 0) {
                // A positive expireAt wraps the built notification instead of replacing its
                // content.
                notification = new ExpiringNotification(notification, message.expireAt);
            }
        } else {
            // unknown types coalesce under one notification
            messages.add(message);

            args.putInt(UsageEvent.CommonEventData.number_items.toString(), messages.size());

            // The first coalesced unknown message shows as a single notification with id 5. Later
            // ones reuse id 5 as a grouped notification, so each new message updates the same
            // entry.
            if (messages.size() == 1) {
                if (message.largeImage != null) {
                    notification = new LargeImageNotification(cacheKey, message.getContentTitle(context), buildTitle(context, cacheKey, messages), message.actionURL, message.largeImage, message.dateSent, args);
                } else {
                    notification = new SmallImageNotification(cacheKey, message.getContentTitle(context), buildTitle(context, cacheKey, messages), message.actionURL, message.smallImage, message.dateSent, args);
                }
            } else {
                String[] bodies = buildContentTexts(context, messages);
                notification = new GroupedNotification(cacheKey, message.actionURL, buildTitle(context, cacheKey, messages), bodies, args);

                args.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                logGroupDisplayEvent(messages.size(), message.group.type);
            }
        }

        Intent intent = new Intent(context, ClearNotificationReceiver.class);
        // The clear intent carries the notification id. Its request code is the notification id,
        // so each shown notification keeps its own live clear intent.
        intent.putExtra("extra_clear_id", notification.id);

        notification.clearIntent = PendingIntent.getBroadcast(context, notification.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.show(context);

        // Save the message list under this key for later grouping
        cache.put(cacheKey(cacheKey), messages);
    }

    /**
     * Only keys 1, 2 and 5 produce a title; any other key returns null. For example, key 1 with
     * three messages formats the followed-multiple string with the first actor's name and 2.
     */
    private static String buildTitle(Context context, int cacheKey, List<NotificationMessage> messages) {
        String title = null;
        switch (cacheKey) {
            case 1:
                switch (messages.size()) {
                    case 1:
                        title = messages.get(0).getContentText(context);
                        break;
                    case 2:
                        // With exactly two messages, both actors are named in list order, oldest
                        // first, since new messages are appended.
                        title = context.getString(R.string.notification_title_followed_two, messages.get(0).group.actor.name, messages.get(1).group.actor.name);
                        break;
                    default:
                        title = context.getString(R.string.notification_title_followed_multiple, messages.get(0).group.actor.name, (messages.size() - 1));
                        break;
                }
                break;
            case 2:
                switch (messages.size()) {
                    case 1:
                        title = messages.get(0).getContentText(context);
                        break;
                    case 2:
                        title = context.getString(R.string.notification_title_shared_two, messages.get(0).group.actor.name, messages.get(1).group.actor.name);
                        break;
                    default:
                        title = context.getString(R.string.notification_title_shared_multiple, messages.get(0).group.actor.name, (messages.size() - 1));
                        break;
                }
                break;
            case 5:
                switch (messages.size()) {
                    case 1:
                        title = messages.get(0).getContentText(context);
                        break;
                    default:
                        // With more than one message, the title shows the count, for example 4
                        // messages gives the number-new-notifications string with 4.
                        title = context.getString(R.string.number_new_notifications, messages.size());
                        break;
                }
                break;
        }
        return title;
    }

    /**
     * Returns one body per message in the same order as the list, so the oldest message's text
     * comes first.
     */
    private static String[] buildContentTexts(Context context, List<NotificationMessage> messages) {
        final String[] bodies = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            bodies[i] = messages.get(i).getContentText(context);
        }
        return bodies;
    }

    /**
     * The drop reason is sent in the item_type field, next to the message's URL and usage type.
     */
    private static void logDroppedEvent(String droppedReason, String actionURL, String usageEventType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "dropped")
                .set(UsageEvent.CommonEventData.url, actionURL)
                .set(UsageEvent.CommonEventData.type, usageEventType)
                .set(UsageEvent.CommonEventData.item_type, droppedReason)
                .submit();
    }

    /**
     * Sent only when a group holds more than one message, with the group size and group type.
     */
    private static void logGroupDisplayEvent(int numberOfItems, String groupType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, numberOfItems)
                .set(UsageEvent.CommonEventData.type, groupType)
                .submit();
    }
}
