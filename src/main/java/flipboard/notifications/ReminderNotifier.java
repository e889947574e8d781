/*
 * Builds the setup reminder synchronously and emits it through Observable.just, since there is
 * nothing to load. The tap intent opens FirstLaunchCoverActivity with a flag extra. Title and text
 * come from string resources, with the text repeated in big-text style so it can expand in full.
 * The fixed id and request code mean a repeated reminder replaces the earlier one and its intent.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import rx.Observable;

import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.app.R;

/**
 * The reminder shown to a new user who has not finished setting up the app. Tapping it opens the
 * first-launch screen, which reports the tap. It has a fixed id, so a later reminder replaces an
 * earlier one and {@link flipboard.receivers.FirstLaunchReminderReceiver#cancelReminder} removes it.
 */
public final class ReminderNotifier extends BaseNotification {
    /**
     * Serves as both the notification id and the PendingIntent request code, so posting,
     * cancelling and the tap intent all refer to one slot.
     */
    static final int REMINDER_ID = 4;

    public ReminderNotifier() {
        super(REMINDER_ID);
    }

    @Override
    protected Observable<Notification> buildNotification(Context context) {
        Intent intent = new Intent(context, FirstLaunchCoverActivity.class);
        // Lets the opened screen tell a launch from the reminder apart from other launches.
        intent.putExtra("extra_from_reminder_notification", true);
        // With a fixed request code and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
        // its extras refreshed.
        PendingIntent contentIntent = PendingIntent.getActivity(context, REMINDER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String text = context.getString(R.string.first_launch_reminder_notification_text);
        // No setWhen is called, so the builder's default time applies.
        return Observable.just(new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.flipboard_status_bar)
                .setColor(ContextCompat.getColor(context, R.color.brand_red))
                .setContentTitle(context.getString(R.string.first_launch_reminder_notification_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
