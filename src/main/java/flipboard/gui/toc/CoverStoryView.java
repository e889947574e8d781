/*
 * Inflates the tile layout into itself and keeps the section the tile stands for; callers fill the
 * provenance text through the getter. Hover changes are passed on as enter and exit calls to the
 * listener when one is set.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.HoverListener;
import flipboard.service.Section;

/**
 * The cover stories tile of the tablet contents page (layout toc_coverstories_tile_tablet): where
 * the cover stories come from. Pen hovering over it is reported to the hover listener.
 */
class CoverStoryView extends FrameLayout {

    final Section section;
    private HoverListener hoverListener;

    CoverStoryView(Context context, Section section) {
        super(context);
        this.section = section;
        // Inflating with this view as root adds the layout's views as its children.
        View.inflate(context, R.layout.toc_coverstories_tile_tablet, this);
    }

    public void setSPenHoverListener(HoverListener listener) {
        this.hoverListener = listener;
    }

    /** The text view for the names of the cover stories' sources. */
    FLStaticTextView getCoverStoryProvenanceView() {
        // Looked up on every call; null when the layout has no view with that id.
        return (FLStaticTextView) findViewById(R.id.coverStoryProvenance);
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);
        // Without a listener, hover changes are ignored.
        if (hoverListener != null) {
            if (hovered) {
                hoverListener.onHoverEnter(this);
            } else {
                hoverListener.onHoverExit(this);
            }
        }
    }
}
