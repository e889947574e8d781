/*
 * Creates UsageEvent objects for sections, feed items, links, search results, pageboxes, round-ups
 * and widget launches. The item, link and widget methods start from the section overload, so
 * section id and ad data are set first and each layer only adds its own keys. Methods named create
 * or log return the event for the caller to extend and submit. The submit, track and handle
 * methods send it at once. A section's ad data is read from its sectionKey and count, which
 * getSectionKey describes.
 */
package flipboard.perf;

import android.content.Intent;

import flipboard.activities.FlipboardActivity2;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.SearchResultItem;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

/**
 * Usage events filled with the data of the section, item and service they are about, and the ad
 * data that sections opened from an ad carry. Events are returned unsent: callers add their own
 * data and submit them.
 */
public final class AdUtil {

    /** The key under which a reference bundle carries where the user came from. */
    public static final String NAV_FROM_KEY = "extra_nav_from";

    /**
     * Holds static helpers only, so no instance is ever created.
     */
    private AdUtil() {
    }

    /** The event of opening the flip composer, with the screen it was opened from. */
    public static UsageEvent createUsageEvent(String navFrom) {
        // The category is general and the type fixed, so the nav_from value alone tells these
        // events apart.
        return UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "flip_compose")
                .set(UsageEvent.CommonEventData.nav_from, navFrom);
    }

    /** An event about a section; a null section leaves the section data out. */
    public static UsageEvent createUsageEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        // UsageEvent.create takes the action first and the category second, the reverse of this
        // method's parameter order.
        UsageEvent event = UsageEvent.create(action, category);
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid());
            // A section opened from an ad carries the ad's id and type (see getSectionKey).
            if (section.sectionKey != null) {
                // The ad id is read from the section's count, where a section opened from an ad
                // keeps it.
                event.set(UsageEvent.CommonEventData.ad_id, section.count);
                event.set(UsageEvent.CommonEventData.ad_type, section.sectionKey);
            }
        }
        return event;
    }

    /**
     * An event about an item of a section. The service is the one the action went to (the service
     * liked on, the app shared to) and is sent as the target.
     */
    public static UsageEvent createUsageEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, FeedItem item, String service) {
        // Starts from the section event, so the section and ad keys are already set; a null item
        // leaves only those and the target.
        UsageEvent event = createUsageEvent(category, action, section);
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.getId());
            event.set(UsageEvent.CommonEventData.item_type, item.getType());
            event.set(UsageEvent.CommonEventData.item_partner_id, item.getArticlePartnerID());
            event.set(UsageEvent.CommonEventData.url, item.getSourceURL());
            event.set(UsageEvent.CommonEventData.server_properties, item.getAdditionalUsage());
        }
        // Set whether or not an item was given; the round-up and widget methods pass null here.
        event.set(UsageEvent.CommonEventData.target_id, service);
        return event;
    }

    /** An event about a link (not an item) shared or posted from a section. */
    public static UsageEvent createUsageEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section, String link, String service) {
        // A link event sets url from the link argument and never reads an item.
        return createUsageEvent(category, action, section)
                .set(UsageEvent.CommonEventData.url, link)
                .set(UsageEvent.CommonEventData.target_id, service);
    }

    /** Sends an event about a section at once. */
    public static void submitSectionEvent(UsageEvent.EventCategory category, UsageEvent.EventAction action, Section section) {
        createUsageEvent(category, action, section).submit();
    }

    /**
     * What a section opened from an ad keeps of the ad: its type, which the section's events
     * report as ad_type (the ad id goes into the section's count).
     */
    public static String getSectionKey(Ad ad) {
        // Only the ad type is returned; the ad id has to be stored on the section separately.
        return ad.ad_type;
    }

    /** The event of opening a search result; isTopResult is 1 for the top result, else 0. */
    public static UsageEvent logSearchResult(String searchTerm, SearchResultItem result, int isTopResult) {
        // The top-result flag uses a plain string key, and the result's feed type is sent as the
        // event type.
        return UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.search_term, searchTerm)
                .set("top_result_selected", isTopResult)
                .set(UsageEvent.CommonEventData.section_id, result.remoteid)
                .set(UsageEvent.CommonEventData.type, result.feedType);
    }

    /** Sends the event of a pagebox (a box of suggestions inside a feed) shown at a position. */
    public static void trackPageboxEvent(String sectionId, String displayStyle, String type, int pageNum) {
        // Only the event is sent here, with the page number marking the box's position in the
        // feed.
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.page_num, pageNum)
                .submit();
    }

    /** Sends the event of opening a round-up item (a summary of stories) at a position. */
    public static void handleRoundUp(Section section, FeedItem item, int position) {
        // The fixed round_up type replaces whatever item type the item overload set, and page_num
        // carries the position.
        createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.click, section, item, null)
                .set(UsageEvent.CommonEventData.type, "round_up")
                .set(UsageEvent.CommonEventData.page_num, position)
                .submit();
    }

    /**
     * Sends the event of opening the app from a home-screen widget: the widget's size and the part
     * tapped come from the launch intent's extras.
     */
    public static void handleIntent(Intent intent, Section section, FeedItem item, String navFrom) {
        // The widget type and tap type extras become display_style and target_id; target_id
        // overwrites the null the item overload set.
        UsageEvent event = createUsageEvent(UsageEvent.EventCategory.app, UsageEvent.EventAction.enter, section, item, null)
                .set(UsageEvent.CommonEventData.method, "widget")
                .set(UsageEvent.CommonEventData.display_style, intent.getStringExtra(FlipboardActivity2.widgetTypeExtra))
                .set(UsageEvent.CommonEventData.target_id, intent.getStringExtra(FlipboardActivity2.widgetTapTypeExtra));
        // A null navFrom falls back to "widget", so every widget launch reports a nav_from.
        event.set(UsageEvent.CommonEventData.nav_from, navFrom != null ? navFrom : "widget");
        event.submit();
    }
}
