/*
 * Renders a shareable card for a feed item. After inflation it looks up its child views, and
 * bindItem fills in the title and publisher text. It then either loads the item's image as a
 * darkened background or switches to a plain gray fallback style. Both paths end in publishReady,
 * which emits this view once on readySubject and completes it, so a subscriber to getReadyEvents
 * learns the card can be drawn. On the image path that signal waits for the bitmap load and an
 * explicit measure and layout pass; on the fallback path it fires synchronously inside bindItem.
 */
package flipboard.sharepackages;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.app.R;
import flipboard.service.Section;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;

public final class ArticlePackage extends SharePackageView {
    protected FLMediaView backgroundImage;
    private ImageView logoView;
    private LinearLayout textContainer;
    private FLTextView titleView;
    private FLTextView publisherView;
    private FLTextView attributionView;

    public ArticlePackage(Context context) {
        super(context);
    }

    public ArticlePackage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticlePackage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Caches the child views by id. Every later method dereferences these fields, so bindItem may
     * only run after inflation has finished.
     */
    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();

        backgroundImage = (FLMediaView) findViewById(R.id.share_package_article_background_image);
        logoView = (ImageView) findViewById(R.id.share_package_article_flipboard_logo);
        textContainer = (LinearLayout) findViewById(R.id.share_package_article_text_container);
        titleView = (FLTextView) findViewById(R.id.share_package_article_title);
        publisherView = (FLTextView) findViewById(R.id.share_package_article_publisher);
        attributionView = (FLTextView) findViewById(R.id.share_package_article_image_attribution);
    }

    /**
     * Completing right after the single emission lets downstream operators that wait for
     * completion finish once this view has been delivered.
     */
    final void publishReady() {
        readySubject.onNext(this);
        readySubject.onCompleted();
    }

    @Override
    public final void bindItem(Section section, FeedItem item, boolean forWhatsApp) {
        super.bindItem(section, item, forWhatsApp);

        titleView.setText(item.getTitle());

        // Without a source name the publisher line is removed from the layout rather than left
        // blank.
        String sourceName = SectionCoverUtil.getSourceName(item);
        if (sourceName != null) {
            publisherView.setText(sourceName);
        } else {
            publisherView.setVisibility(View.GONE);
        }

        // The logo stays only when forWhatsApp is true. ShareHelper passes true for every target
        // except the one package it compares against.
        if (!forWhatsApp) {
            logoView.setVisibility(View.GONE);
        }

        Image bestImage = item.getAvailableImage();

        // The image path needs both an available image and a flipmag item. ShareHelper uses the
        // same test to decide whether to render a card at all.
        if ((bestImage != null) && item.isFlipmagItem()) {
            // A gradient behind the text container, built from the gradient_base color with the
            // value 80 passed as-is to SectionCoverUtil.
            textContainer.setBackground(SectionCoverUtil.getGradientDrawable(ContextCompat.getColor(getContext(), R.color.gradient_base), 80));
            // Asks for a bitmap 500 px wide and 500 / aspectRatio high, using the ratio set in
            // super.bindItem. At 1.66 that is 500 × 301 (the cast truncates 301.2); at the square
            // ratio it is 500 × 500.
            ImageLoader.newRequest(getContext()).setImage(bestImage).getBitmap(500, (int) (500 / aspectRatio)).subscribe(new BaseSubscriber() {

                @Override public final void onNext(Object x) {
                    Bitmap bitmap = (Bitmap) x;
                    backgroundImage.setBitmap(bitmap);

                    // Measure and lay out the view so it can be drawn into a bitmap.
                    measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // The view is placed at the origin with its measured size, which
                    // renderArticleImage reads to size its snapshot bitmap.
                    layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    publishReady();
                }

                // A failed image load switches to the fallback style, which still signals
                // readiness, so the card is still drawn and the share continues.
                @Override public final void onError(Throwable e) {
                    showFallback();
                }
            });
            // A darkening overlay over the photo; showFallback clears it again by passing null.
            backgroundImage.setForeground(ContextCompat.getDrawable(getContext(), R.color.image_foreground_darkening));
            if (bestImage.getAttribution() != null) {
                attributionView.setText(bestImage.getAttribution());
            } else {
                attributionView.setVisibility(View.GONE);
            }
        } else {
            showFallback();
        }
    }

    /**
     * Restyles the card for a missing or failed image: it clears the overlay, sets a gray
     * background, switches the text to dark colors and hides the attribution, then signals
     * readiness.
     */
    final void showFallback() {
        backgroundImage.setForeground(null);
        backgroundImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_share_package));
        titleView.setTextColor(Color.BLACK);
        publisherView.setTextColor(ContextCompat.getColor(getContext(), R.color.topic_tag_text));
        attributionView.setVisibility(View.GONE);

        publishReady();
    }
}
