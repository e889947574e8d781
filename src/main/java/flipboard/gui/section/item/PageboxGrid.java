/*
 * Adds tiles in row-major order, starting a new row at every even position and putting each tile
 * from newCard into the current row. Every row gets an equal share of the height, and the
 * constructor makes the entries container take the height left in the view.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.model.FeedItem;

/**
 * A pagebox shown as a grid: its title, then its suggestions two to a row, each a picture with
 * its title under it. Tapping a tile opens the suggested section.
 */
public class PageboxGrid extends PageboxView {

    private static final int COLUMNS = 2;

    private LinearLayout row;

    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs, "pageboxGrid");
        updateViewLayout(entriesView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    View addEntry(FeedItem suggestion, int position) {
        // Example: five suggestions give rows holding positions 0-1, 2-3 and 4. row is kept
        // between calls, so this relies on positions arriving in order from 0, as show passes
        // them.
        if (position % COLUMNS == 0) {
            row = new LinearLayout(getContext());
            // A last row with a single tile keeps the tile at half width.
            row.setWeightSum(COLUMNS);
            entriesView.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        LinearLayout tile = newCard(suggestion);
        tile.setPadding(spacing, spacing, spacing, spacing);
        row.addView(tile, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return tile;
    }
}
