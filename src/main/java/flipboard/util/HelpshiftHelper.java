/*
 * All four entry points end in the help page or in nothing. The chat forwards to showHelpCenter,
 * which reads AccountHelpURLString from the current config and opens it in the web view, while
 * token registration only logs.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import flipboard.app.R;
import flipboard.model.ConfigSetting;
import flipboard.service.ConfigAccessor;

/**
 * The in-app support entry points. This build has no support SDK: the help center and the
 * support chat both open the help pages given by the config (AccountHelpURLString) in the app's
 * web view, device tokens are not sent anywhere, and pushes sent by the support service
 * (origin "helpshift") are claimed and dropped, since their conversation cannot be shown.
 */
public final class HelpshiftHelper {

    private HelpshiftHelper() {
    }

    public static void showHelpCenter(Activity activity) {
        ConfigSetting config = ConfigAccessor.INSTANCE.getConfig();
        String url = config != null ? config.AccountHelpURLString : null;
        // A missing config or an empty URL logs a warning and returns without any feedback to the
        // user.
        if (TextUtils.isEmpty(url)) {
            Logger2.main.warn("no help page in the config");
            return;
        }
        // The page gets the help button's string as its title and "help" as its nav source.
        FlipboardIntents.openWebPage(activity, activity.getString(R.string.help_button), url, "help");
    }

    /** Support chat is not available without the SDK: the help center opens instead. */
    public static void openHelpshiftChat(Activity activity, String navFrom) {
        Logger2.main.debug("support chat asked from %s, opening the help center", navFrom);
        showHelpCenter(activity);
    }

    public static void registerDeviceToken(Context context, String token) {
        Logger2.main.debug("no support SDK: push token not registered for support");
    }

    /** True for a push of the support service, which is then not shown as an app notification. */
    public static boolean handlePushNotification(Context context, Map<String, String> data) {
        // A null map or any other origin returns false, so the caller handles the push itself.
        return data != null && "helpshift".equals(data.get("origin"));
    }
}
