/*
 * A table-of-contents page that shows a grid of section tiles, a page counter, the signed-in
 * account header and offline/refresh indicators, plus a search box on tablets. setSections fills
 * tileGrid from a list of sections and reuses tiles passed in through a map. setLast adds or
 * removes a trailing "more" tile. Tiles report hover to this page: onHoverEnter waits 500 ms and
 * then calls showSectionPreview, which inflates an enlarged preview over the tile. onMeasure and
 * onLayout size and place every preview in sectionPreviews, and hideSectionPreview animates the
 * preview away and removes it. While attached, the page observes network state and user session
 * events, and re-posts each one through FlipboardManager.post before it touches any view.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import java.util.TimerTask;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.HoverListener;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.Magazine;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.StringFormatter;
import flipboard.util.DateFormatter;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TOCPage extends RelativeLayout implements HoverListener {
    static Logger2 tileLogger = Logger2.getLogger("tileflips");
    static Logger2 sectionPreviewLogger = Logger2.getLogger("sectionpreview");

    /**
     * Number of tiles to show on each page.
     */
    protected int maxTiles;

    /**
     * This page's number as shown by the paginator. setPageNumbers sets it together with
     * pageCount, so values set before inflation appear once onFinishInflate formats the paginator.
     */
    protected int pageNumber;
    private int pageCount;
    /**
     * The grid that holds this page's tiles. onLayout, calcPivotX and setSections use its bounds
     * and child list, so onFinishInflate must have found it first.
     */
    protected DynamicGridLayout tileGrid;


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // bindView ties the subscription to this view's attachment, so it ends without an explicit
        // unsubscribe. Any state other than NetworkAvailable counts as offline.
        FlipboardManager.getInstance().getNetworkManager2().getNetworkStateSubject().events().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this)).subscribe(new rx.functions.Action1() {
            @Override
            public final void call(Object o) {
                final NetworkState state = (NetworkState)o;
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public final void run() {
                        setConnected(state instanceof NetworkAvailable);
                    }
                });
            }
        });
        // Applies the current connectivity at once, so the views are correct before any network
        // event arrives.
        setConnected(FlipboardManager.getInstance().getNetworkManager2().isConnected());

        // The observer is stored in a field so onDetachedFromWindow can remove exactly this
        // instance. Each session event refreshes the account header through a posted runnable.
        accountObserver = new EventListener<UserSessionManager, UserSessionManager.SessionEventType, Object>() {
            @Override
            public void onEvent(UserSessionManager user, UserSessionManager.SessionEventType eventType, Object message) {
                final UserSessionManager userSession = user;
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        updateAccount(userSession);
                    }
                });
            }
        };
        FlipboardManager.getInstance().getUser().addObserver(accountObserver);
    }

    /**
     * Requires noInternetView to have been found in onFinishInflate, since only refreshButton is
     * null-checked. Online shows the refresh button and hides the offline view; offline does the
     * reverse.
     */
    public final void setConnected(boolean connected) {
        if (connected) {
            if (refreshButton != null) {
                refreshButton.setVisibility(View.VISIBLE);
            }
            noInternetView.setVisibility(View.GONE);
        } else {
            if (refreshButton != null) {
                refreshButton.setVisibility(View.GONE);
            }
            noInternetView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check makes a second detach harmless. Clearing the field lets the next attach
        // register a fresh observer.
        if (accountObserver != null) {
            FlipboardManager.getInstance().getUser().removeObserver(accountObserver);
            accountObserver = null;
        }
    }

    /**
     * Only gaining focus matters here. The search box click makes the handle and box INVISIBLE
     * before it opens search, and returning to the window shows them again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (handle != null) {
                handle.setVisibility(View.VISIBLE);
            }
            if (searchBox != null) {
                searchBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Must be called before setSections, which reads tocView.isEditing() for every newly created
     * tile.
     */
    public void setTocView(TocGrid tocView) {
        this.tocView = tocView;
    }

    @Override
    protected void onFinishInflate() {
        // Grid size and padding are applied only when tileGrid has not been found yet. The gaps
        // and the views below are set on every call.
        if (tileGrid == null) {
            tileGrid = (DynamicGridLayout) findViewById(R.id.toc_tiles);
            // On tablets the grid dimensions come from integer resources and swap between portrait
            // and landscape. Phones use 3 by 2 in portrait and 2 by 3 in landscape.
            if (FlipboardManager.getInstance().isTablet2()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tileGrid.setGridSize(getResources().getInteger(R.integer.toc_tablet_big_dimension),
                            getResources().getInteger(R.integer.toc_tablet_small_dimension));
                } else {
                    tileGrid.setGridSize(getResources().getInteger(R.integer.toc_tablet_small_dimension),
                            getResources().getInteger(R.integer.toc_tablet_big_dimension));
                }
                // The search box is looked up only on tablets, so searchBox stays null on phones.
                searchBox = (TOCSearchBoxContainer) findViewById(R.id.toc_search_box);
                if (searchBox != null) {
                    searchBox.setClickable(true);
                    searchBox.setOnClickListener(new SearchBoxClickListener());
                }
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tileGrid.setGridSize(3, 2);
                } else {
                    tileGrid.setGridSize(2, 3);
                }
            }

            // remove the padding here and set padding programmatically
            if (FlipboardManager.getInstance().isTablet2()) {
                int tileGap = getResources().getDimensionPixelSize(R.dimen.toc_inter_padding);
                tileGrid.setPadding(0, tileGap, 0, 0);
            } else {
                // Phones get a top padding 1.5 times the gap. The compound multiply truncates back
                // to int, so a 15 px gap becomes 22 px (22.5 dropped to 22).
                int tileGap = getResources().getDimensionPixelSize(R.dimen.toc_inter_padding);
                tileGap *= 1.5;
                tileGrid.setPadding(0, tileGap, 0, 0);
            }
        }

        int tileGap = getResources().getDimensionPixelSize(R.dimen.toc_inter_padding);
        tileGrid.horizontalGap = tileGap;
        tileGrid.verticalGap = tileGap;

        // The paginator is optional. Its first text uses the current pageNumber and pageCount,
        // which are 0 unless setPageNumbers ran earlier.
        paginator = (FLAgeTextView) findViewById(R.id.toc_paginator);
        if (paginator != null) {
            paginator.setText(StringFormatter.format(getContext().getString(R.string.toc_page_n_of_n_format),
                    pageNumber, pageCount));
        }
        // The layout must provide refresh_button, because its click listener is set below without
        // a null check.
        refreshButton = findViewById(R.id.refresh_button);
        noInternetView = findViewById(R.id.no_internet);
        setConnected(FlipboardManager.getInstance().getNetworkManager2().isConnected());

        final FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.inflateMenu(R.menu.toc);
            // Only the settings item is handled; returning false for any other item leaves it to
            // other listeners.
            toolbar.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    Context context = TOCPage.this.getContext();
                    // The cast requires this page to be inflated with a TOCActivity as its
                    // context.
                    final TOCActivity activity = (TOCActivity)context;
                    if (item.getItemId() == R.id.toc_settings) {
                        // While tiles are being edited, editing is stopped first and settings
                        // opens 350 ms later through the activity's service timer. Otherwise
                        // settings opens at once.
                        if (activity.tocView.isEditing()) {
                            activity.tocView.stopEditing();
                            activity.service.timer.schedule(new TimerTask() { public void run() { activity.startActivity(new Intent(activity, SettingsActivity.class)); } }, 350L);
                        } else {
                            Intent intent = new Intent(activity, SettingsActivity.class);
                            activity.startActivity(intent);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        firstLineText = (FLTextView) findViewById(R.id.firstLine);
        secondLineText = (FLStaticTextView) findViewById(R.id.secondLine);
        avatar = (ImageView) findViewById(R.id.fl_avatar);
        handle = (ImageView) findViewById(R.id.handle);

        // Fills the account header now that its views are found. updateAccount shows placeholders
        // when no avatar view exists.
        updateAccount(FlipboardManager.getInstance().getUser());

        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TOCActivity) getContext()).refreshSections();
            }
        });

        super.onFinishInflate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each preview is measured at exactly 1.5 times its anchor tile plus its own padding. For
        // example, a 200x300 anchor with 10 px padding on every side gives a 320x470 preview.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (TOCSectionPreview preview : sectionPreviews) {
            int specWidth = MeasureSpec.makeMeasureSpec(preview.getAnchor().getWidth() * 3 / 2 + preview.getPaddingLeft() + preview.getPaddingRight(), MeasureSpec.EXACTLY);
            int specHeight = MeasureSpec.makeMeasureSpec(preview.getAnchor().getHeight() * 3 / 2 + preview.getPaddingTop() + preview.getPaddingBottom(), MeasureSpec.EXACTLY);
            preview.measure(specWidth, specHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each preview is placed around its anchor's location. Vertically, if a centered preview's
        // content top would rise above the grid top (shifted by t), its content top aligns with
        // the anchor top; if its content bottom would pass the grid bottom, the bottoms align;
        // otherwise it is centered. Example: anchor y=100, height 300, measured height 470,
        // padding 10: the centered content top is 100+150-235+10=25; with grid top plus t at 50,
        // top becomes 100-10=90. The horizontal check is the same but uses the grid's left and
        // right without an offset.
        super.onLayout(changed, l, t, r, b);
        for (TOCSectionPreview preview : sectionPreviews) {
            int[] position = DisplayUtil.getViewLocation(preview.getAnchor());
            // Calculate top, left
            int top, left;
            if (position[1] + preview.getAnchor().getHeight() / 2 - preview.getMeasuredHeight() / 2 + preview.getPaddingTop() < tileGrid.getTop() + t) {
                top = position[1] - preview.getPaddingTop();
            } else if (position[1] + preview.getAnchor().getHeight() / 2 + preview.getMeasuredHeight() / 2 - preview.getPaddingBottom() > tileGrid.getBottom() + t) {
                top = position[1] + preview.getAnchor().getHeight() - preview.getMeasuredHeight() + preview.getPaddingBottom();
            } else {
                // The centered case subtracts half the content height (measured height minus both
                // paddings) and then the top padding. With the example numbers: 100+150-450/2-10 =
                // 15.
                top = position[1] + preview.getAnchor().getHeight() / 2 -
                        (preview.getMeasuredHeight() - preview.getPaddingTop() - preview.getPaddingBottom()) / 2 - preview.getPaddingTop();
            }
            if (position[0] + preview.getAnchor().getWidth() / 2 - preview.getMeasuredWidth() / 2 + preview.getPaddingLeft() < tileGrid.getLeft()) {
                left = position[0] - preview.getPaddingLeft();
            } else if (position[0] + preview.getAnchor().getWidth() / 2 + preview.getMeasuredWidth() / 2 - preview.getPaddingRight() > tileGrid.getRight()) {
                left = position[0] + preview.getAnchor().getWidth() - preview.getMeasuredWidth() + preview.getPaddingRight();
            } else {
                left = position[0] + preview.getAnchor().getWidth() / 2 -
                        (preview.getMeasuredWidth() - preview.getPaddingLeft() - preview.getPaddingRight()) / 2 - preview.getPaddingLeft();
            }
            preview.layout(left, top, left + preview.getMeasuredWidth(), top + preview.getMeasuredHeight());

        }
    }

    /**
     * The one preview currently shown, or null. sectionPreviews can still hold older previews that
     * are animating out until their delayed removal.
     */
    protected TOCSectionPreview latestSectionPreview;

    protected View getLatestSectionPreview() {
        return latestSectionPreview;
    }

    /**
     * Ignores views that are not tiles and sections with no items. A preview is built only when
     * none is showing, but every call schedules the one-second auto-hide check again.
     */
    protected final void showSectionPreview(View tile) {
        sectionPreviewLogger.debug("Enter TOCPage.showSectionPreview() actually show sectionPreview");

        if(!(tile instanceof TileContainer))
            return;

        TileContainer tileContainer = (TileContainer) tile;
        List<FeedItem> feedItems = tileContainer.section.getItems();

        if (feedItems.size() == 0)
            return;
        if (latestSectionPreview == null) {
            //show new preview
            latestSectionPreview = (TOCSectionPreview) View.inflate(getContext(), R.layout.toc_section_preview, null);
            latestSectionPreview.setAnchor(tile);
            latestSectionPreview.setIsCoverStories(tileContainer.section.isHomeSection());
            addView(latestSectionPreview);
            // Listing the preview in sectionPreviews lets onMeasure and onLayout size it and place
            // it over its anchor.
            sectionPreviews.add(latestSectionPreview);
            // The preview reports hover back to this page, so leaving it triggers onHoverExit and
            // then hideSectionPreview.
            latestSectionPreview.setHoverListener(this);
            latestSectionPreview.setSection(tileContainer.section);

            // fill in the preview's image, title and item rows
            TOCSectionPreview preview = latestSectionPreview;
            // Image, title and rows are filled only when the section has a cover item.
            FeedItem coverItem = preview.section.coverItem;
            if (coverItem != null) {
                Image availableImage = coverItem.getAvailableImage();
                // Without an image, the background uses the TileGradients drawable at the anchor
                // tile's current gradient index.
                if (availableImage == null) {
                    if (preview.anchor instanceof TileContainer) {
                        int gradientIndex = ((TileContainer) preview.anchor).getCurrentTile().getGradientIndex();
                        preview.bkgdImage.setBackground(ResourcesCompat.getDrawable(preview.getResources(),
                                TileGradients.drawableIds[gradientIndex], null));
                    }
                } else {
                    ImageLoader.newRequest(preview.getContext()).setImage(availableImage).into(preview.bkgdImage);
                }
                if (preview.section.isHomeSection()) {
                    preview.sectionTitle.setText(preview.getResources().getString(R.string.cover_stories_section_name));
                } else {
                    preview.sectionTitle.setText(preview.section.getTitle());
                }
                // Cover stories get a larger title on phones only. The size is given in raw pixels
                // (unit 0).
                if (preview.isCoverStories && !FlipboardManager.getInstance().isTablet2()) {
                    preview.sectionTitle.setTextSize(0,
                            preview.getResources().getDimensionPixelSize(R.dimen.cover_stories_title_size));
                }
                // Takes at most the first three items, in order; the check after each add stops
                // the loop at three.
                List<TOCSectionPreview.PreviewItem> rows = new ArrayList<>();
                for (FeedItem item : feedItems) {
                    rows.add(new TOCSectionPreview.PreviewItem(item));
                    if (rows.size() >= 3) {
                        break;
                    }
                }
                preview.itemListLayout.removeAllViews();
                for (int i = 0; i < rows.size(); i++) {
                    View rowView = View.inflate(preview.getContext(), R.layout.toc_section_preview_row, null);
                    FLAgeTextView topText = (FLAgeTextView) rowView.findViewById(R.id.toptext);
                    FLAgeTextView bottomPrefix = (FLAgeTextView) rowView.findViewById(R.id.bottomtext_prefix);
                    FLAgeTextView bottomSuffix = (FLAgeTextView) rowView.findViewById(R.id.bottomtext_suffix);
                    View divider = rowView.findViewById(R.id.row_divider);
                    // Every row after the first shows its divider, so dividers appear only between
                    // rows.
                    if (i > 0) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    TOCSectionPreview.PreviewItem row = rows.get(i);
                    topText.setText(row.title);
                    // The author prefix is hidden when the author is null or empty, leaving only
                    // the relative date.
                    if (row.author != null && row.author.length() > 0) {
                        bottomPrefix.setText(row.author);
                        bottomPrefix.setVisibility(View.VISIBLE);
                    } else {
                        bottomPrefix.setVisibility(View.GONE);
                    }
                    // dateCreated is multiplied by 1000 as seconds to milliseconds; for example
                    // 1500000000 becomes 1500000000000.
                    bottomSuffix.setText(DateFormatter.formatRelativeTime(preview.getContext(), row.dateCreated * 1000L));
                    preview.itemListLayout.addView(rowView);
                }
            }

            // The preview grows from DETAIL_SCALE_FACTOR (2/3) to full size over 300 ms. Two
            // thirds of 1.5 times the anchor is roughly the anchor's size, so it seems to grow out
            // of the tile. Fill-before applies the shrunken first frame right away.
            ScaleAnimation anim = new ScaleAnimation(DETAIL_SCALE_FACTOR, 1.0f, DETAIL_SCALE_FACTOR, 1.0f, Animation.RELATIVE_TO_SELF, calcPivotX(latestSectionPreview), Animation.RELATIVE_TO_SELF, calcPivotY(latestSectionPreview));
            anim.setDuration(300);
            anim.setFillBefore(true);
            latestSectionPreview.startAnimation(anim);
            TOCSectionPreview.fadeIn(preview.gradientTop);
            TOCSectionPreview.fadeIn(preview.itemListLayout);
            // Cover stories hide the bottom gradient at once and fade their provenance views out
            // in 150 ms. Other sections fade the bottom gradient out over 300 ms.
            if (preview.isCoverStories) {
                preview.gradientBottom.setVisibility(View.GONE);
                TOCSectionPreview.fadeOut(preview.coverStoryProvenance, 150);
                TOCSectionPreview.fadeOut(preview.gradientBottomProvenance, 150);
            } else {
                TOCSectionPreview.fadeOut(preview.gradientBottom, 300);
            }
        }

        // After a second, remove the preview unless it is hovered, so that it cannot get stuck
        FlipboardManager.getInstance().postDelayed(1000, new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs, so it may check a newer preview than the
                // one this call created.
                if (latestSectionPreview != null && !latestSectionPreview.hovering) {
                    sectionPreviewLogger.debug("Enter POST showSectionPreview Runnable.   latestSectionPreview is not hoverred. Remove sectionPreview");
                    hideSectionPreview();
                }
            }
        });

    }

    /**
     * Reverses the show animation, and fill-after keeps the shrunken frame until removal. The
     * field is cleared at once, so a new preview can appear while this one still animates out.
     */
    protected final void hideSectionPreview() {
        if (latestSectionPreview != null) {
            sectionPreviewLogger.debug("Enter TOCPage.hideSectionPreview() and latestSectionPreview is set, start a delayed job to remove sectionPreview");

            ScaleAnimation anim = new ScaleAnimation(1.0f, DETAIL_SCALE_FACTOR, 1.0f, DETAIL_SCALE_FACTOR, Animation.RELATIVE_TO_SELF, calcPivotX(latestSectionPreview), Animation.RELATIVE_TO_SELF, calcPivotY(latestSectionPreview));
            anim.setDuration(300);
            anim.setFillAfter(true);
            latestSectionPreview.startAnimation(anim);
            TOCSectionPreview preview = latestSectionPreview;
            TOCSectionPreview.fadeOut(preview.gradientTop, 300);
            TOCSectionPreview.fadeOut(preview.itemListLayout, 300);
            if (preview.isCoverStories) {
                TOCSectionPreview.fadeIn(preview.coverStoryProvenance);
                TOCSectionPreview.fadeIn(preview.gradientBottomProvenance);
            } else {
                TOCSectionPreview.fadeIn(preview.gradientBottom);
            }

            // The preview is captured in a final local because the field is nulled before the 300
            // ms removal runs. That delay matches the animation length.
            final TOCSectionPreview removedPreview = latestSectionPreview;
            FlipboardManager.getInstance().postDelayed(300, new Runnable() {
                @Override
                public void run() {
                    sectionPreviewLogger.debug("TOCPage.hideSectionPreview().Runnable actually remove sectionPreview");
                    removedPreview.clearAnimation();
                    TOCPage.this.removeView(removedPreview);
                    sectionPreviews.remove(removedPreview);
                }
            });
            // Detaches this page as hover listener only if it still is one, so late exits from the
            // outgoing preview do not call hideSectionPreview again.
            if (latestSectionPreview.hoverListener == this) {
                latestSectionPreview.hoverListener = null;
            }
            latestSectionPreview = null;
        } else {
            sectionPreviewLogger.debug("Enter TOCPage.hideSectionPreview() but latestSectionPreview is null. Do nothing");
        }
    }


    /**
     * Returns the horizontal scale pivot as a fraction of the preview width, which is computed as
     * in onMeasure. With a 200 px anchor and 10 px padding, myWidth is 320. An anchor whose x is
     * under half its width pivots at 10/320 = 0.03125. One whose right edge passes 90% of the grid
     * width pivots at 310/320 = 0.96875. Any other pivots at the center.
     */
    private float calcPivotX(TOCSectionPreview preview) {
        int[] position = DisplayUtil.getViewLocation(preview.getAnchor());
        int myWidth = preview.getAnchor().getWidth() * 3 / 2 + preview.getPaddingLeft() + preview.getPaddingRight();
        if (position[0] < preview.getAnchor().getWidth() * 0.5f) {
            //Left edge
            return (float) preview.getPaddingLeft() / myWidth;
        } else if (position[0] + preview.getAnchor().getWidth() > tileGrid.getWidth() * 0.9f) {
            //Right edge
            return (float) (myWidth - preview.getPaddingRight()) / myWidth;
        } else {
            //Middle
            return 0.5f;
        }
    }

    /**
     * Returns the vertical pivot in the same way. The bottom case tests the anchor's located
     * bottom against 85% of this page's height. The top case compares the anchor's getTop within
     * its parent to its own height, which holds for the first row.
     */
    private float calcPivotY(TOCSectionPreview preview) {
        int[] position = DisplayUtil.getViewLocation(preview.getAnchor());
        int myHeight = preview.getAnchor().getHeight() * 3 / 2 + preview.getPaddingTop() + preview.getPaddingBottom();
        if (position[1] + preview.getAnchor().getHeight() > getHeight() * 0.85f) {
            //Bottom edge
            return (float) (myHeight - preview.getPaddingBottom()) / myHeight;
        } else if (preview.getAnchor().getTop() < preview.getAnchor().getHeight()) {
            //Top edge
            return (float) preview.getPaddingTop() / myHeight;
        } else {
            //Middle
            return 0.5f;
        }
    }

    /**
     * The scale factor that we use when the preview is displayed.
     */
    protected static final float DETAIL_SCALE_FACTOR = 1/1.5f;

    /**
     * Only tiles start a preview. Any shown preview is hidden first, and the delayed check shows
     * the new one only if the tile is still hovered after 500 ms.
     */
    @Override
    public final void onHoverEnter(final View tile) {
        sectionPreviewLogger.debug("Enter TOCPage.onSPenHoverEnter");

        if (tile instanceof TileContainer) {
            sectionPreviewLogger.debug("Enter TOCPage.onSPenHoverEnter() and latestSectionPreview is not set, start a delayed job 500ms to show sectionPreview");
            hideSectionPreview();
            FlipboardManager.getInstance().postDelayed(500, new Runnable() {
                @Override
                public void run() {
                    // only show section preview if tile still hoverred
                    if (tile.isHovered()) {
                        sectionPreviewLogger.debug("Enter TOCPage.onSPenHoverEnter().Runnable and the tile is still hoverred. Now actually show sectionPreview");
                        showSectionPreview(tile);
                    } else {
                        sectionPreviewLogger.debug("Enter TOCPage.onSPenHoverEnter().Runnable. Section tile is NOT hoverred. NOT SHOW sectionPreview");
                    }
                }
            });
        }
    }

    @Override
    public final void onHoverExit(View tile) {
        //only hide if a preview is currently displayed and the view left is the preview
        if (tile instanceof TOCSectionPreview && latestSectionPreview != null) {
            sectionPreviewLogger.debug("Enter TOCPage.onSPenHoverExit()");
            hideSectionPreview();
        }
    }


    /**
     * Registered in onAttachedToWindow and removed and nulled in onDetachedFromWindow.
     */
    private EventListener<UserSessionManager, UserSessionManager.SessionEventType, Object> accountObserver;


    private ImageView avatar;
    private FLTextView firstLineText;
    private FLStaticTextView secondLineText;
    /**
     * Remember the last tile so that we can send it to the front.
     */
    private TileContainer.MoreTileFrame lastTile;
    /**
     * Fields used to change paginator text.
     */
    private FLAgeTextView paginator;
    /**
     * Keep track of sections added to this page.
     */
    final CopyOnWriteArrayList<Section> sections = new CopyOnWriteArrayList<Section>();
    /**
     * Keep track of overlaid section previews displayed currently in this page.
     */
    protected final List<TOCSectionPreview> sectionPreviews = new ArrayList<TOCSectionPreview>();


    /**
     * Found only on tablets. SearchBoxClickListener and onWindowFocusChanged use it.
     */
    protected TOCSearchBoxContainer searchBox;

    /**
     * onWindowFocusChanged null-checks it, but the search click path uses it directly, which
     * relies on the tablet layout providing it.
     */
    protected ImageView handle;

    /**
     * Shows placeholders when the user has no Flipboard account or the layout has no avatar.
     * Otherwise it shows the account name, an icon loaded with a circle crop and the default
     * avatar as placeholder, and a magazine count. The else branch needs firstLineText and
     * secondLineText present. Example: 1 magazine uses n_magazine, 4 use n_magazines formatted
     * with 4, and 0 hides the second line.
     */
    public final void updateAccount(UserSessionManager user) {
        if (user.hasNoFlipboardAccount() || avatar == null) {
            Resources res = getResources();

            if (firstLineText != null) {
                String text = res.getString(R.string.fl_account_edit_title);
                firstLineText.setText(text);
            }
            if (secondLineText != null) {
                String text = res.getString(R.string.flipboard_account_username_placeholder_text);
                secondLineText.setText(text);
                secondLineText.setVisibility(View.VISIBLE);
            }
            if (avatar != null) {
                avatar.setImageResource(R.drawable.avatar_default);
            }
        } else {
            // Assumes a "flipboard" account exists whenever hasNoFlipboardAccount returns false.
            Account flipAccount = user.getAccountForService("flipboard");
            if (flipAccount.getIcon() == null) {
                avatar.setImageResource(R.drawable.avatar_default);
            } else {
                ImageLoader.newRequest(getContext()).circleCrop().placeholder(R.drawable.avatar_default).
                        load(flipAccount.getIcon()).into(avatar);
            }
            firstLineText.setText(flipAccount.getName());
            List<Magazine> magazines = user.getAllMagazines();
            if (!magazines.isEmpty()) {
                int mags = magazines.size();

                int resId = mags == 1 ? R.string.n_magazine : R.string.n_magazines;
                String text = getResources().getString(resId);
                secondLineText.setText(StringFormatter.format(text, mags));
                secondLineText.setVisibility(View.VISIBLE);
            } else {
                secondLineText.setVisibility(View.GONE);
            }
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Sets the page count while keeping the current page number.
     */
    protected void setPaginator(int pageCount) {
        setPageNumbers(pageNumber, pageCount);
    }

    /**
     * Stores both values before updating the text, so a page without a paginator view still keeps
     * them for onFinishInflate.
     */
    protected final void setPageNumbers(int pageNumber, int pageCount) {
        this.pageNumber = pageNumber;
        this.pageCount = pageCount;
        if (paginator != null) {
            String text = StringFormatter.format(getContext().getString(
                    R.string.toc_page_n_of_n_format), pageNumber, pageCount);
            paginator.setText(text);
        }
    }

    /**
     * Returns the backing list itself, not a copy, so callers see later changes from setSections.
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * Fills this page with tiles for the given sections, reusing existing tiles.
     * Must be called on the UI thread.
     */
    void setSections(List<Section> newSections, Map<Section, TileContainer> tiles) {
        // Must run on the UI thread because it adds, moves and reorders child views.
        ShareUtil.assertOnUiThread("TOCPage:setSections");

        /*
        Fill in the grid with views to match the sections. Use existing tiles
        as long as possible. Remove any leftover tiles.
         */
        List<View> sectionOrder = new ArrayList<View>(newSections.size());
        // A section without a tile in the map gets a new tile, put into editing mode if tocView is
        // editing. A mapped tile is taken out of the map and moved here if it sits in another
        // grid. The map therefore ends holding only the tiles this page did not reuse.
        for (Section section : newSections) {
            TileContainer tileContainer = tiles.get(section);
            if (tileContainer == null) {
                tileContainer = new TileContainer(getContext(), section);
                if (tocView.isEditing()) {
                    tileContainer.setState(DynamicGridLayout.TileMode.editing, false);
                }
                tileContainer.setSPenHoverListener(this);
                sections.add(section);
                tileGrid.addView(tileContainer);
            } else {
                if (!DisplayUtil.containsView(tileGrid, tileContainer)) {
                    ((DynamicGridLayout) tileContainer.getParent()).removeView(tileContainer);
                    tiles.remove(tileContainer.section);
                    tileGrid.addView(tileContainer);
                } else {
                    tiles.remove(tileContainer.section);
                }
            }
            sectionOrder.add(tileContainer);
            // Each section placed on this page is marked visible.
            section.setVisible(true);
        }
        // The grid is ordered to match newSections. clearDisappearingChildren drops leftover
        // removal animations so they do not overlap the new arrangement.
        tileGrid.setGridOrder(sectionOrder);
        tileGrid.clearDisappearingChildren();
        // Send the last tile to the front again.
        if (lastTile != null) {
            lastTile.bringToFront();
        }
        tileGrid.requestLayout();
        // Replaces the entries added during the loop, so the list ends equal to newSections in
        // order.
        sections.clear();
        sections.addAll(newSections);
    }

    public void setMaxTiles(int maxTiles) {
        this.maxTiles = maxTiles;
    }

    /**
     * Adds the "more" tile only once and removes it when the page is no longer last, so repeated
     * calls with the same value change nothing.
     */
    public void setLast(boolean last) {
        ShareUtil.assertOnUiThread("TOCPage:setLast");
        if (last) {
            if (lastTile == null) {
                lastTile = new TileContainer.MoreTileFrame(getContext());
                tileGrid.addView(lastTile);
            }
        } else {
            if (lastTile != null) {
                tileGrid.removeView(lastTile);
                lastTile = null;
            }
        }
    }

    /**
     * Does nothing unless setLast(true) has created the "more" tile.
     */
    public void setMoreTileCount(int count) {
        if (lastTile != null) {
            lastTile.setCount(count);
        }
    }

    /**
     * Must be set through setTocView before setSections runs.
     */
    private TocGrid tocView;
    private View refreshButton;
    private View noInternetView;

    /**
     * Used only on tablets. It slides the handle out by its own width, shifts the right part of
     * the search box right by the same amount and stretches the middle from its left edge. When
     * the stretch ends, box and handle are hidden and search opens. Example: a 400 px middle and a
     * 60 px handle give a scale of 460/400 = 1.15.
     */
    final class SearchBoxClickListener implements OnClickListener {
        @Override
        public final void onClick(View v) {
            slideHandleOut();
            final TOCSearchBoxContainer searchBoxContainer = searchBox;
            int translation = handle.getMeasuredWidth();
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {

                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // Hiding box and handle before starting search keeps them from snapping back,
                    // since neither animation fills after. onWindowFocusChanged shows them again
                    // on return.
                    searchBox.setVisibility(View.INVISIBLE);
                    handle.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(getContext(), SearchTabletActivity.class);
                    getContext().startActivity(intent);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {

                }
            };
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, translation,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            translateAnimation.setDuration(300);
            searchBoxContainer.searchBoxRight.startAnimation(translateAnimation);

            float rightScaleFactor = (float) (searchBoxContainer.searchBoxMiddle.getMeasuredWidth() + translation) / searchBoxContainer.searchBoxMiddle.getMeasuredWidth();
            Animation scaleAnimation = new ScaleAnimation(
                    1.0f, rightScaleFactor,
                    1.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnimation.setDuration(300);
            searchBoxContainer.searchBoxMiddle.startAnimation(scaleAnimation);
            scaleAnimation.setAnimationListener(listener);
        }
    }

    /**
     * The only constructor, which takes inflation attributes.
     */
    public TOCPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the handle right by 100% of its own width over 300 ms, in step with the search box
     * animations. Without fill-after it would jump back, which the search listener prevents by
     * hiding it.
     */
    final void slideHandleOut() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(300);
        handle.startAnimation(translateAnimation);
    }
}
