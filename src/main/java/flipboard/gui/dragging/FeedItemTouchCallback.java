/*
 * ItemTouchHelper callback that lets items of a linear or grid list be dragged but never swiped,
 * with the DragListener deciding which items may move or be dropped on. During a drag, onMove
 * records the first source position and the latest target, and reports each swap as it happens.
 * When the drag ends, clearView reports one overall move from the first source to the last target
 * and resets that state. chooseDropTarget picks the candidate overlapping the dragged view most.
 */
package flipboard.gui.dragging;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

public final class FeedItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Bits follow ItemTouchHelper's directions (UP 1, DOWN 2, LEFT 4, RIGHT 8): 3 is up and down,
     * 12 left and right, 15 all four. The swipe part is 0.
     */
    private static final int verticalDragFlags = makeMovementFlags(3, 0);
    private static final int horizontalDragFlags = makeMovementFlags(12, 0);
    private static final int gridDragFlags = makeMovementFlags(15, 0);

    private final int dragFlags;
    private final DragListener dragListener;
    private final Rect hitRect = new Rect();
    /**
     * Adapter position where the drag started; it stays -1 until a move is accepted, and together
     * with toPosition it spans the whole drag.
     */
    private int fromPosition = -1;
    private int toPosition = -1;
    private RecyclerView.ViewHolder selectedViewHolder;
    private RecyclerView.ViewHolder targetViewHolder;
    private final boolean canDragLongPress;

    public interface DragListener {
        boolean canDragItem(RecyclerView.ViewHolder viewHolder);

        void onItemMoved(int fromPosition, RecyclerView.ViewHolder fromViewHolder, int toPosition, RecyclerView.ViewHolder toViewHolder);

        void onItemSwapped(RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder);
    }

    public FeedItemTouchCallback(DragListener dragListener, LinearLayoutManager layoutManager, boolean canDragLongPress) {
        this.dragListener = dragListener;
        // Grid is checked first because GridLayoutManager extends LinearLayoutManager. Otherwise
        // orientation 1, VERTICAL, allows up and down dragging, and any other orientation allows
        // left and right.
        this.dragFlags = layoutManager instanceof GridLayoutManager ? gridDragFlags : layoutManager.getOrientation() == 1 ? verticalDragFlags : horizontalDragFlags;
        this.canDragLongPress = canDragLongPress;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return canDragLongPress;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public final RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int x, int y) {
        int right = x + selected.itemView.getWidth();
        int bottom = y + selected.itemView.getHeight();
        RecyclerView.ViewHolder winner = null;
        int winnerScore = -1;
        // pick the target with the largest overlapping area
        for (RecyclerView.ViewHolder target : dropTargets) {
            // hitRect is reset on each pass because intersect overwrites it with the overlap.
            // Example: a 100x100 view at (50, 0) over a target spanning 0–100 both ways overlaps
            // 50x100 = 5000.
            hitRect.set(x, y, right, bottom);
            View itemView = target.itemView;
            if (hitRect.intersect(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom())) {
                int overlapArea = hitRect.width() * hitRect.height();
                // Strict > keeps the first of equally overlapping targets. null is returned when
                // no target intersects.
                if (overlapArea > winnerScore) {
                    winnerScore = overlapArea;
                    winner = target;
                }
            }
        }
        return winner;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return dragListener.canDragItem(viewHolder) ? dragFlags : 0;
    }

    @Override
    public final boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder viewHolder) {
        // Drop targets follow the same rule as dragging, so an item that can't be dragged can't be
        // dropped on either.
        return dragListener.canDragItem(viewHolder);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
        boolean canDropItem = dragListener.canDragItem(toViewHolder);
        if (canDropItem) {
            // The source is captured only on the first accepted move, while the target updates
            // every time. Example: dragging item 2 over 3 and then 4 leaves fromPosition 2 and
            // toPosition 4.
            if (fromPosition == -1) {
                fromPosition = fromViewHolder.getAdapterPosition();
                selectedViewHolder = fromViewHolder;
            }
            toPosition = toViewHolder.getAdapterPosition();
            targetViewHolder = toViewHolder;
            dragListener.onItemSwapped(fromViewHolder, toViewHolder);
        }
        // Returning false tells ItemTouchHelper the move was refused.
        return canDropItem;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A drag with no accepted move reports nothing. The fields are then reset so the next drag
        // starts fresh and no holders are kept.
        if (fromPosition != -1 && toPosition != -1) {
            dragListener.onItemMoved(fromPosition, selectedViewHolder, toPosition, targetViewHolder);
        }

        fromPosition = -1;
        toPosition = -1;
        selectedViewHolder = null;
        targetViewHolder = null;
    }
}
