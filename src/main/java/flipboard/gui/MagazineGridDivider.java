/*
 * Computes per-item insets for a recycler view, splitting the tile gap across columns by span
 * index under a grid layout manager and using a fixed inset under any other manager.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.app.R;

/**
 * Spacing of a grid of magazine tiles: a gap of {@code item_space} between tiles and around the grid.
 * Items spanning the whole row (headers) get only the side gaps.
 */
public class MagazineGridDivider extends RecyclerView.ItemDecoration {

    private final int space;

    public MagazineGridDivider(Context context) {
        space = context.getResources().getDimensionPixelSize(R.dimen.item_space);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            // Outside a grid every item gets the full gap on both sides and half a gap above and
            // below, so two neighbours together leave one gap between them.
            outRect.set(space, space / 2, space, space / 2);
            return;
        }
        int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int column = lp.getSpanIndex();
        int span = lp.getSpanSize();
        // Each column gives part of the gaps so every tile keeps the same width.
        outRect.left = space - column * space / spanCount;
        outRect.right = (column + span) * space / spanCount;
        outRect.top = space / 2;
        outRect.bottom = space / 2;
    }
}
