package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import flipboard.app.R;
import flipboard.model.Magazine;
import flipboard.util.ImageLoader;

/**
 * A grid of magazine tiles that does not scroll: two tiles per row, at most {@link #setMaxRows}
 * rows; magazines beyond that are not shown. Each tile shows the magazine's image and title.
 */
public class StaticMagazineGrid extends LinearLayout {

    private static final int COLUMNS = 2;

    private int maxRows = Integer.MAX_VALUE;
    private final int space;

    public StaticMagazineGrid(Context context) {
        this(context, null);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        space = getResources().getDimensionPixelSize(R.dimen.item_space);
    }

    /** Rows shown at most; applies to the next {@link #setMagazines}. */
    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /** Replaces the tiles with one per magazine, row by row. */
    public void setMagazines(List<Magazine> magazines) {
        removeAllViews();
        if (magazines == null) {
            return;
        }
        int count = (int) Math.min(magazines.size(), (long) maxRows * COLUMNS);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = i == 0 ? 0 : space;
                addView(row, rowParams);
            }
            Magazine magazine = magazines.get(i);
            MagazineTileView tile = new MagazineTileView(getContext());
            tile.getTitleTextView().setText(magazine.title);
            tile.getSubtitleTextView().setText(null);
            tile.getTypeIconView().setVisibility(View.GONE);
            tile.getPrivateIconView().setVisibility(View.GONE);
            tile.getOptionsIconView().setVisibility(View.GONE);
            if (magazine.image != null) {
                ImageLoader.newRequest(getContext()).setImage(magazine.image).intoMediaView(tile.getBackgroundImageView());
            }
            LayoutParams tileParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            tileParams.setMarginStart(i % COLUMNS == 0 ? 0 : space);
            row.addView(tile, tileParams);
        }
        // A last row with fewer tiles keeps the tile width of full rows.
        if (row != null && row.getChildCount() < COLUMNS) {
            LayoutParams filler = new LayoutParams(0, 0, COLUMNS - row.getChildCount());
            filler.setMarginStart(space);
            row.addView(new View(getContext()), filler);
        }
    }
}
