/*
 * Arranges FLMediaViews in the cells of a MediaLayout built from a list of images, with a fixed
 * margin between cells. setImages rebuilds everything: it chooses which images to keep and a
 * layout type from their count and the first image's orientation. It then creates one media view
 * per cell, sizes that view from its image's original size, and either starts a load or sets a
 * drawable. onMeasure and onLayout turn each cell's fractional position and size into pixels, and
 * mediaViews stays index-aligned with the layout's cells.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.model.Image;
import flipboard.app.R;
import flipboard.toolbox.cache.MeteredPage;
import flipboard.util.ImageLoader;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays up to four images arranged in a grid layout.
 */
public class FLMediaViewGroup extends ViewGroup implements MeteredPage {

    /**
     * Index i holds the view for layout cell i; every setImages call rebuilds the list.
     */
    private final List<FLMediaView> mediaViews = new ArrayList<FLMediaView>();
    private final MediaLayout layout = new MediaLayout();
    /**
     * Gap in pixels, taken off a cell's size and added to its offset only on sides that do not
     * touch the group's left or top edge.
     */
    private final int margin;
    /**
     * A single placeholder drawable, also shared with copies made by the prototype constructor.
     */
    private final Drawable placeholder;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Set by setActive and applied to children only when setImages next creates them.
     */
    private boolean highlighted;

    public FLMediaViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        this.margin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin);
        this.placeholder = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.color.lightgray_background, null);
    }

    /**
     * Copies the margin and placeholder, then rebuilds the views from the prototype's kept images
     * and listeners; highlighted starts false.
     */
    public FLMediaViewGroup(Context context, FLMediaViewGroup prototype) {
        super(context);
        this.margin = prototype.margin;
        this.placeholder = prototype.placeholder;
        setImages(prototype.layout.images, prototype.clickListener, prototype.longClickListener);
    }

    public final void setImages(final List<Image> images, final View.OnClickListener clickListener,
                                final View.OnLongClickListener longClickListener) {
        // Old views and listeners are replaced before the layout is rebuilt.
        mediaViews.clear();
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        removeAllViews();

        MediaLayout mediaLayout = layout;
        mediaLayout.images.clear();
        // For a null or empty list the layout keeps no images, and its type is left as before.
        if (images != null && !images.isEmpty()) {
            // A two-image list keeps only its first image, so it becomes a SINGLE layout.
            if (images.size() == 2) {
                mediaLayout.images.add(images.get(0));
            } else {
                // Only going to render up to four images in the layouts we support so truncate if
                // need be
                if (images.size() > 4) {
                    // Six images, for example, keep the first four and get a QUAD layout.
                    mediaLayout.images.addAll(images.subList(0, 4));
                } else {
                    mediaLayout.images.addAll(images);
                }
            }
            int size = mediaLayout.images.size();
            MediaLayout.LayoutType layout;
            // The first kept image's orientation picks between the two variants for two or three
            // cells.
            boolean aspect = mediaLayout.images.get(0).isLandscape();
            switch (size) {
                case 1:
                    layout = MediaLayout.LayoutType.SINGLE;
                    break;
                case 2:
                    layout = aspect ? MediaLayout.LayoutType.DOUBLE_LAND : MediaLayout.LayoutType.DOUBLE_PORT;
                    break;
                case 3:
                    layout = aspect ? MediaLayout.LayoutType.TRIPLE_ONE_LAND_TWO_PORT : MediaLayout.LayoutType.TRIPLE_ONE_PORT_TWO_LAND;
                    break;
                // Sizes here are always 1 to 4, so default only shares the QUAD branch.
                default:
                case 4:
                    layout = MediaLayout.LayoutType.QUAD;
                    break;
            }
            mediaLayout.type = layout;
        }

        int cellCount = layout.getCount();
        for (int i = 0; i < cellCount; i++) {
            // Setup the media view appropriately
            FLMediaView mediaView = new FLMediaView(getContext());
            // Each cell gets its own selector foreground and the shared click and long-click
            // listeners, which receive that cell's FLMediaView.
            mediaView.setForeground(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(),
                    R.drawable.rich_item_white_selector, null));
            mediaView.setOnClickListener(clickListener);
            mediaView.setOnLongClickListener(longClickListener);

            addView(mediaView);
            mediaViews.add(mediaView);

            // Load the image from its URL if it has a valid one, otherwise show its drawable
            Image image = layout.images.get(i);
            // Images marked no-crop are fitted whole; the others keep the media view's
            // CENTER_CROP.
            if (image.noCrop()) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            mediaView.setOriginalSize(image.getOriginal_width(), image.getOriginal_height());
            ShareUtil.propagateToChildren(mediaView, highlighted);

            if (image.hasValidUrl()) {
                // images.get(i) is the same image as layout.images.get(i), because the kept images
                // are always a prefix of the input list.
                ImageLoader.ImageRequest request = ImageLoader.newRequest(getContext()).setImage(images.get(i));
                // The placeholder is used only for images without dominant colors.
                if (image.getDominantColors().length == 0) {
                    request.placeholderDrawable(placeholder);
                }
                request.intoMediaView(mediaView);
            } else {
                mediaView.setDrawable(image.getDrawable());
            }
        }
    }

    /**
     * Replaces the selector on the current cells only; the next setImages restores the default
     * selector.
     */
    public void setMediaViewGroupForeground(Drawable drawable) {
        for (FLMediaView mediaView : mediaViews) {
            mediaView.setForeground(drawable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int cellCount = layout.getCount();
        // A single cell takes the parent's specs unchanged, so the group adopts the media view's
        // aspect-based size.
        if (cellCount == 1) {
            FLMediaView view = mediaViews.get(0);
            view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
            setMeasuredDimension(view.getMeasuredWidth(), view.getMeasuredHeight());
        } else {
            for (int i = 0; i < cellCount; i++) {
                MediaLayout.LayoutCell cell = layout.getCell(i);
                // Spec sizes are used whatever their mode. For width 1000, margin 8 and a cell at
                // left 0.5 with width 0.5: rl = 500, rw = min(1000 - 500, 500) = 500, and removing
                // the margin leaves 492.
                int rw = (int) (cell.width * w);
                int rh = (int) (cell.height * h);
                int rl = (int) (cell.left * w);
                int rt = (int) (cell.top * h);
                // The min keeps a cell from reaching past the group's right or bottom edge after
                // rounding.
                rw = Math.min(w - rl, rw);
                rh = Math.min(h - rt, rh);
                if (cell.left > 0) {
                    rw -= margin;
                }
                if (cell.top > 0) {
                    rh -= margin;
                }

                mediaViews.get(i).measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rh, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        int w = paramInt3 - paramInt1;
        int h = paramInt4 - paramInt2;
        int cellCount = layout.getCount();
        for (int i = 0; i < cellCount; i++) {
            View child = mediaViews.get(i);
            MediaLayout.LayoutCell cell = layout.getCell(i);
            // Matches onMeasure: for the cell above, l = 500 + 8 = 508, so its right edge 508 +
            // 492 lands on 1000 and an 8-pixel gap is left after the cell at left 0.
            int l = (int) (cell.left * w);
            if (cell.left > 0) {
                l += margin;
            }
            int t = (int) (cell.top * h);
            if (cell.top > 0) {
                t += margin;
            }

            // Uses the measured sizes, so onMeasure's margin adjustments carry over.
            child.layout(l, t, child.getMeasuredWidth() + l, child.getMeasuredHeight() + t);
        }
    }

    @Override
    public final boolean setActive(boolean active) {
        // Only records the flag for later setImages calls; existing cells are not changed, and the
        // argument is returned.
        highlighted = active;
        return active;
    }
}
