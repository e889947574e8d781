/*
 * Finds its image and attribution views by id once inflation finishes, so bind depends on
 * onFinishInflate having run. bind loads the item's available image and binds the attribution,
 * then inverts it so it is drawn light over the picture. The view always reports itself as full
 * bleed with a dark background.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.section.AttributionTablet;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

/**
 * An image (or video poster) item on a tablet page: the picture fills the area and its
 * attribution runs along the bottom, drawn light over the picture.
 */
public class ImageItemViewTablet extends FrameLayout implements SectionItem {

    private ImageView imageView;
    private AttributionTablet attribution;
    private FeedItem item;

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(R.id.image_item_tablet_image);
        attribution = (AttributionTablet) findViewById(R.id.attribution);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        ImageLoader.newRequest(getContext()).setImage(item.getAvailableImage()).into(imageView);
        attribution.bind(section, item);
        // Called after the attribution's bind, so the attribution ends up inverted whatever that
        // bind left behind.
        attribution.setInverted(true);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isFullBleed() {
        return true;
    }

    @Override
    public boolean hasDarkBackground() {
        return true;
    }
}
