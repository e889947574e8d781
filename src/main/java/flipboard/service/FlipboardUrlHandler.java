package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ContentDrawerBaseActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity2;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.notifications.NotificationDisplay;
import flipboard.remoteservice.LibraryHelper;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.UrlUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;

/**
 * Handle an external URL by handling the request immediately in the activity stack created by the intent, and then
 * finishing the activity.  If it is not handled properly (or is missing), then the user is directed to the app root.
 */
public class FlipboardUrlHandler extends Activity {
    /**
     * Used for this handler's own debug and info messages; warnings go through Logger2.main
     * instead.
     */
    private static final Logger2 log = Logger2.getLogger("urlhandler");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Read before any routing so the showsection branch can forward it onto the section
        // intent; it is false when the extra is absent.
        final boolean openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false);

        // Default nav source. The first matching branch below wins, so a notification extra
        // outranks the sstream scheme, which outranks the from and utm_source query parameters,
        // which outrank the flipboard_nav_from extra.
        String navFrom = "external_link";

        Uri uri = intent.getData();

        Bundle extra = intent.getBundleExtra("extra_notification_usage");
        if (extra != null) {
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usageEvent.set(UsageEvent.CommonEventData.method, "clicked");
            // Every key in the notification bundle is copied onto the usage event unchanged, so
            // the bundle alone decides which extra fields are logged.
            for (String key: extra.keySet()) {
                usageEvent.set(key, extra.get(key));
            }
            // A missing timeReceived reads as 0 and no time_spent is set. Example: received at
            // 1,000 ms and opened at 4,000 ms gives a time_spent of 3,000.
            final long timeReceived = extra.getLong("timeReceived", 0);
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            usageEvent.submit();
            navFrom = "pushNotification";
            FlipboardManager.getInstance().setUsageMethod("push_notification");
            // Removes the notification that led here; without an extra_notification_id the id
            // passed is -1.
            NotificationDisplay.cancelNotification(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            navFrom = "sstream";
            FlipboardManager.getInstance().setUsageMethod("sstream");
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setUsageMethod("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            navFrom = "email";
            FlipboardManager.getInstance().setUsageMethod(navFrom);
        } else {
            // Use optional extra on intent to override navFrom
            String from = intent.getStringExtra("flipboard_nav_from");
            if (from != null) {
                navFrom = from;
            }
            FlipboardManager.getInstance().setUsageMethod(navFrom);
        }

        if (!handleUrl(this, uri, navFrom, intent, openedFromSeneca)) {
            Intent launch = LaunchActivity.createIntent(this, navFrom);
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launch);
        }
        finish();
    }

    /**
     * Entry point for callers other than onCreate; it always passes false for openedFromSeneca.
     */
    public static boolean handleUrl(Context context, Uri uri, String navFrom, Intent intent) {
        return handleUrl(context, uri, navFrom, intent, false);
    }

    private static boolean handleUrl(final Context context, Uri uri, final String navFrom, final Intent intent, final boolean openedFromSeneca) {
        next:
        while (uri == null || uri.isHierarchical()) {
            if (uri != null) {
                // Set on every pass, so after a section_url rewrite this holds the embedded URL.
                FlipboardManager.getInstance().lastOpenedUrl = uri.toString();
            }

            Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url, app user id is %s, url is %s",
                    Logger2.maskValue(5, FlipboardManager.getInstance().getUser().userId), uri);

            // Intent actions are checked before the URI is looked at, since these system intents
            // need not carry any data.
            if (intent != null) {
                if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                    // During first launch the search is not run; the user gets a toast and the
                    // launch screen instead.
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        String message = context.getString(R.string.login_alert_generic_action_msg);
                        message = StringFormatter.format(message, context.getString(R.string.flipboard_app_title));
                        Toaster.makeText(context, message, 0).show();

                        Intent i = new Intent(context, LaunchActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(i);
                    } else {
                        String queryString = intent.getStringExtra("query");
                        // This cast requires context to be the handler activity itself, which
                        // holds when reached from onCreate.
                        FlipboardIntents.openSearch((FlipboardUrlHandler) context, queryString);
                    }
                    return true;
                }

                if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(intent.getAction())) {
                    FlipboardIntents.openSettings(context, 0, "pref_reduce_data");
                    return true;
                }

                // The notification-preferences entry point arrives as MAIN plus a category rather
                // than as its own action.
                if ("android.intent.action.MAIN".equals(intent.getAction()) && intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                    FlipboardIntents.openSettings(context, 1, null);
                    return true;
                }
            }

            // No host: open the app root
            if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
                Intent launch = LaunchActivity.createIntent(context, navFrom);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                boolean signupNewAccount = false;
                //pass any extras that may be present
                if (uri != null) {
                    String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
                    // A non-empty confirmedEmailAddress is forwarded to the launch screen and also
                    // suppresses the notifications follow-up below.
                    if (!StringUtil.isEmpty(confirmedEmailAddress)) {
                        launch.putExtra("confirmedEmailAddress", confirmedEmailAddress);

                        signupNewAccount = true;
                    }
                }
                context.startActivity(launch);

                // Otherwise the notifications screen is opened over the root, queued through
                // FlipboardManager.post rather than run inline. The notifications section is
                // refreshed only if stale; tablets open the drawer category and phones open the
                // carousel's notifications target. Non-activity contexts skip this because the
                // runnable starts activities from hostActivity.
                if (!signupNewAccount && context instanceof Activity) {
                    final Activity hostActivity = (Activity) context;
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public final void run() {
                            Section section = FlipboardManager.getInstance().getUser().getNotificationsSection();
                            if (section != null) {
                                SectionUpdater.refreshSectionIfStale(section, false);
                            }

                            if (FlipboardManager.getInstance().isTablet2()) {
                                ContentDrawerTabletActivity.openCategory(hostActivity, "content_drawer_category_notifications", navFrom);
                            } else {
                                hostActivity.startActivity(HomeCarouselActivity.createIntent(hostActivity, navFrom, new HomeCarouselActivity.OpenTarget.NotificationsTarget()));
                            }
                        }
                    });
                }
                return true;
            }

            // Story items from sstream
            if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
                Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString());

                String itemId = uri.getLastPathSegment();

                String originSectionId = uri.getQueryParameter("source");
                String itemSectionId = uri.getQueryParameter("item_section_id");
                if (itemSectionId == null) {
                    itemSectionId = originSectionId;
                }

                // An item section the user lacks is built from the title, imageURL and private
                // query parameters and added before the detail screen opens.
                Section section = FlipboardManager.getInstance().getUser().findSection(itemSectionId);
                if (section == null) {
                    section = new Section(itemSectionId, null, uri.getQueryParameter("title"), "twitter", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.getInstance().getUser().addSection(section);
                }

                Intent intent1 = FlipboardIntents.createDetailIntent(context, itemId, itemSectionId, false, false, navFrom);
                intent1.putExtra("section_fetch_new", true);
                intent1.putExtra("launched_by_sstream", true);
                intent1.putExtra("launched_by_flipboard_activity", true);

                // Origin details are passed on only when the item belongs to a section other than
                // the origin. The origin section's title prefers section_title, then title, then
                // the content guide string; with only title=News it is titled News. It is added
                // only if the user lacks it.
                if (!itemSectionId.equals(originSectionId)) {
                    intent1.putExtra("extra_origin_section_id", originSectionId);
                    String sectionTitle = uri.getQueryParameter("section_title");
                    String itemTitle = uri.getQueryParameter("title");
                    if (itemTitle != null) {
                        intent1.putExtra("extra_flipboard_button_title", itemTitle);
                    }
                    if (sectionTitle == null) {
                        if (itemTitle == null) {
                            itemTitle = context.getString(R.string.content_guide_title);
                        }
                    } else {
                        itemTitle = sectionTitle;
                    }

                    if (FlipboardManager.getInstance().getUser().findSection(originSectionId) == null) {
                        section = new Section(originSectionId, null, itemTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                        FlipboardManager.getInstance().getUser().addSection(section);
                    }
                }
                context.startActivity(intent1);
                FlipboardManager.getInstance().setUsageMethod("sstream");
                return true;
            }

            String host = uri.getHost();
            // For main-site links, accounts hosts are left unhandled, so the caller falls back to
            // the app root.
            if (host != null && host.endsWith("mainsite.example")) {
                String path = uri.getPath();

                if (host.startsWith("accounts")) {
                    return false;
                }

                // Share links open the share screen with the url query parameter as the shared
                // text; a missing parameter is passed as null.
                if (path.startsWith(context.getString(R.string.share_link_path_prefix))) {
                    String pathUrl = uri.getQueryParameter("url");
                    Intent intent1 = new Intent(context, ShareActivity.class);
                    intent1.putExtra(Intent.EXTRA_TEXT, pathUrl);
                    intent1.putExtra("flipboard.extra.navigating.from", "detail");
                    context.startActivity(intent1);
                    return true;
                }

                if (path.startsWith(context.getString(R.string.email_campaign_path_prefix)) ||
                        path.startsWith(context.getString(R.string.flemail_campaign_path_prefix))) {
                    if (uri.getQueryParameter("section_url") != null) {
                        // flemail campaigns send us a flipboard url combined with tracking info
                        String sectionUrl = uri.getQueryParameter("section_url");
                        log.debug("section_url: %s", sectionUrl);

                        String utm_medium = uri.getQueryParameter("utm_medium");
                        String part = uri.getQueryParameter("part");
                        String position = uri.getQueryParameter("position");
                        String sub_part = uri.getQueryParameter("sub_part");
                        StringBuilder sb = new StringBuilder();
                        if (part != null) {
                            sb.append(part);
                        }
                        if (position != null) {
                            sb.append("/").append(position);
                        }
                        if (sub_part != null) {
                            sb.append("/").append(sub_part);
                        }
                        UsageEvent.create(UsageEvent.EventAction.click,
                                UsageEvent.EventCategory.email,
                                UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, utm_medium)
                                .set(UsageEvent.CommonEventData.target_id, sb.toString())
                                .set(UsageEvent.CommonEventData.url, sectionUrl)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();

                        if (sectionUrl.startsWith("flipboard://")) {
                            // Replacing uri and continuing restarts the loop with the embedded
                            // link, which is then dispatched by its own host.
                            uri = Uri.parse(sectionUrl);
                            continue;
                        }
                    }
                } else {
                    // Resolve other site URLs through the section resolver
                    Intent resolveIntent = FlipboardIntents.createSectionIntent(context, "resolve/flipboard/url/" + UrlUtil.encode(uri.toString()), navFrom);
                    // Every other main-site URL is URL-encoded whole into a resolve section id and
                    // opened as a section, so the section resolver decides where it leads.
                    context.startActivity(resolveIntent);
                    return true;
                }
            }

            if (host != null && host.equalsIgnoreCase("shortlink.example")) {
                // The lookup runs on the io scheduler and reports to FlipboardUrlHandler$2 on the
                // main thread. True is returned at once, so the caller finishes before the result
                // arrives, and the subscriber opens the target with the context it captured.
                String url = uri.toString();
                FlipboardManager
                        .getInstance()
                        .getFlapClient2()
                        .lengthenUrl(url)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .compose(FlipboardManager.getInstance().getNetworkManager2().trackBackgroundRequest("lengthen url"))
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new FlipboardUrlHandler$2(context, navFrom, intent));
                return true;
            }

            if ("flipboard".equalsIgnoreCase(uri.getScheme())) {
                // host cannot be null here because null and empty hosts returned earlier;
                // lowercasing makes the match case-insensitive. Several cases cast context to
                // Activity, so they require an activity caller.
                switch (host.toLowerCase()) {
                    case "showcontentguide":
                        // With the home carousel on, the content guide opens as a fragment screen
                        // that slides in from the bottom; otherwise the selectionPath parameter
                        // picks the drawer panel.
                        if (FlipboardManager.getInstance().isHomeCarouselEnabled()) {
                            Activity activity = (Activity) context;
                            activity.startActivity(GenericFragmentActivity.createIntent(activity, null, 26, navFrom));
                            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
                        } else {
                            String selectionPath = uri.getQueryParameter("selectionPath");
                            if (context instanceof TOCActivity || context instanceof SectionActivity) {
                                // if you're already in the app, the link opens the drawer directly to the specific panel
                                ContentDrawerBaseActivity.openContentDrawer((Activity) context, selectionPath);
                            } else {
                                // From any other context the task is cleared and rebuilt from the
                                // launch screen, which receives selection_path.
                                Intent launch = LaunchActivity.createIntent(context, navFrom);
                                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                launch.putExtra("selection_path", selectionPath);
                                context.startActivity(launch);
                            }
                        }

                        return true;
                    case "showprofile":
                        // During first launch the first-launch flow is brought forward instead of
                        // the favorites drawer.
                        if (FlipboardManager.getInstance().isFirstLaunch()) {
                            Intent createIntent = FlipboardIntents.createFirstLaunchIntent(context);
                            createIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(createIntent);
                        } else {
                            FlipboardIntents.openContentDrawerFavorites((Activity) context, navFrom);
                        }
                        return true;
                    case "showtoc":
                        FlipboardIntents.openContentDrawerCategories((Activity) context, navFrom);
                        return true;
                    case "showsection":
                        log.info("Launching section from flipboard:// link: " + uri);
                        Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", uri);
                        String path = uri.getPath();
                        // A path of / or an empty path names no section, so handling stops and the
                        // caller falls back to the root.
                        if (path.length() <= 1) {
                            Logger2.main.warn("Bad flipboard URI: uri=%s", uri);
                            break next;
                        }

                        String backRemoteId = uri.getQueryParameter("back");

                        String fullSectionRemoteId = path.substring(1, path.length());
                        String sectionRemoteId;
                        String resolvedRemoteId;

                        // a '?' in the path separates the section id from the rest of the remote id
                        int paramsStart = fullSectionRemoteId.indexOf('?');
                        if (paramsStart != -1) {
                            resolvedRemoteId = fullSectionRemoteId;
                            sectionRemoteId = fullSectionRemoteId.substring(0, paramsStart);
                        } else {
                            resolvedRemoteId = null;
                            sectionRemoteId = fullSectionRemoteId;
                        }

                        // A section the user lacks is created and added, taking its title from the
                        // section_title intent extra before the title query parameter.
                        Section section = FlipboardManager.getInstance().getUser().findSection(sectionRemoteId);
                        if (section == null) {
                            String title = null;
                            if (intent != null) {
                                title = intent.getStringExtra("section_title");
                            }
                            if (title == null) {
                                title = uri.getQueryParameter("title");
                            }
                            section = new Section(sectionRemoteId, null, title, "flipboard",
                                    uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                            FlipboardManager.getInstance().getUser().addSection(section);
                        }

                        // The full id with parameters is stored on the section, while the lookup
                        // above used only the part before '?'.
                        if (resolvedRemoteId != null) {
                            section.resolvedRemoteId = resolvedRemoteId;
                            section.timestamp = 0;
                        }

                        String apiPartner = null;
                        // The intent targets the section's own tocSection remote id, not the
                        // parsed path, and carries openedFromSeneca along.
                        Intent intent1 = FlipboardIntents.createSectionIntent(context, section.tocSection.getRemoteid(), navFrom);
                        intent1.putExtra("opened_from_seneca", openedFromSeneca);
                        // The partner flag is set when apiPartner matches one specific partner
                        // with apiVersion 2, or when there is no apiPartner and the section id
                        // contains sstreamitem. Any apiPartner switches the usage method;
                        // apiVersion defaults to 0.
                        if (intent != null) {
                            apiPartner = intent.getStringExtra("apiPartner");
                            int apiVersion = intent.getIntExtra("apiVersion", 0);
                            if (apiPartner != null) {
                                if (apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2) {
                                    intent1.putExtra("extra_launched_from_samsung", true);
                                }
                                FlipboardManager.getInstance().setUsageMethod("flipboard_data_lib");
                            } else if (sectionRemoteId.contains("sstreamitem")) {
                                intent1.putExtra("extra_launched_from_samsung", true);
                            }
                            Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                        }
                        // Without an apiPartner extra, one specific from query value sets the same
                        // flag and usage method.
                        if (apiPartner == null) {
                            String from = uri.getQueryParameter("from");
                            if (from != null && from.equals("samsung_my_magazine")) {
                                FlipboardManager.getInstance().setUsageMethod("flipboard_data_lib");
                                intent1.putExtra("extra_launched_from_samsung", true);
                            }
                        }

                        // with a "back" section, build a task stack with that section below this one
                        if (backRemoteId != null) {
                            intent1.putExtra("launched_by_flipboard_activity", true);
                            Intent modifiedHierarchy = FlipboardIntents.createSectionIntent(context, backRemoteId, "single_item_back");
                            // Both activities start together, so Back from the target returns to
                            // the back section, whose nav source is single_item_back.
                            TaskStackBuilder.create(context).addNextIntent(modifiedHierarchy).addNextIntent(intent1).startActivities();
                        } else {
                            context.startActivity(intent1);
                        }

                        // Opening a section during first launch sets a preference flag, committed
                        // synchronously before returning.
                        if (FlipboardManager.getInstance().isFirstLaunch()) {
                            Logger2.logFormatted(Logger2.LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                            FlipboardManager.getInstance().getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                        }

                        return true;
                    case "authorize":
                        FlipboardIntents.openWebLogin(context, uri, "app_link");
                        return true;
                    case "addsection":
                        // addSection's result is returned as is; it is false only for a path with
                        // no id.
                        return addSection(context, uri);
                    case "showtopicpicker":
                    case "showfindpassion":
                        // Without the home carousel these cases fall out of the switch and end up
                        // unhandled.
                        if (FlipboardManager.getInstance().isHomeCarouselEnabled()) {
                            context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.OpenTarget.CreateBoardTarget()));
                            return true;
                        }
                        break;
                    case "showhomefeed":
                        // Tablets open the cover stories section directly; phones open the
                        // carousel at its home target.
                        context.startActivity(FlipboardManager.getInstance().isTablet2()
                                ? FlipboardIntents.createSectionIntent(context, FlipboardManager.getInstance().getUser().getCoverStories().tocSection.getRemoteid(), navFrom)
                                : HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.OpenTarget.HomeSectionTarget()));
                        return true;
                    case "showfriendfinder":
                        FlipboardIntents.startFindPeople(context, FlipboardManager.getInstance().getUser().userId, "app_link");
                        return true;
                    case "showsearch":
                        // Search needs an Activity; any other context leaves the link unhandled.
                        if (context instanceof Activity) {
                            FlipboardIntents.openSearch((Activity) context, uri.getQueryParameter("term"));
                            return true;
                        } else {
                            return false;
                        }
                    case "showlibraryitem":
                        // The link counts as handled only if LibraryHelper reports so; missing
                        // query parameters are passed as null.
                        return LibraryHelper.openLibraryItem(context,
                                uri.getQueryParameter("category"),
                                uri.getQueryParameter("locale"),
                                uri.getQueryParameter("contentType"),
                                uri.getQueryParameter("itemId"));
                    case "shownotificationsettings":
                        // Both settings screens are started in turn, so the second ends up on top.
                        FlipboardIntents.openSettings(context, 0, null);
                        FlipboardIntents.openSettings(context, 1, null);
                        return true;
                    case "showverifyemail":
                        // The email confirmation prompt is bypassed before the favorites drawer
                        // opens.
                        ConfirmEmailHeaderView.bypassConfirmPrompt();
                        FlipboardIntents.openContentDrawerFavorites((Activity) context, navFrom);
                        return true;
                    case "showsignin":
                        final String service = uri.getQueryParameter("service");
                        if (service == null) {
                            Logger2.main.warn("No service launching sign in activity: uri=%s", uri);
                            break next; // showsignin with no argument starts over again (including closing this activity)
                        }

                        String subscribe = uri.getQueryParameter("subscribe");
                        // Only a case-insensitive true sets the subscribe extra; any other value,
                        // or none, leaves it unset.
                        boolean subscribeTrue = subscribe != null && "true".equalsIgnoreCase(subscribe);

                        Intent launch = new Intent(context, ServiceLoginActivity.class);
                        launch.putExtra("service", service);
                        String from = uri.getQueryParameter("from");
                        // When from is absent, a fixed origin label is recorded for login usage.
                        if (from == null) {
                            from = "usageSocialLoginOriginUrl";
                        }
                        launch.putExtra("extra_usage_login_opened_from", from);
                        if (subscribeTrue) {
                            launch.putExtra("subscribe", true);
                        }
                        // For one specific service opened from the end-of-article HTML, a
                        // DetailActivity context is finished before the login screen starts.
                        if ("nytimes".equalsIgnoreCase(service)) {
                            String from2 = uri.getQueryParameter("from");
                            if ("flipmagEndOfArticleHTML".equalsIgnoreCase(from2)) {
                                if (context instanceof DetailActivity) {
                                    ((Activity) context).finish();
                                }
                            }
                        }

                        // The token is forwarded only when present.
                        String launchToken = uri.getQueryParameter("token");
                        if (launchToken != null) {
                            launch.putExtra("extra_query_parameter_token", launchToken);
                        }

                        context.startActivity(launch);
                        return true;
                    case "showsignup":
                        // During first launch the first-launch flow resumes, a user with no
                        // account goes to account login, and anyone else returns to the root.
                        if (FlipboardManager.getInstance().isFirstLaunch()) {
                            Intent createIntent = FlipboardIntents.createFirstLaunchIntent(context);
                            createIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(createIntent);
                        } else if (FlipboardManager.getInstance().getUser().hasNoFlipboardAccount()) {
                            AccountLoginActivity.start(context, "push_notification");
                        } else {
                            Intent launch2 = LaunchActivity.createIntent(context, navFrom);
                            launch2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            launch2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(launch2);
                        }
                        return true;
                    case "openurl":
                        // The target opens in whatever app can view it; a missing url leaves the
                        // link unhandled.
                        String url = uri.getQueryParameter("url");
                        if (url == null) {
                            return false;
                        }
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    case "showconnectsocial":
                        // Handled the same way as showtoc.
                        FlipboardIntents.openContentDrawerCategories((Activity) context, navFrom);
                        return true;
                }
            } else {
                // Any other scheme that reaches this point, including main-site campaign links
                // without a usable section_url, is logged and left unhandled.
                Logger2.main.warn("not a flipboard:// scheme; %s", uri);
            }

            // Unknown hosts, the topic-picker cases without the carousel and non-flipboard schemes
            // all end here; break leaves the loop and the method returns false.
            break;
        }

        return false;
    }

    /**
     * Follows the section named by the URI path, creating it from the title, imageURL and private
     * query parameters. A section the user already has is neither created again nor followed
     * again. The follow source is the from parameter, or app_link when it is absent.
     */
    public static boolean addSection(Context context, Uri uri) {
        FlipboardActivity2 activity = null;
        if (context instanceof FlipboardActivity2) {
            activity = (FlipboardActivity2) context;
        }

        log.info("Add section from flipboard:// link: " + uri);
        String path = uri.getPath();
        // A path of / or an empty path yields false before any section work is done.
        if (path.length() <= 1) {
            Logger2.main.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }

        final String remoteId = path.substring(1, path.length());
        Section section = FlipboardManager.getInstance().getUser().findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, null, uri.getQueryParameter("title"), "flipboard",
                    uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
            final String navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().getUser().followSection(section, true, true,
                    (navFrom == null ? "app_link" : navFrom), null, null);
        }

        // The success toast needs a FlipboardActivity2 and also appears when the section was
        // already known; the method returns true either way.
        if (activity != null) {
            Toaster.showSuccess(activity, context.getResources().getString(R.string.following_title));
        }
        return true;
    }

}
