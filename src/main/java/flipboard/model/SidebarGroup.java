/*
 * Holds one sidebar group and its items, which callers grow with addItems and reset with
 * clearItems; getPageboxHints scans renderHints to tell whether and how the group shows as a
 * pagebox.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import flipboard.base.BaseModel;

/**
 * A group of a section's sidebar: related items and metrics, and render hints saying where and
 * how it shows (e.g. as a pagebox page between the feed's pages).
 */
public class SidebarGroup extends BaseModel {

    public String groupId;
    public String title;
    public String description;
    public String usageType;
    public String impressionValue;
    public boolean showInline;
    public List<FeedItem> items;
    public List<Metric> metrics;
    /**
     * Starts as an empty immutable list so loops need no null check; if it is set to null,
     * getPageboxHints still copes.
     */
    public List<RenderHints> renderHints = Collections.emptyList();

    /**
     * The first render hints of a pagebox kind, or null when the group is no pagebox.
     */
    public RenderHints getPageboxHints() {
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                // A prefix match, so "pageboxFindFriends" counts; hints with a null type are
                // skipped and only the first match is returned.
                if (hints.type != null && hints.type.startsWith("pagebox")) {
                    return hints;
                }
            }
        }
        return null;
    }

    public boolean isMagazineUsageType() {
        return "magazines".equals(usageType);
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public void clearItems() {
        // Sets null rather than emptying, so hasItems turns false and the next addItems starts a
        // fresh list.
        items = null;
    }

    public void addItems(List<FeedItem> newItems) {
        // A null argument changes nothing; new items are appended in order, duplicates kept.
        if (newItems != null) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.addAll(newItems);
        }
    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }

    /**
     * How a sidebar group is drawn: type (e.g. "pageboxFindFriends"), style, the feed page it goes
     * after and its background.
     */
    public static class RenderHints extends BaseModel {

        /**
         * Pagebox types that ask the user to do something and fill a page of their own.
         */
        public static final Set<String> EDU_MODULES = new HashSet<>(Arrays.asList(
                "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile"));

        public String type;
        public String style;
        public int pageIndex;
        public Image backgroundImage;
    }
}
