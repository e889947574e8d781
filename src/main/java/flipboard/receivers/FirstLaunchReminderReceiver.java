/*
 * Schedules, shows and cancels a reminder notification for people who have not yet signed in.
 * scheduleReminder sets an elapsed-realtime alarm whose intent carries the "action_alarm_reminder"
 * extra. Each time the alarm fires, onReceive shows the notification and raises a preference
 * counter. Once the counter reaches the configured maximum, the user has a uid or the app is in
 * the foreground, it cancels the alarm instead. Every PendingIntent here uses request code 270101,
 * so scheduling and both cancel paths address the same alarm. The receiver work and the scheduling
 * both run on a background thread while holding a partial wake lock.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.BaseNotification;
import flipboard.notifications.ReminderNotifier;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ForegroundTracker;
import flipboard.toolbox.usage.UsageEvent;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work is handed to a background thread, so the wake lock is what keeps the CPU
        // running after onReceive returns.
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                String alarmAction = intent.getStringExtra("extra_alarm_action");
                // Broadcasts without the extra are ignored entirely.
                if (alarmAction != null) {
                    ConfigSetting config = flipboard.service.ConfigLoader.INSTANCE.getConfig();
                    boolean isInForeground = ForegroundTracker.isInForeground();
                    boolean hasUid = FlipboardManager.getInstance().getUser().hasUid();
                    if (alarmAction.equals("action_alarm_reminder")) {
                        int timesFirstLaunchReminderShown = FlipboardManager.getInstance().getPreferences().getInt("pref_times_first_launch_reminder_shown", 0);
                        // All three conditions must hold. For example, with
                        // FirstRunNotificationMaxTimes 3, counter values 0, 1 and 2 show a
                        // reminder, and at 3 the else branch cancels the alarm.
                        if (timesFirstLaunchReminderShown < config.FirstRunNotificationMaxTimes && !hasUid && !isInForeground) {
                            UsageEvent notificationTrigger = UsageEvent.create(UsageEvent.EventAction.trigger_notification, UsageEvent.EventCategory.firstlaunch);
                            notificationTrigger.set(UsageEvent.CommonEventData.type, "reminder");
                            notificationTrigger.submit();
                            new ReminderNotifier().show(context);
                            // The counter is raised only after the notification is shown, and
                            // apply() writes it asynchronously.
                            FlipboardManager.getInstance().getPreferences().edit().putInt("pref_times_first_launch_reminder_shown", timesFirstLaunchReminderShown + 1).apply();
                        } else {
                            // The PendingIntent is rebuilt from the delivered intent with the same
                            // request code, so the cancel matches the repeating alarm. This branch
                            // also fires when the app is merely in the foreground, which ends all
                            // later reminders.
                            PendingIntent sender = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(sender);
                        }
                    }
                }
            }
        });
    }
    /**
     * Extras are not part of PendingIntent matching, so this bare intent with code 270101 still
     * matches the alarm set by scheduleReminder. The reminder already posted is also cleared
     * through BaseNotification.cancel.
     */
    public static void cancelReminder(Context context) {
        Intent intent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        BaseNotification.cancel(context, 4);
    }
    /**
     * The config delays are in seconds and are multiplied by 1000 to get milliseconds. For
     * example, an initial delay of 3600 puts the first alarm 3,600,000 ms after the current
     * elapsedRealtime. A repeat delay of 0 or less sets a one-shot alarm instead. Because
     * ELAPSED_REALTIME is used, the alarm does not wake a sleeping device. Calling this again
     * replaces the earlier alarm, since the PendingIntent matches.
     */
    public static void scheduleReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                // set up recurring alarm every interval
                ConfigSetting config = flipboard.service.ConfigLoader.INSTANCE.getConfig();
                long firstRunDelay = config.FirstRunNotificationInitialDelay * 1000L;
                long repeatRunDelay = config.FirstRunNotificationRepeatDelay * 1000L;
                Intent intent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
                intent.putExtra("extra_alarm_action", "action_alarm_reminder");
                PendingIntent sender = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, 270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // Get the AlarmManager service
                AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
                if (repeatRunDelay > 0) {
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + firstRunDelay, repeatRunDelay, sender);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + firstRunDelay, sender);
                }
                UsageEvent notificationScheduled = UsageEvent.create(UsageEvent.EventAction.schedule_notification, UsageEvent.EventCategory.firstlaunch);
                notificationScheduled.set(UsageEvent.CommonEventData.type, "reminder");
                notificationScheduled.submit();
            }
        });
    }
    /**
     * Records the usage method on the calling thread, then submits the click event on a background
     * thread.
     */
    public static void onReminderClicked() {
        FlipboardManager.getInstance().setUsageMethod("reminder_notification");
        FlipboardManager.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                UsageEvent notificationClick = UsageEvent.create(UsageEvent.EventAction.click_notification, UsageEvent.EventCategory.firstlaunch);
                notificationClick.set(UsageEvent.CommonEventData.type, "reminder");
                notificationClick.submit();
            }
        });
    }
    /**
     * The lock is taken before the hand-off and released in finally, so it is freed even if the
     * runnable throws. It has no timeout, so it is held until the runnable ends.
     */
    private static void runWithWakeLock(Context context, final Runnable runnable) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        wakeLock.acquire();
        FlipboardManager.getInstance().runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    wakeLock.release();
                }

            }
        });
    }
}
