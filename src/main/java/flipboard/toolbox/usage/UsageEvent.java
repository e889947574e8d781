/*
 * Models one analytics event and recycles event objects through a static pool of at most 50.
 * create pops a pooled event or makes a new one, and submit stamps the properties from the
 * UsageManager that getUsageManager supplies and hands the event over. recycle later resets events
 * and returns them to the pool. Once an event is recycled, create may give it to another caller,
 * so it must not be used afterwards.
 */
package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func0;

/**
 * One usage (analytics) event: what was done (action) in which part of the app (category), with
 * named data. Made with {@link #create}, filled with {@link #set}, and handed to the
 * {@link UsageManager} with {@link #submit}, which batches and uploads it. Events are reused once
 * uploaded (see {@link #recycle}).
 */
public class UsageEvent {

    /** Gives the usage manager that submitted events go to; set by the app at start-up. */
    public static Func0<? extends UsageManager> getUsageManager;

    /**
     * Caps the idle events kept for reuse; recycle drops any beyond it.
     */
    private static final int POOL_SIZE = 50;
    /**
     * Shared across threads; every access is inside synchronized (pool).
     */
    private static final List<UsageEvent> pool = new ArrayList<>();

    public EventAction event_action;
    public EventCategory event_category;
    /** The event's data by name; values are strings, numbers, booleans or enum constants. */
    public Map<String, Object> event_data = new LinkedHashMap<>();
    /**
     * Replaced by a fresh Properties in recycle, so a reused event starts with zeroed fields.
     */
    public Properties properties = new Properties();

    /** Filled in when the event is submitted. */
    public static class Properties {
        /** Milliseconds since the epoch. */
        public long time;
        /**
         * Null until submit fills it from the manager, unless the three-argument create set it.
         */
        public ProductType prod_type;
        public String ver;
        /** The device's offset from UTC in minutes, daylight saving included. */
        public int tz_offset;
    }

    public UsageEvent() {
    }

    /** A new (or reused, emptied) event. */
    public static UsageEvent create(EventAction action, EventCategory category) {
        // The pool is locked only for the pop, and the event is filled outside the lock because a
        // popped event can no longer be reached through the pool.
        UsageEvent event = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                event = pool.remove(pool.size() - 1);
            }
        }
        if (event == null) {
            event = new UsageEvent();
        }
        event.event_action = action;
        event.event_category = category;
        // Clearing prod_type here keeps a product type from an earlier create(…, productType) from
        // carrying over to a reused event.
        event.properties.prod_type = null;
        return event;
    }

    /** A new event sent as coming from the given product instead of the running one. */
    public static UsageEvent create(EventAction action, EventCategory category, ProductType productType) {
        UsageEvent event = create(action, category);
        event.properties.prod_type = productType;
        return event;
    }

    /** Sets a data value; a null value removes it. Returns this event for chaining. */
    public UsageEvent set(String key, Object value) {
        // event_data keeps insertion order; setting an existing key again replaces its value but
        // keeps its first position.
        if (value == null) {
            event_data.remove(key);
        } else {
            event_data.put(key, value);
        }
        return this;
    }

    public UsageEvent set(CommonEventData key, Object value) {
        // Stores under the constant's name, so set(CommonEventData.item_id, x) and set("item_id",
        // x) write the same entry.
        return set(key.name(), value);
    }

    /** Stamps the event and passes it to the usage manager, which sends it with the next batch. */
    public void submit() {
        // getUsageManager must be set before the first submit; the manager is fetched anew on
        // every call.
        UsageManager manager = getUsageManager.call();
        // The time is taken at submit, not at create, so it marks when the event was handed over.
        properties.time = System.currentTimeMillis();
        // A product type given to create takes precedence over the manager's.
        if (properties.prod_type == null) {
            properties.prod_type = manager.getProductType();
        }
        properties.ver = manager.getVersion();
        properties.tz_offset = manager.getUtcOffsetMinutes();
        // This object itself is handed over, not a copy.
        manager.submit(this);
    }

    /** Takes back events that were sent (or saved for later), to be reused by {@link #create}. */
    public static void recycle(List<UsageEvent> events) {
        synchronized (pool) {
            // Once the pool is full the rest of the list is skipped, unreset and not kept.
            // Recycling the same event twice adds it twice, and two later creates would then share
            // one object.
            for (UsageEvent event : events) {
                if (pool.size() >= POOL_SIZE) {
                    break;
                }
                event.event_action = null;
                event.event_category = null;
                // A new map and Properties are assigned instead of clearing the old ones, so
                // anything still holding the old map or properties keeps their contents.
                event.event_data = new LinkedHashMap<>();
                event.properties = new Properties();
                pool.add(event);
            }
        }
    }

    /** What the user or the app did. */
    public enum EventAction {
        /**
         * Stored as the enum constant itself in event_action.
         */
        accept_contributor_invite, click, click_notification, comment, compose,
        connect_find_friends, crash_report, create, display, display_error, display_page, edit,
        edit_home, end_of_feed, enter, enter_bar, exit, favorite, flip, install_attribution,
        interact, join_group, like, login, navigate, pagebox_tap, playback, preload_article_data,
        read_later, receive, reload, report, schedule_notification, share, share_image_data,
        show_find_friends, show_hidden_comment, show_less, social_card_view, subscribe, swipe,
        system_notification, tap_action, tap_adds, tap_edit, tap_fast_section_switcher,
        tap_followers, tap_groups, tap_invite_contributor, tap_item_overflow, tap_likes,
        tap_magazines, tap_report, tap_share, tap_show_less, tap_view_on_web, toggle_on,
        trigger_notification, unfavorite, unlike, unsubscribe, use_preloaded_data, viewed,
        vote_comment
    }

    /** The part of the app the event happened in. */
    public enum EventCategory {
        alert, app, email, firstlaunch, general, item, magazine, partner, profile, push_message,
        search, section, social, toc
    }

    /** Names of the data an event carries. */
    public enum CommonEventData {
        /**
         * set(CommonEventData, value) uses name(), so these constant names are the actual data
         * keys.
         */
        ad_id, ad_type, display_style, flip_count, item_density_override, item_id, item_partner_id,
        item_type, layout_time_spent, magazine_category, magazine_id, magazine_name,
        magazine_settings, magazine_type, method, nav_from, num_items, number_items, page_num,
        partner_id, partner_paywall_access_level, partner_paywall_status, referring_section_id,
        search_term, section_id, server_properties, source, success, tap_count, target_id,
        time_spent, type, url, view_count
    }

    /** Values of the "type" data. */
    public enum EventDataType {
        /**
         * Passed to set as values, these are stored in event_data as the enum constants
         * themselves, not as strings.
         */
        add_to_home, change_cover, delete, edit_privacy, edit_sources, edit_title_description,
        no_network, personalize, private_mag, public_mag, remove_from_home, user_cancelled,
        user_cancelled_smartlock
    }

    /** Values of the "method" data. */
    public enum MethodEventData {
        existing_user, favorites_full, new_user, overflow_menu, unknown
    }

    /** Values of the "method" data for shares of images. */
    public enum EventDataMethod {
        with_caption, without_caption
    }

    /** Where an invitation was sent. */
    public enum InviteTarget {
        email
    }

    /** The app that sent the event. */
    public enum ProductType {
        /**
         * The product type each event carries, set by create or filled in from the manager at
         * submit.
         */
        android, briefing_plus, notification
    }
}
