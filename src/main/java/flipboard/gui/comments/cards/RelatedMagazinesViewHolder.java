/*
 * Row holder that shows related magazines in a grid, which the constructor looks up once. Each
 * bindMagazines call first caps the grid at two rows and then hands it the list, so the cap is
 * already set whenever new magazines arrive.
 */
package flipboard.gui.comments.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.gui.StaticMagazineGrid;
import flipboard.app.R;
import flipboard.model.Magazine;

import java.util.List;

public final class RelatedMagazinesViewHolder extends RecyclerView.ViewHolder {
    private StaticMagazineGrid relatedMagazinesGrid;

    public RelatedMagazinesViewHolder(View itemView) {
        super(itemView);
        relatedMagazinesGrid = (StaticMagazineGrid) itemView.findViewById(R.id.related_magazines_grid);
    }

    public final void bindMagazines(List<Magazine> relatedMagazines) {
        relatedMagazinesGrid.setMaxRows(2);
        relatedMagazinesGrid.setMagazines(relatedMagazines);
    }
}
