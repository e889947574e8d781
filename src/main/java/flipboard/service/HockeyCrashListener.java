/*
 * Supplies the HockeyApp crash manager with a user id and a multi-line report of app, device and
 * user state, and turns on automatic upload. Each upload outcome is only logged as a warning.
 * getDescription reads everything from the FlipboardManager singleton, so that manager and its
 * current user must be set up when a crash is reported.
 */
package flipboard.service;

import flipboard.model.CrashInfo;
import flipboard.toolbox.StringFormatter;
import flipboard.util.Logger2;

import net.hockeyapp.android.CrashManagerListener;

public class HockeyCrashListener extends CrashManagerListener {

    @Override
    public final String getUserID() {
        return CrashInfo.getUserIdForCrash();
    }

    @Override
    public final String getDescription() {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // The platform line separator joins the labelled fields, while the user summary and the
        // extra details are separated by literal newlines.
        String s = System.getProperty("line.separator");
        return StringFormatter.format("flap ver: %s%sbuild ver: %s%ssystem: %s%sscreen: %s%sinfo: %s%suser: %s\n\n%s",
                FlipboardManager.getInstance().getFlapClient2().getVersion(), s,
                FlipboardManager.getInstance().getVersionName(), s,
                flipboardManager.getDeviceDetails(), s,
                flipboardManager.getDisplayDetails(), s,
                FlipboardManager.getInstance().getUser().getUserState().toString(), s,
                describeUser(FlipboardManager.getInstance().getUser()),
                getExtraDetails());
    }

    private static String describeUser(UserSessionManager user) {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", user.userId,
                user.sections.size(), user.accounts.size(), user.accounts);
    }

    /**
     * Hook appended last to the description; it returns an empty string here, so the report ends
     * after the user block unless a subclass overrides it.
     */
    public String getExtraDetails() {
        return "";
    }

    @Override
    public final boolean shouldAutoUploadCrashes() {
        Logger2.main.warn("hockeyapp, crashes found");
        return true;
    }

    @Override
    public final void onCrashesSent() {
        Logger2.main.warn("hockeyapp, crashes sent");
    }

    @Override
    public final void onCrashesNotSent() {
        Logger2.main.warn("hockeyapp, crashes not sent");
    }
}
