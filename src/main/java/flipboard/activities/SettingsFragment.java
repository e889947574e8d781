/*
 * Builds one page of a preference-based settings screen, picking the page from an integer key in
 * the fragment arguments: general, notifications, advanced, content cache, tools, labs, log
 * configuration, experiments or ads. onCreate inflates that page's XML, removes entries that don't
 * apply, fills in summaries and attaches listeners. Taps then go through onPreferenceTreeClick,
 * which opens other screens or shows dialogs; the dialogs write to the shared preference file and
 * refresh the affected summary. Value changes go either through summaryUpdater, which mirrors the
 * new value into the summary, or through onPreferenceChange for two toggles. Many changes end in
 * showRestartDialog, and notification choices are kept in a map that is written back to the user
 * only in onDestroy.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.method.DigitsKeyListener;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import rx.Observable;

import flipboard.app.R;
import flipboard.base.JsonParser;
import flipboard.gui.FLEditText;
import flipboard.gui.ServiceIconDrawable;
import flipboard.gui.Toaster;
import flipboard.gui.video.AlertDialogs;
import flipboard.gui.video.AlertDialogs.AlertBuilder;
import flipboard.gui.settings.FLCheckBoxPreference;
import flipboard.gui.settings.FLPreference;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigEdition;
import flipboard.model.ConfigService;
import flipboard.model.PushNotificationSettingInfo;
import flipboard.model.SectionPageTemplate;
import flipboard.model.UserState;
import flipboard.terms.TermsOfUse;
import flipboard.service.Account;
import flipboard.service.ConfigAccessor;
import flipboard.service.ConfigServiceRegistry;
import flipboard.service.FlipboardManager;
import flipboard.service.LocalUsageStore;
import flipboard.service.SectionSyncer;
import flipboard.service.ServiceAlerts;
import flipboard.service.UserSessionManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AppRatingPrefs;
import flipboard.util.FlipboardIntents;
import flipboard.util.HelpshiftHelper;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.OnboardingPrefs;
import flipboard.util.ShareUtil;
import flipboard.widget.FlipboardWidgetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own OnPreferenceChangeListener only for the fullscreen and autoplay toggles
 * attached on the advanced page. Every other change listener here is summaryUpdater, and taps go
 * through onPreferenceTreeClick or anonymous click listeners.
 */
public final class SettingsFragment extends LifecycleObservableFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Static, so the template picked in the tools dialog outlives this fragment and can be read by
     * other code. Null means no template is forced, which updateSummary shows as "Not forced".
     */
    public static SectionPageTemplate forcedSectionTemplate;
    /**
     * Computed once at class load from the VM's heap limit. On the advanced page it becomes the
     * default for the GIF animation toggle, and when it is false that toggle is removed from the
     * page.
     */
    public static final boolean highMemoryDevice = Runtime.getRuntime().maxMemory() > 66060288L;
    private static final String[] internalPrefKeys = {"always_allow_rotation", "detail_to_detail_on_phone", "pref_key_test_activity_lab", "pref_key_hidden_comments_test"};
    private static final String[] experimentalPrefKeys = {"pref_key_first_launch_experiment_override", "pref_key_wipe_persistent_hints_usage"};
    /**
     * showServerDialog merges these into the chooser on every opening, so they stay listed even
     * after Reset stores an empty custom list.
     */
    private static final HashSet<String> defaultServerUrls = new HashSet<>(Arrays.asList(new String[]{"https://prod.news.example", "https://bogus.news.example", "https://gumby.news.example", "https://china.news.example", "https://staging.news.example"}));
    /**
     * The installed version name, read in the static block. It seeds the version override on the
     * tools page, is the value restored by that dialog's Default button, and is used when the
     * typed base version equals the installed one.
     */
    public static final String appVersion;
    /**
     * Splits a version into a base of digits and dots (group 1), optional -override markers (group
     * 2) and any remaining dash-led tail (group 3). For example, 4.2.1-override-beta gives 4.2.1,
     * -override and -beta, and a plain 4.2.1 leaves groups 2 and 3 null.
     */
    private static final Pattern appVersionPattern;
    /**
     * Group 1 of appVersion. When the user types exactly this value into the version dialog, the
     * override is reset to appVersion instead of being stored with an -override tag.
     */
    static final String baseVersion;
    /**
     * Merged into the ad server chooser by showAdServerDialog in the same way defaultServerUrls is
     * merged into the server chooser.
     */
    private static final HashSet<String> defaultAdServerUrls;
    public static final String twoString;
    /**
     * Entries 0 and 17 act as commands rather than values: "System Provided" removes the override
     * and "Custom..." opens a text field. Every entry in between is stored as given as the locale
     * override, and updateSummary shows entry 0 when nothing is stored.
     */
    private static final String[] localeOptions;
    /**
     * guideLoadRequest is the handle for the pending content guide file watch, and guideCallback
     * is the listener registered on it. loadContentGuide asks the old handle to remove the old
     * listener before registering a new one, and onDestroy does the same when both fields are set.
     */
    WatchedFile guideLoadRequest;
    WatchedFile.WatchedFileListener guideCallback;
    /**
     * Set only after a successful parse, with the system-default edition already inserted at index
     * 0. The content guide tap reuses it and skips a second load.
     */
    ConfigContentGuide contentGuide;
    /**
     * notificationSettings is the working copy of the user's push settings, keyed by setting name.
     * The click listeners edit it and raise this flag, and onDestroy writes the map back only when
     * the flag is set.
     */
    boolean notificationSettingsChanged;
    Map<String, Boolean> notificationSettings;
    /**
     * activity and settingsActivity refer to the same host object. The cast in onCreate requires
     * the host to be of that activity type, and the content cache page casts it further to
     * SettingsActivity.
     */
    Activity activity;
    FlipboardActivity2 settingsActivity;
    SharedPreferences sharedPrefs;
    final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    /**
     * Stays false while onCreate binds listeners, so summaryUpdater's first calls do not open
     * restart dialogs or wipe onboarding state. It is set to true at the end of onCreate.
     */
    boolean preferencesReady = false;
    /**
     * Set when the arguments name a preference to open directly. After a choice, the widget,
     * mobile data and content guide dialogs then set result -1 on the host and finish it, so the
     * caller gets back a single answer.
     */
    boolean finishOnChange = false;
    /**
     * Read from the arguments in onCreate. Values 0 to 8 pick a page, and any other value leaves
     * the screen empty.
     */
    int sectionKey = -1;
    /**
     * The first font size call comes from bindSummaryListener in onCreate and only sets this flag.
     * Any later change restarts the activity so the new scale is applied to its views.
     */
    boolean fontSizeChanged = false;
    /**
     * Shared change listener that shows the new value as the summary and then runs side effects
     * for certain keys. Dialogs that write a preference straight to the file also call it with the
     * new string, because writing to the file does not fire a preference's change listener.
     */
    final Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public final boolean onPreferenceChange(Preference preference, Object obj) {
            String obj2 = obj.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int findIndexOfValue = listPreference.findIndexOfValue(obj2);
                // For a ListPreference the summary is the label of the matching entry. A value
                // with no matching entry gives index -1 and clears the summary; for example, the
                // empty fallback from bindSummaryListener does this.
                preference.setSummary(findIndexOfValue >= 0 ? listPreference.getEntries()[findIndexOfValue] : null);
            } else {
                preference.setSummary(obj2);
            }
            switch (preference.getKey()) {
                case "pref_app_mode":
                    // Guarded so that the initial call from bindSummaryListener does not prompt
                    // for a restart while the page is still being built.
                    if (SettingsFragment.this.preferencesReady) {
                        SettingsFragment.this.showRestartDialog();
                    }
                    break;
                case "pref_font_size":
                    // applyFontScale runs on every call, including the first. Only the restart is
                    // skipped on that first call, because fontSizeChanged is still false until the
                    // line below sets it.
                    FlipboardManager.getInstance().applyFontScale();
                    if (SettingsFragment.this.fontSizeChanged) {
                        SettingsFragment.this.settingsActivity.restartActivity();
                    }
                    SettingsFragment.this.fontSizeChanged = true;
                    break;
                case "pref_key_first_launch_experiment_override":
                    if (SettingsFragment.this.preferencesReady) {
                        // Changing the experiment override clears onboarding state, marks the
                        // terms as not accepted, flags the next start as a first launch and resets
                        // experiments. It then offers a restart so that the next launch takes the
                        // first-launch path.
                        OnboardingPrefs.clearOnboardingState();
                        TermsOfUse.instance.setAccepted(false);
                        FlipboardManager.getInstance();
                        FlipboardManager.getInstance().setFirstLaunch(true);
                        FlipboardManager.getInstance().resetExperiments();
                        SettingsFragment.this.showRestartDialog();
                    }
                    break;
                default:
                    break;
            }
            // Returning true lets the preference framework persist the new value, including for
            // the keys handled above.
            return true;
        }
    };
    // After a successful sign-in or sign-up the app is relaunched from the start.
    private kotlin.jvm.functions.Function2<Integer, Intent, kotlin.Unit> loginResultCallback = new kotlin.jvm.functions.Function2() {
        @Override
        public final Object invoke(Object obj, Object obj2) {
            // Only result -1 relaunches the app. Any other result, such as a cancelled login,
            // leaves the settings screen as it is.
            if (((Integer) obj).intValue() == -1) {
                Intent intent = LaunchActivity.createIntent(SettingsFragment.this.activity, "settings");
                intent.setFlags(268468224);
                SettingsFragment.this.startActivity(intent);
            }
            return null;
        }
    };

    static {
        FlipboardManager.getInstance();
        appVersion = FlipboardManager.getInstance().getVersionName();
        // matches() has to be called before group(1) can be read. For a version name such as
        // 5.10.2-beta, baseVersion becomes 5.10.2.
        appVersionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*");
        Matcher matcher = appVersionPattern.matcher(appVersion);
        matcher.matches();
        baseVersion = matcher.group(1);
        defaultAdServerUrls = new HashSet<>(Arrays.asList(new String[]{"https://ad-beta.news.example", "https://ad.news.example"}));
        twoString = Integer.toString(2);
        localeOptions = new String[]{"System Provided", "en_US", "en_UK", "en_AU", "en_CA", "fr_FR", "de_DE", "es_ES", "it_IT", "nl_NL", "ja_JP", "zh_CN", "zh_TW", "zh_HK", "ko_KR", "pt_BR", "pt_PT", "Custom..."};
    }

    /**
     * Stores the page key and an optional preference key in the arguments. When the preference key
     * is non-null, onCreate ends by replaying a tap on that preference and sets finishOnChange.
     */
    public static SettingsFragment newInstance(int i, String str) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("pref_section_key", i);
        bundle.putString("pref_dialog", str);
        settingsFragment.setArguments(bundle);
        return settingsFragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = getActivity();
        this.settingsActivity = (FlipboardActivity2) this.activity;
        this.sharedPrefs = this.activity.getSharedPreferences("flipboard_settings", 0);
        // The preference manager is pointed at the same file as sharedPrefs before any XML is
        // inflated. This way the inflated preferences and the direct reads and writes in this
        // class use one store.
        getPreferenceManager().setSharedPreferencesName("flipboard_settings");
        Bundle arguments = getArguments();
        this.sectionKey = arguments.getInt("pref_section_key");
        String string = arguments.getString("pref_dialog");
        switch (this.sectionKey) {
            case 0: {
                addPreferencesFromResource(R.xml.prefs_general);
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cat_general");
                Preference findPreference = findPreference("pref_about");
                updateSummary(findPreference);
                findPreference.setIntent(new Intent(this.activity, AboutActivity.class));
                Preference findPreference2 = findPreference("pref_edit_profile");
                Preference findPreference3 = findPreference("pref_accounts");
                Preference findPreference4 = findPreference("pref_sign_up");
                Preference findPreference5 = findPreference("pref_sign_in");
                Preference findPreference6 = findPreference("pref_sign_out");
                // Depending on the user's account state, either the sign-up and sign-in entries
                // are removed, or the edit profile, sign out and accounts entries are removed.
                // Exactly one of the two groups stays on the page.
                if (this.flipboardManager.getUser().hasNoFlipboardAccount()) {
                    preferenceCategory.removePreference(findPreference2);
                    preferenceCategory.removePreference(findPreference6);
                    preferenceCategory.removePreference(findPreference3);
                } else {
                    preferenceCategory.removePreference(findPreference4);
                    preferenceCategory.removePreference(findPreference5);
                }
                Preference findPreference7 = findPreference("pref_read_later");
                updateSummary(findPreference7);
                findPreference7.setIntent(new Intent(this.activity, ReadLaterActivity.class));
                findPreference("pref_blocked_users").setIntent(new Intent(this.activity, ManageBlockedUsersActivity.class));
                // Starts loading the content guide right away with a default subscriber, so the
                // editions may already be cached by the time the user taps the entry. No scheduler
                // is set here, so the file watch is registered on the calling thread.
                Observable<ConfigContentGuide> loadContentGuide = loadContentGuide();
                loadContentGuide.subscribe(new BaseSubscriber());
                updateSummaryByKey("pref_international_content_guides");
                bindSummaryListener(findPreference("pref_font_size"));
                updateSummary(findPreference("pref_muted_sources"));
                updateSummary(findPreference("pref_widget_updates"));
                updateSummary(findPreference("pref_reduce_data"));
                updateSummary(findPreference("pref_content_cache"));
                populateAccountPrefs();
                // The internal category from the XML is removed from the general page on every
                // build.
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen_general");
                preferenceScreen.removePreference((PreferenceCategory) findPreference("pref_cat_internal"));
                break;
            }
            case 1:
                addPreferencesFromResource(R.xml.prefs_notifications);
                populateNotificationPrefs();
                break;
            case 2: {
                addPreferencesFromResource(R.xml.prefs_advanced);
                PreferenceCategory preferenceCategory2 = (PreferenceCategory) findPreference("pref_cat_advanced");
                Preference findPreference8 = findPreference("animate_gifs");
                // The GIF toggle's default follows highMemoryDevice either way. On devices below
                // the heap threshold the entry is removed from the category.
                boolean z = highMemoryDevice;
                findPreference8.setDefaultValue(Boolean.valueOf(z));
                if (!z) {
                    preferenceCategory2.removePreference(findPreference8);
                }
                // Fullscreen and autoplay changes are routed to this fragment's own
                // onPreferenceChange rather than to summaryUpdater.
                findPreference("fullscreen").setOnPreferenceChangeListener(this);
                // The offline fetch entry is removed from the advanced category on every build.
                preferenceCategory2.removePreference(findPreference("pref_fetch_for_offline"));
                findPreference("pref_key_autoplay_video_in_feeds").setOnPreferenceChangeListener(this);
                break;
            }
            case 3: {
                addPreferencesFromResource(R.xml.prefs_content_cache);
                Preference findPreference9 = findPreference("pref_content_cache_status");
                // getCacheSizes may return null, and in that case the status entry keeps its
                // existing summary. Otherwise its two values fill the header format string.
                Pair cacheSizes = ImageLoader.getCacheSizes();
                if (cacheSizes != null) {
                    findPreference9.setSummary(StringFormatter.format(getString(R.string.settings_content_cache_header_format), cacheSizes.first, cacheSizes.second));
                }
                bindSummaryListener(findPreference("cache_location"));
                bindSummaryListener(findPreference("cache_size"));
                // Sets request code 2, result -1 and the pending-result flag on the host, which
                // requires the host to be a SettingsActivity. In this class, request code 2 in
                // onActivityResult refreshes the content cache summary.
                SettingsActivity settingsActivity2 = (SettingsActivity) this.settingsActivity;
                settingsActivity2.requestCode = 2;
                settingsActivity2.resultCode = -1;
                settingsActivity2.hasPendingResult = true;
                break;
            }
            case 4: {
                addPreferencesFromResource(R.xml.prefs_tools);
                Preference findPreference10 = findPreference("server_baseurl");
                // Missing values are seeded before binding, so bindSummaryListener reads a real
                // value instead of the empty fallback. apply updates the in-memory copy at once,
                // so the read right after sees the new value. The version and proxy keys below
                // follow the same pattern.
                if (!this.sharedPrefs.contains("server_baseurl")) {
                    this.sharedPrefs.edit().putString("server_baseurl", "https://prod.news.example").apply();
                }
                bindSummaryListener(findPreference10);
                Preference findPreference11 = findPreference("app_version_value");
                if (!this.sharedPrefs.contains("app_version_value")) {
                    this.sharedPrefs.edit().putString("app_version_value", appVersion).apply();
                }
                bindSummaryListener(findPreference11);
                Preference findPreference12 = findPreference("flipmag_proxy_server");
                if (!this.sharedPrefs.contains("flipmag_proxy_server")) {
                    this.sharedPrefs.edit().putString("flipmag_proxy_server", "http://cdn.news.example/mag-beta/mag").apply();
                }
                bindSummaryListener(findPreference12);
                // These keys only get a one-off summary here. Their dialogs write the preference
                // themselves and refresh the summary with updateSummaryByKey.
                updateSummary(findPreference("locale_override"));
                updateSummary(findPreference("override_rss_html"));
                bindSummaryListener(findPreference("pref_app_mode"));
                bindSummaryListener(findPreference("pref_key_flip_orientation"));
                updateSummary(findPreference("pref_key_force_section_template"));
                break;
            }
            case 5:
                addPreferencesFromResource(R.xml.prefs_labs);
                break;
            case 6:
                addPreferencesFromResource(R.xml.prefs_configure_logs);
                populateLogPrefs();
                break;
            case 7:
                addPreferencesFromResource(R.xml.prefs_experiments);
                bindSummaryListener(findPreference("pref_key_first_launch_experiment_override"));
                break;
            case 8: {
                addPreferencesFromResource(R.xml.prefs_ads);
                Preference findPreference13 = findPreference("adserver_baseurl");
                // Seeded with the same value that getDefaultAdServerUrl returns, so the Reset
                // button and the first display agree.
                if (!this.sharedPrefs.contains("adserver_baseurl")) {
                    this.sharedPrefs.edit().putString("adserver_baseurl", "https://ad.news.example").apply();
                }
                bindSummaryListener(findPreference13);
                updateSummaryByKey("ad_override");
                updateSummaryByKey("order_override");
                break;
            }
            default:
                break;
        }
        // From this point on, summaryUpdater's side effects are allowed to run.
        this.preferencesReady = true;
        // The named preference's tap is replayed as if the user had made it. A key that is not on
        // this page is skipped, but finishOnChange is still set.
        if (string != null) {
            this.finishOnChange = true;
            Preference findPreference14 = findPreference(string);
            if (findPreference14 != null) {
                onPreferenceTreeClick(getPreferenceScreen(), findPreference14);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Preference findPreference = findPreference("pref_about");
        if (findPreference != null) {
            updateSummary(findPreference);
        }
    }

    @Override
    public final void onDestroy() {
        // Asks the watch handle to remove this fragment's listener, so a later content guide
        // update is not delivered to a destroyed fragment. Both fields are cleared afterwards.
        super.onDestroy();
        if (this.guideLoadRequest != null && this.guideCallback != null) {
            this.guideLoadRequest.removeListener(this.guideCallback);
            this.guideLoadRequest = null;
            this.guideCallback = null;
        }
        // Notification choices are saved once, when the fragment is destroyed, not on each tap.
        if (this.notificationSettingsChanged) {
            this.flipboardManager.getUser().setNotificationSettings(this.notificationSettings);
        }
    }

    private void populateNotificationPrefs() {
        // Logs entry to the notification page once per build, before any checkbox exists.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "notification_settings").submit();
        // A user with no stored settings gets an empty map. createNotificationPref then falls back
        // to false for every key, and taps still have a map to write to.
        this.notificationSettings = this.flipboardManager.getUser().getNotificationSettings();
        if (this.notificationSettings == null) {
            this.notificationSettings = new android.support.v4.util.ArrayMap<>();
        }
        // When the remote config has no grouped settings, both categories stay as inflated and no
        // checkboxes are added.
        PushNotificationSettingInfo pushNotificationSettingInfo = ConfigAccessor.getConfig().PushNotificationSettingsGrouped;
        if (pushNotificationSettingInfo != null) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cat_notifications_content");
            List<String> settingsForGroup = pushNotificationSettingInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT");
            // A missing or empty content group removes the whole category from the screen, so no
            // empty header is shown. The social group below is handled the same way.
            if (settingsForGroup == null || settingsForGroup.isEmpty()) {
                getPreferenceScreen().removePreference(preferenceCategory);
            } else {
                for (String createNotificationPref : settingsForGroup) {
                    preferenceCategory.addPreference(createNotificationPref(createNotificationPref));
                }
            }
            PreferenceCategory preferenceCategory2 = (PreferenceCategory) findPreference("pref_cat_notifications_social");
            List<String> settingsForGroup2 = pushNotificationSettingInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL");
            if (settingsForGroup2 == null || settingsForGroup2.isEmpty()) {
                getPreferenceScreen().removePreference(preferenceCategory2);
                // This return is the last statement on its path, so it only skips the social loop.
                return;
            }
            for (String createNotificationPref2 : settingsForGroup2) {
                preferenceCategory2.addPreference(createNotificationPref(createNotificationPref2));
            }
        }
    }

    /**
     * Builds one checkbox for a remote setting key, titled with the remote string for that key and
     * checked from the working map. setPersistent(false) keeps the value out of shared
     * preferences, because the map is its only store.
     */
    private Preference createNotificationPref(String str) {
        FLCheckBoxPreference fLCheckBoxPreference = new FLCheckBoxPreference(this.activity);
        fLCheckBoxPreference.setPersistent(false);
        fLCheckBoxPreference.setKey(str);
        fLCheckBoxPreference.setTitle(this.flipboardManager.getRemoteValue(str));
        fLCheckBoxPreference.setChecked(StringUtil.getBoolean(this.notificationSettings, str, false));
        fLCheckBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                // Inverts the stored value. The checkbox has already toggled itself, so a key never
                // set counts as its state before this click, and the stored value and the usage
                // event below both read the new state.
                boolean a2 = !StringUtil.getBoolean(SettingsFragment.this.notificationSettings, checkBoxPreference.getKey(), !checkBoxPreference.isChecked());
                SettingsFragment.this.notificationSettings.put(checkBoxPreference.getKey(), Boolean.valueOf(a2));
                SettingsFragment.this.notificationSettingsChanged = true;
                // The usage type is the title in lower case with spaces turned into underscores;
                // for example, Breaking News becomes breaking_news.
                String replaceAll = checkBoxPreference.getTitle().toString().toLowerCase().replaceAll(" ", "_");
                // isChecked already holds the state after the tap here, so checking a box logs
                // subscribe and unchecking it logs unsubscribe.
                UsageEvent.EventAction eventAction = checkBoxPreference.isChecked() ? UsageEvent.EventAction.subscribe : UsageEvent.EventAction.unsubscribe;
                UsageEvent.create(eventAction, UsageEvent.EventCategory.push_message).set(UsageEvent.CommonEventData.type, replaceAll).submit();
                return true;
            }
        });
        return fLCheckBoxPreference;
    }

    /**
     * Lists each configured service for which a class can be loaded whose name is the settings
     * package plus the id with its first letter upper-cased; for example, id mail looks up a class
     * ending in Mail. Services without such a class are left out.
     */
    private void populateAccountPrefs() {
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cat_account_settings");
        List<ConfigService> list = null;
        for (ConfigService configService : this.flipboardManager.getConfigServices()) {
            String a2 = StringFormatter.format("flipboard.settings.%s%s", configService.id.substring(0, 1).toUpperCase(), configService.id.substring(1));
            try {
                Class.forName(a2);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(configService);
            } catch (ClassNotFoundException unused) {
                // services without a settings class are not listed
            }
        }
        // When no service qualifies, the whole account category is removed from the general
        // screen.
        if (list == null || list.isEmpty()) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen_general");
            preferenceScreen.removePreference(preferenceCategory);
            return;
        }
        for (final ConfigService configService2 : list) {
            // One service id, given as a literal here, is left out of the list even when its
            // settings class exists.
            if (!"flipboard".equals(configService2.id)) {
                // The account is dereferenced without a null check, so every listed service needs
                // an account for the current user. Its screen name becomes the entry's summary.
                final Account accountForService = this.flipboardManager.getUser().getAccountForService(configService2.id);
                FLPreference fLPreference = new FLPreference(this.activity);
                fLPreference.setPersistent(false);
                fLPreference.setTitle(configService2.getName());
                fLPreference.setSummary(accountForService.userInfo.getScreenname());
                fLPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference preference) {
                        SettingsFragment settingsFragment = SettingsFragment.this;
                        FlipboardActivity2 flipboardActivity = settingsFragment.settingsActivity;
                        String name = configService2.getName();
                        String str = configService2.id;
                        Account account = accountForService;
                        // Opens the service settings screen with the name, avatar URL, screen name
                        // and id as extras, under request code 5. onActivityResult restarts this
                        // activity when that screen returns -1.
                        Intent intent = new Intent(flipboardActivity, ServiceSettingsActivity.class);
                        intent.putExtra("account_name", name);
                        intent.putExtra("account_image", account.userInfo.getProfileImageUrl());
                        intent.putExtra("account_username", account.userInfo.getScreenname());
                        intent.putExtra("account_id", str);
                        settingsFragment.startActivityForResult(intent, 5);
                        return true;
                    }
                });
                fLPreference.setIcon(new ServiceIconDrawable(configService2.getIcon()));
                preferenceCategory.addPreference(fLPreference);
            }
        }
    }

    private void populateLogPrefs() {
        // Adds one checkbox per registered logger, keyed and titled by the logger name and checked
        // from its current enabled flag.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_cat_key_configure_logs");
        for (String next : Logger2.getLoggerNames()) {
            FLCheckBoxPreference fLCheckBoxPreference = new FLCheckBoxPreference(this.activity);
            fLCheckBoxPreference.setKey(next);
            fLCheckBoxPreference.setTitle(next);
            fLCheckBoxPreference.setChecked(Logger2.getLogger(next).enabled);
            final String str = next;
            final FLCheckBoxPreference fLCheckBoxPreference2 = fLCheckBoxPreference;
            fLCheckBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    boolean z;
                    // The new state is computed from the logger's flag rather than from the
                    // checkbox, and the checkbox is then forced to match. This keeps the two in
                    // step even if they differed before the tap.
                    Logger2 logger = Logger2.getLogger(str);
                    if (!logger.enabled) {
                        z = true;
                    } else {
                        z = false;
                    }
                    fLCheckBoxPreference2.setChecked(z);
                    // Enabled loggers are stored as true under their name, and disabled ones are
                    // removed. As a result only enabled names appear in the log preferences. The
                    // write and the debug line happen only when the state actually flips.
                    if (logger.enabled != z) {
                        logger.enabled = z;
                        SharedPreferences.Editor edit = Logger2.Companion.getLogPrefs().edit();
                        if (z) {
                            edit.putBoolean(logger.name, true);
                        } else {
                            edit.remove(logger.name);
                        }
                        edit.apply();
                        // Writes a line such as "net: logging on" at debug level.
                        Logger2.LogLevel level = Logger2.LogLevel.DEBUG;
                        String a2 = StringFormatter.format("%s: logging %s", logger.name, logger.enabled ? "on" : "off");
                        Logger2.Companion.logChunked(level, a2);
                    }
                    return true;
                }
            });
            preferenceCategory.addPreference(fLCheckBoxPreference2);
        }
    }

    /**
     * findPreference returns null for a key that is not on the current page, and updateSummary
     * calls getKey on its argument. Callers therefore pass only keys of the page being shown.
     */
    final void updateSummaryByKey(String str) {
        updateSummary(findPreference(str));
    }

    /**
     * Computes summary text for each known key and sets it at the end. Keys with no case leave the
     * summary unchanged, and two cases set their own summary and return early.
     */
    private void updateSummary(Preference preference) {
        String version = null;
        int i = 0;
        switch (preference.getKey()) {
            case "pref_about": {
                // Formats the app title, version name and version code; for example, a title App,
                // version 4.2.1 and code 4210 give "App 4.2.1, 4210".
                Object[] args = new Object[3];
                args[0] = getString(R.string.flipboard_app_title);
                FlipboardManager.getInstance();
                args[1] = FlipboardManager.getInstance().getVersionName();
                FlipboardManager.getInstance();
                args[2] = FlipboardManager.getInstance().getVersionCode();
                version = StringFormatter.format("%s %s, %d", args);
                break;
            }
            case "pref_read_later": {
                // Joins the names of the read-later services the user has an account for, in
                // registry order, with a comma and a space. When there are none, a localised
                // placeholder is shown.
                UserSessionManager user = this.flipboardManager.getUser();
                StringBuilder sb = new StringBuilder();
                for (ConfigService next : ConfigServiceRegistry.getReadLaterServices()) {
                    if (user.getAccountForService(next.id) != null) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(next.getName());
                    }
                }
                if (sb.length() == 0) {
                    sb.append(getResources().getString(R.string.settings_read_later_none));
                }
                version = sb.toString();
                break;
            }
            case "pref_international_content_guides":
                // Shows the current edition's display name, or a localised "none" text when no
                // edition is set.
                if (this.flipboardManager.getCurrentEdition() != null) {
                    version = this.flipboardManager.getCurrentEdition().displayName;
                    break;
                }
                version = getResources().getString(R.string.settings_content_guide_none);
                break;
            case "pref_muted_sources": {
                // Muted authors and muted domains are counted together. A null mutedAuthors list
                // counts as zero, and null state data gives zero overall. A count of 1 uses the
                // singular format, 2 or more the plural format, and 0 the none text.
                UserState.State state = this.flipboardManager.getUser().createUserState().state;
                int size;
                if (state.data != null) {
                    size = (state.data.mutedAuthors != null ? state.data.mutedAuthors.size() + 0 : 0) + state.data.mutedSourceDomains.size();
                } else {
                    size = 0;
                }
                if (size > 0) {
                    version = StringFormatter.format(getResources().getString(size == 1 ? R.string.settings_muted_authors_singular_format : R.string.settings_muted_authors_plural_format), Integer.valueOf(size));
                    break;
                }
                version = getResources().getString(R.string.settings_muted_authors_none);
                break;
            }
            case "pref_widget_updates": {
                // An interval above 36000000 shows daily, any other positive interval shows
                // hourly, and zero or a negative value shows never. For example, 43200000 from the
                // third dialog entry shows daily, and 3600000 shows hourly.
                long b = FlipboardWidgetManager.getInstance().getUpdateInterval();
                if (b > 36000000L) {
                    version = getResources().getString(R.string.widget_config_daily);
                    break;
                }
                if (b > 0L) {
                    version = getResources().getString(R.string.widget_config_hourly);
                    break;
                }
                version = getResources().getString(R.string.widget_config_never);
                break;
            }
            case "pref_reduce_data": {
                // The mobile data mode string is mapped to an index and then to a label. i starts
                // at 0, so "enabled" keeps 0. An unknown mode gives -1, which matches no label,
                // leaves version null and clears the summary.
                String e = FlipboardManager.getInstance().getNetworkManager2().getMobileDataSetting();
                switch (e) {
                    case "enabled":
                        break;
                    case "disabled":
                        i = 3;
                        break;
                    case "ondemand_video_only":
                        i = 1;
                        break;
                    case "ondemand":
                        i = 2;
                        break;
                    default:
                        i = -1;
                        break;
                }
                switch (i) {
                    case 0:
                        version = getString(R.string.settings_mobile_data_enabled);
                        break;
                    case 1:
                        version = getString(R.string.settings_mobile_data_not_load_video_but_load_image);
                        break;
                    case 2:
                        version = getString(R.string.settings_mobile_data_not_load_video_and_image);
                        break;
                    case 3:
                        version = getString(R.string.settings_mobile_data_disabled);
                        break;
                    default:
                        break;
                }
                break;
            }
            case "pref_content_cache": {
                // Reads the cache location and size, defaulting to external and 128MB. Any
                // location other than external counts as internal; for example, internal and 256MB
                // give the internal label followed by ", 256MB".
                String string3 = this.sharedPrefs.getString("cache_location", "external");
                String string4 = this.sharedPrefs.getString("cache_size", "128MB");
                version = ("external".equals(string3)
                        ? getResources().getString(R.string.settings_content_cache_external)
                        : getResources().getString(R.string.settings_content_cache_internal)) + ", " + string4;
                break;
            }
            case "locale_override":
                // Shows the stored override, or entry 0 of localeOptions when nothing is stored.
                version = this.sharedPrefs.getString("locale_override", localeOptions[0]);
                break;
            case "override_rss_html":
                // With nothing stored, the summary falls back to the config's feed template URL,
                // or to the localhost template when the config has none.
                version = this.sharedPrefs.getString("override_rss_html",
                        ConfigAccessor.getConfig().FeedTemplateHTMLURLString != null
                        ? ConfigAccessor.getConfig().FeedTemplateHTMLURLString : "http://localhost/template.html");
                break;
            case "pref_key_force_section_template":
                // Sets its own summary and returns, so the shared setSummary at the end is skipped
                // for this key.
                preference.setSummary(forcedSectionTemplate == null ? "Not forced" : forcedSectionTemplate.getName());
                return;
            case "ad_override": {
                // Any stored string, including an empty one saved from the dialog, is shown as it
                // is. Only a missing key shows "Not overridden".
                String string = this.sharedPrefs.getString("ad_override", null);
                preference.setSummary(string == null ? "Not overridden" : string);
                return;
            }
            case "order_override":
                // Same rule as ad_override, but this case goes through the shared setSummary at
                // the end instead of returning early.
                version = this.sharedPrefs.getString("order_override", null);
                if (version == null) {
                    version = "Not overridden";
                }
                break;
            default:
                return;
        }
        preference.setSummary(version);
    }

    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        switch (preference.getKey()) {
            // The help center and the web login are opened through helpers with the host activity
            // and a "settings" source tag.
            case "pref_help":
                HelpshiftHelper.showHelpCenter(this.settingsActivity);
                return true;
            case "pref_authorize_web_login":
                FlipboardIntents.openWebLogin(this.settingsActivity, null, "settings");
                return true;
            case "pref_edit_profile":
                startActivityForResult(new Intent(this.activity, UpdateAccountActivity.class), 7747);
                return true;
            case "pref_accounts":
                startActivity(GenericFragmentActivity.createIntent(this.activity, getString(R.string.your_accounts), 2, "settings"));
                return true;
            case "pref_sign_in":
                // Sign-in and sign-up differ only in the second argument. Both use request code 6
                // and report back through loginResultCallback.
                AccountLoginActivity.startForLoginResult(this.settingsActivity, true, false, "settings", 6, false, this.loginResultCallback);
                return true;
            case "pref_sign_up":
                AccountLoginActivity.startForLoginResult(this.settingsActivity, false, false, "settings", 6, false, this.loginResultCallback);
                return true;
            case "pref_sign_out":
                // Sign out runs only after the positive button is pressed. Cancel closes the
                // dialog with no action.
                new AlertBuilder(this.activity).setTitle(StringFormatter.format(getString(R.string.confirm_sign_out_title_format), "Pagewave")).setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        SettingsFragment.this.flipboardManager.signOut(SettingsFragment.this.settingsActivity);
                    }
                }).setNegativeButton(R.string.cancel_button, null).setMessage(R.string.confirm_sign_out_msg_flipboard).show();
                return true;
            case "pref_international_content_guides": {
                // With a cached guide the dialog opens at once. Otherwise a new load is started,
                // with the file watch registered on an io thread and the dialog shown on the main
                // thread once the guide has been parsed.
                if (this.contentGuide != null) {
                    showContentGuideDialog(this.contentGuide.editions);
                    return true;
                }
                Observable<ConfigContentGuide> a2 = loadContentGuide().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                a2.subscribe(new BaseSubscriber() {
                    @Override
                    public final void onNext(Object obj) {
                        ConfigContentGuide configContentGuide = (ConfigContentGuide) obj;
                        SettingsFragment.this.showContentGuideDialog(configContentGuide.editions);
                    }
                });
                return true;
            }
            case "pref_notification_settings":
                // Sub-pages open a new settings screen with the page key, the same numbers that
                // onCreate's switch handles.
                FlipboardIntents.openSettings(this.activity, 1, null);
                return true;
            case "pref_muted_sources":
                startActivityForResult(new Intent(this.activity, MuteActivity.class), 4);
                return true;
            case "pref_advanced":
                FlipboardIntents.openSettings(this.activity, 2, null);
                return true;
            case "pref_content_cache":
                FlipboardIntents.openSettings(this.activity, 3, null);
                return true;
            case "pref_content_cache_clear":
                // After confirmation, cached share state is reset and a restart is offered, since
                // the app has to start again to rebuild that state.
                new AlertBuilder(this.activity).setTitle(R.string.settings_content_cache).setMessage(R.string.settings_content_cache_confirm).setNegativeButton(R.string.cancel_button, null).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        ShareUtil.resetCachedState();
                        SettingsFragment.this.showRestartDialog();
                    }
                }).show();
                return true;
            case "pref_widget_updates": {
                // An interval of -1 stores 0 in the widget preferences before the dialog opens, so
                // the stored value is never -1 after this point.
                final FlipboardWidgetManager c = FlipboardWidgetManager.getInstance();
                long b = c.getUpdateInterval();
                final SharedPreferences a4 = FlipboardWidgetManager.getWidgetPrefs(this.activity);
                if (b == -1L) {
                    a4.edit().putInt("widget_updates", 0).apply();
                }
                // checked entry: 0 = never, 1 = hourly, 2 = twice a day
                int i2 = 1;
                // Initial check: an interval of zero or less checks entry 0, a positive interval
                // below 7200000 checks entry 1, and 7200000 or more checks entry 2. For example,
                // 3600000 checks entry 1 and 43200000 checks entry 2.
                if (b <= 0L) {
                    i2 = 0;
                } else if (b <= 0L || b >= 7200000L) {
                    i2 = 2;
                }
                AlertBuilder c2 = new AlertBuilder(this.activity).setTitle(R.string.widget_config_title);
                int i = R.array.pref_widget_updates;
                DialogInterface.OnClickListener r6 = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Entry 1 maps to 3600000, entry 2 to 43200000, and entry 0 or any other
                        // index to 0.
                        int interval = 0;
                        switch (which) {
                            case 1:
                                interval = 3600000;
                                break;
                            case 2:
                                interval = 43200000;
                                break;
                            default:
                                break;
                        }
                        // The chosen value is always stored, but setUpdateInterval is called only
                        // for positive values. For never, the manager's interval is left as it
                        // was.
                        a4.edit().putInt("widget_updates", interval).apply();
                        if (interval > 0) {
                            c.setUpdateInterval(interval);
                        }
                        SettingsFragment.this.updateSummaryByKey("pref_widget_updates");
                        if (SettingsFragment.this.finishOnChange) {
                            SettingsFragment.this.settingsActivity.setResult(-1);
                            SettingsFragment.this.settingsActivity.finish();
                        }
                    }
                };
                // Labels come from the pref_widget_updates array, whose order has to match the
                // indexes used above.
                c2.setSingleChoiceItems(c2.context.getResources().getTextArray(i), i2, r6).show();
                break;
            }
            case "pref_reduce_data": {
                // Checked entry: enabled is 0, ondemand_video_only keeps the starting value 1,
                // ondemand is 2, disabled is 3 and an unknown mode is -1. The order of
                // pref_data_usage has to follow the same indexes as the click handler below.
                String[] stringArray = getResources().getStringArray(R.array.pref_data_usage);
                int i3 = 1;
                switch (FlipboardManager.getInstance().getNetworkManager2().getMobileDataSetting()) {
                    case "enabled":
                        i3 = 0;
                        break;
                    case "ondemand_video_only":
                        break;
                    case "ondemand":
                        i3 = 2;
                        break;
                    case "disabled":
                        i3 = 3;
                        break;
                    default:
                        i3 = -1;
                        break;
                }
                // Each pick writes the mode string for its index, refreshes the summary, and
                // finishes the host when the screen was opened for this dialog only.
                new AlertBuilder(this.activity).setTitle(R.string.settings_mobile_data).setSingleChoiceItems(stringArray, i3, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                FlipboardManager.getInstance().getNetworkManager2().setMobileDataSetting("enabled");
                                break;
                            case 1:
                                FlipboardManager.getInstance().getNetworkManager2().setMobileDataSetting("ondemand_video_only");
                                break;
                            case 2:
                                FlipboardManager.getInstance().getNetworkManager2().setMobileDataSetting("ondemand");
                                break;
                            case 3:
                                FlipboardManager.getInstance().getNetworkManager2().setMobileDataSetting("disabled");
                                break;
                            default:
                                break;
                        }
                        SettingsFragment.this.updateSummaryByKey("pref_reduce_data");
                        if (SettingsFragment.this.finishOnChange) {
                            SettingsFragment.this.settingsActivity.setResult(-1);
                            SettingsFragment.this.settingsActivity.finish();
                        }
                    }
                }).show();
                break;
            }
            case "pref_fetch_for_offline":
                // Starts a sync over the user's section list, with the host activity as context.
                new SectionSyncer(this.settingsActivity, this.flipboardManager.getUser().sections).start();
                break;
            case "pref_tools":
                FlipboardIntents.openSettings(this.activity, 4, null);
                break;
            case "pref_key_labs":
                FlipboardIntents.openSettings(this.activity, 5, null);
                break;
            case "pref_key_experiments":
                FlipboardIntents.openSettings(this.activity, 7, null);
                break;
            case "pref_key_ads":
                FlipboardIntents.openSettings(this.activity, 8, null);
                break;
            case "pref_key_requests_log":
                startActivity(GenericFragmentActivity.createIntent(this.activity, "Request Log", 3, "settings"));
                break;
            case "pref_key_configure_logs":
                FlipboardIntents.openSettings(this.activity, 6, null);
                break;
            case "pref_key_changelog": {
                // Loads the bundled changelog page into a WebView that is shown as the dialog
                // body.
                WebView webView = new WebView(this.settingsActivity);
                webView.loadUrl("file:///android_asset/changelog.html");
                new AlertBuilder(this.settingsActivity).setTitle("Changelog").setView(webView).setPositiveButton("Done", null).show();
                break;
            }
            case "server_baseurl":
                showServerDialog();
                break;
            case "app_version_value": {
                View inflate = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText fLEditText = (FLEditText) inflate.findViewById(R.id.edit_text);
                fLEditText.setHint(R.string.enter_app_version);
                fLEditText.setRawInputType(3);
                fLEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                // Prefills the base part of the stored override, or of appVersion when nothing is
                // stored, with the cursor at its end. Input is limited to digits and dots.
                Matcher matcher = appVersionPattern.matcher(this.sharedPrefs.getString("app_version_value", appVersion));
                String str = "";
                // For 4.2.1-override-beta the field shows 4.2.1 and the tail -beta is kept for the
                // save, so editing the number does not lose that tail.
                if (matcher.matches()) {
                    String group = matcher.group(1);
                    fLEditText.setText(group);
                    fLEditText.setSelection(group.length());
                    // the suffix group is absent for plain versions
                    str = matcher.group(3) != null ? matcher.group(3) : "";
                }
                final String str2 = str;
                new AlertBuilder(this.activity).setTitle(R.string.pref_app_version_value).setView(inflate).setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Spaces are stripped from the input. Typing the installed base version
                        // restores appVersion; any other value becomes value, -override, tail. For
                        // example, 4.3 with tail -beta is stored as 4.3-override-beta.
                        String replace = fLEditText.getText().toString().trim().replace(" ", "");
                        if (SettingsFragment.baseVersion.equals(replace)) {
                            SettingsFragment.this.setAppVersionOverride(SettingsFragment.appVersion);
                        } else {
                            SettingsFragment.this.setAppVersionOverride(replace + "-override" + str2);
                        }
                    }
                }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Default restores the installed version whatever was typed.
                        SettingsFragment.this.setAppVersionOverride(SettingsFragment.appVersion);
                    }
                }).setButtonColor(R.color.brand_red).show();
                break;
            }
            case "flipmag_proxy_server": {
                View inflate2 = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText fLEditText2 = (FLEditText) inflate2.findViewById(R.id.edit_text);
                fLEditText2.setHint(R.string.enter_url);
                fLEditText2.setRawInputType(131088);
                // The field shows the stored proxy URL, or the default proxy when none is stored.
                fLEditText2.setText(this.sharedPrefs.getString("flipmag_proxy_server", "http://cdn.news.example/mag-beta/mag"));
                new AlertBuilder(this.activity).setTitle(R.string.pref_flipmag_proxy_host).setView(inflate2).setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Saved trimmed and without spaces. The summary is updated through
                        // summaryUpdater, because writing to the file does not notify the
                        // preference.
                        String replace = fLEditText2.getText().toString().trim().replace(" ", "");
                        SettingsFragment.this.sharedPrefs.edit().putString("flipmag_proxy_server", replace).apply();
                        Preference findPreference = SettingsFragment.this.findPreference("flipmag_proxy_server");
                        SettingsFragment.this.summaryUpdater.onPreferenceChange(findPreference, replace);
                    }
                }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        SettingsFragment.this.sharedPrefs.edit().putString("flipmag_proxy_server", "http://cdn.news.example/mag-beta/mag").apply();
                        Preference findPreference = SettingsFragment.this.findPreference("flipmag_proxy_server");
                        SettingsFragment.this.summaryUpdater.onPreferenceChange(findPreference, "http://cdn.news.example/mag-beta/mag");
                    }
                }).setButtonColor(R.color.brand_red).show();
                break;
            }
            case "adserver_baseurl":
                showAdServerDialog();
                break;
            case "ad_override": {
                View inflate3 = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText fLEditText3 = (FLEditText) inflate3.findViewById(R.id.edit_text);
                fLEditText3.setHint(R.string.internal_ad_override);
                fLEditText3.setRawInputType(2);
                // Prefills the stored override. A missing key gives null, which leaves the field
                // empty.
                fLEditText3.setText(this.sharedPrefs.getString("ad_override", null));
                new AlertBuilder(this.activity).setTitle(R.string.internal_ad_override).setView(inflate3).setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Confirm stores the field text as it is, so an empty field stores an
                        // empty string rather than removing the key. Only Default removes the key.
                        SettingsFragment.this.sharedPrefs.edit().putString("ad_override", String.valueOf(fLEditText3.getText())).apply();
                        SettingsFragment.this.updateSummaryByKey("ad_override");
                    }
                }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Removing the key makes the summary show "Not overridden" again.
                        SettingsFragment.this.sharedPrefs.edit().remove("ad_override").apply();
                        SettingsFragment.this.updateSummaryByKey("ad_override");
                    }
                }).show();
                break;
            }
            case "order_override": {
                View inflate4 = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText fLEditText4 = (FLEditText) inflate4.findViewById(R.id.edit_text);
                fLEditText4.setHint(R.string.internal_order_override);
                fLEditText4.setRawInputType(2);
                // Works the same way as ad_override, with its own key and its own summary.
                fLEditText4.setText(this.sharedPrefs.getString("order_override", null));
                new AlertBuilder(this.activity).setTitle(R.string.internal_order_override).setView(inflate4).setPositiveButton(R.string.confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        SettingsFragment.this.sharedPrefs.edit().putString("order_override", String.valueOf(fLEditText4.getText())).apply();
                        SettingsFragment.this.updateSummaryByKey("order_override");
                    }
                }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        SettingsFragment.this.sharedPrefs.edit().remove("order_override").apply();
                        SettingsFragment.this.updateSummaryByKey("order_override");
                    }
                }).show();
                break;
            }
            case "locale_override":
                showLocaleDialog();
                break;
            case "override_rss_html": {
                View inflate5 = View.inflate(getActivity(), R.layout.basic_edittext_dialog, null);
                final FLEditText fLEditText5 = (FLEditText) inflate5.findViewById(R.id.edit_text);
                fLEditText5.setHint(R.string.enter_url);
                // Prefills the stored override, or an empty field when nothing is stored, and
                // shows the localhost template as a hint.
                fLEditText5.setText(this.sharedPrefs.getString("override_rss_html", ""));
                fLEditText5.setHint("http://localhost/template.html");
                new AlertBuilder(this.activity).setTitle(R.string.pref_rss_html_location).setView(inflate5).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        String replace = fLEditText5.getText().toString().trim().replace(" ", "");
                        // An empty entry removes the override, so the summary falls back to the
                        // config URL or the localhost template.
                        if (replace.isEmpty()) {
                            SettingsFragment.this.sharedPrefs.edit().remove("override_rss_html").apply();
                        } else {
                            fLEditText5.setText(replace);
                            SettingsFragment.this.sharedPrefs.edit().putString("override_rss_html", replace).apply();
                        }
                        SettingsFragment.this.updateSummaryByKey("override_rss_html");
                    }
                }).setNeutralButton(R.string.default_button, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Default shows the config URL in the field and removes the stored
                        // override.
                        fLEditText5.setText(ConfigAccessor.getConfig().FeedTemplateHTMLURLString);
                        SettingsFragment.this.sharedPrefs.edit().remove("override_rss_html").apply();
                        SettingsFragment.this.updateSummaryByKey("override_rss_html");
                    }
                }).setNegativeButton(R.string.cancel_button, null).show();
                break;
            }
            case "pref_key_crash":
                // The exception leaves the tap handler uncaught, so tapping this entry crashes the
                // app with this message.
                throw new RuntimeException("Test crash");
            case "pref_key_update_prompt":
                ServiceAlerts.showUpdateAlert(this.settingsActivity);
                break;
            case "pref_key_rate_me":
                // Resets the rate-me state and confirms with a message bar on the host.
                AppRatingPrefs.resetRateMeState();
                this.settingsActivity.getMessageBar().show(0, getResources().getString(R.string.show_rate_me_message));
                break;
            case "pref_key_force_section_template":
                showSectionTemplateDialog();
                break;
            case "pref_key_wipe_40_onboarding_state":
                // Clears onboarding state only. Unlike the experiment override, it neither resets
                // the terms or experiments nor asks for a restart.
                OnboardingPrefs.clearOnboardingState();
                break;
            case "pref_key_wipe_persistent_hints_usage":
                // Wipes all locally stored usage counts and confirms with a message bar.
                LocalUsageStore.getInstance().clearAll();
                this.settingsActivity.getMessageBar().show(StringFormatter.format("Persistent Hints usage cleared!"));
                break;
            // This key only offers a restart; its value is persisted by the framework's normal
            // handling.
            case "pref_key_enable_group_notification":
                showRestartDialog();
                break;
            default:
                break;
        }
        // Cases that break out of the switch reach this line and return false.
        return false;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        boolean z = false;
        switch (preference.getKey()) {
            case "fullscreen":
                // Applies or clears the window flag on the host at once, so the change is visible
                // while the settings screen is still open.
                if (((Boolean) obj).booleanValue()) {
                    this.settingsActivity.getWindow().setFlags(1024, 1024);
                } else {
                    this.settingsActivity.getWindow().clearFlags(1024);
                }
                z = true;
                break;
            case "pref_key_autoplay_video_in_feeds": {
                // The toggle_on action is logged for both states, and the type field carries the
                // "always" or "never" label.
                String string = ((Boolean) obj).booleanValue() ? getResources().getString(R.string.autoplay_video_always) : getResources().getString(R.string.autoplay_video_never);
                UsageEvent.create(UsageEvent.EventAction.toggle_on, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, string).submit();
                z = true;
                break;
            }
            default:
                break;
        }
        return z;
    }

    /**
     * Attaches summaryUpdater and calls it once with the stored string, so the summary is right on
     * first display. The key has to hold a string, because getString throws ClassCastException for
     * other types, and a missing key passes an empty string.
     */
    private void bindSummaryListener(Preference preference) {
        preference.setOnPreferenceChangeListener(this.summaryUpdater);
        this.summaryUpdater.onPreferenceChange(preference, this.sharedPrefs.getString(preference.getKey(), ""));
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 5) {
            if (i2 == -1) {
                this.settingsActivity.restartActivity();
            }
        } else if (i2 == 10) {
            updateSummaryByKey("pref_read_later");
        } else if (i == 2) {
            updateSummaryByKey("pref_content_cache");
        } else if (i == 4) {
            updateSummaryByKey("pref_muted_sources");
        }
    }

    final void showContentGuideDialog(final List<ConfigEdition> list) {
        // Null display names are shown as empty strings. The checked index is the last edition
        // flagged as current, or 0 when none is flagged.
        CharSequence[] charSequenceArr = new CharSequence[list.size()];
        int i2 = 0;
        int i = 0;
        for (ConfigEdition configEdition : list) {
            charSequenceArr[i2] = configEdition.displayName != null ? configEdition.displayName : "";
            if (configEdition.currentEdition) {
                i = i2;
            }
            i2++;
        }
        // list.get(i) runs before the dialog opens, so the list has to contain at least one
        // edition.
        final ConfigEdition configEdition2 = list.get(i);
        new AlertBuilder(this.activity).setTitle(R.string.settings_content_guide_title).setSingleChoiceItems(charSequenceArr, i, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                ConfigEdition configEdition = list.get(which);
                // Clears the previously current edition and then flags the picked one, in that
                // order. Picking the already-current edition therefore leaves it flagged.
                configEdition2.currentEdition = false;
                configEdition.currentEdition = true;
                // Drops the manager's content drawer state before the new edition is saved.
                SettingsFragment.this.flipboardManager.contentDrawerState = null;
                FlipboardManager manager = SettingsFragment.this.flipboardManager;
                String language = configEdition.language;
                String locale = configEdition.locale;
                SharedPreferences.Editor editor = FlipboardManager.getInstance().getPreferences().edit();
                // The system-default entry, which loadContentGuide adds with these two marker
                // strings, removes both stored keys. Any other edition stores its language and
                // locale.
                if ("language_system".equals(language) && "locale_system".equals(locale)) {
                    editor.remove("content_guide_language").remove("content_guide_locale");
                } else {
                    editor.putString("content_guide_language", language).putString("content_guide_locale", locale);
                }
                editor.apply();
                // Looks up the watched content guide file under the manager's lock on its map and
                // reloads it if it is being watched.
                synchronized (manager.watchedFiles) {
                    WatchedFile watchedFile = manager.watchedFiles.get("contentGuide.json");
                    if (watchedFile != null) {
                        watchedFile.reload();
                    }
                }
                // setEditions receives the list as shown in the dialog, including the
                // system-default entry at index 0.
                SettingsFragment.this.flipboardManager.setEditions(list);
                SettingsFragment.this.updateSummaryByKey("pref_international_content_guides");
                if (SettingsFragment.this.finishOnChange) {
                    SettingsFragment.this.settingsActivity.setResult(-1);
                    SettingsFragment.this.settingsActivity.finish();
                }
            }
        }).show();
    }

    /**
     * Wraps a file watch in an Observable. Each subscription removes the previous listener,
     * registers a new one for contentGuide.json and stores its handle. It emits the parsed guide
     * and completes, or errors on a parse failure, a fetch failure or server maintenance.
     */
    private Observable<ConfigContentGuide> loadContentGuide() {
        return Observable.create(new rx.functions.Action1() {
            @Override
            public final void call(Object obj) {
                final rx.Emitter emitter = (rx.Emitter) obj;
                // Only the last listener registered by this fragment is removed, so repeated
                // subscriptions do not pile up listeners on the old handle.
                if (SettingsFragment.this.guideLoadRequest != null) {
                    SettingsFragment.this.guideLoadRequest.removeListener(SettingsFragment.this.guideCallback);
                }
                SettingsFragment.this.guideCallback = new WatchedFile.WatchedFileListener() {
                    @Override
                    public final void onContent(String str, byte[] bArr, boolean z) throws IOException {
                        // A null parse result or a guide without an editions list ends the stream
                        // with an IOException, and nothing is cached.
                        ConfigContentGuide configContentGuide = JsonParser.fromJson(bArr, ConfigContentGuide.class);
                        if (configContentGuide == null || configContentGuide.editions == null) {
                            emitter.onError(new IOException("Couldn't fetch content guide (empty json or parsing error)"));
                            return;
                        }
                        // setEditions is called with the parsed list before the system-default
                        // entry is added to it at index 0.
                        SettingsFragment.this.flipboardManager.setEditions(configContentGuide.editions);
                        ConfigEdition configEdition = new ConfigEdition();
                        configEdition.displayName = SettingsFragment.this.getString(R.string.settings_content_guide_system_default);
                        configEdition.language = "language_system";
                        configEdition.locale = "locale_system";
                        // The added entry carries the two marker strings that
                        // showContentGuideDialog checks for to clear the stored language and
                        // locale.
                        configContentGuide.editions.add(0, configEdition);
                        SettingsFragment.this.contentGuide = configContentGuide;
                        emitter.onNext(configContentGuide);
                        emitter.onCompleted();
                    }

                    @Override
                    public final void onFailure(String str) {
                        // A fetch failure is logged and passed on as an IOException.
                        FlipboardActivity2.activityLog.warn("fail loading sections.json, failure: %s", str);
                        emitter.onError(new IOException("Couldn't fetch content guide"));
                    }

                    @Override
                    public final void onServiceDown(String str) {
                        FlipboardActivity2.activityLog.warn("fail loading sections.json, maintenance: %s", str);
                        // During maintenance, an error toast is also shown on the host before the
                        // stream fails.
                        Toaster.showError(SettingsFragment.this.settingsActivity, SettingsFragment.this.settingsActivity.getString(R.string.under_construction_msg));
                        emitter.onError(new IOException("Couldn't fetch content guide (server maintenance)"));
                    }
                };
                SettingsFragment.this.guideLoadRequest = SettingsFragment.this.flipboardManager.watchFile("contentGuide.json", SettingsFragment.this.guideCallback);
            }
        }, rx.Emitter.BackpressureMode.NONE);
    }

    final void showServerDialog() {
        // Combines the user's saved URLs with the built-in defaults, so the chooser always lists
        // the defaults.
        final HashSet hashSet = (HashSet) this.sharedPrefs.getStringSet("server_base_urls", new HashSet<>());
        hashSet.addAll(defaultServerUrls);
        final String current = this.sharedPrefs.getString("server_baseurl", "https://prod.news.example");
        // The array has one slot more than the set, and the last slot holds the custom label
        // before sorting.
        final String[] strArr2 = (String[]) hashSet.toArray(new String[hashSet.size() + 1]);
        strArr2[strArr2.length - 1] = getString(R.string.custom);
        Arrays.sort(strArr2);
        // A current URL missing from the sorted list gives index -1.
        int indexOf = Arrays.asList(strArr2).indexOf(current);
        new AlertBuilder(this.activity).setTitle(R.string.pref_server_host).setSingleChoiceItems(strArr2, indexOf, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // the first entry opens the dialog for adding a custom URL
                if (i == 0) {
                    // Closes the chooser before showing the input dialog for a new URL.
                    dialogInterface.dismiss();
                    View inflate = View.inflate(SettingsFragment.this.getActivity(), R.layout.basic_edittext_dialog, null);
                    final FLEditText fLEditText = (FLEditText) inflate.findViewById(R.id.edit_text);
                    fLEditText.setHint(R.string.enter_url);
                    fLEditText.setRawInputType(131088);
                    fLEditText.setText("https://.news.example");
                    fLEditText.setSelection(8);
                    new AlertBuilder(SettingsFragment.this.activity).setTitle(R.string.settings_server_baseurl_title).setView(inflate).setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Adds the typed URL, trimmed and without spaces, to the saved set.
                            // The key is removed and written again in one edit, and the set's size
                            // is stored under a companion key.
                            HashSet<String> stringSet = (HashSet) SettingsFragment.this.sharedPrefs.getStringSet("server_base_urls", new HashSet<>());
                            stringSet.add(fLEditText.getText().toString().trim().replace(" ", ""));
                            SettingsFragment.this.sharedPrefs.edit().remove("server_base_urls").putStringSet("server_base_urls", stringSet).putInt("server_base_urls_size", stringSet.size()).apply();
                        }
                    }).setNegativeButton(R.string.cancel_button, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialogInterface) {
                            // Closing the input dialog, by Add or by Cancel, reopens the chooser,
                            // which reads the saved list again and so shows the new URL.
                            SettingsFragment.this.showServerDialog();
                        }
                    }).show();
                }
            }
        }).setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // The URL is taken from the dialog's checked position at the moment Done is
                // pressed.
                String str = strArr2[((AlertDialogs) dialogInterface).getCheckedItemPosition()];
                // Saves only when the checked URL differs from the current one. The merged list is
                // stored with it, now including the defaults, and then the summary is updated and
                // a restart offered.
                if (!str.equals(current)) {
                    SettingsFragment.this.sharedPrefs.edit().putString("server_baseurl", str).putStringSet("server_base_urls", hashSet).putInt("server_base_urls_size", hashSet.size()).apply();
                    Preference findPreference = SettingsFragment.this.findPreference("server_baseurl");
                    SettingsFragment.this.summaryUpdater.onPreferenceChange(findPreference, str);
                    SettingsFragment.this.showRestartDialog();
                }
            }
        }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.reset_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // Reset goes back to the production URL, empties the saved list and offers a
                // restart.
                dialogInterface.dismiss();
                SettingsFragment.this.sharedPrefs.edit().putString("server_baseurl", "https://prod.news.example").putStringSet("server_base_urls", new HashSet<String>()).putInt("server_base_urls_size", 0).apply();
                Preference findPreference = SettingsFragment.this.findPreference("server_baseurl");
                SettingsFragment.this.summaryUpdater.onPreferenceChange(findPreference, "https://prod.news.example");
                SettingsFragment.this.showRestartDialog();
            }
        }).setButtonColor(R.color.brand_red).show();
    }

    final void setAppVersionOverride(String str) {
        this.sharedPrefs.edit().putString("app_version_value", str).apply();
        Preference findPreference = findPreference("app_version_value");
        this.summaryUpdater.onPreferenceChange(findPreference, str);
        showRestartDialog();
    }

    /**
     * Mirrors showServerDialog with the ad server keys. Reset uses getDefaultAdServerUrl, and the
     * custom URL template starts with plain http.
     */
    final void showAdServerDialog() {
        final HashSet hashSet = (HashSet) this.sharedPrefs.getStringSet("ad_server_base_urls", new HashSet<>());
        hashSet.addAll(defaultAdServerUrls);
        final String current = this.sharedPrefs.getString("adserver_baseurl", "https://ad.news.example");
        final String[] strArr = (String[]) hashSet.toArray(new String[hashSet.size() + 1]);
        strArr[strArr.length - 1] = getString(R.string.custom);
        Arrays.sort(strArr);
        int indexOf = Arrays.asList(strArr).indexOf(current);
        new AlertBuilder(this.activity).setTitle(R.string.pref_ad_server).setSingleChoiceItems(strArr, indexOf, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // the first entry opens the dialog for adding a custom URL
                if (i == 0) {
                    dialogInterface.dismiss();
                    View inflate = View.inflate(SettingsFragment.this.getActivity(), R.layout.basic_edittext_dialog, null);
                    final FLEditText fLEditText = (FLEditText) inflate.findViewById(R.id.edit_text);
                    fLEditText.setHint(R.string.enter_url);
                    fLEditText.setRawInputType(131088);
                    fLEditText.setText("http://.news.example");
                    fLEditText.setSelection(7);
                    new AlertBuilder(SettingsFragment.this.activity).setTitle(R.string.settings_server_baseurl_title).setView(inflate).setPositiveButton(R.string.add_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            HashSet<String> stringSet = (HashSet) SettingsFragment.this.sharedPrefs.getStringSet("ad_server_base_urls", new HashSet<>());
                            stringSet.add(fLEditText.getText().toString().trim().replace(" ", ""));
                            SettingsFragment.this.sharedPrefs.edit().remove("ad_server_base_urls").putStringSet("ad_server_base_urls", stringSet).putInt("ad_server_base_urls_size", stringSet.size()).apply();
                        }
                    }).setNegativeButton(R.string.cancel_button, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialogInterface) {
                            SettingsFragment.this.showAdServerDialog();
                        }
                    }).show();
                }
            }
        }).setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                String str = strArr[((AlertDialogs) dialogInterface).getCheckedItemPosition()];
                if (!str.equals(current)) {
                    SettingsFragment.this.sharedPrefs.edit().putString("adserver_baseurl", str).putStringSet("ad_server_base_urls", hashSet).putInt("ad_server_base_urls_size", hashSet.size()).apply();
                    SettingsFragment.this.summaryUpdater.onPreferenceChange(SettingsFragment.this.findPreference("adserver_baseurl"), str);
                    SettingsFragment.this.showRestartDialog();
                }
            }
        }).setNegativeButton(R.string.cancel_button, null).setNeutralButton(R.string.reset_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                SettingsFragment.this.sharedPrefs.edit().putString("adserver_baseurl", SettingsFragment.getDefaultAdServerUrl()).putStringSet("ad_server_base_urls", new HashSet<String>()).putInt("ad_server_base_urls_size", 0).apply();
                SettingsFragment.this.summaryUpdater.onPreferenceChange(SettingsFragment.this.findPreference("adserver_baseurl"), SettingsFragment.getDefaultAdServerUrl());
                SettingsFragment.this.showRestartDialog();
            }
        }).setButtonColor(R.color.brand_red).show();
    }

    /**
     * The same value that onCreate seeds for the ad server key, so Reset and the first display
     * match.
     */
    public static String getDefaultAdServerUrl() {
        return "https://ad.news.example";
    }

    /**
     * Searches the named options from index 1 for the stored locale. If nothing matches and a
     * value other than entry 0 is stored, the value is shown as an extra first entry, which the
     * checked index 0 then points at.
     */
    final void showLocaleDialog() {
        String[] strArr;
        final String string = this.sharedPrefs.getString("locale_override", null);
        int i = 0;
        for (int i2 = 1; i2 < localeOptions.length; i2++) {
            if (localeOptions[i2].equals(string)) {
                i = i2;
            }
        }
        // a custom locale is shown as an extra first entry
        if (i == 0 && string != null && !string.equals(localeOptions[0])) {
            // For example, a stored xx_YY that is not in the list gives 19 entries with xx_YY
            // first and checked. With nothing stored, entry 0, System Provided, is checked.
            strArr = new String[localeOptions.length + 1];
            strArr[0] = string;
            System.arraycopy(localeOptions, 0, strArr, 1, localeOptions.length);
        } else {
            strArr = localeOptions;
        }
        final String[] strArr2 = strArr;
        new AlertBuilder(this.activity).setTitle(R.string.pref_locale_override).setSingleChoiceItems(strArr, i, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // strArr2 is the list actually shown, so with an extra custom first entry the
                // indexes shift by one compared with localeOptions.
                String str = strArr2[i];
                // Custom... closes the chooser and opens a text field prefilled with the stored
                // value.
                if ("Custom...".equals(str)) {
                    dialogInterface.dismiss();
                    View inflate = View.inflate(SettingsFragment.this.getActivity(), R.layout.basic_edittext_dialog, null);
                    final FLEditText fLEditText = (FLEditText) inflate.findViewById(R.id.edit_text);
                    fLEditText.setRawInputType(655360);
                    fLEditText.setHint("en_US");
                    fLEditText.setText(string);
                    new AlertBuilder(SettingsFragment.this.activity).setTitle("Enter a locale:").setView(inflate).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            String replace = fLEditText.getText().toString().trim().replace(" ", "");
                            // An empty entry removes the override, and any other value is stored
                            // trimmed and without spaces. Both paths refresh the summary and offer
                            // a restart.
                            if (replace.isEmpty()) {
                                SettingsFragment.this.sharedPrefs.edit().remove("locale_override").apply();
                            } else {
                                SettingsFragment.this.sharedPrefs.edit().putString("locale_override", replace).apply();
                            }
                            fLEditText.setText(replace);
                            SettingsFragment.this.updateSummaryByKey("locale_override");
                            SettingsFragment.this.showRestartDialog();
                        }
                    }).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel goes back to the chooser instead of just closing.
                            SettingsFragment.this.showLocaleDialog();
                        }
                    }).show();
                } else {
                    // System Provided removes the key, and any other entry, including an extra
                    // custom first entry, is stored as it is shown.
                    if ("System Provided".equals(str)) {
                        SettingsFragment.this.sharedPrefs.edit().remove("locale_override").apply();
                    } else {
                        SettingsFragment.this.sharedPrefs.edit().putString("locale_override", str).apply();
                    }
                    SettingsFragment.this.updateSummaryByKey("locale_override");
                    SettingsFragment.this.showRestartDialog();
                }
            }
        }).show();
    }

    private void showSectionTemplateDialog() {
        // Entry 0 is "Not forced" and entry i shows template i-1.
        String[] strArr = new String[FlipboardManager.getInstance().getSectionPageTemplates().size() + 1];
        strArr[0] = "Not forced";
        List<SectionPageTemplate> n = FlipboardManager.getInstance().getSectionPageTemplates();
        int size = n.size();
        for (int i = 0; i < size; i++) {
            strArr[i + 1] = n.get(i).getName();
        }
        new AlertBuilder(this.activity).setTitle(R.string.pref_force_section_template).setItems(strArr, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                // The template list is read again on tap, so it must not change between opening
                // and picking, or the i-1 offset would point at a different template.
                if (i == 0) {
                    SettingsFragment.forcedSectionTemplate = null;
                } else {
                    SettingsFragment.forcedSectionTemplate = FlipboardManager.getInstance().getSectionPageTemplates().get(i - 1);
                }
                SettingsFragment.this.updateSummaryByKey("pref_key_force_section_template");
            }
        }).show();
    }

    final void showRestartDialog() {
        // Later only closes the dialog, and the new settings take effect on the next start.
        new AlertBuilder(this.activity).setMessage(R.string.restart_dialog_text).setNegativeButton(R.string.restart_dialog_button_later, null).setPositiveButton(R.string.restart_dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                FlipboardManager.getInstance();
                // OK restarts the whole app into the launch activity, so every stored setting is
                // read again from the beginning.
                FlipboardManager.restartApp(SettingsFragment.this.activity, new Intent(SettingsFragment.this.activity, LaunchActivity.class));
            }
        }).show();
    }
}
