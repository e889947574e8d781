/*
 * Holds app-wide settings as public fields, most with initial values that stand until assigned:
 * URLs, counts, delays, feature flags, string lists used as allow and block sets, and push
 * notification defaults. Its one method, getWebViewRefererString, adapts the referer template for
 * Java formatting and returns an empty string when none is set.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.toolbox.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ConfigSetting extends BaseModel {

    public String AccountHelpURLString;
    public String AppDownloadURL;
    public String AppLatestVersion;
    public String AppMinimumVersion;
    public String AppRatingURL;
    /**
     * Fields without an initializer start as null, 0, 0.0 or false.
     */
    public String AppRatingBriefingURL = "market://details?id=flipboard.boxer.app";
    public String FeedTemplateHTMLURLString;
    public int MaxUpdateAlerts;
    public String PrivacyPolicyURLString = "";
    public String TermsOfUseURLString = "";
    public String WebViewRefererString;
    public String AdBlockListUrl = "https://cdn.newsreader.example/dev_O/blocklist/domains.txt";

    public int ArticlesOpenedBeforeDisplayingFlipHint = 2;
    /**
     * FirstRunNotificationRepeatDelay starts at 345600, four times this initial delay of 86400.
     */
    public long FirstRunNotificationInitialDelay = 86400L;
    public long FirstRunNotificationRepeatDelay = 345600L;
    public int FirstRunNotificationMaxTimes = 3;
    public int FeedFetchInitialItemCount = 10;
    public int FeedFetchLoadMoreItemCount = 20;
    public int MaxFavoritesCount = 10;
    public int MaxSavedItemCount = 30;
    public int maxNumberWidgetItems = 30;
    public int MaxNumberEmailsPerLookupRequest = 100;
    public int MaxTimesToDisplayRateMe = 2;
    public int ShortenedURLCharacterCount;
    public int RefetchSectionsAndConfigJSONBackgroundDuration;
    public int MinLaunchesToDisplayUpdate;
    public int MinLaunchesToDisplayRateMe;
    public int FeedFetchLibraryTimeoutInterval = 100;
    public float UsageSessionRefreshInterval;
    public float MinTimeToDisplayRateMe;
    public float MinTimeToDisplayRateMeAfterRateLater;
    public float PerformanceUsageSample = 0.01F;
    public int confirmEmailPromptDelayDays = 7;
    public int ActiveUserMinimumAppUsesPeriod = 7;
    public int ActiveUserMinimumAppUsesLastPeriod = 7;
    public int HappyUserMinimumDaysSinceLastCrash = 7;
    public int HappyUserMinimumDetailViewsSinceLastCrash = 4;
    public boolean HappyUserHasOwnLocale = true;
    public int NotificationFetchLimitOverride = 50;
    public long PauseNetworkAfterBackgroundedDelay = 60L;
    /**
     * Field initializers run in textual order, so this takes the 60 already assigned above;
     * assigning PauseNetworkAfterBackgroundedDelay later does not change it.
     */
    public long PauseNetworkAfterBackgroundedDelayWifi = PauseNetworkAfterBackgroundedDelay;
    /**
     * 64800 seconds is 18 hours.
     */
    public long MaxStateRestoreAgeSeconds = 64800L;
    /**
     * TimeUnit.HOURS.toSeconds(24L) yields 86400, so this interval is kept in seconds.
     */
    public long FollowDiscoveryInjectionMinimumRefreshInterval = TimeUnit.HOURS.toSeconds(24L);
    public long MagazineFetchInterval = 0L;
    /**
     * Built from an empty array, while UserSupportBlackList and PhotoSaveDomainBlacklist below
     * each start with one entry.
     */
    public List<String> FollowDiscoveryTopicWhiteList = StringUtil.asList(new String[0]);
    public List<String> UserSupportBlackList = StringUtil.asList(new String[]{"1506401209"});
    public List<PinWrapper> Pins;
    public boolean EnableFlipHint = true;
    public boolean BlockAdsInWebViews = true;
    public boolean InvalidateSessionWhenUserLogsOut = true;
    public boolean LogUpdateFeedFailuresCausedByNetworkErrors = false;
    public boolean EnableSuggestedFollows;
    public boolean ModifyUserAgentForTabletServiceLogin = true;
    public boolean AllowUsingPreloadedArticleContent = true;
    public boolean AllowSharingImageData = true;
    public boolean EnableWebViewJavascript = true;
    public boolean InstallFlipboardShortcutFromBriefing = true;
    public boolean EnableFlipboardIconInAppDrawerFromBriefing = true;
    public boolean DisableFacebookAdImageTopLayout = false;
    public boolean DisableFacebookMediaView = true;
    public boolean EnableBrandSafetyPerformanceTracking = true;
    public boolean EnablePaginationPerformanceTracking = true;
    public boolean EnableGroupNotification = true;
    public String DefaultMagazineImageURLString = "http://cdn.newsreader.example/assets/invite-contributor/empty-page-background.jpg";
    public String UsageV2Host = "https://ue.newsreader.example/usage";
    public String BetaUsageV2Host = "https://ue-test.newsreader.example/usage";
    public List<String> WebViewAppIntentBlacklist;
    public List<String> PhotoSaveDomainBlacklist = StringUtil.asList(new String[]{"www.500px.com"});
    public List<String> PushNotificationSettings;

    /**
     * Comma-separated permission names held as a single string, not as a list.
     */
    public String FacebookSingleSignOnReadPermissions = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email";

    public String FacebookSingleSignOnPublishPermissions = "publish_stream,manage_pages";

    public List<String> TopicCountryCodes;
    public List<String> TopicLanguageCodes;
    public List<String> TopicLocales;

    public List<String> SystemFontLanguages;

    public Map<String, Object> PushNotificationSettingsDefaults;

    public PushNotificationSettingInfo PushNotificationSettingsGrouped;

    /**
     * The fetch interval starts at 600 and its maximum at 7200, twelve times larger.
     */
    public int DaydreamFeedFetchInterval = 600;

    public int DaydreamFeedFetchIntervalMax = 7200;

    public boolean EnableSamsungSso;

    /**
     * Replaces every %@ placeholder with %s so the result works with String.format; for example
     * "App %@" becomes "App %s", and a null field yields "" rather than null.
     */
    public String getWebViewRefererString() {
        return (WebViewRefererString != null) ? WebViewRefererString.replace("%@", "%s") : "";
    }

}
