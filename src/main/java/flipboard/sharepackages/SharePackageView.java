package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import rx.Observable;
import d.i.c_2;

import flipboard.gui.FixedAspectRatioFrameLayout;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;

/**
 * Base for share cards. Subclasses must call publishReady on readySubject exactly once after
 * binding.
 */
public abstract class SharePackageView extends FixedAspectRatioFrameLayout {
    protected c_2< SharePackageView> readySubject;

    public SharePackageView(Context context) {
        super(context);
        readySubject = (c_2< SharePackageView>)c_2.j();
    }

    public SharePackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readySubject = (c_2< SharePackageView>)c_2.j();
    }

    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readySubject = (c_2< SharePackageView>)c_2.j();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SharePackageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readySubject = (c_2< SharePackageView>)c_2.j();
    }

    /**
     * Exposes the subject as a plain observable, so callers can only observe it.
     */
    public Observable< SharePackageView> getReadyEvents() {
        return readySubject.c();
    }

    /**
     * Cards use a 1.66 ratio, except for magazine items with a non-landscape image, which get a
     * square card. Subclasses call this first so the ratio is set before the image is sized.
     */
    public void bindItem(Section section, FeedItem item, boolean forWhatsApp) {
        final float MINIMUM_ASPECT_RATIO = 1.66f;

        Image bestImage = item.getAvailableImage();
        
        if (!item.isFlipmagItem() || bestImage == null ||
            bestImage.isLandscape()) {
            setAspectRatio(MINIMUM_ASPECT_RATIO);
        } else {
            setAspectRatio(1);
        }
    }
}
