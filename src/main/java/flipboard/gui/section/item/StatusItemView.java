/*
 * Lays out a status post as a quotation image, the status text and an action bar, scaling the text
 * to fit the space. bind stores the item and fills the text and action bar. onMeasure then needs
 * that item to estimate the text area, pick a large, normal or small size, cap the line count, and
 * decide whether the quotation image and comment box decoration still fit. onLayout stacks the
 * quotation and text downward from the top inset, or centres the text when the quotation is gone,
 * and pins the action bar to the bottom. setTopOffset feeds topInset to both passes.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import flipboard.gui.FLTextView;
import flipboard.gui.LayoutHelperView;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FeedTextHelper;
import flipboard.util.Logger2;

public class StatusItemView extends LayoutHelperView implements SectionItem {
    private FeedItem item;
    private FLTextView textView;
    private ItemActionBar actionBar;
    /**
     * Extra top space set by setTopOffset. onMeasure subtracts it from the available height, and
     * onLayout adds it to where the content starts.
     */
    private int topInset = 0;
    private ImageView quotationImage;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets children draw into the padding area instead of being clipped at it.
        setClipToPadding(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        textView = (FLTextView) findViewById(R.id.status_text);
        actionBar = (ItemActionBar) findViewById(R.id.status_item_item_action_bar);
        quotationImage = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Padding and topInset are taken out of the parent's size to get the space shared by the
        // action bar and the text.
        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        int containerHeight = MeasureSpec.getSize(heightMeasureSpec);
        int availableWidth = containerWidth - getPaddingLeft() - getPaddingRight();
        int availableHeight = containerHeight - topInset - getPaddingTop() - getPaddingBottom();

        // Measure action bar for a comment box
        int actionBarHeight = Integer.MIN_VALUE;
        // The action bar is measured first, with comment box decoration switched on provisionally,
        // so the text gets whatever height remains. The decoration may be switched off again at
        // the end.
        actionBar.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, actionBarHeight));
        actionBar.setShowCommentBoxDecoration(true);

        // Clamped at 0, so an action bar taller than the space never yields a negative text
        // height.
        int textHeight = Math.max(availableHeight - actionBar.getMeasuredHeight(), 0);

        // Set text размер
        float density = getResources().getDisplayMetrics().density;
        float widthInDp = availableWidth / density;
        // Width times text height in dp, compared below against the estimated area the text would
        // need at each size.
        float areaInDp = widthInDp * (textHeight / density);

        // Requires bind to have run first, because item is read without a null check.
        String contentText = item.findOriginal().getPlainText();
        int largeTextHeight = 0;
        int normalTextHeight = 0;
        if (contentText != null) {
            // Расчет size
            int chars = contentText.length();
            float ratio = 0.8f;
            int largeTextSize = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_large);
            largeTextSize = (int) (largeTextSize / density);
            int normalTextSize = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_normal);
            normalTextSize = (int) (normalTextSize / density);
            // Each glyph is assumed to take 0.8 of the text size in width. Example: a 300 dp width
            // and a 24 dp size give (int)(300 / 24 / 0.8) = 15 chars per row, so 100 chars need
            // ceil(100 / 15) = 7 rows. With scaledDensity equal to density, the estimate is 24 * 7
            // * 300 = 50400.
            int charsInOneRowLarger = (int) (widthInDp / largeTextSize / ratio);
            int largeTextRows = (int) Math.ceil(chars / (float) charsInOneRowLarger);
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            largeTextHeight = (int) (largeTextSize * (largeTextRows * widthInDp) * metrics.scaledDensity / density);
            int charsInOneRowNormal = (int) (widthInDp / normalTextSize / ratio);
            int normalTextRows = (int) Math.ceil(chars / (float) charsInOneRowNormal);
            normalTextHeight = (int) (widthInDp * normalTextRows * normalTextSize * metrics.scaledDensity / density);
        }

        // Large text also needs an area over 8000 * 20 = 160000 dp², so small areas never get it,
        // even for short text. With no plain text both estimates stay 0, and the choice rests on
        // the area alone.
        if (areaInDp >= largeTextHeight && areaInDp > 8000f * 20f) {
            // Big
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (areaInDp >= normalTextHeight) {
            // Normal
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            // Small
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        // Set max lines so the text view does not take up more vertical space than is available
        Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
        float spacingMult = textView.getLineSpacingMultiplier();
        float spacingExtra = textView.getLineSpacingExtra();
        // The line height runs from the font's top to its bottom, scaled by the line spacing
        // multiplier, plus the extra spacing. Example: top -20, bottom 5, multiplier 1 and extra 0
        // give 25 px, so a 260 px text height allows floor(260 / 25) = 10 lines.
        float lineHeight = (fontMetrics.bottom - fontMetrics.top) * spacingMult + spacingExtra;
        textView.setMaxLines((int) Math.floor(textHeight / lineHeight));
        measureView(textView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));

        // Measure quotation image
        textHeight -= getHeightWithMargins(textView);
        int maxQuotationHeight = textHeight;
        // The image is made visible on each pass before measuring, so a quotation removed on an
        // earlier, smaller pass can return when more space is offered.
        quotationImage.setVisibility(VISIBLE);
        measureView(quotationImage, widthMeasureSpec, heightMeasureSpec);

        // Room is reserved for the quotation and the comment box decoration together, measured
        // against the height left after the text.
        int reservedVertSpace = getHeightWithMargins(quotationImage) + getHeightWithMargins(actionBar.getCommentBoxDecorationView());
        if (reservedVertSpace > maxQuotationHeight) {
            // Remove the quotation; not enough space
            quotationImage.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }

    /**
     * Sizes arrive in pixels from dimension resources, hence the px unit.
     */
    private void setTextSizes(int textSize) {
        textView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int availableWidth = right - left - paddingRight;
        int paddingBottom = getPaddingBottom();
        int actionBarBottom = bottom - top - paddingBottom;
        int paddingTop = getPaddingTop();
        int textOffset = paddingTop + topInset;
        int gravity;
        // With the quotation shown, it sits at the top inset and the text starts right under it,
        // margins included.
        if (quotationImage.getVisibility() != GONE) {
            gravity = Gravity.START;
            layoutChild(quotationImage, textOffset, paddingLeft, availableWidth, gravity);
            textOffset += getHeightWithMargins(quotationImage);
        } else {
            // Without the quotation, the text and action bar are centred as a block over the full
            // height, ignoring padding and topInset. Example: an 800 px view with 300 px of text
            // and a 100 px bar puts the text at (800 - 400) / 2 = 200.
            textOffset = ((bottom - top) - (getHeightWithMargins(textView) + getHeightWithMargins(actionBar))) / 2;
        }
        layoutChild(textView, textOffset, paddingLeft, availableWidth, Gravity.START);
        // The action bar is placed upward from the bottom edge, inside the bottom padding, and
        // centred horizontally.
        layoutChildFromBottom(actionBar, actionBarBottom, paddingLeft, availableWidth, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void bind(final Section section, FeedItem item) {
        this.item = item;

        // The item is stored even when it is not a status, but the text and action bar keep
        // whatever an earlier bind left.
        if (!item.isStatus()) {
            Logger2.main.warn("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);

        // Text is taken from the original item. When its plain text is empty and it has URLs, the
        // first URL is shown instead.
        FeedItem contextItem = item.findOriginal();
        String contentText = contextItem.getPlainText();
        if (TextUtils.isEmpty(contentText) && contextItem.getUrls() != null && !contextItem.getUrls().isEmpty()) {
            contentText = contextItem.getUrls().get(0);
        }
        textView.setText(FeedTextHelper.buildLinkedTextWithColor(contentText, contextItem.getSectionLinks(),
                section, item.getFlintAd(), "layout",
                ContextCompat.getColor(getContext(), R.color.gray_dark),
                FlipboardManager.getInstance().getMediumTypeface()));

        actionBar.bind(section, item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Only action 0 is wired, to the action bar's matching view; other actions are ignored.
     */
    @Override
    public void setActionClickListener(int action, OnClickListener listener) {
        View view = null;
        switch (action) {
            case 0:
                view = actionBar.getActionView(action);
                break;
        }
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    @Override
    public boolean setTopOffset(int insetPx) {
        // Stores the inset only; it takes effect on the next measure and layout pass, and the true
        // return reports that it is handled.
        this.topInset = insetPx;
        return true;
    }

    @Override
    public boolean isFullBleed() {
        return false;
    }
}
