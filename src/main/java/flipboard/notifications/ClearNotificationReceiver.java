/*
 * Handles the broadcast that ExpiringNotification's alarm sends, and any other broadcast carrying
 * a clear id. It reads the id and passes it to NotificationDisplay.cancelNotification.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification ids that are done with: a notification the user dismissed, or one
 * whose time is up. It removes the notification and forgets the messages grouped under its id, so
 * the next push message for that id starts a new group.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the fallback when the extra is missing, and such a broadcast does nothing.
        int id = intent.getIntExtra("extra_clear_id", -1);
        if (id != -1) {
            NotificationDisplay.cancelNotification(context, id);
        }
    }
}
