/*
 * Base for off-screen share cards with a fixed aspect ratio. Each instance owns a PublishSubject
 * on which a subclass publishes itself when it is ready to draw, and getReadyEvents exposes it
 * read-only. bindItem here only chooses the ratio: 1.66 for wide cards, 1 for flipmag items with a
 * non-landscape image.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import rx.Observable;
import rx.subjects.PublishSubject;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

public abstract class SharePackageView extends FixedAspectRatioFrameLayout {
    /**
     * Created in every constructor, so it is set once construction ends. As a PublishSubject it
     * replays nothing, so only subscribers attached before the emission receive it.
     */
    protected PublishSubject< SharePackageView> readySubject;

    public SharePackageView(Context context) {
        super(context);
        readySubject = (PublishSubject< SharePackageView>)PublishSubject.<SharePackageView>create();
    }

    public SharePackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readySubject = (PublishSubject< SharePackageView>)PublishSubject.<SharePackageView>create();
    }

    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readySubject = (PublishSubject< SharePackageView>)PublishSubject.<SharePackageView>create();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readySubject = (PublishSubject< SharePackageView>)PublishSubject.<SharePackageView>create();
    }

    public Observable< SharePackageView> getReadyEvents() {
        return readySubject.asObservable();
    }

    /**
     * Subclasses call this first so that the aspect ratio is set before they size image requests
     * from aspectRatio.
     */
    public void bindItem(Section section, FeedItem item, boolean forWhatsApp) {
        final float MINIMUM_ASPECT_RATIO = 1.66f;

        Image bestImage = item.getAvailableImage();
        
        // A flipmag item with a portrait image gets 1, a square card. The same item with a
        // landscape image or no image, or any non-flipmag item, gets 1.66.
        if (!item.isFlipmagItem() || bestImage == null ||
            bestImage.isLandscape()) {
            setAspectRatio(MINIMUM_ASPECT_RATIO);
        } else {
            setAspectRatio(1);
        }
    }
}
