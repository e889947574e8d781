/*
 * A tile that shows a section's cover in the table of contents. It stacks an image, a text
 * gradient, an optional title and byline, a message line and a border. The constructor builds the
 * child views and binds the owner's item: a cover image is loaded when one exists; otherwise a
 * fallback tile is shown. The fallback is a sign-in prompt, a no-content message, or a placeholder
 * colour with the headline. The tile reports readiness through the owner's onTileReady once the
 * image arrives or the placeholder is set. onMeasure and onLayout stack the text at the top and
 * pin the message to the bottom.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import rx.Observer;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ImageLoader;
import flipboard.util.ShareUtil;

/**
 * Displays the cover for a section in the TOC.
 */
public class TocTile extends ViewGroup implements Observer {

    /**
     * Supplies the section, the item to show and its own size, and receives onTileReady callbacks.
     */
    TileContainer owner;

    /**
     * Bottom layer; it holds the cover image, or a solid background colour in every fallback case.
     */
    private FLMediaView imageView;
    protected FLStaticTextView messageView;
    private FLStaticTextView titleView;
    private FLStaticTextView bylineView;
    private View gradientView;
    private View borderView;
    /**
     * Item being bound; null selects the no-content branch of bindFallback.
     */
    protected FeedItem feedItem;

    // whether the text gradient is drawn at the top of the tile instead of the bottom half
    private boolean gradientAtTop;
    /**
     * Shared by all tiles, so consecutive tiles that need a placeholder cycle through the colours
     * instead of repeating one.
     */
    private static int gradientCounter = 0;
    /**
     * Index into placeholderResIds; a negative value means not yet assigned, and it is filled in
     * lazily from the shared counter.
     */
    protected int gradientIndex;

    /**
     * Background resource for the image layer; a negative value passed in is replaced by a random
     * gray in the constructor.
     */
    protected int backgroundRes;
    /**
     * Colour of the sign-in tile, taken from the service config or the default no-content colour.
     */
    private int tileColor;

    /**
     * Placeholder colours used when an item has no loadable image; its length bounds the shared
     * counter.
     */
    public static final int[] placeholderResIds = new int[] {
            R.color.toc_tile_placeholder_1,
            R.color.toc_tile_placeholder_2,
            R.color.toc_tile_placeholder_3,
            R.color.toc_tile_placeholder_4
    };

    private static final int[] grayBackgrounds = new int[] {
            R.color.gray30,
            R.color.gray35,
            R.color.gray40,
    };

    /**
     * Hands out indices round-robin and returns the value before the increment. Example: with the
     * counter at 3, it returns 3; the counter becomes 4, which is at least the length 4, so it
     * resets to 0 for the next call.
     */
    private static int getNextGradientIndex() {
        int oldValue = gradientCounter;
        gradientCounter++;
        if (gradientCounter>=placeholderResIds.length) {
            gradientCounter = 0;
        }
        return oldValue;
    }


    /**
     * Returns a random gray background color resource.
     */
    private static int getRandomGray() {
        // Math.random is in [0, 1), so the product is below 3 and the cast truncates to 0, 1 or 2.
        // Example: 0.99 * 3 = 2.97 gives index 2.
        return grayBackgrounds[(int)(Math.random() * grayBackgrounds.length)];
    }

    /**
     * Convenience form that always places the gradient at the top.
     */
    TocTile(TileContainer owner, int gradientIndex, int backgroundRes,
                boolean shouldAddBackground) {
        this(owner, gradientIndex, backgroundRes, true, shouldAddBackground);
    }

    TocTile(TileContainer owner, int gradientIndex, int backgroundRes, boolean gradientAtTop,
                boolean shouldAddBackground) {
        // The fields must be set before initViews, because it reads backgroundRes, gradientAtTop
        // and owner.
        super(owner.getContext());
        this.gradientIndex = gradientIndex;
        this.backgroundRes = backgroundRes;
        if (this.backgroundRes < 0) {
            this.backgroundRes = getRandomGray();
        }
        this.gradientAtTop = gradientAtTop;
        this.owner = owner;

        // ViewGroup skips its own draw pass by default; this turns it back on.
        setWillNotDraw(false);
        initViews(shouldAddBackground);
        if (titleView != null) {
            titleView.setText(owner.section.getTitle());
        }
        // Runs after initViews, because binding writes into the message, title and image views.
        loadItem();
    }

    protected void initViews(boolean shouldAddBackground) {
        Context context = getContext();
        // Paddings are in dp and converted with dpToPx. The wider 20 dp side goes on the trailing
        // edge: the right side for left-to-right, the left side for right-to-left.
        int sidePadding = 12;
        int topSidePadding = 20;

        // The order of addView sets the stacking order: image at the bottom, then the gradient,
        // then the text views, and the border on top.
        imageView = new FLMediaView(getContext());
        imageView.setBackgroundResource(backgroundRes);
        addView(imageView);

        gradientView = new View(context);
        gradientView.setBackgroundResource(gradientAtTop ? R.drawable.top_text_gradient :
                R.drawable.bottom_text_gradient);
        addView(gradientView);

        // The title exists only for swappable owners, so every later use checks it for null.
        if (owner.isSwappable()) {
            titleView = new FLStaticTextView(context, null);
            titleView.setTypeface(FlipboardManager.getInstance().getMediumTypeface());
            titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is used as raw pixels.
            titleView.setTextSize(0, getResources()
                    .getDimensionPixelSize(R.dimen.toc_tile_title_size));
            titleView.setTextColor(Color.WHITE);
            titleView.setMaxLines(2);

            int leftPadding = 0;
            int rightPadding = 0;
            if (ShareUtil.isRtlLayoutEnabled()) {
                titleView.setRtlAlignment(true);
                leftPadding = topSidePadding;
                rightPadding = sidePadding;
            } else {
                leftPadding = sidePadding;
                rightPadding = topSidePadding;
            }
            titleView.setPadding(DisplayUtil.dpToPx(leftPadding, context), DisplayUtil.dpToPx(8, context),
                    DisplayUtil.dpToPx(rightPadding, context), DisplayUtil.dpToPx(0, context));
            addView(titleView);
        }

        // The byline view is created only when the section has an author name.
        if (owner.section.getAuthorName() != null) {
            bylineView = new FLStaticTextView(context, null);
            bylineView.setTypeface(FlipboardManager.getInstance().getMediumTypeface());
            bylineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            bylineView.setTextSize(0, getResources()
                    .getDimensionPixelSize(R.dimen.toc_tile_message_size));
            bylineView.setMaxLines(getResources().getInteger(R.integer.max_toc_message_lines));
            bylineView.setTextColor(Color.WHITE);

            int leftPadding = 0;
            int rightPadding = 0;
            if (ShareUtil.isRtlLayoutEnabled()) {
                bylineView.setRtlAlignment(true);
                leftPadding = topSidePadding;
                rightPadding = sidePadding;
            } else {
                leftPadding = sidePadding;
                rightPadding = topSidePadding;

            }
            bylineView.setPadding(DisplayUtil.dpToPx(leftPadding, context), DisplayUtil.dpToPx(0, context),
                    DisplayUtil.dpToPx(rightPadding, context), DisplayUtil.dpToPx(0, context));
            addView(bylineView);
        }

        // Always created, unlike the title and byline, and used by every binding path.
        messageView = new FLStaticTextView(context, null);
        messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
        messageView.setTextSize(0, getResources()
                        .getDimensionPixelSize(R.dimen.toc_tile_message_size));
        messageView.setMaxLines(getResources().getInteger(R.integer.max_toc_message_lines));
        messageView.setTextColor(Color.WHITE);

        int leftPadding = 0;
        int rightPadding = 0;
        if (ShareUtil.isRtlLayoutEnabled()) {
            messageView.setRtlAlignment(true);
            leftPadding = topSidePadding;
            rightPadding = sidePadding;
        } else {
            leftPadding = sidePadding;
            rightPadding = topSidePadding;
        }
        messageView.setPadding(DisplayUtil.dpToPx(leftPadding, context),
                DisplayUtil.dpToPx(8, context), DisplayUtil.dpToPx(rightPadding, context),
                DisplayUtil.dpToPx(8, context));
        addView(messageView);

        // Covers the whole tile and is added last, so it draws over the image and text.
        borderView = new View(context);
        borderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        borderView.setBackgroundResource(R.drawable.tile_border_default);
        addView(borderView);
    }

    protected void loadItem() {
        // Copies the owner's current item; bindItem then decides between the image and the
        // fallbacks.
        feedItem = owner.tocItem;
        bindItem();
    }

    /**
     * Returns the placeholder index, assigning the next one if none is set yet.
     */
    public int getGradientIndex() {
        // Lazy assignment uses the same rule as the placeholder branch of bindFallback, so both
        // agree on one index per tile.
        if (this.gradientIndex < 0) {
            this.gradientIndex = getNextGradientIndex();

        }
        return this.gradientIndex;
    }

    protected final void bindItem() {
        if (feedItem != null) {
            Image img = feedItem.getAvailableImage();
            if (img != null) {
                // A sized owner gets an observable load bound to this view's lifecycle, with this
                // tile as subscriber, so onNext or onError follows. An unsized owner gets a plain
                // load with no callback, so onTileReady is not sent on that path.
                int w = owner.getWidth(), h = owner.getHeight();
                if (w > 0 && h > 0) {
                    ImageLoader.newRequest(getContext())
                            .load(img)
                            .intoObservable(imageView)
                            .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                            .subscribe(this);
                } else {
                    ImageLoader.newRequest(getContext())
                            .load(img)
                            .into(imageView);
                }
            } else {
                // Without an image the item gets the placeholder tile with its headline.
                bindFallback();
                // The return skips the code below, which would otherwise show the gradient and
                // clear the message the fallback just set.
                return;
            }
            if (gradientView != null) {
                gradientView.setVisibility(VISIBLE);
            }
            // An image tile carries no message text; only the title and byline sit over the
            // picture.
            messageView.setText("");
            if (titleView != null) {
                titleView.setText(owner.section.getTitle());
            }

            if (bylineView != null) {
                // Fills the author name into the localized byline template.
                bylineView.setText(StringFormatter.format(getResources().getString(R.string.toc_magazine_byline), owner.section.getAuthorName()));
            }
        } else {
            bindFallback();
        }
    }

    /**
     * Fallback binding used when there is no item or its image could not be loaded.
     */
    private void bindFallback() {
        if (gradientView != null) {
            gradientView.setVisibility(GONE);
        }
        // Three cases are tested in order. The sign-in prompt comes first and is taken even when
        // an item exists. The no-content tile is next, and otherwise the placeholder is used.
        String remoteId = owner.section.tocSection.getRemoteid();
        // Taken only when a config exists for the section's remote id and the user has no account
        // for that service.
        if (FlipboardManager.getInstance().hasConfigService(remoteId) && !FlipboardManager.getInstance().getUser().hasAccountForService(remoteId)) {
            // Prompt to sign into the section's service when the user is not logged in to it.
            ConfigService config = FlipboardManager.getInstance().getConfigService(String.valueOf(owner.section.tocSection.getRemoteid()));
            if (config.tocServiceTileColor != null) {
                // The config value is stored without a leading hash, so one is prepended.
                // Color.parseColor throws on a string it cannot read.
                tileColor = Color.parseColor("#" + config.tocServiceTileColor);
            } else {
                tileColor = ContextCompat.getColor(getContext(), R.color.no_content_tile_background);
            }
            imageView.setBackgroundColor(tileColor);
            // Uses the service's own sign-in text when present, otherwise the generic string.
            String startMaskMessage = config.tocSignInText();
            if (startMaskMessage != null) {
                messageView.setText(startMaskMessage);
            } else {
                messageView.setText(getContext().getString(R.string.toc_sign_in_button_description));
            }
            if (titleView != null) {
                titleView.setText(owner.section.getTitle());
            }
        } else if (feedItem == null) {
            // no content tile
            imageView.setBackgroundResource(backgroundRes);
            // The no-content tile sits on the plain background, so it uses the dedicated text
            // colour instead of white.
            messageView.setTextColorResource(R.color.no_content_tile_text);
            if (titleView != null) {
                titleView.setText(owner.section.getTitle());
            }
            // The empty message is shown only once the section is not updating and has no items.
            // While it is updating, or if it has items, the message stays blank.
            if (!owner.section.updating.get() && !owner.section.getHasItems()) {
                if (owner.section.getMeta().getNoItemsText() != null) {
                    messageView.setText(owner.section.getMeta().getNoItemsText());
                } else {
                    messageView.setText(R.string.toc_no_items_error_msg);
                }
            } else {
                messageView.setText("");
            }
        } else {
            //placeholder images
            if (this.gradientIndex < 0) {
                this.gradientIndex = getNextGradientIndex();
            }
            // The placeholder colour comes from gradientIndex, which is guaranteed non-negative by
            // the line above.
            imageView.setBackgroundResource(placeholderResIds[gradientIndex]);
            if (titleView != null) {
                titleView.setText(owner.section.getTitle());
            }
            String headline = SectionCoverUtil.getHeadline(feedItem);
            if (headline != null) {
                // The headline can be null; when it is, the message is hidden but keeps its space,
                // since INVISIBLE still takes part in layout.
                DisplayUtil.checkString(headline);
                messageView.setText(headline);
                messageView.setVisibility(VISIBLE);
            } else {
                messageView.setVisibility(INVISIBLE);
            }
            if (bylineView != null) {
                bylineView.setText(owner.section.getAuthorName());
            }
            // asynchronously notify the owner that this tile is ready to layout
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    owner.onTileReady(TocTile.this);
                }
            }, 100);
        }
    }

    @Override
    public void onCompleted() { }

    @Override
    public void onError(Throwable e) {
        // A failed load falls back. For a non-null item this gives the placeholder tile, unless
        // the sign-in case applies.
        bindFallback();
    }

    @Override
    public void onNext(Object item) {
        // Reported through post, so the owner hears of it on the view's UI thread in a later
        // frame, not inside the image callback.
        post(new Runnable() {
            @Override
            public void run() {
                owner.onTileReady(TocTile.this);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used as they are, whatever the mode, and become the tile's measured
        // size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        imageView.measure(widthMeasureSpec, heightMeasureSpec);
        if (gradientView != null) {
            // The gradient is always exactly half the tile's height. Example: a height of 301
            // gives 150.
            int gradientHeight = height / 2;
            gradientView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    gradientHeight, MeasureSpec.EXACTLY));
        }
        if (titleView != null) {
            // Text views may take up to the full tile size; with AT_MOST they shrink to their
            // content.
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (bylineView != null) {
            bylineView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if ((messageView != null) && (titleView != null)) {
            // The message gets the height left after the title. Example: a 300 px tile with an 80
            // px title leaves the message at most 220 px.
            messageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height- titleView.getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out in local coordinates, so r - l and b - t are the tile's width and
        // height.
        imageView.layout(0, 0, r - l, b - t);
        if (gradientView != null) {
            if (gradientAtTop) {
                gradientView.layout(0, 0, gradientView.getMeasuredWidth(), gradientView.getMeasuredHeight());
            } else {
                // A bottom gradient starts at mid-height. Example: a 300 px tile gets the gradient
                // from 150 to 300.
                int gradientTop = (b - t) / 2;
                gradientView.layout(0, gradientTop, gradientView.getMeasuredWidth(),
                        gradientTop + gradientView.getMeasuredHeight());
            }
        }
        // Running height of the stacked text above the byline; only the title adds to it.
        int heightOfText = 0;
        if (titleView != null) {
            int leftTitleLayout = 0;
            int rightTitleLayout = 0;
            if (ShareUtil.isRtlLayoutEnabled()) {
                // In right-to-left layouts each text view is right-aligned by subtracting its
                // measured width from the tile's width.
                leftTitleLayout = getWidth() - titleView.getMeasuredWidth();
                rightTitleLayout = getWidth();
            } else {
                // In left-to-right layouts the title starts at the tile's left padding, while the
                // byline and message start at 0.
                leftTitleLayout = getPaddingLeft();
                rightTitleLayout = leftTitleLayout + titleView.getMeasuredWidth();
            }
            titleView.layout(leftTitleLayout, 0,
                              rightTitleLayout, titleView.getMeasuredHeight());
            heightOfText += titleView.getMeasuredHeight();
        }
        if (bylineView != null) {
            int leftBylineLayout = 0;
            int rightBylineLayout = 0;
            if (ShareUtil.isRtlLayoutEnabled()) {
                leftBylineLayout = getWidth() - bylineView.getMeasuredWidth();
                rightBylineLayout = getWidth();
            } else {
                leftBylineLayout = 0;
                rightBylineLayout = bylineView.getMeasuredWidth();
            }
            // The byline sits directly below the title, or at the top when there is no title.
            bylineView.layout(leftBylineLayout, heightOfText,
                    rightBylineLayout, bylineView.getMeasuredHeight() + heightOfText);
        }
        if (messageView != null) {
            int leftMessageLayout = 0;
            int rightMessageLayout = 0;
            if (ShareUtil.isRtlLayoutEnabled()) {
                leftMessageLayout = getWidth() - messageView.getMeasuredWidth();
                rightMessageLayout = getWidth();
            } else {
                leftMessageLayout = 0;
                rightMessageLayout = messageView.getMeasuredWidth();
            }
            // Positioned by the local height b - t, so the message is anchored to the tile's
            // bottom edge.
            messageView.layout(leftMessageLayout, (b - t) - messageView.getMeasuredHeight(),
                                rightMessageLayout, b - t);
        }
        if (borderView != null) {
            // Laid out last over the full tile, so the border frames every state.
            borderView.layout(0, 0, r - l, b - t);
        }
    }


}
