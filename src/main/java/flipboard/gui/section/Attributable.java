/*
 * Lets a page fill and recolor any attribution view in the same way: bind it to a section and an
 * item, and set inverted for dark pages.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows who an item comes from (its publisher, or the people who shared or commented
 * on it), drawn light on dark pages when inverted.
 */
public interface Attributable {

    void bind(Section section, FeedItem item);

    void setInverted(boolean inverted);
}
