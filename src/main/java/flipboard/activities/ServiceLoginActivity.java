/*
 * Runs sign-in to an external content service for the current user, picking one of four routes in
 * onCreate from the "service" extra and that service's config. The routes are a Facebook fragment
 * when the Facebook app is installed, a Google provider helper, a native username and password
 * form, or a WebView pointed at the login API. The Google, native and web routes all end in
 * handleLoginSuccess, which records the login, sets RESULT_OK, refreshes the user's sections for
 * that service and hands the UserInfo to service.loginUser; its callback then opens the returned
 * section or just finishes. The fields set in onCreate (serviceName, serviceConfig and the views
 * of the chosen route) are read by the later handlers, and the view fields stay null on routes
 * that never create them. Most callbacks act only while resumed, so a result that arrives in the
 * background is dropped and the activity stays open.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import flipboard.base.JsonParser;
import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.Toaster;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.app.R;
import flipboard.service.ActivityDialogs;
import flipboard.service.AuthenticatingRunnable;
import flipboard.service.ConfigAccessor;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.service.ServiceAlerts;
import flipboard.service.UserSessionManager;
import flipboard.service.account.ProviderLoginHelper;
import flipboard.service.account.SignInResultListener;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;
import flipboard.util.SignInHelper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Full-panel activity that uses webViews to perform a service login.
 */
public class ServiceLoginActivity extends FlipboardActivity2 implements TextWatcher {
    public static Logger2 log = Logger2.getLogger("servicelogin");

    /**
     * Value of the required "service" extra; it picks the route and config, and after success it
     * is matched against each section's content service.
     */
    String serviceName;
    /**
     * Defaults to true; when false, a successful login finishes without opening the section.
     */
    boolean viewSectionAfterSuccess;
    /**
     * When true, the login API URL gets an extra subscribe=true parameter.
     */
    private boolean subscribe;
    /**
     * Reported as nav_from in the login usage event.
     */
    private String usageLoginOpenedFrom;
    /**
     * Optional token added to the web login URL as a token query parameter.
     */
    private String queryToken;
    /**
     * These three are set only on the native route, which is also the only route that registers
     * afterTextChanged, so that method can read them without null checks.
     */
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    /**
     * Set only on the web route; onBackPressed uses null to tell the other routes apart.
     */
    private FLWebViewNoScale webView;
    /**
     * onCreate finishes when this is absent, so later code such as resizeTabletDialog reads it
     * without a null check.
     */
    private ConfigService serviceConfig;
    /**
     * Set only on the Google route; onActivityResult forwards results to it.
     */
    private ProviderLoginHelper loginHelper;
    /**
     * Uptime of the last back press that was allowed to step back in the WebView.
     */
    private long lastBackPressTime;
    /**
     * Section handed back by loginUser; it is stored before the limited-access alert so
     * finishLogin can open it later.
     */
    Section section;

    /**
     * Sets up exactly one route and returns. The order of checks gives Facebook and Google
     * priority over the native and web routes, and a missing service or config finishes before any
     * layout is set.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base onCreate has already started finishing the activity, no login is set up.
        if (isFinishing()) {
            return;
        }

        Intent intent = getIntent();
        serviceName = intent.getStringExtra("service");
        subscribe = intent.getBooleanExtra("subscribe", false);
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        usageLoginOpenedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        queryToken = intent.getStringExtra("extra_query_parameter_token");
        if (serviceName == null) {
            Logger2.main.error("missing service for LoginActivity");
            finish();
            return;
        }

        serviceConfig = service.getConfigService(String.valueOf(serviceName));
        if (serviceConfig == null) {
            Logger2.main.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        }

        // facebook has its own login path if the user has the app installed
        if ("facebook".equals(serviceName)) {
            android.support.v4.app.Fragment facebookLoginFragment = null;
            // The fragment is built only when the Facebook app is installed; otherwise it stays
            // null and Facebook falls through to the generic routes below.
            if (serviceName.equals("facebook") && DisplayUtil.isPackageInstalled(this, "com.facebook.katana")) {
                facebookLoginFragment = new FacebookLoginFragment();
                Bundle args = new Bundle();
                // The arguments tell the fragment to add Facebook to the existing account, open a
                // session right away and follow the same viewSectionAfterSuccess choice.
                args.putSerializable("fragmentAction", FacebookLoginFragment.LoginAction.ADD_TO_EXISTING_ACCOUNT);
                args.putBoolean("openNewSessionOnCreate", true);
                args.putBoolean("startSectionAfterSuccess", viewSectionAfterSuccess);

                facebookLoginFragment.setArguments(args);
            }

            if (facebookLoginFragment != null) {
                // The fragment is added over the content root, and this activity sets no layout of
                // its own.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, facebookLoginFragment).commit();
                // Execution continues in the fragment
                return;
            }
        }

        // Google sign-in is only used when Google Play Services are available; otherwise the regular login runs.
        if (("googleplus".equals(serviceName) || "youtube".equals(serviceName))
                && com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == 0) {
            // A result of 0 from isGooglePlayServicesAvailable is ConnectionResult.SUCCESS.
            // googleplus maps to GooglePlus and every other name reaching here, which can only be
            // youtube, maps to YouTube.
            ProviderLoginHelper.ProviderType providerType;
            if (serviceName.equals("googleplus")) {
                providerType = ProviderLoginHelper.ProviderType.GooglePlus;
            } else {
                providerType = ProviderLoginHelper.ProviderType.YouTube;
            }

            // The helper runs the provider sign-in and reports through this listener; its results
            // come back via onActivityResult.
            loginHelper = new ProviderLoginHelper(this, providerType, 3242, new SignInResultListener() {

                @Override
                public void onSignInSucceeded(String service, String token, String secret, String userId) {
                    // The provider's token and secret are exchanged for a Flipboard UserInfo by
                    // the login-with-token call, subscribed on the io scheduler.
                    rx.Observable observable = FlipboardManager.getInstance().getFlapClient2().getClient()
                            .loginServiceWithToken(serviceName, token, secret).subscribeOn(rx.schedulers.Schedulers.io());

                    observable.subscribe(new BaseSubscriber<UserInfo>() {

                        @Override
                        public void onNext(UserInfo userInfo) {
                            // A reply that reports failure becomes an exception; with RxJava's
                            // subscribe, an exception thrown in onNext reaches onError, which
                            // shows the generic error dialog.
                            if (!userInfo.success) {
                                throw new RuntimeException(userInfo.errormessage);
                            }

                            handleLoginSuccess(userInfo);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // While paused the error is dropped and the activity stays open
                            // without a message.
                            if (resumed) {
                                String title = getString(R.string.generic_login_err_title);
                                String msg = getString(R.string.generic_login_err_msg);
                                ActivityDialogs.showErrorDialog(ServiceLoginActivity.this, title, msg, true);
                            }
                        }
                    });
                }

                @Override
                public void onSignInFailed(String service, String errorTitle, String errorMessage) {
                    // The failure is reported only while resumed; the listener itself does not
                    // finish the activity.
                    if (resumed) {
                        String title = getString(R.string.generic_login_err_title);
                        ActivityDialogs.showErrorDialog(ServiceLoginActivity.this, title, errorTitle, true);
                    }
                }

                @Override
                public void onSignInCancelled(SignInHelper.SignInService service) {
                    // Cancelling shows a toast and closes the activity without setting a result.
                    int confirmationText = R.string.google_sign_in_error_aborted;

                    Resources res = getResources();
                    String message = res.getString(confirmationText);
                    Toaster.show(ServiceLoginActivity.this, message);

                    finish();
                }
            });

            // start begins the sign-in, and onCreate returns before any layout is set.
            loginHelper.start(this);
            return;
        }

        // A null authenticationMode counts as not native. In native mode the credentials are
        // collected in a local form and sent by onNativeSubmitClicked.
        boolean usesNativeXauth = (serviceConfig.authenticationMode != null && serviceConfig.authenticationMode.equals("native"));
        if (usesNativeXauth) {
            setContentView(R.layout.service_login_native);

            FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(serviceConfig.getName());
            setToolbar(toolbar);

            usernameField = (EditText) findViewById(R.id.username);
            // Both fields report to afterTextChanged, which keeps the button in step with their
            // contents.
            usernameField.addTextChangedListener(this);

            passwordField = (EditText) findViewById(R.id.password);
            passwordField.addTextChangedListener(this);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            loginButton = (Button) findViewById(R.id.login_button);
            // The config is stored on the button's tag, and onNativeSubmitClicked reads it back
            // from the clicked view.
            loginButton.setTag(serviceConfig);

            // Nothing is sent until the login button is clicked.
            return;
        }

        // Phones get a full-screen page; tablets get a dialog-style window whose size
        // resizeTabletDialog takes from the service config.
        if (!FlipboardManager.getInstance().isTablet2()) {
            setContentView(R.layout.service_login_web);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(R.layout.service_login_web_dialog);
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            resizeTabletDialog();
        }

        backGestureEnabled = false;

        final UserSessionManager userSession = service.getUser();
        String serviceLoginUrl;
        // buildApiUrl gets the current session and names the service as loginService, adding
        // subscribe=true only when requested.
        if (subscribe) {
            serviceLoginUrl = service.flapApi.buildApiUrl("/v1/users/services", userSession, "loginService", serviceName, "subscribe", true);
        } else {
            serviceLoginUrl = service.flapApi.buildApiUrl("/v1/users/services", userSession, "loginService", serviceName);
        }

        // The separator depends on whether the URL already has a query: a URL ending in
        // ?loginService=x becomes ...&token=T, and one with no ? becomes ...?token=T.
        if (queryToken != null) {
            serviceLoginUrl = StringFormatter.format(serviceLoginUrl.contains("?") ? "%s&token=%s" : "%s?token=%s", serviceLoginUrl, queryToken);
        }
        log.info("login: %s -> %s", serviceName, serviceLoginUrl);
        webView = (FLWebViewNoScale) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // No passwords or form data are saved and caching is off, so the WebView keeps nothing
        // that was typed into the login page.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);

        // The lookbehind rewrites only a bare "Safari", so "... Safari/537.36" becomes "... Mobile
        // Safari/537.36", while a string that already says "Mobile Safari" is left unchanged.
        if (ConfigAccessor.getConfig().ModifyUserAgentForTabletServiceLogin) {
            String userAgentString = webSettings.getUserAgentString();
            if (userAgentString != null) {
                webSettings.setUserAgentString(userAgentString.replaceAll("(?<!Mobile )Safari", "Mobile Safari"));
            }
        }

        // All cookies are cleared so the login pages start without a session left over from an
        // earlier login.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {

            // Returning true stops the WebView from loading the URL and false lets it load
            // normally; while paused every navigation is blocked.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!resumed) {
                    return true;
                }
                log.info("loading: %s", url); // NON-NLS
                final String flipboardUrlScheme = "flipboard://yoyo?json=";

                // The loading dialog is shown for every URL before the scheme checks; pages the
                // WebView does load dismiss it in onPageFinished.
                ActivityDialogs.showLoadingDialog(ServiceLoginActivity.this);
                if (url.startsWith(flipboardUrlScheme)) {
                    // The text after the prefix is URL-decoded and parsed as UserInfo JSON, so the
                    // result never needs a network request.
                    String encodedJsonString = url.substring(flipboardUrlScheme.length());
                    String jsonString = UrlUtil.decode(encodedJsonString);
                    UserInfo userInfo = JsonParser.fromJson(jsonString, UserInfo.class);
                    if (userInfo.success) {
                        handleLoginSuccess(userInfo.get());
                    } else {
                        // show an error dialog here
                        if (userInfo.errorcode == 1103) {
                            // The log treats error code 1103 as a cancel, which closes the
                            // activity quietly; any other failure shows displaymessage, or the
                            // generic text when that is null.
                            log.info("%s: login was canceled: %s", serviceName, userInfo); // NON-NLS
                            finish();
                        } else {
                            String msg;
                            if (userInfo.displaymessage != null) {
                                msg = userInfo.displaymessage;
                            } else {
                                msg = getResources().getString(R.string.generic_login_err_msg);
                            }

                            String title = getString(R.string.generic_login_err_title);
                            ActivityDialogs.showErrorDialog(ServiceLoginActivity.this, title,
                                    msg, true);
                        }
                    }
                    return true;
                }

                final String openUrlScheme = "flipboard://openUrl?url=";
                if (url.startsWith(openUrlScheme)) {
                    // The target is read from the url query parameter and opened by whichever app
                    // handles ACTION_VIEW; the login page stays where it was.
                    String openUrl = Uri.parse(url).getQueryParameter("url");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                    startActivity(intent);

                    return true;
                }

                // For nytimes only the success-page check runs; the market: and mailto: handling
                // applies to every other service.
                if ("nytimes".equals(serviceName)) {
                    if (handleNytimesSuccess(url, userSession)) {
                        return true;
                    }
                } else {
                    if (url.startsWith("market:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        // A mailto: link goes to a send intent only if some app can take it, and
                        // the activity finishes first; if none can, the code falls through to
                        // false and the WebView gets the link.
                        Intent searchIntent = new Intent(Intent.ACTION_SENDTO);
                        searchIntent.setType("text/html");
                        searchIntent.setData(Uri.parse(url));
                        if (DisplayUtil.canHandleIntent(ServiceLoginActivity.this, searchIntent)) {
                            finish();
                            startActivity(searchIntent);
                            return true;
                        }
                    }
                }

                // Ordinary page navigations load inside the WebView.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.info("page start: %s", url);
                // While resumed, each page start is logged by the network manager.
                if (resumed) {
                    FlipboardManager.getInstance().getNetworkManager2().logWebRequest(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", url);
                // Dismisses the loading dialog opened before loadUrl or in
                // shouldOverrideUrlLoading.
                if (resumed) {
                    ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "loading");
                }
            }
        });

        // The dialog stays up until the first page finishes.
        ActivityDialogs.showLoadingDialog(this);
        log.info("load url %s", serviceLoginUrl);
        webView.loadUrl(serviceLoginUrl);
    }

    @Override protected void onPause() {
        // Leave the login when the screen turns off.
        super.onPause();
        // Checking isScreenOn separates a pause caused by the screen going off from one caused by
        // another activity, such as a provider sign-in screen or an opened link, which keeps the
        // login alive.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            finish();
        }
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no-op
    }

    /**
     * Runs after edits to either field; the button stays disabled until both username and password
     * have at least one character.
     */
    @Override public void afterTextChanged(Editable s) {
        final Editable usernameText = usernameField.getText();
        final Editable passwordText = passwordField.getText();
        loginButton.setEnabled(usernameText != null && usernameText.length() > 0 && passwordText != null && passwordText.length() > 0);
    }

    /**
     * Click handler for the native login button; v must be the button that carries the
     * ConfigService tag set in onCreate.
     */
    public void onNativeSubmitClicked(View v) {
        // Hide the virtual keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Grab the values from the fields.
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // The authenticating dialog is posted only when no dialog of that name is showing, so
        // repeated taps do not stack dialogs; both callbacks dismiss it by the same name.
        if (this != null && !ActivityDialogs.hasDialog(this, "authenticating")) {
            FlipboardManager.getInstance().post(new AuthenticatingRunnable(this));
        }

        ConfigService configService = (ConfigService) v.getTag();
        FlapApi api = service.flapApi;
        UserSessionManager userSession = service.getUser();
        FlapApi.LoginCallback callback = new FlapApi.LoginCallback() {

            @Override
            public void onSuccess(UserInfo result) {
                // Both outcomes run their UI work in a runnable passed to service.post rather than
                // directly in the callback.
                final UserInfo userInfo = (UserInfo) result;
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "authenticating");

                        getMessageBar().showSuccess(getString(R.string.native_sign_in_progress_login_succeeded));

                        // From here the flow ends the same way as the web and Google routes.
                        handleLoginSuccess(userInfo.get());
                        log.info("native login, service: %s", serviceName); // NON-NLS
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, int errorSubCode, String errorMessage) {
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "authenticating");

                        // The form stays in place so the user can retry; errorCode and
                        // errorMessage are not shown.
                        getMessageBar().showError(getString(R.string.native_sign_in_progress_login_failed));
                    }
                });
            }
        };

        // The request is an inner object of api that carries the session, the service config and
        // the raw credentials, and the callback is its only way back to this activity.
        FlapApi.XAuthLoginRequest request = api.new XAuthLoginRequest(userSession, configService);
        request.callback = callback;
        request.username = username;
        request.password = password;

        request.submit();
    }

    public void onHelpClicked(View v) {
        HelpshiftHelper.showHelpCenter(this);
    }

    /**
     * Applies the config's dp sizes for the current orientation to the dialog's first child. For
     * example, 500 dp at density 2.0 becomes 1000 px, and a size of 0 becomes WRAP_CONTENT.
     */
    private void resizeTabletDialog() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dpwidth, dpheight;
        // Custom sizing applies only when the config gives a positive portrait width or height,
        // and that same check also gates the landscape values; otherwise the sizes from onCreate
        // stay.
        if (serviceConfig.loginPageTabletPortraitWidth > 0 || serviceConfig.loginPageTabletPortraitHeight > 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // portrait mode
                dpwidth = serviceConfig.loginPageTabletPortraitWidth;
                dpheight = serviceConfig.loginPageTabletPortraitHeight;
            } else {
                // landscape mode
                dpwidth = serviceConfig.loginPageTabletLandscapeWidth;
                dpheight = serviceConfig.loginPageTabletLandscapeHeight;
            }
            ViewGroup dialogRoot = (ViewGroup) getContentRoot();
            if (dialogRoot != null) {
                View dialogView = dialogRoot.getChildAt(0);
                if (dialogView != null) {
                    // The layout params are changed in place on the existing object.
                    ViewGroup.LayoutParams lp = dialogView.getLayoutParams();
                    if (dpwidth == 0) {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpwidth, displayMetrics);
                    }
                    if (dpheight == 0) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpheight, displayMetrics);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs again so the dialog takes the portrait or landscape size for the new orientation.
        resizeTabletDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google route has a helper; other results go only to the superclass.
        if (loginHelper != null) {
            loginHelper.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Handles the URL if it's the NYTimes login success page by loading the nytimesCallback API URL instead.
     *
     * @param uri Some URL.
     * @param session The user session.
     * @return true if the URL was handled, false otherwise.
     */
    protected final boolean handleNytimesSuccess(String uri, UserSessionManager session) {
        // A null URL is never treated as the success page.
        if (uri == null) {
            return false;
        } else {

            final okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(uri);

            // The URL counts as the success page only when its path ends in success.html and its
            // query has a parameter named NYT-S; an unparsable URL returns false.
            if (parsedUrl != null && parsedUrl.encodedPath().endsWith("success.html")) {
                // collect the names of the query parameters
                Set<String> keys;
                if (parsedUrl.query() == null) {
                    keys = Collections.emptySet();
                } else {
                    Set<String> names = new LinkedHashSet<>();
                    // Doubling the size and stepping by two still visits each index once: for the
                    // query a=1&NYT-S=2, querySize is 2, size is 4, and i=0,2 reads names 0 and 1.
                    int size = parsedUrl.querySize() * 2;
                    for (int i = 0; i < size; i += 2) {
                        names.add(parsedUrl.queryParameterName(i / 2));
                    }
                    keys = Collections.unmodifiableSet(names);
                }
                boolean isNtyimes = keys.contains("NYT-S");
                if (!isNtyimes) {
                    return false;
                }
            } else {
                return false;
            }

            // The whole success URL, query included, goes as the url parameter of the
            // nytimesCallback API, and loading that in its place means the success page itself is
            // never shown.
            String rebuiltUri = service.flapApi.buildApiUrl("/v1/users/nytimesCallback", session,
                "url", parsedUrl.toString());

            // webView is set here because this method is reached only from the web route's client.
            webView.loadUrl(rebuiltUri);

            return true;
        }
    }

    /**
     * This method processes successful login and redirects the user.
     * @param userInfo - user details post login
     */
    protected final void handleLoginSuccess(UserInfo userInfo) {
        // Records the login with the service as target and where the login was opened from.
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
        .set(UsageEvent.CommonEventData.nav_from, usageLoginOpenedFrom).submit();
        // RESULT_OK is set before loginUser completes, so it stands even when the callback below
        // just finishes.
        setResult(RESULT_OK);
        ShareUtil.broadcastUserSync(service.getUser(), service.tuuid, serviceName, false);

        // The loop variable hides the section field; only the user's existing sections of this
        // service are refreshed, and only if stale.
        for (Section section : service.getUser().sections) {
            if (section.getContentServiceName().equals(serviceName)) {
                SectionUpdater.refreshSectionIfStale(section, false);
            }
        }
        // The listener receives the FlipboardManager as source1 and the resulting Section, or
        // null, as source2; message is not used.
        service.loginUser(serviceName, userInfo, "social_login", new EventListener() {
            @Override
            public void onEvent(Object source1, Object source2, Object message) {
                final FlipboardManager flipboardManager = (FlipboardManager) source1;
                final Section section = (Section) source2;
                flipboardManager.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is paused when this runs, nothing happens and it stays
                        // open.
                        if (resumed) {
                            if (section != null) {
                                ServiceLoginActivity.this.section = section;
                                // tryShowLimitedAccessAlert returns false when it shows no alert,
                                // and then finishLogin runs at once; otherwise finishLogin runs
                                // only from the alert's positive button.
                                if (!ServiceAlerts.tryShowLimitedAccessAlert(ServiceLoginActivity.this, serviceName, false, new ConfirmDialogListener() {
                                    @Override
                                    public void onPositive(android.support.v4.app.DialogFragment dialog) {
                                        finishLogin();
                                    }
                                })) {
                                    finishLogin();
                                }
                            } else {
                                // Without a section the activity just closes, keeping RESULT_OK.
                                finish();
                            }
                        }
                    }

                    void finishLogin() {
                        // Opens the stored section with "serviceSignIn" as its source before
                        // closing.
                        if (viewSectionAfterSuccess) {
                            FlipboardIntents.openSection(ServiceLoginActivity.this, ServiceLoginActivity.this.section, "serviceSignIn");
                        }
                        finish();
                    }
                });
            }
        });
    }

    @Override public void onBackPressed() {
        if (webView != null) {
            // Presses at 1000 and 1250 ms: the first steps back in the WebView, and the second
            // comes 250 ms later, under 400, so it closes the activity. lastBackPressTime changes
            // only on accepted presses.
            long now = SystemClock.uptimeMillis();
            // With briefing-plus, back never steps through web history.
            if (!service.isBriefingPlus() && now - lastBackPressTime >= 400L) {
                lastBackPressTime = now;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public final String getScreenName() {
        // Fixed name by which the base activity identifies this screen.
        return "service_login";
    }
}
