/*
 * Adds a single setter to SectionItem for the pagebox data the item shows.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * A section item that shows a pagebox: a group of suggestions (sections, people, actions) the
 * server places between the pages of a feed. The page hands it the pagebox before binding it.
 */
public interface PageboxItem extends SectionItem {

    void setPagebox(SidebarGroup pagebox);
}
