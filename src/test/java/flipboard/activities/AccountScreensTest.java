/*
 * Robolectric tests that drive the app's account screens through clicks, typed text and links,
 * then check the user held by the FlipboardManager singleton. Shared state links the tests: that
 * singleton, the latest AlertDialog recorded by ShadowAlertDialog, and the application shadow's
 * queue of started activities. startNext and follow drain that queue before acting, so the next
 * intent they pop belongs to the action under test; they then build and show that activity.
 * findText locates buttons and messages by their exact label, and latestDialog hides a dialog that
 * is no longer showing. awaitTrue polls conditions that settle only after asynchronous work.
 */
package flipboard.activities;

import static flipboard.app.Screens.awaitTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import flipboard.app.R;
import flipboard.app.Screens;
import flipboard.app.SignIn;
import flipboard.base.JsonParser;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ServiceAlerts;
import flipboard.service.UserSessionManager;
import flipboard.service.login.GoogleSignInHelper;
import flipboard.util.FlipboardIntents;

/** The account jobs: sign in, other providers, sign out, the profile and web sign-in, on the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void signingInWithAWrongPasswordSaysSoAndKeepsTheUser() throws Exception {
        // A user must exist before the failed sign-in, and its userId is saved so the test can
        // show that the failure leaves it unchanged.
        Activity host = signUp("k3@example.com");
        String before = FlipboardManager.getInstance().getUser().userId;
        // startNext first drains intents from the sign-up, so the intent it pops is the login
        // screen's own.
        AccountLoginActivity screen = (AccountLoginActivity) startNext(() -> AccountLoginActivity.start(host, "settings"));
        screen.findViewById(R.id.account_login_email_button).performClick();
        TextView email = screen.findViewById(R.id.account_login_username_or_email);
        TextView password = screen.findViewById(R.id.account_login_password);
        email.setText("alice@example.com");
        screen.findViewById(R.id.account_login_email_next_button).performClick();
        // The server knows the email: the screen asks for the account's password.
        awaitTrue(() -> password.getVisibility() == View.VISIBLE);
        password.setText("not-alices-password");
        screen.findViewById(R.id.account_login_email_next_button).performClick();
        // latestDialog returns null until a dialog is showing, so this waits for the error rather
        // than reading a stale one.
        awaitTrue(() -> latestDialog() != null);
        assertEquals(screen.getString(R.string.generic_unauthorized_err_msg), shadowOf(latestDialog()).getMessage().toString());
        // An unchanged userId together with a screen that is not finishing shows that a wrong
        // password neither replaces the user nor closes the screen.
        assertEquals(before, FlipboardManager.getInstance().getUser().userId);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void signingUpKeepsTheNameAndUsernameGivenAndAUsernameTakenIsNotAccepted() throws Exception {
        // No signUp here, because the email typed below must be new to the server so that the
        // screen goes on to the name and username steps.
        Activity host = Screens.launch();
        AccountLoginActivity screen = (AccountLoginActivity) startNext(() -> AccountLoginActivity.start(host, "settings"));
        screen.findViewById(R.id.account_login_email_button).performClick();
        TextView password = screen.findViewById(R.id.account_login_password);
        ((TextView) screen.findViewById(R.id.account_login_username_or_email)).setText("k4@example.com");
        screen.findViewById(R.id.account_login_email_next_button).performClick();
        awaitTrue(() -> password.getVisibility() == View.VISIBLE);
        password.setText("k4-secret");
        screen.findViewById(R.id.account_login_email_next_button).performClick();
        TextView fullName = screen.findViewById(R.id.account_login_full_name);
        // The full-name field is shown only after the password step is accepted, so the test waits
        // for it before typing.
        awaitTrue(fullName::isShown);
        fullName.setText("Kay Four");
        TextView username = screen.findViewById(R.id.account_login_username);
        View next = screen.findViewById(R.id.account_login_details_next_button);
        username.setText("bob");
        // The button goes disabled only after the answer arrives, so it is awaited rather than
        // asserted at once.
        awaitTrue(() -> !next.isEnabled()); // the server answers that bob is taken
        username.setText("kay_four");
        awaitTrue(next::isEnabled);
        next.performClick();
        // A result intent on the login screen shows that sign-up finished, so the account can now
        // be read back.
        awaitTrue(() -> shadowOf(screen).getResultIntent() != null);
        Account account = FlipboardManager.getInstance().getUser().getAccountForService("flipboard");
        assertEquals("Kay Four", account.getName());
        assertEquals("kay_four", account.userInfo.getScreenname());
    }

    @Test
    public void signingInWithFacebookOrGoogleSaysTheProviderIsUnavailable() throws Exception {
        Activity host = Screens.launch();
        AccountLoginActivity screen = (AccountLoginActivity) startNext(() -> AccountLoginActivity.start(host, "settings"));
        screen.findViewById(R.id.account_login_facebook_button).performClick();
        awaitTrue(() -> latestDialog() != null);
        assertEquals("Facebook sign-in is not available", shadowOf(latestDialog()).getMessage().toString());
        // The Google button shows only with Play services; their helper reports to the same screen.
        ShadowAlertDialog.reset();
        // The reset above drops the Facebook dialog, so this await can only be satisfied by the
        // dialog the Google helper raises.
        new GoogleSignInHelper(screen, GoogleSignInHelper.Mode.SignInOnly, 131, screen).startSignIn(screen);
        awaitTrue(() -> latestDialog() != null);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Google sign-in"));
    }

    @Test
    public void aSessionEndingWhileNoScreenIsShownIsAskedAboutOnceOneIs() throws Exception {
        FlipboardManager manager = FlipboardManager.getInstance();
        // The flipboard service config must be loaded before a relogin can be asked about.
        awaitTrue(() -> manager.hasConfigService("flipboard"));
        manager.setReloggingIn(false);
        // setup, pause and stop leave AboutActivity created but not shown, so the first relogin
        // call has no screen to show its question on.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup().pause().stop();
        ServiceAlerts.reloginService("flipboard"); // no screen is shown to ask on
        // Clearing the recorded dialog makes the await below depend on the second call, made once
        // the screen is resumed.
        ShadowAlertDialog.reset();
        about.start().resume();
        ServiceAlerts.reloginService("flipboard");
        awaitTrue(() -> latestDialog() != null);
        // The negative button declines to sign in again; the flag must then read false.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(manager.isReloggingIn());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void connectingAContentServiceOpensItsSignInPageAndKeepsTheAccountItReturns() throws Exception {
        signUp("k6@example.com");
        ConfigService twitter = new ConfigService();
        twitter.id = "twitter";
        twitter.displayName = "Twitter";
        awaitTrue(() -> FlipboardManager.getInstance().hasConfigService("flipboard")); // the server's services.json
        // The registry's own map is changed in place, so the finally block must remove the entry
        // or later tests in the same JVM would still see twitter.
        Map<String, ConfigService> services = (Map<String, ConfigService>) ConfigServiceRegistry.getServicesById();
        services.put("twitter", twitter); // as a services.json that offers the service would list it
        try {
            // A section of a service the user has no account for opens the service's sign-in.
            Activity screen = Robolectric.buildActivity(ServiceLoginActivity.class,
                    FlipboardIntents.createSectionIntent(app(), "twitter", "test")).setup().get();
            WebView page = screen.findViewById(R.id.web_view);
            String url = shadowOf(page).getLastLoadedUrl();
            // The URL is passed as the failure message so a mismatch shows what was loaded.
            assertTrue(url, url.contains("/v1/users/services/") && url.contains("loginService=twitter"));
            // The service's pages end by handing the app the user's accounts.
            UserSessionManager user = FlipboardManager.getInstance().getUser();
            // The reply lists the existing flipboard account unchanged plus a twitter account with
            // userid 42 and screenname kay; the assertion below checks the kay screenname.
            String reply = "{\"success\":true,\"userid\":" + user.userId + ",\"myServices\":["
                    + JsonParser.toJson(user.getAccountForService("flipboard").userInfo)
                    + ",{\"service\":\"twitter\",\"userid\":\"42\",\"screenname\":\"kay\"}]}";
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "flipboard://yoyo?json=" + URLEncoder.encode(reply, "UTF-8"));
            awaitTrue(screen::isFinishing);
            assertEquals("kay", FlipboardManager.getInstance().getUser().getAccountForService("twitter").userInfo.getScreenname());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        } finally {
            services.remove("twitter");
        }
    }

    @Test
    public void signingOutFromSettingsAsksOnceThenLeavesAnAnonymousUserAndStartsTheFirstLaunchOver() throws Exception {
        signUp("k7@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).setup().get();
        SettingsFragment prefs = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("0");
        // Draining the queue here means the check at the end sees only activities started by the
        // sign-out.
        startNext(null);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("pref_sign_out"));
        // The positive button confirms the single sign-out question.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the tasks the sign-out posted, so the user is replaced
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        FlipboardManager manager = FlipboardManager.getInstance();
        assertTrue(manager.getUser().hasNoFlipboardAccount());
        // After sign-out the user is the anonymous one, whose userId is "0".
        assertEquals("0", manager.getUser().userId);
        assertTrue(manager.isFirstLaunch());
        assertNull(shadowOf(app()).getNextStartedActivity()); // no second confirmation
    }

    @Test
    public void editingTheProfileSavesTheNameAndMakingItPrivateAsksFirst() throws Exception {
        signUp("k8@example.com");
        Activity screen = Robolectric.buildActivity(UpdateAccountActivity.class,
                new Intent(app(), UpdateAccountActivity.class)).setup().get();
        ((TextView) screen.findViewById(R.id.update_account_name_edittext)).setText("  Kay Eight ");
        screen.findViewById(R.id.update_button).performClick();
        awaitTrue(screen::isFinishing);
        assertEquals("Kay Eight", FlipboardManager.getInstance().getUser().getAccountForService("flipboard").getName());

        // A fresh instance is built so the private toggle is tried on a screen that has not just
        // saved.
        Activity again = Robolectric.buildActivity(UpdateAccountActivity.class,
                new Intent(app(), UpdateAccountActivity.class)).setup().get();
        again.findViewById(R.id.update_account_toggle_private_container).performClick();
        assertFalse(FlipboardManager.getInstance().getUser().privateProfile); // not before the user confirms
        // Only this confirmation starts the change, which completes asynchronously, hence the
        // await.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> FlipboardManager.getInstance().getUser().privateProfile);
    }

    @Test
    public void aTakenUsernameIsRefusedWithTheServersMessageAndTheScreenStays() throws Exception {
        signUp("k8b@example.com");
        Activity screen = Robolectric.buildActivity(UpdateAccountActivity.class,
                new Intent(app(), UpdateAccountActivity.class)).setup().get();
        ((TextView) screen.findViewById(R.id.update_account_edit_username)).setText("alice");
        screen.findViewById(R.id.update_button).performClick();
        // A toast's text sits inside its view, so findText searches that view tree for the
        // server's exact message.
        awaitTrue(() -> ShadowToast.getLatestToast() != null && findText(ShadowToast.getLatestToast().getView(), "That username is taken") != null);
        assertFalse(screen.isFinishing());
        // The screenname stays "k8b", the one the sign-up gave, because the refused change is not
        // stored.
        assertEquals("k8b", FlipboardManager.getInstance().getUser().getAccountForService("flipboard").userInfo.getScreenname());
    }

    @Test
    public void anAuthorizeLinkSignsTheWebPageInOnceTheUserConfirms() throws Exception {
        Activity host = signUp("k9@example.com");
        Activity screen = startNext(() -> FlipboardIntents.openWebLogin(host, Uri.parse("flipboard://authorize?token=web-k9"), "app_link"));
        // The authorize button has no id used here, so it is found by its label; a missing label
        // would make the click throw.
        Button authorize = (Button) findText(screen.getWindow().getDecorView(), screen.getString(R.string.authorize_web_login));
        authorize.performClick();
        awaitTrue(screen::isFinishing);
    }

    @Test
    public void anAuthorizeLinkWithABlankTokenAsksForTheLinkInstead() throws Exception {
        Activity host = signUp("k9c@example.com");
        // %20 decodes to a single space, a blank token, which should lead to the no-code message
        // instead of the authorize button.
        Activity screen = startNext(() -> FlipboardIntents.openWebLogin(host, Uri.parse("flipboard://authorize?token=%20"), "app_link"));
        assertTrue(findText(screen.getWindow().getDecorView(), screen.getString(R.string.web_login_no_code_message)) != null);
        assertNull(findText(screen.getWindow().getDecorView(), screen.getString(R.string.authorize_web_login)));
    }

    @Test
    public void theVerifyEmailLinkOpensTheProfileWhereTheEmailIsChanged() throws Exception {
        signUp("k11@example.com");
        FlipboardManager.getInstance().onFirstLaunchLogin();
        // The intent names FlipboardUrlHandler explicitly; follow then builds each screen the
        // handler hands on to and returns the profile at the end.
        Activity profile = follow(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showverifyemail")).setClass(app(), FlipboardUrlHandler.class));
        TextView email = profile.findViewById(R.id.confirm_email_user_email);
        assertEquals("k11@example.com", email.getText().toString());
        // The field's bottom edge must fit within its parent's height, which holds only when it is
        // laid out inside that parent.
        assertTrue(email.getBottom() <= ((View) email.getParent()).getHeight()); // the field is on the header, not below it
        email.setText("k11.new@example.com");
        profile.findViewById(R.id.confirm_email_confirm_button).performClick();
        awaitTrue(() -> latestDialog() != null);
        assertEquals("We sent a confirmation email to k11.new@example.com.", shadowOf(latestDialog()).getMessage().toString());
        awaitTrue(() -> "k11.new@example.com".equals(FlipboardManager.getInstance().getUser().getAccountForService("flipboard").userInfo.getEmail()));
        // The field stays visible because the new address is saved but not yet confirmed.
        assertTrue(email.isShown()); // not confirmed yet
    }

    @Test
    public void withoutAnAccountTheWebSignInFailsAndCanBeTriedAgain() throws Exception {
        FlipboardManager.getInstance().clearUserData(); // signed out
        Activity host = Screens.launch();
        Activity screen = startNext(() -> FlipboardIntents.openWebLogin(host, Uri.parse("flipboard://authorize?token=web-k9b"), "app_link"));
        Button authorize = (Button) findText(screen.getWindow().getDecorView(), screen.getString(R.string.authorize_web_login));
        authorize.performClick();
        // The button becomes enabled again only after the request fails, so the assertions after
        // this await see the failure state.
        awaitTrue(authorize::isEnabled);
        assertFalse(screen.isFinishing());
        assertTrue(findText(ShadowToast.getLatestToast().getView(), screen.getString(R.string.please_try_again_later)) != null);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * getLatestAlertDialog can return a dialog already dismissed; returning null then lets
     * awaitTrue keep polling.
     */
    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Starts (and shows) the activity, then each screen it hands on to; returns the last one. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent) throws Exception {
        // Draining first keeps activities started by earlier screens out of the chain.
        startNext(null);
        // The intent must name a component: getComponent is null for an implicit intent, and the
        // call would then throw.
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        Intent next;
        // getNextStartedActivity pops one intent each time, so the loop ends once a built screen
        // starts nothing more; only the last screen is returned.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        return screen;
    }

    /** Runs the app's action, then starts (and shows) the screen it asked for (null: only forgets what was started). */
    @SuppressWarnings("unchecked")
    private static Activity startNext(Runnable action) throws Exception {
        // Resetting here means a later latestDialog call sees only dialogs raised after this
        // point.
        ShadowAlertDialog.reset();
        // The empty body is intended, because each call removes one intent; the loop ends when the
        // queue is empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // what earlier screens started is not this action's
        }
        if (action == null) {
            return null;
        }
        action.run();
        // The action must start an activity: if it starts none, next is null and the following
        // line throws.
        Intent next = shadowOf(app()).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the given string; partial matches are not found, and null means no match.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Brings the app to the foreground (the app pauses its network in the background), then signs
     * up (or, when the JVM already did, in again) as the sign-up screen does; returns the screen shown.
     */
    static Activity signUp(String email) throws Exception {
        // Delegates to SignIn.newAccount and returns the screen it leaves shown, which callers use
        // as the host for starting later screens.
        return SignIn.newAccount(email);
    }
}
