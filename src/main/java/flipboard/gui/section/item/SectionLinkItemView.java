/*
 * Displays a feed item that links to a section: cover image, title, optional byline and
 * description, a follow button for the linked section, and an action bar. onFinishInflate caches
 * the child views, and bind then fills them from the item. setTopOffset and setIsFullBleed both
 * write the content container's top padding, so whichever runs last decides it.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ImageLoader;

public class SectionLinkItemView extends FrameLayout implements SectionItem {

    private FeedItem item;
    private FLMediaView image;
    private FLTextView nameText;
    private FLTextView authorText;
    private FLTextView descriptionText;
    private FollowButton followButton;
    private ItemActionBar actionBar;
    private ViewGroup contentContainer;

    public SectionLinkItemView(Context context) {
        super(context);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        image = (FLMediaView) findViewById(R.id.section_link_image);
        nameText = (FLTextView) findViewById(R.id.section_link_name);
        authorText = (FLTextView) findViewById(R.id.section_link_author);
        descriptionText = (FLTextView) findViewById(R.id.section_link_description);
        followButton = (FollowButton) findViewById(R.id.follow_button);
        followButton.setFrom("section_item");
        actionBar = (ItemActionBar) findViewById(R.id.item_action_bar);
        contentContainer = (ViewGroup) findViewById(R.id.section_link_content);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;

        ImageLoader.newRequest(getContext())
                .load(item.getCoverImage())
                .into(image);

        // Name
        nameText.setText(item.getTitle());

        // Author
        if (item.getAuthorDisplayName() != null) {
            // The byline string resource is formatted with the author's display name. With no
            // author, the line is hidden rather than left empty.
            authorText.setText(StringFormatter.format(getResources().getString(R.string.toc_magazine_byline), item
                    .getAuthorDisplayName()));
            authorText.setVisibility(View.VISIBLE);
        } else {
            authorText.setVisibility(View.GONE);
        }

        // Description
        FeedSectionLink s = item.getDetailSectionLink();
        // The description is read from the item's own section, not from the detail section link
        // fetched above. A missing section or description hides the text.
        String description = item.getSection() == null ? null : item.getSection().description;
        if (description != null) {
            descriptionText.setText(description);
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        followButton.centerFollowingButton();
        followButton.setInverted(true);
        // The follow target is the user's section for the detail link. When getFlintAd returns an
        // ad, its metric values are copied onto that section before the button receives both.
        Section followSection = FlipboardManager.getInstance().getUser().getSectionForLink(s);
        Ad ad = item.getFlintAd();
        if (ad != null) {
            followSection.adMetrics = ad.getMetricValues();
        }
        followButton.setSection(followSection);
        followButton.setAd(ad);

        actionBar.bind(section, item);
        actionBar.setInverted(true);
    }

    /**
     * Only action 0 is wired, to the action bar's view for it. Any other action, or a null view,
     * leaves the listener unattached.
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
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setTopOffset(int inset) {
        // Replaces all padding with a top inset only, clearing any left, right or bottom padding,
        // and returns true to report that the inset was applied.
        contentContainer.setPadding(0, inset, 0, 0);
        return true;
    }

    @Override
    public boolean isFullBleed() {
        return true;
    }

    /**
     * The top padding is the action bar height only when full bleed is requested and
     * hasOverlayActionBar() is true; otherwise it resets to 0.
     */
    public void setIsFullBleed(boolean isFullBleed) {
        int padding = 0;
        if (isFullBleed && FlipboardManager.getInstance().hasOverlayActionBar()) {
            padding = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        }
        contentContainer.setPadding(0, padding, 0, 0);
    }
}
