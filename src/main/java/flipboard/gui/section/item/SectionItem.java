/*
 * Every member has a default, so a view overrides only the hooks it needs. Left alone, a view is
 * its own view, shows no single item, ignores action listeners, lets flips and swipes through,
 * leaves header space to the page, ignores visibility, activity, autoplay and position, is not
 * transient, has no more content, no pinned header and no overlay, and gets a divider. For the
 * boolean setters, true means the view handled the call; false leaves the case to the page.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item (or a group standing for one) on a section page. The page binds
 * it to its item, places its {@link #getView() view} in the item's area and wires the item's
 * action (index 0 is the flip/share action) to a click listener. The other members let a page
 * ask how the item wants to be laid out and tell it when it is shown.
 */
public interface SectionItem {

    /** Shows the item of the section. */
    void bind(Section section, FeedItem item);

    /** The view added to the page (usually the item view itself). */
    default View getView() {
        // The cast holds only for implementations that are Views; any other implementation must
        // override this or the call throws ClassCastException.
        return (View) this;
    }

    /** The item shown, or null for a view that shows no single item. */
    default FeedItem getItem() {
        return null;
    }

    /** Sets what happens when the item's action at the index is tapped; views without it ignore it. */
    default void setActionClickListener(int action, View.OnClickListener listener) {
    }

    /**
     * Whether a flip gesture that starts on the part of the view at the index flips the page
     * (false when that part takes the touch itself).
     */
    default boolean isFlippable(int index) {
        // Every part of the view lets the flip through unless a view says otherwise.
        return true;
    }

    /**
     * Tells the view how far its top is covered by the page header.
     *
     * @return true if the view moves its content below the offset, false if the page must
     * leave the space itself
     */
    default boolean setTopOffset(int offset) {
        // False by default, so the page leaves the header space above the view itself.
        return false;
    }

    /** Whether the view fills its area to the edges, with no page margins. */
    default boolean isFullBleed() {
        return false;
    }

    /** Whether the view is dark, so the page's chrome over it is drawn light. */
    default boolean hasDarkBackground() {
        return false;
    }

    /** Whether a horizontal swipe on the view may leave the page; false when the view scrolls sideways. */
    default boolean isSwipeEnabled() {
        return true;
    }

    /**
     * Tells the view whether its page is the one on screen.
     *
     * @return true if the view acted on it
     */
    default boolean setVisibleToUser(boolean visible) {
        // False by default: the view does nothing with it.
        return false;
    }

    /**
     * Tells the view it was shown (or hidden), for views that report their own impressions.
     *
     * @return whether the view counts as shown
     */
    default boolean trackShown(boolean shown) {
        // The flag comes back unchanged, so shown counts as shown and hidden as hidden.
        return shown;
    }

    /**
     * Tells the view whether its page is the active one, so it can start or stop playback and
     * impression timing.
     *
     * @return the state the view took
     */
    default boolean setActive(boolean active) {
        // False whatever is asked, so a view that does not override this reports it is not active.
        return false;
    }

    /** Lets a video view start playing on its own while it is visible; returns whether it will. */
    default boolean enableAutoPlay(boolean enable) {
        return false;
    }

    /** Gives the view its position on the page; returns whether the view uses it. */
    default boolean setPosition(int position) {
        return false;
    }

    /** Whether the view is only a placeholder that will be replaced (and is not tracked). */
    default boolean isTransient() {
        return false;
    }

    /** Whether the view has more content than it shows (a list that can load more). */
    default boolean hasMore() {
        return false;
    }

    /** Whether the page header stays pinned above this view rather than scrolling away. */
    default boolean isHeaderPinned() {
        return false;
    }

    /** Whether the view draws an overlay (title, gradient) on top of its image. */
    default boolean hasOverlay() {
        return false;
    }

    /** Whether the page draws a divider line next to this view. */
    default boolean showsDivider() {
        return true;
    }
}
