/*
 * Builds Intents for the app's screens and starts them, mostly through static one-call helpers
 * that take a Context or Activity. The item openers share createDetailIntent and markItemRead.
 * markItemRead caches the item, updates the last-read item and sets the flipmag load trace before
 * the detail screen starts. The section openers first make sure the current user holds the
 * section, adding it when findSection returns null, and then go through createSectionIntent. That
 * method swaps in the service login screen when the id names a config service the user has no
 * account for. The drawer and search helpers open different screens on phones and tablets.
 */
package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.firebase.perf.FirebasePerformance;

import flipboard.activities.CommentsActivity;
import flipboard.activities.ContentDrawerPhoneActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityStayOnRotation;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.FlipboardActivity2;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.discovery.SearchActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.SectionListItem;
import flipboard.perf.AdUtil;
import flipboard.perf.TraceHolder;
import flipboard.app.R;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public final class FlipboardIntents {
    /**
     * navInfo is stored under the user id extra, while navScreenName is passed to createIntent as
     * its nav argument.
     */
    public static void startFindPeople(Context context, String navInfo, String navScreenName) {
        Intent i = GenericFragmentActivity.createIntent(
                context,
                context.getString(R.string.find_people_to_follow_button),
                5,
                navScreenName);
        i.putExtra("extra_user_id", navInfo);
        context.startActivity(i);
    }

    /**
     * The preview flag is set only after a like or reshare when the keyboard is not requested.
     * overridePendingTransition(0, 0) starts the comments screen with no transition animation.
     */
    public static void openSocialCard(Activity activity, Section section, FeedItem feedItem, String defaultText,
                                      boolean openKeyboard, boolean didLikeOrReshare, String socialStatusReason) {
        Intent commentIntent = CommentsActivity.createIntent(activity, section, feedItem, defaultText, openKeyboard);
        if (socialStatusReason != null) {
            commentIntent.putExtra("from_user", socialStatusReason);
        }
        if (didLikeOrReshare && !openKeyboard) {
            commentIntent.putExtra("show_preview", true);
        }
        activity.startActivity(commentIntent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * stayOnRotation chooses the activity class. Null or empty ids and navInfo are left out of the
     * extras, but openedFromSectionFragment is always written.
     */
    public static Intent createDetailIntent(Context context, String itemId, String sectionId, boolean stayOnRotation, boolean openedFromSectionFragment, String navInfo) {
        Intent detailIntent = new Intent(context, stayOnRotation ? DetailActivityStayOnRotation.class : DetailActivity.class);
        if (!TextUtils.isEmpty(sectionId)) {
            detailIntent.putExtra("sid", sectionId);
        }
        if (!TextUtils.isEmpty(itemId)) {
            detailIntent.putExtra("extra_current_item", itemId);
        }
        detailIntent.putExtra("extra_opened_from_section_fragment", openedFromSectionFragment);
        if (!TextUtils.isEmpty(navInfo)) {
            detailIntent.putExtra("flipboard_nav_from", navInfo);
        }
        return detailIntent;
    }

    /**
     * Non-flipmag items are always accessible; a flipmag item is accessible only when metering
     * returns NONE.
     */
    public static boolean isItemAccessible(Context context, FeedItem feedItem) {
        return !feedItem.isFlipmagItem() ||
                MeteringHelper.getMeteringResult(context, feedItem) == MeteringHelper.MeteringResult.NONE;
    }

    /**
     * Accessibility decides the stayOnRotation flag, so metered flipmag items open in plain
     * DetailActivity. section must be non-null because its tocSection is read.
     */
    public static void openItem(Context context, FeedItem feedItem, Section section, String navInfo) {
        Intent intent = createDetailIntent(
                context,
                feedItem.getId(),
                section.tocSection.getRemoteid(),
                isItemAccessible(context, feedItem),
                false,
                navInfo);
        // Runs before the screen starts, so the cache, the last-read state and the trace are set
        // when the detail screen opens.
        markItemRead(feedItem, section);
        context.startActivity(intent);
    }

    /**
     * section may be null, in which case no section id is sent. No item id is given, so the detail
     * screen gets the URL and the ad ids instead, with nav info "advertisement".
     */
    public static void openAdDetail(Context context, String url, Ad ad, Section section) {
        context.startActivity(
                createDetailIntent(context, null, section != null ? section.tocSection.getRemoteid() : null, true, false, "advertisement")
                        .putExtra("extra_referring_ad_id", ad.ad_id)
                        .putExtra("extra_referring_ad_type", AdUtil.getSectionKey(ad))
                        .putExtra("detail_open_url", url));
    }

    public static void startItemForResult(Activity activity, FeedItem feedItem, Section section, Intent intent, int requestCode) {
        startItemForResultWithOptions(activity, feedItem, section, intent, requestCode, null);
    }

    /**
     * Same bookkeeping as openItem, but the caller builds the intent; options may be null.
     */
    public static void startItemForResultWithOptions(Activity activity, FeedItem feedItem, Section section, Intent intent, int requestCode, Bundle options) {
        markItemRead(feedItem, section);
        activity.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Section items with at least one link open their first link. Videos go to VideoPlayer, which
     * requires a FlipboardActivity2, because the cast throws otherwise. Any other item is wrapped
     * in a new Section and opened in the detail screen.
     */
    public static void openFeedItem(Activity activity, FeedItem feedItem, String navInfo) {
        FeedItemCache.put(feedItem);
        if (feedItem.isSection() && feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
            openSectionLink(activity, feedItem.getSectionLinks().get(0), navInfo);
        } else if (feedItem.isVideo()) {
            VideoPlayer.play((FlipboardActivity2) activity, null, feedItem, null, navInfo, true);
        } else {
            Section section = new Section(feedItem);
            // The section is added to the user only when none with this remote id exists yet, so
            // repeated opens do not add duplicates.
            if (FlipboardManager.getInstance().getUser().findSection(section.tocSection.getRemoteid()) == null) {
                FlipboardManager.getInstance().getUser().addSection(section);
            }
            Intent i = createDetailIntent(activity, feedItem.getId(), section.tocSection.getRemoteid(), false, false, navInfo);
            activity.startActivity(i);
        }
    }

    /**
     * The item goes into FeedItemCache first, so the screen started next can find it by id.
     */
    private static void markItemRead(FeedItem feedItem, Section section) {
        FeedItemCache.put(feedItem);
        if (feedItem.getCanRead() && !feedItem.isRead()) {
            // The last-read item is set to this item and then to null; both calls run only for
            // readable items that are not yet read.
            FlipboardManager.getInstance().updateLastReadItem(section, feedItem);
            FlipboardManager.getInstance().updateLastReadItem(section, (FeedItem) null);
        }

        // Items with a source magazine URL start a Firebase Performance trace named by item id.
        // Otherwise the shared trace is cleared, so an earlier item's trace is not left in
        // TraceHolder.
        if (feedItem != null && feedItem.getSourceMagazineURL() != null) {
            TraceHolder.currentTrace = FirebasePerformance.startTrace("flipmag_load");
            TraceHolder.traceName = feedItem.getId();
        } else {
            TraceHolder.currentTrace = null;
        }
    }

    public static Intent createSectionIntent(Context context, String sectionId, String navInfo) {
        FlipboardManager.getInstance();
        // Login is needed when the id matches a configured service and the user has no account for
        // it; in that case the id is sent as the service to log in to.
        boolean needsToLogin =
                FlipboardManager.getInstance().hasConfigService(sectionId) &&
                        !FlipboardManager.getInstance().getUser().hasAccountForService(sectionId);
        Intent intent;
        if (needsToLogin) {
            intent = new Intent(context, ServiceLoginActivity.class);
            intent.putExtra("service", sectionId);
            intent.putExtra("extra_usage_login_opened_from", navInfo);
        } else {
            intent = new Intent(context, SectionActivity.class);
            intent.putExtra("sid", sectionId);
            // A null navInfo is left out; empty strings are still written here.
            if (navInfo != null) {
                intent.putExtra("flipboard_nav_from", navInfo);
            }
        }
        return intent;
    }

    /**
     * Unlike createSectionIntent, this skips the login check and always opens SectionActivity at
     * the given page index.
     */
    public static Intent createSectionIntentAtPage(Context context, String sectionId, String navInfo, int pageIndex) {
        Intent intent = new Intent(context, SectionActivity.class);
        intent.putExtra("sid", sectionId);
        intent.putExtra("extra_initial_page_index", pageIndex);
        if (navInfo != null) {
            intent.putExtra("flipboard_nav_from", navInfo);
        }
        return intent;
    }

    public static void openSection(Context context, Section section, String navInfo) {
        String remoteid = section.tocSection.getRemoteid();
        // Adds the caller's Section only when the user lacks one with its remote id, so an
        // existing entry is kept rather than replaced.
        if (FlipboardManager.getInstance().getUser().findSection(remoteid) == null) {
            FlipboardManager.getInstance().getUser().addSection(section);
        }
        context.startActivity(createSectionIntent(context, remoteid, navInfo));
    }

    public static void openSectionLink(Context context, FeedSectionLink link, String navInfo) {
        // A link with no remoteid is reported to crash reports with its title and opens nothing.
        if (TextUtils.isEmpty(link.remoteid)) {
            CrashReports.reportWithInfo(
                    new IllegalArgumentException("Trying to open SectionLink with no remoteid"),
                    "Section title: " + link.title);
        } else {
            // The link is mapped to a user Section, and that section's remote id is opened, which
            // may differ from link.remoteid.
            Section section = FlipboardManager.getInstance().getUser().getSectionForLink(link);
            context.startActivity(createSectionIntent(context, section.tocSection.getRemoteid(), navInfo));
        }
    }

    public static void openSectionLinkAtPage(Context context, FeedSectionLink link, String navInfo, int pageIndex) {
        if (TextUtils.isEmpty(link.remoteid)) {
            CrashReports.reportWithInfo(
                    new IllegalArgumentException("Trying to open SectionLink with no remoteid"),
                    "Section title: " + link.title);
        } else {
            // Same mapping as openSectionLink, but the section opens at pageIndex with no login
            // check.
            Section section = FlipboardManager.getInstance().getUser().getSectionForLink(link);
            context.startActivity(createSectionIntentAtPage(context, section.tocSection.getRemoteid(), navInfo, pageIndex));
        }
    }

    public static void openNewSection(Context context, String remoteid, String sidService, String title, String sourceUrl, String imageURL, String navInfo) {
        // A new Section is built from the arguments only when the user has none with this id; an
        // existing section keeps its own fields.
        if (FlipboardManager.getInstance().getUser().findSection(remoteid) == null) {
            Section section = new Section(remoteid, sidService, title, sourceUrl, imageURL, false);
            FlipboardManager.getInstance().getUser().addSection(section);
        }
        context.startActivity(createSectionIntent(context, remoteid, navInfo));
    }

    /**
     * The current user's own likes use the auth path. For any other user, the user id is appended
     * as a further encoded path segment.
     */
    public static void openCuratorLikes(Context context, String userid, String navInfo) {
        // For user id 42 viewed by another user, this gives "flipboard/curator%2Flikes%2F42".
        String str = FlipboardManager.getInstance().getUser().userId.equals(userid) ?
                "auth/flipboard/curator%2Flikes" : "flipboard/curator%2Flikes%2F" + userid;
        openNewSection(context, str, null, "Likes", null, null, navInfo);
    }

    public static void openMagazine(Context context, Magazine magazine, String navInfo) {
        // Dummy magazines open a generic fragment screen under the magazine title. Real ones go
        // through openNewSection with feedType as the service and service as the source URL.
        if (magazine.isDummyMagazine) {
            context.startActivity(GenericFragmentActivity.createIntent(
                    context,
                    magazine.title,
                    12,
                    navInfo));
        } else {
            FlipboardIntents.openNewSection(context, magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, navInfo);
        }
    }

    /**
     * The section id travels as an extra, and createIntent gets no title.
     */
    public static void openSectionOptions(Context context, String sectionIdentifier, String navInfo) {
        Intent intent = GenericFragmentActivity.createIntent(
                context, null,
                16,
                navInfo);
        intent.putExtra("extra_section_id", sectionIdentifier);
        context.startActivity(intent);
    }

    /**
     * Only the link's sourceURL is passed; with a null link, only the remote id is sent.
     */
    public static void openComposer(FlipboardActivity2 flipboardActivity, FeedSectionLink sectionLink, String remoteId) {
        Intent intent = new Intent(flipboardActivity, FlipComposeActivity.class);
        intent.putExtra("remoteId", remoteId);
        if (sectionLink != null) {
            intent.putExtra("sectionLink", sectionLink.sourceURL);
        }
        flipboardActivity.startActivity(intent);
    }

    public static void openContentDrawerFavorites(Activity activity, String socialStatusReason) {
        // Phones open the carousel on its profile target. Tablets bring up the TOC at page index 1
        // and then open the favorites drawer category.
        if (FlipboardManager.getInstance().isPhone()) {
            activity.startActivity(HomeCarouselActivity.createIntent(
                    activity,
                    socialStatusReason,
                    new HomeCarouselActivity.OpenTarget.ProfileTarget()));
        } else {
            Intent intent = new Intent(activity, TOCActivity.class);
            intent.addFlags(67108864);
            intent.putExtra("extra_start_page_index", 1);
            activity.startActivity(intent);
            ContentDrawerTabletActivity.openCategory(activity, "content_drawer_category_favorites", socialStatusReason);
        }
    }

    public static void openContentDrawerCategories(Activity activity, String socialStatusReason) {
        // Phones open the carousel on its TOC target; tablets take the same steps as
        // openContentDrawerFavorites.
        if (FlipboardManager.getInstance().isPhone()) {
            activity.startActivity(HomeCarouselActivity.createIntent(
                    activity,
                    socialStatusReason,
                    new HomeCarouselActivity.OpenTarget.TocTarget()));
        } else {
            Intent intent = new Intent(activity, TOCActivity.class);
            intent.addFlags(67108864);
            intent.putExtra("extra_start_page_index", 1);
            activity.startActivity(intent);
            ContentDrawerTabletActivity.openCategory(activity, "content_drawer_category_favorites", socialStatusReason);
        }
    }

    public static void openSearch(Activity activity, String initialSearchTerm) {
        // A null term means no search was asked for. The phone path ignores the term entirely.
        final boolean searchRequested = initialSearchTerm != null;
        if (FlipboardManager.getInstance().isPhone()) {
            activity.startActivity(new Intent(activity, SearchActivity.class));
            activity.overridePendingTransition(0, 0);
        } else {
            Intent searchTabletIntent = new Intent(activity, SearchTabletActivity.class);
            searchTabletIntent.putExtra("search_requested", searchRequested);
            if (searchRequested) {
                searchTabletIntent.putExtra("search_term", initialSearchTerm);
            }
            FlipboardManager fm = FlipboardManager.getInstance();
            Activity currentActivity = fm.currentActivity;
            // The front screen is read from FlipboardManager.currentActivity; only an exact
            // TOCActivity class counts.
            boolean contentDrawerOpen = currentActivity != null && currentActivity.getClass() == TOCActivity.class;
            if (contentDrawerOpen) {
                // The TOC is in front already, so open search on top of it.
                activity.startActivity(searchTabletIntent);
            } else {
                // Put the TOC underneath the search screen.
                TaskStackBuilder.create(activity).addNextIntent(new Intent(activity, TOCActivity.class)).addNextIntent(searchTabletIntent).startActivities();
            }
        }
    }

    public static void openServiceList(Context context, ConfigService service, String pageKey, String title) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", service.id);
        intent.putExtra("key_pagekey", pageKey);
        intent.putExtra("key_title", title);
        context.startActivity(intent);
    }

    public static void openSettings(Context context, int sectionKey, String prefKey) {
        // createSettingsIntent makes the same instanceof check, so a SettingsActivity context gets
        // the broadcast intent and any other context gets the activity intent.
        Intent actualIntent = createSettingsIntent(context, sectionKey, prefKey);

        if (context instanceof SettingsActivity) {
            // If SettingsActivity is open, broadcast the change to it
            context.sendBroadcast(actualIntent);
        } else {
            // If settings not already open, start it with our intent
            context.startActivity(actualIntent);
        }
    }

    public static Intent createSettingsIntent(Context context, int sectionKey, String prefKey) {
        Intent actualIntent;
        boolean isSettingsOpen = (context instanceof SettingsActivity);
        // The broadcast form carries no component and reaches SettingsActivity only through the
        // "fl_settings_change" action.
        if (isSettingsOpen) {
            // Settings already open: deliver the change as a broadcast
            actualIntent = new Intent("fl_settings_change");
        } else {
            actualIntent = new Intent(context, SettingsActivity.class);
        }

        actualIntent.putExtra("pref_section_key", sectionKey);
        // setFlags replaces any flags already on the intent with NEW_TASK, and the pref key is
        // sent for the screen to show as a dialog.
        if (prefKey != null) {
            actualIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actualIntent.putExtra("pref_dialog", prefKey);
        }
        return actualIntent;
    }

    public static void openContentDrawerItem(FlipboardActivity2 activity, ContentDrawerListItem item) {
        Section section = null;
        // Types 8 and 4 are cast to SectionListItem and ConfigSection to look up an existing user
        // section by remote id. Other types, and misses, build a section from the drawer item.
        if (item.getItemType() == 8) {
            section = FlipboardManager.getInstance().getUser().findSection(((SectionListItem) item).remoteid.toString());
        } else if (item.getItemType() == 4) {
            section = FlipboardManager.getInstance().getUser().findSection(((ConfigSection) item).remoteid.toString());
        }
        if (section == null) {
            section = Section.fromDrawerItem(item);
        }
        // Remote ids starting with "synthetic/fullContentGuide" open the phone content drawer
        // instead of a section.
        if (section.tocSection.getRemoteid().startsWith("synthetic/fullContentGuide")) {
            Intent intent = new Intent(activity, ContentDrawerPhoneActivity.class);
            intent.putExtra("opened_from_discovery", true);
            activity.startActivity(intent);
        } else {
            openSection(activity, section, "simple_content_guide");
        }
    }

    /** Opens the sign-up screen, where the user creates an account to keep what they read. */
    public static void openAccountSetup(FlipboardActivity2 activity) {
        // The result callback does nothing and only returns Unit.INSTANCE.
        flipboard.activities.AccountLoginActivity.startForLoginResult(activity, false, false, "section", 7810, false, (resultCode, data) -> kotlin.Unit.INSTANCE);
    }

    public static void openWebLogin(Context context, Uri uri, String navInfo) {
        // The title comes from the application context, not from the passed context; a null uri
        // adds no token extra.
        Intent intent = GenericFragmentActivity.createIntent(context,
                FlipboardManager.getInstance().appContext.getString(R.string.authorize_web_login),
                13, navInfo);
        if (uri != null) {
            intent.putExtra("extra_token_uri", uri);
        }
        context.startActivity(intent);
    }

    public static void openWebPage(Context context, String title, String url, String navInfo) {
        // The URL goes in an extra; the title is passed straight to createIntent.
        Intent intent = GenericFragmentActivity.createIntent(context, title, 27, navInfo);
        intent.putExtra("extra_url", url);
        context.startActivity(intent);
    }

    public static void openLicenses(Context context, String navInfo) {
        Intent intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.open_source_licenses), 15, navInfo);
        context.startActivity(intent);
    }

    public static Intent createFirstLaunchIntent(Context context) {
        Intent intent;
        // Tablets start at the category picker, and all other devices start at the cover screen.
        if (FlipboardManager.getInstance().isTablet2()) {
            intent = new Intent(context, FirstLaunchCategoryPickerActivity.class);
        } else {
            intent = new Intent(context, FirstLaunchCoverActivity.class);
        }
        return intent;
    }

}
