/*
 * Builds a table-of-contents tile that shows, in one provenance line, which sources feature in a
 * section's items. initViews inflates a tablet layout, keeps its provenance text view and "from"
 * label, and drops the message view inherited from TocTile. loadItem gathers distinct titles from
 * items that are not hidden and adds names until the formatted text passes 70 characters.
 * Measuring and layout hand the tile's full area to the inflated container.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import flipboard.gui.CoverStoryTextBuilder;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

public final class CoverStoryTile extends TocTile {

    private ViewGroup container;
    private View fromView;
    protected FLStaticTextView provenanceText;

    CoverStoryTile(TileContainer owner, boolean add) {
        super(owner, -1, -1, false, add);
    }

    @Override
    protected final void initViews(boolean forTablet) {
        // Inflation and view-tree edits below need the UI thread, so this check runs before
        // anything else.
        ShareUtil.assertOnUiThread("CoverStoryTileTablet:initView");
        super.initViews(forTablet);
        // Inflated without a parent; its children are looked up first and then it is attached by
        // addView.
        container = (ViewGroup) inflate(getContext(), R.layout.toc_coverstories_tile_tablet, null);
        provenanceText = (FLStaticTextView) container.findViewById(R.id.coverStoryProvenance);
        fromView = container.findViewById(R.id.coverstories_from);
        provenanceText.setTypeface(FlipboardManager.getInstance().getMediumTypeface());
        addView(container);
        // Detaches the message view created by the superclass from its parent so it does not show
        // in this tile.
        if (messageView != null) {
            ((ViewGroup)messageView.getParent()).removeView(messageView);
        }
    }

    @Override
    protected final void loadItem() {
        super.loadItem();
        Context context = getContext();
        CoverStoryTextBuilder builder = new CoverStoryTextBuilder(context);
        String text;
        List<FeedItem> items = owner.section.items;
        // A null or empty item list leaves the provenance text empty.
        if (items != null && items.size() != 0) {
            List<String> authorsFull = new ArrayList<String>();
            for (FeedItem feedItem : items) {
                String author = CoverStoryTextBuilder.getSectionTitle(feedItem);
                // Keeps first-seen order and drops duplicates; hidden items and items with no
                // section title add nothing.
                if (!FlipboardManager.getInstance().getUser().isHidden(feedItem)
                        && author != null && !authorsFull.contains(author)) {
                    authorsFull.add(author);
                }
            }

            List<String> authorsShort = new ArrayList<String>();
            for (String author : authorsFull) {
                authorsShort.add(author);
                // Each pass formats the growing prefix together with the full count. For example,
                // with five names where the first three format to 72 characters, the loop stops
                // right after adding the third, so the shown text can exceed 70.
                text = builder.formatFeaturingText(authorsShort, authorsFull.size());
                if (text.length() > 70) {
                    break;
                }
            }
            // Formats again after the loop so that text is assigned even when no name survived
            // filtering and the loop never ran.
            text = builder.formatFeaturingText(authorsShort, authorsFull.size());
        } else {
            text = "";
        }
        provenanceText.setText(text);
        // The "from" label is hidden on every load.
        fromView.setVisibility(View.GONE);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The container fills the tile, from (0, 0) to the tile's own width and height.
        container.layout(0, 0, right - left, bottom - top);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        container.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * @return the text view showing the cover story provenance
     */
    public final FLStaticTextView getCoverStoryProvenanceView() {
        return provenanceText;
    }
}
