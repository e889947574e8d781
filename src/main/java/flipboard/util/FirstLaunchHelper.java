/*
 * Static helpers for the first-run flow, all working through the FlipboardManager singleton and
 * its current user. Section following uses the list from SectionsFollowExperiment unless the
 * caller passes one. The compatibility check is posted on the manager and runs later, against the
 * config as it is at that time.
 */
package flipboard.util;

import flipboard.activities.FlipboardActivity2;
import flipboard.firstrun.SectionsFollowExperiment;
import flipboard.model.ConfigSetting;
import flipboard.model.FirstRunSection;
import flipboard.service.ConfigLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.toolbox.usage.UsageEvent;

import java.util.List;

/**
 * The steps of a first launch: the starter sections a new user follows, the prompts shown on the
 * cover, the warning for an app version the service no longer supports, and first-launch usage
 * events.
 */
public final class FirstLaunchHelper {

    private FirstLaunchHelper() {
    }

    /** Follows each starter section the user does not follow yet, under its own title. */
    public static void addFirstRunSections() {
        // The list chosen by the experiment is used as is; an empty list follows nothing.
        addFirstRunSections(SectionsFollowExperiment.INSTANCE.getSectionsToFollow());
    }

    /** Follows each of the given first-launch sections the user does not follow yet, under its own title. */
    public static void addFirstRunSections(List<FirstRunSection> sections) {
        for (FirstRunSection firstRunSection : sections) {
            // one already opened (known but not followed) is followed too; a followed one stays as it is
            Section known = FlipboardManager.getInstance().getUser().findSection(firstRunSection.remoteid);
            // A new Section is built from the first-run data and its title only when the user
            // knows no section with that remote id.
            FlipboardManager.getInstance().getUser().followSection(known != null ? known : new Section(firstRunSection, firstRunSection.title), true, false, "firstlaunch", null, null);
        }
    }

    /**
     * After the delay, if the screen is still in front and this app version is below the minimum
     * the service supports (AppMinimumVersion), asks the user to update. Unlike the regular update
     * prompt it is not limited in number.
     */
    public static void scheduleCompatWarning(final FlipboardActivity2 activity, long delayMillis) {
        FlipboardManager.getInstance().postDelayed(delayMillis, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = ConfigLoader.INSTANCE.getConfig();
                // This is checked when the delay ends, not when the task is scheduled: a screen
                // that is no longer resumed, or a config without a minimum version, shows nothing.
                if (!activity.resumed || config == null || config.AppMinimumVersion == null) {
                    return;
                }
                FlipboardManager manager = FlipboardManager.getInstance();
                // The comparison is strictly greater, so an app exactly at the minimum version
                // gets no prompt.
                if (manager.parseVersionCode(config.AppMinimumVersion) > manager.parseVersionCode(manager.getVersionName())) {
                    ServiceAlerts.INSTANCE.showUpdateAlert(activity);
                }
            }
        });
    }

    /** A first-launch usage event for the given action, to be completed and submitted. */
    public static UsageEvent logExitEvent(UsageEvent.EventAction action) {
        // The event is only created, with the firstlaunch category; nothing is submitted here.
        return UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch);
    }
}
