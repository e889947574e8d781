/*
 * Stateless helpers that build and submit sign-in usage events through UsageEvent. First-launch
 * flags map to categories, and login flags map to new-user or existing-user methods; a
 * connectivity check sits alongside. signInMethodData reads LoginState, so it reflects whatever
 * sign-in last wrote there.
 */
package flipboard.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import flipboard.toolbox.usage.UsageEvent;

/**
 * Usage events of the sign-in screens, and the connectivity check done before signing in. Events
 * of a first launch are reported under the first-launch category, others under general; the
 * "method" tells a sign-in (existing user) from a sign-up (new user).
 */
public final class SignInUtil {

    private SignInUtil() {
    }

    private static UsageEvent.EventCategory category(boolean isFirstLaunch) {
        return isFirstLaunch ? UsageEvent.EventCategory.firstlaunch : UsageEvent.EventCategory.general;
    }

    /**
     * existing_user when true, new_user when false; callers pass isLogin or existingUser depending
     * on what they know.
     */
    private static UsageEvent.MethodEventData method(boolean existingUser) {
        return existingUser ? UsageEvent.MethodEventData.existing_user : UsageEvent.MethodEventData.new_user;
    }

    public static void trackScreenEnter(boolean isFirstLaunch, boolean isLogin, String screenName, String navFrom) {
        // On entry the method field reflects only the screen's intent, isLogin, since no sign-in
        // has happened yet.
        UsageEvent.create(UsageEvent.EventAction.enter, category(isFirstLaunch))
                .set(UsageEvent.CommonEventData.type, screenName)
                .set(UsageEvent.CommonEventData.method, method(isLogin))
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /**
     * Leaving a sign-in screen: signInMethod is the method used (null when none was), existingUser
     * whether it signed in to an existing account, credential the credential used (its source is
     * reported when it came from saved credentials) and success 1 when the screen was completed,
     * 0 when it was left unfinished.
     */
    public static void trackScreenExit(boolean isFirstLaunch, boolean isLogin, String screenName, String navFrom,
                                       AccountHelper.SignInMethod signInMethod, boolean existingUser,
                                       AccountHelper.UserCredential credential, int success) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, category(isFirstLaunch))
                .set(UsageEvent.CommonEventData.type, screenName)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success);
        // When a method was used, the event names it and reports what actually happened
        // (existingUser); otherwise it falls back to the screen's intent.
        if (signInMethod != null) {
            event.set(UsageEvent.CommonEventData.target_id, signInMethod.name());
            event.set(UsageEvent.CommonEventData.method, method(existingUser));
        } else {
            event.set(UsageEvent.CommonEventData.method, method(isLogin));
        }
        // Only credentials from saved storage add a source; all others leave the field unset.
        if (credential != null && credential.getFromSavedCredential()) {
            event.set(UsageEvent.CommonEventData.source, "saved_credential");
        }
        event.submit();
    }

    public static void trackSignInStart(boolean isFirstLaunch, String navFrom, AccountHelper.SignInMethod signInMethod) {
        // signInMethod must be non-null, since name() on null throws NullPointerException.
        UsageEvent.create(UsageEvent.EventAction.login, category(isFirstLaunch))
                .set(UsageEvent.CommonEventData.target_id, signInMethod.name())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();
    }

    /** The end of onboarding for a newly created account. */
    public static void trackOnboardingComplete() {
        // All values are fixed (first-launch category, new_user and success 1), and nothing is
        // passed in.
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, "onboarding")
                .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit();
    }

    /** Whether the last sign-in was to an existing account; unknown before any sign-in. */
    public static UsageEvent.MethodEventData signInMethodData() {
        // With no method recorded the result is unknown, even if isExistingUser was set.
        if (LoginState.signInMethod == null) {
            return UsageEvent.MethodEventData.unknown;
        }
        return method(LoginState.isExistingUser);
    }

    public static boolean isOffline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network.
        NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        // Offline means no active network, or one that is not connected, such as while it is still
        // connecting.
        return info == null || !info.isConnected();
    }
}
