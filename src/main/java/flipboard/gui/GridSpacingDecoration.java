/*
 * Adds topOffset of space above each RecyclerView item whose adapter position is below
 * positionLimit. For example, a limit of 2 pads only positions 0 and 1; other items get no offset.
 */
package flipboard.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int positionLimit;
    private final int topOffset;

    public GridSpacingDecoration(int positionLimit, int topOffset) {
        this.positionLimit = positionLimit;
        this.topOffset = topOffset;
    }

    @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, parent.getChildAdapterPosition(view) < positionLimit ? topOffset : 0, 0, 0);
    }
}
