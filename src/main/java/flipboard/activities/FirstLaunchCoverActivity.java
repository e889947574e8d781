/*
 * Runs the first-launch cover screen, which shows a panning image, a two-line tagline and a
 * continue button that starts either a login-for-result or the regular first-launch flow. A
 * lifecycle-bound subscription counts each resume of this activity in the "app_view_count"
 * preference, and onResume reports that count with the enter event. The fields returningFromLogin,
 * launchingLogin and loginSucceeded are passed between onGetStarted, onPause and onResume so that
 * the enter and exit usage events are skipped while the user is away in the login screen. When the
 * intent asks for it, a play store referral URL is opened only if it arrives within two seconds.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import rx.Observable;

import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceAlerts;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.ForegroundTracker;
import flipboard.toolbox.events.ReferralSource;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FeedTextHelper;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.LengthenUrlHandler;
import flipboard.util.Logger2;
import flipboard.util.LoginHelper;
import flipboard.util.OnboardingPrefs;

public class FirstLaunchCoverActivity extends FlipboardActivity2 {

    /**
     * Set in onPause from launchingLogin; while true, onResume and onPause skip their enter and
     * exit usage events.
     */
    private boolean returningFromLogin;
    /**
     * Set by onGetStarted just before the login activity starts, and cleared on every resume.
     */
    private boolean launchingLogin;
    /**
     * Reported as the exit event's success flag; onGetStarted sets it on any tap, and onResume
     * clears it.
     */
    private boolean loginSucceeded;
    private IconButton continueButton;
    private String navFrom;
    private String partnerId;
    private PanningImageView coverImage;

    private long launchTime = 0L;
    private int sessionCount = 0;

    public static void onTapTarget() {
    }

    @Override
    public final String getScreenName() {
        return "firstlaunch_cover";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backGestureEnabled = false;
        // Starts each cover with the login prompt allowed, so onGetStarted's loginFirst check
        // depends only on the account state unless the flag is set again later.
        FlipboardManager.getInstance().skipLoginPrompt = false;
        setContentView(R.layout.first_launch_cover);
        coverImage = ((PanningImageView) findViewById(R.id.first_launch_cover_image));

        continueButton = (IconButton) findViewById(R.id.first_launch_cover_continue);

        final View tapTarget = findViewById(R.id.first_launch_cover_tap_target);
        tapTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirstLaunchCoverActivity.onTapTarget();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetStarted();
            }
        });

        SpannableStringBuilder taglineText = new SpannableStringBuilder();
        // The bold, upper-cased app title forms the first line, and the upper-cased value
        // proposition follows after the newline.
        FeedTextHelper.appendTypefaceSpan(taglineText, getString(R.string.flipboard_app_title).toUpperCase(), FlipboardManager.getInstance().getBoldTypeface());
        taglineText.append("\n");
        taglineText.append(getString(R.string.first_launch_cover_value_prop_title_news_for_every_passion).toUpperCase());
        ((TextView) findViewById(R.id.first_launch_cover_tagline)).setText(taglineText);

        // The global activity-event stream is bound to this activity's lifecycle, and only Resumed
        // events for this exact instance count, so other activities resuming do not raise the
        // count; for example, a stored 0 becomes 1 on the first resume.
        ForegroundTracker.INSTANCE.getSubject().compose(ReferralSource.bindToLifecycle(this)).subscribe(new rx.functions.Action1() {

            @Override
            public void call(Object event) {
                ForegroundTracker.ActivityEvent activityEvent = (ForegroundTracker.ActivityEvent) event;
                if ((activityEvent instanceof ForegroundTracker.ActivityEvent.Resumed) && activityEvent.activity == FirstLaunchCoverActivity.this) {
                    SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
                    int appCount = prefs.getInt("app_view_count", 0) + 1;
                    prefs.edit().putInt("app_view_count", appCount).apply();
                }
            }
        });

        Intent i = getIntent();
        if (i.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onReminderClicked();
            // Removes the flag so that later reads of this same intent do not report the reminder
            // click a second time.
            i.removeExtra("extra_from_reminder_notification");
        }
        navFrom = i.getStringExtra("flipboard_nav_from");
        partnerId = i.getStringExtra("usage_partner_id");
        if (i.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // elapsedRealtime is monotonic, so a wall-clock change cannot make the two-second
            // window below shrink or grow.
            final long startTime = SystemClock.elapsedRealtime();
            Observable responses = TermsOfUse.lengthenUrlResponses
                    .compose(ReferralSource.bindToLifecycle(this))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            responses.subscribe(new BaseSubscriber() {
                @Override public void onError(Throwable e) {

                }

                @Override public void onNext(Object response) {
                    LengthenURLResponse lengthenURLResponse = (LengthenURLResponse) response;
                    // Example: a response after 1500 ms opens the lengthened URL and closes the
                    // cover, while one after 2500 ms is only logged and the cover stays.
                    boolean timedOut = SystemClock.elapsedRealtime() - startTime > 2000L;
                    if (timedOut) {
                        Logger2.main.info("FirstLaunchCoverActivity handle timeout");
                    } else {
                        LengthenUrlHandler.openLengthenedUrl(FirstLaunchCoverActivity.this, lengthenURLResponse.result, "firstlaunch", null);
                        FirstLaunchCoverActivity.this.finish();
                    }
                }
            });
        }
        // With this extra the cover acts as if the button were tapped; it runs after the referral
        // subscription is set up.
        if (getIntent().getBooleanExtra("get_started", false)) {
            onGetStarted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceAlerts.checkForAppUpdate(this);
        // Cancels any reminder that onDestroy scheduled earlier while the first launch was still
        // unfinished.
        FirstLaunchReminderReceiver.cancelReminder(this);
        if (FlipboardManager.getInstance().getPreferences().getBoolean("pref_pending_account_details", false)) {
            continueButton.setText(R.string.finish_account_setup);
        } else {
            continueButton.setText(R.string.first_launch_get_started_button);
        }
        if (coverImage != null) {
            coverImage.startPan();
        }
        // Both flags are reset on every resume, so a login launched before an earlier pause cannot
        // leak into the next one.
        loginSucceeded = false;
        launchingLogin = false;
        // When the cover resumes after the login screen, the enter event and analytics event are
        // not sent again.
        if (!returningFromLogin) {
            SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
            int appViewCount = prefs.getInt("app_view_count", 0);
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.view_count, appViewCount)
                    .submit();
            Bundle b = new Bundle();
            b.putString("source", navFrom);
            b.putInt("quantity", appViewCount);
            FlipboardManager.getInstance().getAnalytics().logEvent("first_launch_cover", b);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (coverImage != null) {
            coverImage.stopPan();
        }
        if (!returningFromLogin) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.success, loginSucceeded ? 1 : 0)
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .submit();
        }
        // Trace: tapping start sets launchingLogin, so this pause logs an exit with success 1 and
        // then sets returningFromLogin to true; the next resume skips enter and clears
        // launchingLogin, and the next pause skips exit and resets returningFromLogin to false.
        returningFromLogin = launchingLogin;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before first launch is completed schedules a reminder, which onResume cancels if
        // the cover comes back.
        if (FlipboardManager.getInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    public final void onGetStarted() {
        loginSucceeded = true;
        boolean pendingAccount = false;
        // A user with no Flipboard account always counts as pending; otherwise the saved
        // pending-account-details flag decides.
        if (!FlipboardManager.getInstance().getUser().hasNoFlipboardAccount()) {
            SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
            pendingAccount = prefs.getBoolean("pref_pending_account_details", false);
        } else {
            pendingAccount = true;
        }
        boolean loginFirst = !FlipboardManager.getInstance().skipLoginPrompt && pendingAccount;
        if (loginFirst) {
            launchingLogin = true;
            // Request code 1338 identifies this login; the callback receives the result code and
            // the returned intent.
            AccountLoginActivity.startForLoginResult(FirstLaunchCoverActivity.this, false, true, "firstlaunch", 1338, false, new kotlin.jvm.functions.Function2() {
                @Override
                public Object invoke(Object r, Object data) {
                    Intent intent = (Intent) data;
                    // Success needs both RESULT_OK and an account that now exists; any other
                    // outcome clears returningFromLogin so the cover's enter and exit events are
                    // logged again.
                    if (((Integer) r).intValue() == RESULT_OK && !FlipboardManager.getInstance().getUser().hasNoFlipboardAccount()) {
                        boolean loggedIntoExisting = intent != null && intent.getBooleanExtra("logged_into_existing_account", false);
                        // Only a newly created account gets onboarding state 2 and the first-run
                        // sections; signing into an existing account keeps what it already has.
                        if (!loggedIntoExisting) {
                            OnboardingPrefs.putOnboardingState("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
                            FirstLaunchHelper.addFirstRunSections();
                        }
                        FlipboardManager.getInstance().onFirstLaunchCompleted();
                        FlipboardManager.getInstance().skipLoginPrompt = false;
                        FlipboardManager.getInstance().getPreferences().edit()
                                .remove("key_playstore_flipit_redirect")
                                .apply();
                        Intent launchIntent = LaunchActivity.createIntent(FirstLaunchCoverActivity.this, "firstlaunch");
                        // NEW_TASK together with CLEAR_TASK removes the cover and everything
                        // beneath it, so back cannot return to first launch.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchIntent);
                    } else {
                        returningFromLogin = false;
                    }
                    return null;
                }
            });
        } else {
            LoginHelper.startFirstLaunchFlow(this);
        }
    }
}
