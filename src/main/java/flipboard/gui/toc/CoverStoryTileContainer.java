/*
 * Holds one cover-story tile that cannot be dragged or swapped, and reacts to section update
 * events. When an update ends and the section has items, it asks the cover-story tablet page to
 * show provenance if the event argument is true or the tile's provenance text is still empty.
 */
package flipboard.gui.toc;

import android.content.Context;

import flipboard.gui.FLStaticTextView;
import flipboard.service.Section;
import flipboard.toolbox.StringUtil;

public final class CoverStoryTileContainer extends TileContainer {

    public CoverStoryTileContainer(Context context, Section owner) {
        super(context, owner);
    }

    @Override
    public final boolean isDraggable() {
        return false;
    }

    @Override
    protected final boolean isSwappable() {
        return false;
    }

    @Override
    public final void onEvent(Section section, Section.SectionMessage index, Object arg) {
        super.onEvent(section, index, arg);
        switch (index) {
        case END_UPDATE: {
            if (!section.items.isEmpty()) {
                CoverStoryTile coverStoryTile = (CoverStoryTile) currentTile;
                // For END_UPDATE the argument is read as a Boolean.
                if (((Boolean) arg).booleanValue() || StringUtil.isEmpty(coverStoryTile.provenanceText.getText())) {
                    ((TOCCoverStoryPageTablet) getTocPage()).onProvenanceItems(section.items);
                }
            }
        } break;

        }
    }

    @Override
    protected final TocTile createTile(boolean add) {
        return new CoverStoryTile(this, add);
    }

    /**
     * @return the provenance text view of the current cover story tile
     */
    public final FLStaticTextView getCoverStoryProvenanceView() {
        return ((CoverStoryTile) currentTile).getCoverStoryProvenanceView();
    }
}
