/*
 * Wraps another notification and adds a deadline. show skips posting when the deadline has already
 * passed; otherwise it posts the wrapped notification through the base show and schedules an
 * alarm. At the deadline the alarm broadcasts the id to ClearNotificationReceiver. Building is
 * delegated entirely to the wrapped notification, so its image loading and style stay as they are.
 */
package flipboard.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import rx.Observable;

/**
 * A notification that goes away by itself at a set time (a message about something that no longer
 * holds then, like a live event). It shows the wrapped notification under the same id; at the
 * expiry time {@link ClearNotificationReceiver} removes it. A time already past shows nothing.
 */
final class ExpiringNotification extends BaseNotification {
    private final BaseNotification notification;
    /** When the notification expires, in seconds since the epoch. */
    private final long expireAt;

    ExpiringNotification(BaseNotification notification, long expireAt) {
        // Takes over the wrapped notification's id, so the alarm and any cancel act on the
        // notification the wrapped one builds.
        super(notification.id);
        this.notification = notification;
        this.expireAt = expireAt;
    }

    /** Whether the notification has expired at the given time (in milliseconds). */
    boolean isExpired(long nowMillis) {
        // expireAt is in seconds and nowMillis in milliseconds; expireAt 100 expires at 100,000
        // ms, and exact equality already counts as expired.
        return expireAt * 1000 <= nowMillis;
    }

    @Override
    protected Observable<Notification> buildNotification(Context context) {
        // The wrapped notification's build runs unchanged, so only show differs from the wrapped
        // class.
        return notification.buildNotification(context);
    }

    @Override
    public void show(Context context) {
        if (isExpired(System.currentTimeMillis())) {
            log.info("notification %s expired before it was shown", id);
            return;
        }
        // The base show only subscribes to the build, so the alarm below is set right after the
        // subscription is made, whether or not the build has finished.
        super.show(context);
        Intent intent = new Intent(context, ClearNotificationReceiver.class);
        intent.putExtra("extra_clear_id", id);
        // The id as request code keeps one expiry alarm per notification.
        PendingIntent expire = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so on a sleeping device the removal runs at the first wake
        // after the expiry time.
        alarmManager.set(AlarmManager.RTC, expireAt * 1000, expire);
    }
}
