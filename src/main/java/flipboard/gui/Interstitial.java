/*
 * Full-screen interstitial page that draws a background image with a toolbar on top. A title is
 * centred vertically, with a stack of labels above it and a byline below it, and sign-in and
 * subscribe links are centred near the bottom. onFinishInflate looks up the children once,
 * onMeasure sizes them, and onLayout places each child relative to its neighbour, spaced by the
 * itemSpaceOverflow gap. As a metering page it keeps an exit method and a displayed flag;
 * detaching after being marked displayed submits a display_page usage event with the service, the
 * page style and the exit method.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.cache.MeteredPage;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringSource;

public class Interstitial extends ViewGroup implements MeteredPage, MeteringSource {
    public FLStaticTextView title;
    public FLStaticTextView section;
    public FLStaticTextView byline;
    public FLMediaView backgroundImage;
    public FLStaticTextView readCount;
    public int pageIndex;
    /**
     * Returned by getService and sent as the event target on detach; it stays null unless a caller
     * assigns it.
     */
    public String service;
    public FLTextView signInLink;
    public FLMediaView interstitialLogo;

    private View coverFlipHint;
    private View nextUp;
    private FLToolbar toolbar;
    private View signIn;
    private View subscribeLink;
    /**
     * Pixel gap read once from resources; it serves as the left margin, the reserve at the right
     * edge and the vertical spacing between stacked children.
     */
    private int itemSpaceOverflow;
    private View divider;

    public Interstitial(Context context) {
        super(context);
    }

    public Interstitial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Interstitial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every id looked up here must exist in the inflated layout, because onMeasure and
        // onLayout use each of these fields without null checks.
        toolbar = (FLToolbar) findViewById(R.id.road_block_toolbar);
        backgroundImage = (FLMediaView) findViewById(R.id.background_image);
        readCount = (FLStaticTextView) findViewById(R.id.read_count);
        signInLink = (FLTextView) findViewById(R.id.sign_in_link);
        // The link is underlined and tagged with this page, so code holding only the link view can
        // reach the interstitial through getTag().
        signInLink.setPaintFlags(signInLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signInLink.setTag(this);
        section = (FLStaticTextView) findViewById(R.id.section);
        title = (FLStaticTextView) findViewById(R.id.title);
        byline = (FLStaticTextView) findViewById(R.id.byline);
        coverFlipHint = findViewById(R.id.cover_flip_hint);
        nextUp = findViewById(R.id.next_up);
        signIn = findViewById(R.id.sign_in);
        subscribeLink = findViewById(R.id.subscribe_link);
        ((FLTextView) subscribeLink).setPaintFlags(((FLTextView) subscribeLink).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        subscribeLink.setTag(this);
        itemSpaceOverflow = getResources().getDimensionPixelSize(R.dimen.item_space_overflow);
        divider = findViewById(R.id.divider);
        interstitialLogo = (FLMediaView) findViewById(R.id.interstitial_logo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Most children may use the full width less one gap on each side; for example w=1080 and a
        // gap of 24 leave 1032.
        int innerWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w - itemSpaceOverflow*2, MeasureSpec.AT_MOST);
        int innerHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        coverFlipHint.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        // The title also leaves room for the hint at the right edge plus a third gap, which keeps
        // two gaps between them; with a 100px hint, 1080-72-100 gives 908. Title height is capped
        // at half the page.
        int titleWidthMeasureSpec = MeasureSpec.makeMeasureSpec(w - itemSpaceOverflow * 3 - coverFlipHint.getMeasuredWidth(), MeasureSpec.AT_MOST);
        int titleHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h / 2, MeasureSpec.AT_MOST);
        title.measure(titleWidthMeasureSpec, titleHeightMeasureSpec);
        // The section label is measured only on large tablets; onLayout does the same check before
        // placing it.
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            section.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        }
        byline.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        nextUp.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        // The toolbar always spans the full width, independent of the gap.
        toolbar.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), innerHeightMeasureSpec);
        signIn.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        subscribeLink.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        readCount.measure(innerWidthMeasureSpec, innerHeightMeasureSpec);
        // Must run after readCount.measure, because the divider takes readCount's measured width
        // exactly and its fixed height from its layout params.
        divider.measure(MeasureSpec.makeMeasureSpec(readCount.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(divider.getLayoutParams().height, MeasureSpec.EXACTLY));

        backgroundImage.measure( MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

        // The spec sizes are taken as the view's size whatever the spec mode, so the page always
        // fills what its parent offers.
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        backgroundImage.layout(0, 0, w, h);
        toolbar.layout(0, 0, toolbar.getMeasuredWidth(), toolbar.getMeasuredHeight());

        // The hint is centred vertically and flush with the right edge.
        int coverFlipHintTop = h / 2 - coverFlipHint.getMeasuredHeight() / 2;
        coverFlipHint.layout(w - coverFlipHint.getMeasuredWidth(),
                coverFlipHintTop,
                w,
                coverFlipHintTop + coverFlipHint.getMeasuredHeight());

        int titleTop = h / 2 - title.getMeasuredHeight() / 2;
        int titleBottom = titleTop + title.getMeasuredHeight();
        title.layout(itemSpaceOverflow,
                titleTop,
                itemSpaceOverflow + title.getMeasuredWidth(),
                titleBottom);


        // The labels stack upward from the title, each one gap above the next. Example: h=1920 and
        // a 200px title give titleTop 860, so the section ends at 836.
        int sectionBottom = titleTop - itemSpaceOverflow;
        int sectionTop = sectionBottom - section.getMeasuredHeight();
        // Elsewhere the section is neither measured nor placed; with zero measured height
        // sectionTop equals sectionBottom, so next-up sits one gap above the title. On large
        // tablets it moves up one more gap.
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            section.layout(itemSpaceOverflow, sectionTop, itemSpaceOverflow + section.getMeasuredWidth(), sectionBottom);
            sectionTop -= itemSpaceOverflow;
        }
        int nextUpTop = sectionTop - nextUp.getMeasuredHeight();
        nextUp.layout(itemSpaceOverflow, nextUpTop, itemSpaceOverflow + nextUp.getMeasuredWidth(), sectionTop);




        // Continuing the example with a 50px next-up at 786..836, the divider ends at 762, and
        // readCount ends one gap above the divider's top.
        int dividerBottom = nextUpTop - itemSpaceOverflow;
        int dividerTop = dividerBottom - divider.getMeasuredHeight();
        divider.layout(itemSpaceOverflow, dividerTop, itemSpaceOverflow + divider.getMeasuredWidth(), dividerBottom);


        int readCountBottom = dividerTop - itemSpaceOverflow;
        int readCountTop = readCountBottom - readCount.getMeasuredHeight();
        readCount.layout(itemSpaceOverflow, readCountTop, itemSpaceOverflow + readCount.getMeasuredWidth(), readCountBottom);

        // The byline hangs one gap below the title's bottom edge.
        int bylineTop = titleBottom + itemSpaceOverflow;
        byline.layout(itemSpaceOverflow, bylineTop, itemSpaceOverflow + byline.getMeasuredWidth(), bylineTop + byline.getMeasuredHeight());


        // Sign-in is centred horizontally with its bottom one gap above the page bottom; subscribe
        // sits one gap above sign-in.
        int signInLeft = (w - signIn.getMeasuredWidth()) / 2;
        int signInBottom = h - itemSpaceOverflow;
        int signInTop = signInBottom - signIn.getMeasuredHeight();
        signIn.layout(signInLeft,
                signInTop,
                signInLeft + signIn.getMeasuredWidth(),
                signInBottom);


        int subscribeLeft = (w - subscribeLink.getMeasuredWidth()) / 2;
        int subscribeBottom = signInTop - itemSpaceOverflow;
        int subscribeTop = subscribeBottom - subscribeLink.getMeasuredHeight();
        subscribeLink.layout(subscribeLeft,
                subscribeTop,
                subscribeLeft + subscribeLink.getMeasuredWidth(),
                subscribeBottom);
    }

    /**
     * Stays cancel until setExitPath is called; it is reported as the event's method on detach.
     */
    private MeteringHelper.ExitMethod exitPath = MeteringHelper.ExitMethod.cancel;
    @Override
    public void setExitPath(MeteringHelper.ExitMethod exitMethod) {
        exitPath = exitMethod;
    }
    @Override
    public MeteringHelper.DisplayStyle getViewType() {
        return MeteringHelper.DisplayStyle.interstitialPage;
    }
    @Override
    public String getService() {
        return service;
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag is never cleared, so every detach after the first setDisplayed(true) submits
        // another event.
        if (displayed) {
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner)
                    .set(UsageEvent.CommonEventData.target_id, service)
                    .set(UsageEvent.CommonEventData.display_style, MeteringHelper.DisplayStyle.interstitialPage)
                    .set(UsageEvent.CommonEventData.method, exitPath)
                    .submit();
        }
    }
    private boolean displayed;
    @Override
    public final boolean setDisplayed(boolean displayed) {
        if (displayed) this.displayed = true;
        return displayed;
    }
}
