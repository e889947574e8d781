/*
 * Finishes a successful send on the UI thread. It updates the compose-account preference, submits
 * one usage event and dismisses the sending dialog. It then shows a success message and finishes
 * the activity.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.perf.AdUtil;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

final class SendSucceeded implements Runnable {
    final SendCallback callback;

    SendSucceeded(SendCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Writes the preference that onCreate reads when no account is passed in.
        FlipboardManager.getInstance().getPreferences().edit().putString("pref_compose_account_id", callback.fragment.account.getService()).apply();
        FeedItem item = null;
        if (callback.fragment.section != null) {
            // The reference is looked up as an item id in the given section.
            item = callback.fragment.section.findItemById(callback.fragment.reference);
        }
        // A found item gives an item share event. Otherwise a reference of type "section" with a
        // known section gives a section share event with the link. In every other case, including
        // no section, a social compose event is submitted.
        if (item != null) {
            UsageEvent event = AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, callback.fragment.section, item, callback.fragment.serviceName);
            event.set(UsageEvent.CommonEventData.nav_from, callback.fragment.navFrom);
            event.submit();
        } else if ("section".equals(callback.fragment.referenceType) && callback.fragment.section != null) {
            UsageEvent event = AdUtil.createUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, callback.fragment.section, callback.fragment.link, callback.fragment.serviceName);
            event.set(UsageEvent.CommonEventData.nav_from, callback.fragment.navFrom);
            event.submit();
        } else {
            UsageEvent event = AdUtil.createUsageEvent(UsageEvent.EventCategory.social, UsageEvent.EventAction.compose, callback.fragment.section, callback.fragment.link, callback.fragment.serviceName);
            event.set(UsageEvent.CommonEventData.nav_from, callback.fragment.navFrom);
            event.submit();
        }
        FlipboardActivity2 activity = callback.fragment.getFlipboardActivity();
        if (activity != null) {
            // The dialog is dismissed only while the activity is resumed. The success message and
            // finish() happen either way.
            if (activity.resumed) {
                DialogFragment dialog = (DialogFragment) callback.fragment.fragmentManager.findFragmentByTag("uploading");
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            activity.getMessageBar().show(activity.getString(R.string.fl_account_progress_stop_success));
            activity.finish();
        }
    }
}
