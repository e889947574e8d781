/*
 * Draws one square table-of-contents tile for a Section. It shows the section title and then
 * either a sign-in prompt, for a service the user has no account for, or the section's cover image
 * or headline with a refresh spinner. While attached to a window with a section set, the tile
 * observes that section and turns update messages into posted spinner runnables; hiding the
 * spinner also redraws the tile. On hover it fades in a tinted panel, loads the section's items
 * off the main thread and fills up to three headline slots. Results that arrive after the hover
 * ends or the section changes are ignored.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rx.functions.Func1;
import rx.Observable;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.events.ListFlattener;
import flipboard.toolbox.events.BaseSubscriber;
import flipboard.util.ImageLoader;

import java.util.List;

public class TocGridTile extends FrameLayout implements EventListener {
    Section section;
    /**
     * Both runnables are created in onFinishInflate and posted from onEvent; hideSpinner also
     * redraws the whole tile.
     */
    private Runnable showSpinner;
    private Runnable hideSpinner;
    /**
     * Tracks window attachment so the tile observes its section only while it is attached.
     */
    private boolean attached = false;

    /**
     * Drawable resource that updateTile shows on content tiles before and during image loading.
     */
    public int placeholderResId;

    private TextView title;
    public FLMediaView image;
    public FLStaticTextView subtitle;
    public View gradientOverlay;
    public ProgressBar spinner;
    private ViewStub hoverViewsStub;
    /**
     * Inflated lazily from the stub on the first hover. It stays null until then, which updateTile
     * and hover exit both check for.
     */
    private View hoverViews;
    /**
     * Holds three headline views once showHoverViews has inflated the hover panel.
     */
    public FLStaticTextView[] hoverTitles;

    public TocGridTile(Context context) {
        super(context);
    }

    public TocGridTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocGridTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        title = (TextView) findViewById(R.id.toc_grid_tile_title);
        image = (FLMediaView) findViewById(R.id.toc_grid_tile_image);
        subtitle = (FLStaticTextView) findViewById(R.id.toc_grid_tile_subtitle);
        gradientOverlay = findViewById(R.id.toc_grid_tile_gradient_overlay);
        spinner = (ProgressBar) findViewById(R.id.toc_grid_tile_spinner);
        hoverViewsStub = (ViewStub) findViewById(R.id.toc_grid_tile_hover_views_stub);

        // The gradient is built once here; updateTile only switches the overlay's visibility per
        // tile state.
        gradientOverlay.setBackground(SectionCoverUtil.getGradientDrawable(ContextCompat.getColor(getContext(), R.color.gradient_base), 48));

        showSpinner = new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(VISIBLE);
            }
        };

        hideSpinner = new Runnable() {
            @Override
            public void run() {
                spinner.setVisibility(GONE);
                updateTile();
            }
        };

        // The spinner is tinted white only on Lollipop and later; earlier versions keep the
        // default drawable colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinner.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(Color.WHITE));
        }
    }

    // Square tile: the height follows the width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width spec's size becomes an exact height, so a spec 300px wide measures a 300x300
        // tile.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    /**
     * Unregisters from the old section before the swap, so only the current section notifies this
     * tile. Registration itself waits until the tile is attached, and updateTile then needs a
     * non-null section.
     */
    public void setSection(Section section) {
        unregisterFromSection();
        this.section = section;
        registerWithSection();
        updateTile();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // A section set before attachment starts being observed here.
        registerWithSection();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops observing on detach; a later reattachment or setSection registers the tile again.
        unregisterFromSection();
        attached = false;
        super.onDetachedFromWindow();
    }

    private void registerWithSection() {
        if (attached && section != null) {
            section.addObserver(this);
        }
    }

    private void unregisterFromSection() {
        if (section != null) {
            section.removeObserver(this);
        }
    }

    /**
     * Rebuilds the tile from the section, which must already be set because it is dereferenced
     * right away. At the end, any open hover panel is hidden.
     */
    final void updateTile() {
        image.reset();

        // The tile's remote id is treated as a service id: if a config service exists for it but
        // the user has no account, the tile becomes a sign-in tile.
        String service = section.tocSection.getRemoteid();

        CharSequence displayTitle = section.getDisplayTitle();
        title.setText(section.isTopicFeed() ? SectionCoverUtil.getHashtagText(displayTitle) : displayTitle);

        // A service the user has no account for shows a sign-in tile instead of content.
        if (FlipboardManager.getInstance().hasConfigService(service) && !FlipboardManager.getInstance().getUser().hasAccountForService(service)) {
            gradientOverlay.setVisibility(VISIBLE);

            ConfigService serviceInfo = FlipboardManager.getInstance().getConfigService(String.valueOf(section.tocSection.getRemoteid()));
            // The colour string is stored without a leading hash, which parseColor needs, so
            // ff0000 becomes #ff0000.
            if (serviceInfo.tocServiceTileColor != null) {
                setBackgroundColor(Color.parseColor("#" + serviceInfo.tocServiceTileColor));
            } else {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.no_content_tile_background));
            }

            // The service's own sign-in text takes priority; the string resource is used only when
            // it is null.
            String text = serviceInfo.tocSignInText();
            if (text == null) {
                text = FlipboardManager.getInstance().getResources().getString(R.string.toc_sign_in_button_description);
            }

            subtitle.setText(text);
            subtitle.setVisibility(VISIBLE);
        } else {
            gradientOverlay.setVisibility(INVISIBLE);
            setBackground(null);
            // Only content tiles get the section as their view tag.
            setTag(section);

            subtitle.setText(null);
            subtitle.setVisibility(GONE);

            Drawable placeholder = ResourcesCompat.getDrawable(getResources(), placeholderResId, null);

            Image itemImage;
            FeedItem item = section.tocItem;

            // The placeholder is set before any request, so tiles with no image keep showing it.
            image.setDrawable(placeholder);

            // With an image, it is loaded into the media view bound to this view's lifecycle, and
            // the gradient appears once it arrives. Without an image, the item's headline becomes
            // the subtitle; with no toc item, only the placeholder remains.
            if (item != null && (itemImage = item.getAvailableImage()) != null) {
                Observable subscription = ImageLoader.newRequest(getContext())
                        .load(itemImage)
                        .withPlaceholderDrawable(placeholder)
                        .intoObservable(image)
                        .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                        .doOnNext(new rx.functions.Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                gradientOverlay.setVisibility(VISIBLE);
                            }
                        });
                subscription.subscribe(new BaseSubscriber());
            } else if (item != null) {
                subtitle.setText(SectionCoverUtil.getHeadline(item));
                subtitle.setVisibility(VISIBLE);
            }

            // Shows whether the section is updating right now; later changes arrive through
            // onEvent.
            if (section.updating.get()) {
                spinner.setVisibility(VISIBLE);
            } else {
                spinner.setVisibility(GONE);
            }
        }

        if (hoverViews != null) {
            hoverViews.clearAnimation();
            hoverViews.setVisibility(GONE);
        }

    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Enter and exit set the hovered state, which leads to onHoverChanged; all other hover
        // events go to the default handler.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setHovered(true);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            setHovered(false);
        } else {
            return super.onHoverEvent(event);
        }
        return true;
    }

    @Override
    public void onHoverChanged(boolean hovered) {
        super.onHoverChanged(hovered);
        if (hovered) {
            // The section at hover start is captured to detect a swap before the results arrive.
            final Section current = section;
            // A visible subtitle means a sign-in tile or a headline-only tile, and neither gets a
            // hover panel.
            if (subtitle.getVisibility() == VISIBLE) {
                return;
            }
            showHoverViews(getDominantTint(section.tocItem));
            // Items are flattened and processed on the computation scheduler. A non-empty group is
            // replaced by its first child and items without a headline are dropped. At most as
            // many items as there are hover slots, three, are collected and then delivered on the
            // main thread.
            section.loadItems().observeOn(rx.schedulers.Schedulers.computation())
                    .flatMap(new ListFlattener())
                    .map(new Func1<FeedItem, FeedItem>() {
                        @Override
                        public final FeedItem call(FeedItem feedItem) {
                            return feedItem.isGroup() && !feedItem.getItems().isEmpty() ? feedItem.getItems().get(0) : feedItem;
                        }
                    }).filter(new Func1<FeedItem, Boolean>() {
                @Override
                public final Boolean call(FeedItem item) {
                    return SectionCoverUtil.getHeadline(item) != null;
                }
            }).take(hoverTitles.length).toList()
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1() {
                        @Override
                        public void call(Object obj) {
                            List<FeedItem> newHeadlines = (List<FeedItem>) obj;
                            // Ignore results that arrive after the hover ended or the section changed.
                            if (!isHovered() || current != section) {
                                return;
                            }
                            // Shows the panel again with the toc item's tint, which restarts its
                            // fade-in.
                            FeedItem item = section.tocItem;
                            int tint = getDominantTint(item);
                            showHoverViews(tint);

                            for (int i = 0; i < hoverTitles.length; i++) {
                                // Slots beyond the number of headlines are hidden, so two
                                // headlines fill slots 0 and 1 and hide slot 2. All slots are
                                // hidden if the subtitle became visible in the meantime.
                                if (subtitle.getVisibility() != VISIBLE && newHeadlines.size() > i) {
                                    hoverTitles[i].setVisibility(VISIBLE);
                                    item = newHeadlines.get(i);
                                    hoverTitles[i].setText(SectionCoverUtil.getHeadline(item));
                                } else {
                                    hoverTitles[i].setVisibility(GONE);
                                }
                            }
                        }
                    }, new rx.functions.Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Loading failed; the hover panel simply shows no headlines.
                        }
                    });
        } else {
            // On hover exit the panel fades to transparent over 200 ms but stays VISIBLE;
            // updateTile or the next hover resets it.
            if (hoverViews != null) {
                hoverViews.clearAnimation();
                ViewPropertyAnimator animator = hoverViews.animate().alpha(0).setDuration(200);
                animator.withLayer();
                animator.start();
            }
        }
    }

    /**
     * Starts from the translucent_black_60 colour and, given an image with dominant colours, uses
     * the first one at alpha 150 with each channel capped at 128. For example, (200, 90, 255)
     * becomes argb(150, 128, 90, 128).
     */
    final int getDominantTint(FeedItem item) {
        int dominantTint = ContextCompat.getColor(getContext(), R.color.translucent_black_60);
        if (item != null) {
            Image image = item.getAvailableImage();
            if (image != null) {
                int[] dominantColors = image.getDominantColors();
                if (dominantColors.length > 0) {
                    dominantTint = Color.argb(150, Math.min(128, Color.red(dominantColors[0])), Math.min(128, Color.green(dominantColors[0])), Math.min(128, Color.blue(dominantColors[0])));
                }
            }
        }
        return dominantTint;
    }

    /**
     * Inflates the stub once and binds the three title views. Every call then restarts a 200 ms
     * fade-in from transparent, with the given tint as the background.
     */
    final void showHoverViews(int tint) {
        if (hoverViews == null) {
            hoverViews = hoverViewsStub.inflate();
            hoverTitles = new FLStaticTextView[3];
            hoverTitles[0] = (FLStaticTextView) findViewById(R.id.toc_grid_tile_hover_title_1);
            hoverTitles[1] = (FLStaticTextView) findViewById(R.id.toc_grid_tile_hover_title_2);
            hoverTitles[2] = (FLStaticTextView) findViewById(R.id.toc_grid_tile_hover_title_3);
        }
        hoverViews.setVisibility(VISIBLE);
        hoverViews.clearAnimation();
        hoverViews.setBackgroundColor(tint);
        hoverViews.setAlpha(0);
        ViewPropertyAnimator animator = hoverViews.animate().alpha(1).setDuration(200);
        animator.withLayer();
        animator.start();
    }

    @Override
    public final void onEvent(Object target, Object arg1, Object arg2) {
        Section.SectionMessage message = (Section.SectionMessage) arg1;
        if (message == Section.SectionMessage.END_UPDATE || message == Section.SectionMessage.EXCEPTION || message == Section.SectionMessage.RELOGIN) {
            FlipboardManager.getInstance().post(hideSpinner);
        } else if (message == Section.SectionMessage.IN_PROGRESS) {
            if ((boolean) (Boolean) arg2) {
                FlipboardManager.getInstance().post(showSpinner);
            } else {
                FlipboardManager.getInstance().post(hideSpinner);
            }
        }
    }
}
