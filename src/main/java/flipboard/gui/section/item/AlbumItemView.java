/*
 * Builds its picture grid in code once the layout has been inflated and inserts it at index 0,
 * above the inflated attribution, with the grid and each row taking equal weight. bind collects
 * the first four album entries that have a picture, shows one per cell in order and hides the
 * other cells, then hides any row left empty. The attribution is found by id in the inflated
 * layout, so bind depends on onFinishInflate having run.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.gui.section.AttributionTablet;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * An album on a tablet page: up to four of its pictures in a two by two grid, with the album's
 * attribution below.
 */
public class AlbumItemView extends LinearLayout implements SectionItem {

    private static final int COLUMNS = 2;
    private static final int MAX_IMAGES = 4;

    /**
     * Cells in reading order: row 0 holds indexes 0 and 1, and row 1 holds indexes 2 and 3.
     */
    private final List<ImageView> imageViews = new ArrayList<>();
    private final List<LinearLayout> rows = new ArrayList<>();
    private AttributionTablet attribution;
    private FeedItem item;

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attribution = (AttributionTablet) findViewById(R.id.attribution);
        int spacing = getResources().getDimensionPixelSize(R.dimen.section_item_album_photo_margin);
        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(VERTICAL);
        // MAX_IMAGES / COLUMNS gives 2 rows of 2 cells each.
        for (int r = 0; r < MAX_IMAGES / COLUMNS; r++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int c = 0; c < COLUMNS; c++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(spacing, spacing, spacing, spacing);
                // A width of 0 with weight 1 splits each row equally between its cells; the
                // padding set above, not a margin, makes the gap between pictures.
                row.addView(imageView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                imageViews.add(imageView);
            }
            grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            rows.add(row);
        }
        // Index 0 puts the grid before the inflated children, and height 0 with weight 1 lets it
        // take the height left over once the attribution is measured.
        addView(grid, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        List<Image> images = new ArrayList<>();
        if (item.getItems() != null) {
            for (FeedItem albumItem : item.getItems()) {
                Image image = albumItem.getAvailableImage();
                // Entries without a picture are skipped rather than leaving a blank cell; after
                // four pictures the loop keeps going but adds nothing more.
                if (image != null && images.size() < MAX_IMAGES) {
                    images.add(image);
                }
            }
        }
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView imageView = imageViews.get(i);
            if (i < images.size()) {
                imageView.setVisibility(VISIBLE);
                ImageLoader.newRequest(getContext()).setImage(images.get(i)).into(imageView);
            } else {
                imageView.setVisibility(GONE);
            }
        }
        // A row with no pictures takes no space, so one or two pictures fill the whole grid.
        for (int r = 0; r < rows.size(); r++) {
            // Example: three pictures give 0 < 3 and 2 < 3, so both rows show; the fourth cell is
            // GONE and drops out of the weights, so the third picture fills the whole bottom row.
            rows.get(r).setVisibility(r * COLUMNS < images.size() ? VISIBLE : GONE);
        }
        attribution.bind(section, item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

}
