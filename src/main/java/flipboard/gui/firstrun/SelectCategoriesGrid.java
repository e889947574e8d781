/*
 * Lays out category tiles as a grid whose size is fixed by screen width and orientation. onMeasure
 * gives every child the same exact size and caches the tile margin, which onLayout then uses to
 * place the tiles row by row, centred in the leftover space. The static bindTile marks a tile
 * selected or unselected and starts its image load. Unselected tiles are drawn through a shared
 * grayscale, faded filter that the constructor builds.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;
import flipboard.util.ImageLoader;

public class SelectCategoriesGrid extends ViewGroup {

    /**
     * Static and shared, so it is rebuilt on each construction. Until a grid has been constructed
     * it is null, and unselected tiles then get no filter.
     */
    private static ColorMatrixColorFilter grayFilter;

    private int rowCount;
    private int columnCount;
    private int tileMargin;

    public boolean compact;

    public SelectCategoriesGrid(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final ColorMatrix desaturate = new ColorMatrix();
        desaturate.setSaturation(0);
        final ColorMatrix fade = new ColorMatrix();
        fade.setScale(1, 1, 1, 0.4f); // Alpha channel multiplied by 0.4
        // postConcat applies the fade after desaturation, giving grey pixels at 40% of their
        // alpha.
        desaturate.postConcat(fade);
        grayFilter = new ColorMatrixColorFilter(desaturate);

        compact = false;
        // Phones (smallest width under 600 dp) get 6 rows by 3 columns and compact mode. Larger
        // screens get 3 by 6 in landscape or 5 by 4 in portrait, so there are 18 or 20 slots.
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rowCount = 6;
            columnCount = 3;
            compact = true;
        } else {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rowCount = 3;
                columnCount = 6;
            } else {
                rowCount = 5;
                columnCount = 4;
            }
        }
    }

    public static void bindTile(final Context context, View v, final FLStaticTextView tileTitle, final FirstRunSection section, final boolean selected) {
        // set the checkbox state
        ImageView overlay = (ImageView) v.findViewById(R.id.first_run_tile_overlay);
        if (selected) {
            overlay.setImageResource(R.drawable.cat_checkmark);
            tileTitle.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        } else {
            overlay.setImageDrawable(null);
            tileTitle.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // load image
        final ImageView image = (ImageView) v.findViewById(R.id.first_run_tile_image);
        String imageLetter = null;

        if (section.selectedImageName != null) {
            // Swaps dashes for underscores and drops the last four characters. For example,
            // "tech-news.jpg" becomes "tech_news". A name shorter than four characters makes
            // substring throw.
            imageLetter = section.selectedImageName.replaceAll("-", "_").substring(0, section.selectedImageName.length() - 4);
        }

        // Tiles without an image name keep their current image, filter and gradient. Only the
        // overlay and title colour change.
        if (imageLetter != null) {
            View gradient = v.findViewById(R.id.tile_gradient);
            if (selected) {
                image.setColorFilter(null);
                gradient.setBackgroundResource(R.drawable.gradient_top_half);
            } else {
                image.setColorFilter(grayFilter);
                gradient.setBackgroundResource(R.drawable.gradient_top_half_white);
            }

            ImageLoader.newRequest(context).placeholder(R.color.gray_medium).load("http://cdn.example/android_assets/" + imageLetter + ".webp").into(image);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Cached here because onLayout reads it, so layout relies on measure having run first.
        tileMargin = getResources().getDimensionPixelSize(R.dimen.category_chooser_tile_margin);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Figure out how big each tile should be
        int width = (measuredWidth - (tileMargin * (columnCount-1))) / columnCount;
        int height = (measuredHeight - (tileMargin * (rowCount-1))) / rowCount;
        final int count = getChildCount();

        int measureSpecWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int measureSpecHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Every child gets the same exact size, including any children beyond rows × columns.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.measure(measureSpecWidth, measureSpecHeight);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        if (count == 0) {
            return;
        }
        final int width = right - left;
        final int height = bottom - top;

        // Calculate positions first
        final int largeRowPadding = (width - (columnCount * getChildAt(0).getMeasuredWidth()) - (tileMargin * (columnCount-1))) / 2;
        final int largeColumnPadding = (height - (rowCount * getChildAt(0).getMeasuredHeight()) - (tileMargin * (rowCount-1))) / 2;

        for (int i = 0; i < count; i++) {
            // Despite the names, row is the column position and column is the row position. With 3
            // columns, child 4 lands at position 1 in the second line.
            final int row = i % columnCount;
            final int column = i / columnCount;

            int tL = row * (getChildAt(i).getMeasuredWidth() + tileMargin) + largeRowPadding;
            int tT = column * (getChildAt(i).getMeasuredHeight() + tileMargin) + largeColumnPadding;
            int tR = tL + getChildAt(i).getMeasuredWidth();
            int tB = tT + getChildAt(i).getMeasuredHeight();

            getChildAt(i).layout(tL, tT, tR, tB);
        }
    }
}
