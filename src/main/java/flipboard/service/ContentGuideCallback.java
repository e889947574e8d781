/*
 * Receives the watched content guide file, parses it and merges its sections into the drawer
 * handler's shared item list. It first reorders the guide's top-level folders and drops the hidden
 * groups. Any explore spotlight group becomes a carousel card at the head of the first folder.
 * Then, under the list's monitor, it trims everything after the fixed leading items and appends a
 * discover-more header followed by the folders. Setting loaded and calling notify releases the
 * handler's waiting loader thread. Fetch failures and maintenance are reported as
 * FAIL_FETCH_SECTIONS.
 */
package flipboard.service;

import flipboard.base.JsonParser;
import flipboard.app.R;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigContentGuide;
import flipboard.model.ConfigFolder;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.GuideSwitch;
import flipboard.service.ContentDrawerHandler.ContentDrawerEvent;
import flipboard.util.Logger2;

import java.io.IOException;
import java.util.List;

final class ContentGuideCallback implements WatchedFile.WatchedFileListener {

    final ContentDrawerHandler handler;
    /**
     * Whether the user had an account when loading started. It decides how many leading items are
     * kept: 4 with an account, 3 without.
     */
    final boolean hasUid;

    ContentGuideCallback(ContentDrawerHandler handler, boolean hasUid) {
        this.handler = handler;
        this.hasUid = hasUid;
    }

    @Override
    public void onContent(String name, byte[] data, boolean parsed) throws IOException {
        ConfigFolder exploreSection = null;

        // Cleared before parsing, so during a reload the list counts as not loaded until the merge
        // below finishes. If parsing yields no sections, or throws, it stays false.
        handler.loaded = false;
        ConfigContentGuide guide = JsonParser.fromJson(data, ConfigContentGuide.class);
        if (guide != null && guide.sections != null) {
            List<ConfigFolder> topLevelItems = guide.sections;

            FlipboardManager.getInstance().setEditions(guide.editions);

            // move the "new" group to the top and take hidden groups out of the top level
            for (int i = 0; i < topLevelItems.size(); i++) {
                ConfigFolder section = topLevelItems.get(i);
                // The "new" group moves to the front, with an edition switch added as a child,
                // only when more than one edition exists. With a single edition it stays where it
                // is.
                if (section.isGroup("new") && guide.editions.size() > 1) {
                    topLevelItems.remove(i);
                    GuideSwitch editionSwitch = new GuideSwitch();
                    section.getChildren().add(editionSwitch);
                    topLevelItems.add(0, section);
                } else if (section.isGroup("simplifiedui")) {
                    topLevelItems.remove(i);
                    // Decrementing i keeps the scan from skipping the item that shifts into the
                    // removed slot.
                    i--;
                } else if (section.isGroup("exploreSpotlight")) {
                    topLevelItems.remove(i);
                    i--;
                    exploreSection = section;
                }
            }

            // put explore spotlight into the first folder
            if (exploreSection != null) {
                // The spotlight's sections become a carousel placed first among the children of
                // whichever folder now leads the list.
                ConfigFolder news = topLevelItems.get(0);
                CarouselCard carousel = new CarouselCard();
                carousel.sections = exploreSection.sections;
                news.children.add(0, carousel);
            }

            synchronized (handler.items) {
                // Keeps the leading items the loader inserted: the header plus three folders with
                // an account, or the header plus two without. A shorter list lowers the index to
                // its size; on a phone, for example, only the header exists, so breakIndex becomes
                // 1.
                int breakIndex = hasUid ? 4 : 3;
                if (handler.items.size() < breakIndex) {
                    breakIndex = handler.items.size();
                }

                // Removing from the end drops any earlier merge's header and sections, so a reload
                // replaces them instead of appending a second copy.
                if (handler.items.size() > breakIndex) {
                    for (int i = handler.items.size() - 1; i >= breakIndex; i--) {
                        handler.items.remove(i);
                    }
                }

                int insertIndex = Math.min(handler.items.size(), breakIndex);
                String discoverMoreStr = handler.context.getResources().getString(R.string.content_guide_discover_more_master_section_title);
                // If a kept item already has the discover-more title, the new header is inserted
                // at that item's position, ahead of it. When several items match, the last one
                // wins.
                for (int i = 0; i < insertIndex; i++) {
                    ContentDrawerListItem existingItem = handler.items.get(i);
                    if (discoverMoreStr.equalsIgnoreCase(existingItem.getTitle())) {
                        insertIndex = i;
                    }
                }

                handler.items.add(insertIndex, new ContentDrawerListItemHeader(discoverMoreStr, null));
                handler.items.addAll(insertIndex + 1, topLevelItems);
                // arrangeBricks runs over the whole list, including the kept leading items.
                ContentDrawerHandler.arrangeBricks(handler.items);
                handler.loaded = true;
                // Called while holding the monitor, which notify requires. It wakes the loader
                // thread waiting in loadTopLevel, but only one waiting thread.
                handler.items.notify();

                // Tablets get SECTIONS_INVALIDATED and phones get TOPLEVEL_INVALIDATED; both carry
                // the item list.
                ContentDrawerEvent event = FlipboardManager.getInstance().isTablet2() ?
                        ContentDrawerEvent.SECTIONS_INVALIDATED : ContentDrawerEvent.TOPLEVEL_INVALIDATED;
                handler.listeners.notifyObservers(event, handler.items);
            }
        } else {
            Logger2.main.error("Failed to load valid content guide, it or its sections is null");
        }
    }

    @Override
    public void onFailure(String msg) {
        ContentDrawerHandler.log.warn("fail loading sections.json: %s", msg);
        // Observers receive the failure text as the event message. Neither loaded nor the items
        // are changed.
        handler.listeners.notifyObservers(ContentDrawerEvent.FAIL_FETCH_SECTIONS, msg);
    }

    @Override
    public void onServiceDown(String message) {
        ContentDrawerHandler.log.warn("fail loading sections.json, maintenance: %s", message);
        handler.listeners.notifyObservers(ContentDrawerEvent.FAIL_FETCH_SECTIONS, message);
    }
}
