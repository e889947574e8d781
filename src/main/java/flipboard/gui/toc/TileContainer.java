/*
 * Hosts one table-of-contents tile for a section and swaps in a fresh tile when the section's
 * cover item changes. While attached inside a TOCPage, the container observes its Section and
 * moves update messages to the UI thread. There refreshTocItem builds an invisible next tile
 * through setNextTile, and onTileReady either swaps it in at once or sets pendingFlip so
 * performTileFlip can animate it through the TocGrid. setState drives the editing and dragging
 * looks by animating setScale, and shows a top-left delete button that unfollows the section.
 * MoreTileFrame is a separate tile that is never dragged and opens the favorites category.
 */
package flipboard.gui.toc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.FlipboardActivity2;
import flipboard.app.flipping.FlipboardParentView;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.HoverListener;
import flipboard.gui.video.AlertDialogs;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.EventListener;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.cache.MeteredPage;
import flipboard.util.Callback;
import flipboard.util.FlipAnimator;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Tile so DynamicGridLayout can switch its mode and ask for drag badges, and Scalable
 * so FlipAnimator.ScaleAnimator can drive setScale frame by frame.
 */
public class TileContainer extends FrameLayout implements View.OnClickListener, DynamicGridLayout.Tile, MeteredPage,  EventListener<Section, Section.SectionMessage, Object>, FlipAnimator.Scalable {

    /**
     * Created in setup only when isDraggable() is true, which is why measure, layout, onClick and
     * setNextTile check it for null.
     */
    private ImageView deleteImage;
    private FLBusyView spinner;

    protected Section section;
    protected FeedItem tocItem;
    /**
     * The tile being shown; null until the first next tile has been swapped in.
     */
    protected TocTile currentTile;
    /**
     * A tile built invisible and waiting to replace currentTile; null when nothing is pending, and
     * its presence alone keeps the spinner showing.
     */
    protected TocTile nextTile;
    private TocGrid parentGrid;
    private DynamicGridLayout.TileMode state = DynamicGridLayout.TileMode.normal;
    /**
     * Passed to createTile; setNextTile resets column to -1 after each tile is made, so a value
     * copied by the badge constructor reaches only the first tile.
     */
    private int column = -1;
    private int row = -1;
    private float scale = 1.0f;
    /**
     * A private copy of the latest touch, kept so onClick can tell where the tap landed; each new
     * event recycles the previous copy.
     */
    private MotionEvent lastTouchEvent;
    /**
     * True when the view was attached outside a TOCPage; no observer was added then, so detaching
     * must not try to remove one.
     */
    private boolean pageMissing;

    /**
     * Atomic so that compareAndSet lets only one caller queue a flip and only one caller run it.
     */
    private AtomicBoolean pendingFlip = new AtomicBoolean();
    /**
     * Set through setActive and cleared on detach; the spinner only shows while this is true.
     */
    private boolean visible = false;
    private HoverListener hoverListener;

    private static Logger2 hoverLogger = TOCPage.sectionPreviewLogger;

    private static Logger2 flipLogger = TOCPage.tileLogger;

    /**
     * Shared by every draggable tile; it returns true so the long press is always consumed, even
     * when no drag starts.
     */
    private static View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public final boolean onLongClick(final View view) {
            FlipboardManager fm = FlipboardManager.getInstance();
            // Dragging starts only when neither the report-bug mode nor the system-font mode is
            // on.
            if (!fm.isReportBugEnabled() && !fm.isUseSystemFont()) {
                ShareUtil.findAncestorOfType(view, TocGrid.class, new Callback() {
                    @Override
                    public final void onResult(Object result) {
                        TocGrid grid = (TocGrid) result;
                        // Start dragging this tile unless tiles are currently flipping.
                        if (grid.getRunningFlips() == 0) {
                            // dragState may be null, and then the long press does nothing further.
                            if (grid.dragState != null) {
                                grid.dragState.startDrag(view);
                            }
                        }
                    }
                });
            }
            return true;
        }
    };

    public TileContainer(Context context, Section section) {
        super(context);
        this.section = section;
        this.setup();
    }

    /**
     * Builds a copy for drag badges. It needs original.currentTile to be non-null, since column,
     * row and tocItem are all read from it, and it copies the state without animation.
     */
    private TileContainer(Context c, TileContainer original) {
        super(c);
        this.section = original.section;
        this.column = original.currentTile.gradientIndex;
        this.row = original.currentTile.backgroundRes;
        this.tocItem = original.currentTile.feedItem;
        this.setup();
        this.setState(original.state, false);
    }

    static UserSessionManager getUser() {
        return FlipboardManager.getInstance().getUser();
    }

    public Section getSection() {
        return this.section;
    }

    protected final TOCPage getTocPage() {
        return DisplayUtil.findAncestor(this, TOCPage.class);
    }

    /**
     * Caches the first TocGrid ancestor found; while none is found the lookup repeats on each
     * call, but once found it is never looked up again.
     */
    protected final TocGrid getGrid() {
        if (this.parentGrid == null) {
            this.parentGrid = DisplayUtil.findAncestor(this, TocGrid.class);
        }

        return this.parentGrid;
    }

    protected boolean isSwappable() {
        return true;
    }

    @Override
    public float getScale() {
        return this.scale;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;

        View view = (View) this.getParent();
        // A dragging tile skips invalidating its parent unless that parent is the TocGrid itself.
        if (view != null && (this.state != DynamicGridLayout.TileMode.dragging || view instanceof TocGrid)) {
            int w = this.getWidth();
            int h = this.getHeight();
            int cx = this.getLeft() + w / 2;
            int cy = this.getTop() + h / 2;
            // Adding 0.5 before the int cast rounds to the nearest pixel: w=200 at scale 1.1 gives
            // 220.5, which becomes 220.
            int sw = (int) ((double) w * (double) this.scale + 0.5);
            int sh = (int) ((double) h * (double) this.scale + 0.5);
            // The dirty rectangle covers the scaled tile and reaches one delete-button size
            // further left and up, because that button sits outside the tile's top-left corner.
            // For a 200x100 tile at scale 1.1 it spans 110 px each side of the center horizontally
            // and 55 px vertically, plus the button's size.
            view.invalidate(
                    cx - sw / 2 - this.deleteImage.getWidth(),
                    cy - sh / 2 - this.deleteImage.getHeight(),
                    cx + sw / 2,
                    cy + sh / 2
            );
        }

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The scale is applied around the view's center, so the tile shrinks or grows in place
        // rather than toward its top-left.
        if (this.scale != 1.0f) {
            canvas.scale(this.scale, this.scale, this.getWidth() / 2, this.getHeight() / 2);
        }

        super.onDraw(canvas);
    }

    @Override
    public String toString() {
        return StringFormatter.format("%s[%s: state=%s, scale=%s, pendingFlip=%s]", this.getClass().getName(), this.section.getDisplayTitle(), this.state, this.scale, this.pendingFlip.get());
    }

    @Override
    public final View getBadgeView(boolean enabled) {
        // The badge is a new container with the same section and current item; when disabled, only
        // the click listeners are cleared and the long-click listener stays.
        TileContainer badge = new TileContainer(this.getContext(), this);
        if (!enabled) {
            badge.setOnClickListener((View.OnClickListener) null);
            badge.deleteImage.setOnClickListener((View.OnClickListener) null);
        }

        return badge;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public final void setState(DynamicGridLayout.TileMode state, boolean animate) {
        if (this.state != state) {
            this.state = state;
            // A 350 ms animation, or 0 for an immediate jump when animate is false.
            int duration = animate ? 350 : 0;
            this.state = state;
            switch (state) {
                case editing:
                    this.deleteImage.setVisibility(View.VISIBLE);
                    this.deleteImage.bringToFront();
                    // Editing shrinks the tile slightly and dragging enlarges it; the delete
                    // button is raised above both tiles so it stays on top.
                    new FlipAnimator.ScaleAnimator(this, 0.97F, duration);
                    break;
                case dragging:
                    this.deleteImage.setVisibility(View.VISIBLE);
                    this.deleteImage.bringToFront();
                    new FlipAnimator.ScaleAnimator(this, 1.1F, duration);
                    break;
                default:
                    // Any other mode scales back to normal size and hides the delete button.
                    new FlipAnimator.ScaleAnimator(this, 1.0F, duration);
                    this.deleteImage.setVisibility(View.GONE);
            }

        }
    }

    final void updateSpinner() {
        // The spinner shows while the container is active and either a next tile is still loading
        // or the section reports it is updating; visibility is only touched when it actually
        // changes.
        boolean shouldActivate = this.visible && (this.nextTile != null || this.section.updating.get());
        int oldVisibility = this.spinner.getVisibility();
        int newVisibility = shouldActivate ? View.VISIBLE : View.INVISIBLE;
        if (oldVisibility != newVisibility) {
            this.spinner.setVisibility(newVisibility);
        }

    }

    private void setup() {
        this.setClipChildren(false);
        this.setWillNotDraw(false);
        this.setForeground(ResourcesCompat.getDrawable(this.getResources(), R.drawable.rich_item_white_selector, null));
        // The item is read before setNextTile so the first tile is created against the section's
        // current item.
        if (this.tocItem == null) {
            this.getCurrentTOCItem();
        }

        // The spinner must exist before setNextTile, because setNextTile calls updateSpinner.
        this.spinner = new FLBusyView(this.getContext());
        this.spinner.setIndeterminate(true);
        // The color filter is built from -1, which is 0xFFFFFFFF as an ARGB int.
        this.spinner.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(-1));
        this.spinner.setVisibility(View.INVISIBLE);
        this.setNextTile();
        if (this.isDraggable()) {
            this.setOnLongClickListener(longClickListener);
            this.deleteImage = new ImageView(this.getContext());
            // Padding goes only on the right and bottom, so the image keeps its top-left place and
            // gains space toward the tile.
            int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_delete_button_padding);
            this.deleteImage.setPadding(this.deleteImage.getPaddingLeft(), this.deleteImage.getPaddingTop(), padding, padding);
            this.deleteImage.setImageResource(R.drawable.remove);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(this.deleteImage.getDrawable().getIntrinsicWidth(), this.deleteImage.getDrawable().getIntrinsicHeight());
            this.deleteImage.setLayoutParams(lp);
            this.deleteImage.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (!FlipboardManager.getInstance().isReportBugEnabled()) {
                        // In editing mode the button removes the section; outside editing it acts
                        // like a tap on the tile and opens the section.
                        if (TileContainer.this.getGrid().isEditing()) {
                            TileContainer.getUser().unfollowSection(TileContainer.this.section);
                            // After unfollowing, if the user has an account for the service
                            // identified by the section's remote id, a dialog offers to log that
                            // service out too; answering no keeps the account.
                            Account account = FlipboardManager.getInstance().getUser().getAccountForService(TileContainer.this.section.tocSection.getRemoteid());
                            if (account != null) {
                                AlertDialogs.AlertBuilder alert = (new AlertDialogs.AlertBuilder(TileContainer.this.getContext())).setTitle(TileContainer.this.getContext().getString(R.string.tile_removal_sign_out_title_format))
                                        .setMessage(StringFormatter.format(TileContainer.this.getContext().getString(R.string.tile_removal_sign_out_msg_format), new Object[]{FlipboardManager.getInstance().getConfigService(String.valueOf(account.getService())).getName()}));
                                alert.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        ((FlipboardActivity2) TileContainer.this.getContext()).dismissDialog(dialog);
                                    }
                                });
                                alert.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        FlipboardManager.getInstance().logoutService(TileContainer.this.section.tocSection.getRemoteid());
                                        ((FlipboardActivity2) TileContainer.this.getContext()).dismissDialog(dialog);
                                    }
                                });
                                ((FlipboardActivity2) TileContainer.this.getContext()).showAlertDialog(alert);
                            }
                        } else {
                            FlipboardIntents.openSection(TileContainer.this.getContext(), TileContainer.this.section, "toc");
                        }
                    }
                }
            });
            this.deleteImage.setVisibility(View.GONE);
            this.addView(this.deleteImage);
        }

        this.addView(this.spinner);
        this.setOnClickListener(this);
    }

    private void getCurrentTOCItem() {
        this.tocItem = this.section.tocItem;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The previous copy is recycled before a new one is obtained, so only one copy is held at
        // a time.
        if (this.lastTouchEvent != null) {
            this.lastTouchEvent.recycle();
        }
        this.lastTouchEvent = MotionEvent.obtain(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        TocGrid grid = this.getGrid();
        if (grid != null) {
            if (grid.isEditing()) {
                // Coordinates are relative to this container; with no recorded touch they default
                // to Integer.MAX_VALUE, which always falls outside the delete area and so stops
                // editing.
                int x = this.lastTouchEvent != null ? (int) this.lastTouchEvent.getX() : Integer.MAX_VALUE;
                int y = this.lastTouchEvent != null ? (int) this.lastTouchEvent.getY() : Integer.MAX_VALUE;
                // A tap inside the delete button's measured size from the top-left corner counts
                // as pressing the button; any other tap while editing leaves editing mode.
                if (this.deleteImage != null && x < this.deleteImage.getWidth() && y < this.deleteImage.getHeight()) {
                    this.deleteImage.performClick();
                } else {
                    grid.stopEditing();
                }
            } else if (!FlipboardManager.getInstance().isReportBugEnabled()) {
                FlipboardIntents.openSection(this.getContext(), this.section, "toc");
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.currentTile != null) {
            this.currentTile.measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (this.nextTile != null) {
            this.nextTile.measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (this.deleteImage != null) {
            Drawable d = this.deleteImage.getDrawable();
            // The button is measured as its drawable plus the same padding set in setup, as an
            // exact size.
            int padding = this.getContext().getResources().getDimensionPixelSize(R.dimen.toc_tile_delete_button_padding);
            int dw = d.getIntrinsicWidth() + padding;
            int dh = d.getIntrinsicHeight() + padding;
            this.deleteImage.measure(MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY));
        }

        if (this.spinner != null) {
            int spinnerSize = MeasureSpec.makeMeasureSpec(this.getResources().getDimensionPixelSize(R.dimen.toc_tile_spinner), MeasureSpec.EXACTLY);
            this.spinner.measure(spinnerSize, spinnerSize);
        }

        // The container always takes the sizes from the specs its parent gives, whatever their
        // mode.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.currentTile != null) {
            // Both tiles fill the whole container and are stacked, so a swap or flip only changes
            // which one is visible.
            this.currentTile.layout(0, 0, right - left, bottom - top);
        }

        if (this.nextTile != null) {
            this.nextTile.layout(0, 0, right - left, bottom - top);
        }

        int w;
        int h;
        if (this.deleteImage != null) {
            w = this.deleteImage.getMeasuredWidth();
            h = this.deleteImage.getMeasuredHeight();
            // 0.029999971F matches the float result of 1 - 0.97F, the editing scale, halved for
            // one side. The button is pulled up and left by that margin, to about where the shrunk
            // tile's corner lands; for a 300 px wide tile that is 4 px.
            int dLeft = (int) (0.029999971F * (float) this.getMeasuredWidth() / 2.0F);
            int dTop = (int) (0.029999971F * (float) this.getMeasuredHeight() / 2.0F);
            this.deleteImage.layout(-dLeft, -dTop, -dLeft + w, -dTop + h);
        }

        if (this.spinner != null) {
            w = this.spinner.getMeasuredWidth();
            h = this.spinner.getMeasuredHeight();
            // Places the spinner in the bottom-right corner with a 10 px inset from each edge.
            int spinnerLeft = right - left - 10 - w;
            int spinnerTop = bottom - top - 10 - h;
            this.spinner.layout(spinnerLeft, spinnerTop, spinnerLeft + w, spinnerTop + h);
        }

    }

    @Override
    public void onHoverChanged(boolean isHovered){
        hoverLogger.debug(" Tile Container send hover Changed event at Section - "+section.getDisplayTitle());
        // Hover events are only forwarded once a current tile exists and a listener has been set.
        if(getCurrentTile() != null ) {
            if(isHovered) {
                if(hoverListener != null) {
                    hoverLogger.debug(" Tile Container send hover ENTER event at Section - "+section.getDisplayTitle());
                    hoverListener.onHoverEnter(this);
                }
            } else {
                if(hoverListener != null) {
                    hoverLogger.debug(" Tile Container send hover exit event at Section "+section.getDisplayTitle());
                    hoverListener.onHoverExit(this);
                }
            }
        }
    }

    public void setSPenHoverListener(HoverListener listener){
        this.hoverListener = listener;
    }

    @Override
    public void onEvent(Section section, Section.SectionMessage message, Object
            argument) {
        // Section messages are handled on the UI thread because they touch views; any message
        // other than these three is ignored.
        switch (message) {
            case IN_PROGRESS:
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TileContainer.this.updateSpinner();
                        // Rebinding redraws the shown tile from its item while the section is
                        // still loading.
                        TileContainer.this.currentTile.bindItem();
                    }
                });
                break;

            case NEW_TOC_ITEM:
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TileContainer.this.refreshTocItem();
                    }
                });
                break;

            case END_UPDATE:
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TileContainer.this.updateSpinner();
                    }
                });
                break;

        }
    }

    final void refreshTocItem() {
        FeedItem f = this.tocItem;
        // Re-reads the section's cover item and compares it by reference with the one held before.
        this.getCurrentTOCItem();
        // With no item at all, the current tile is asked to load instead; an unchanged reference
        // does nothing, and a changed one builds a new next tile.
        if (this.tocItem == null) {
            this.currentTile.loadItem();
        } else if (f != this.tocItem) {
            this.setNextTile();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup result is stored so that onDetachedFromWindow removes the observer only when
        // this call added it.
        this.pageMissing = this.getTocPage() == null;
        if (!this.pageMissing) {
            this.section.addObserver(this);
            // Refreshing here picks up any item change that happened while the view was detached.
            this.refreshTocItem();
            this.updateSpinner();
        }

    }

    @Override
    public final boolean setActive(boolean visible) {
        this.visible = visible;
        this.updateSpinner();
        // Returns the requested visibility unchanged.
        return visible;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!this.pageMissing) {
            this.section.removeObserver(this);
        }

        this.visible = false;
    }

    public final void onTileReady(final TocTile tile) {
        // Readiness from any tile other than the current next tile is ignored, so tiles replaced
        // before finishing cannot be swapped in.
        if (tile == this.nextTile) {
            boolean hasPreview = this.getTocPage() != null && this.getTocPage().getLatestSectionPreview() != null;
            // An immediate, unanimated swap happens when nothing meaningful is shown yet (no tile,
            // or a tile without an item) or when the page has a latest section preview; otherwise
            // the change waits for an animated flip.
            if (this.currentTile == null || this.currentTile.feedItem == null || hasPreview) {
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Checked again on the UI thread, since setNextTile may have replaced the
                        // next tile after this runnable was posted.
                        if (TileContainer.this.nextTile == tile) {
                            TileContainer.this.nextTile.setVisibility(View.VISIBLE);
                            if (TileContainer.this.currentTile != null) {
                                TileContainer.this.removeView(TileContainer.this.currentTile);
                            }

                            TileContainer.this.currentTile = TileContainer.this.nextTile;
                            TileContainer.this.nextTile = null;
                            TileContainer.this.updateSpinner();
                        }
                    }
                });
            } else if (this.pendingFlip.compareAndSet(false, true)) {
                // compareAndSet lets only the first ready call queue a flip; later calls find the
                // flag already set.
                this.performTileFlip();
            }
        }
    }

    final void processPendingTileFlip() {
        // Pending flips are retried only outside editing mode, after a 350 ms delay.
        if (this.pendingFlip.get() && !this.getGrid().isEditing()) {
            if (flipLogger.enabled) {
                TOCPage page = this.getTocPage();
                flipLogger.info("Calling processPendingTileFlip, pendingFlip: %s, page %s, visible %s", true, page.pageNumber, FlipboardParentView.isViewVisible(page));
            }

            FlipboardManager.getInstance().postDelayed(350L, new Runnable() {
                @Override
                public void run() {
                    TileContainer.this.performTileFlip();
                }
            });
        }
    }

    final void performTileFlip() {
        TOCPage page = this.getTocPage();
        int cannotFlip = 0;
        // Nothing happens unless the page is on screen, the grid exists, the grid is not editing
        // and no other tile flips are running. In those cases pendingFlip stays set so a later
        // processPendingTileFlip can retry.
        if (page != null && FlipboardParentView.isViewVisible(page)) {
            TocGrid grid = this.getGrid();
            if (grid == null) {
                cannotFlip = 1;
            } else if (!grid.isEditing()) {
                if (grid.getRunningFlips() > 0) {
                    cannotFlip = 1;
                }

                // Clearing the flag here means only one caller performs the flip; the flag is
                // cleared even if no next tile is found.
                if (cannotFlip == 0 && this.pendingFlip.compareAndSet(true, false)) {
                    final TocTile oldTile = this.currentTile;
                    final TocTile newTile = this.nextTile;
                    if (newTile != null) {
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The fields switch before the animation starts, so a new
                                // setNextTile during the flip builds on the tile that is being
                                // revealed.
                                TileContainer.this.currentTile = newTile;
                                TileContainer.this.nextTile = null;
                                TileContainer.this.updateSpinner();
                                TocGrid grid = TileContainer.this.getGrid();
                                if (grid != null && TileContainer.this.getTocPage() != null) {
                                    FlipboardParentView flipper = (FlipboardParentView) TileContainer.this.getTocPage().getParent();
                                    // The grid animates from the old tile to the new one within
                                    // the page's parent flipper; when it finishes, the new tile is
                                    // shown and the old one is taken out of the container.
                                    grid.animateTileFlip(newTile, oldTile, flipper, new Runnable() {
                                        @Override
                                        public void run() {
                                            newTile.setVisibility(View.VISIBLE);
                                            if (oldTile != null) {
                                                TileContainer.this.removeView(oldTile);
                                            }
                                        }
                                    });
                                }

                            }
                        });
                    }

                }
            }
        }
    }

    protected TocTile createTile(boolean loadNextItem) {
        // Overridable so subclasses can supply other tile types; loadNextItem is false only for
        // the first tile.
        return new TocTile(this, this.column, this.row, loadNextItem);
    }

    private void setNextTile() {
        ShareUtil.assertOnUiThread("TileContainer:setNextTile");
        // A container with no shown tile treats this as its first tile.
        boolean firstTile = this.currentTile == null;
        TocTile tile = this.createTile(!firstTile);
        // Clears column after its one use, so later tiles are created with -1.
        this.column = -1;
        tile.setVisibility(View.INVISIBLE);
        // The new tile is added invisible and on top of the others, so the spinner and delete
        // button are raised again to stay above it.
        this.addView(tile);
        if (this.spinner != null) {
            this.spinner.bringToFront();
        }

        if (this.deleteImage != null) {
            this.deleteImage.bringToFront();
        }

        // Any unfinished next tile is dropped in favor of the newer one.
        if (this.nextTile != null) {
            this.removeView(this.nextTile);
        }

        this.nextTile = tile;
        this.updateSpinner();
        // When nothing with an item is shown yet, readiness is reported at once, which leads
        // onTileReady into its immediate swap path.
        if (firstTile || this.currentTile.feedItem == null) {
            this.onTileReady(tile);
        }

    }

    public View getDeleteImage() {
        return this.deleteImage;
    }

    public TocTile getCurrentTile() {
        return this.currentTile;
    }


    /**
     * A grid tile that is never dragged and has no badge; it shares the editing shrink of the
     * regular tiles but has no dragging look or delete button.
     */
    public static final class MoreTileFrame extends FrameLayout implements DynamicGridLayout.Tile, FlipAnimator.Scalable {
        private float scale;
        DynamicGridLayout.TileMode state;
        private MoreTileFrame.MoreTileContent label;

        public MoreTileFrame(Context context) {
            super(context);
            this.state = DynamicGridLayout.TileMode.normal;
            this.scale = 1.0f;
            this.label = new MoreTileFrame.MoreTileContent(context);
            this.addView(this.label);
            this.setWillNotDraw(false);
        }

        @Override
        public final boolean isDraggable() {
            return false;
        }

        @Override
        public final View getBadgeView(boolean dropTile) {
            return null;
        }

        @Override
        public final void setState(DynamicGridLayout.TileMode state, boolean animate) {
            if (this.state != state) {
                this.state = state;
                int duration = animate ? 350 : 0;
                // Only editing changes the size; every other mode, dragging included, returns to
                // normal scale.
                switch (state) {
                    case editing:
                        new FlipAnimator.ScaleAnimator(this, 0.97F, duration);
                        break;
                    default:
                        new FlipAnimator.ScaleAnimator(this, 1.0F, duration);
                }

            }
        }

        @Override
        public final float getScale() {
            return this.scale;
        }

        @Override
        public final void setScale(float scale) {
            // Unlike TileContainer, only this view is invalidated, because it draws nothing
            // outside its own bounds.
            this.scale = scale;
            this.invalidate();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            if (this.scale != 1.0f) {
                canvas.scale(this.scale, this.scale, this.getWidth() / 2, this.getHeight() / 2);
            }

            super.onDraw(canvas);
        }

        public final void setCount(int count) {
            this.label.setCount(count);
        }

        /**
         * Label and border content of the "more" tile; the shown text depends on the count given
         * through setCount.
         */
        public static final class MoreTileContent extends RelativeLayout implements View.OnClickListener {
            protected FLStaticTextView title;
            private int count;

            public MoreTileContent(Context context) {
                super(context);
                // -1 is MATCH_PARENT, and -2 below is WRAP_CONTENT.
                this.setLayoutParams(new LayoutParams(-1, -1));
                this.setBackgroundColor(ContextCompat.getColor(context, R.color.more_tile_background));
                this.title = new FLStaticTextView(context, null);
                LayoutParams params = new LayoutParams(-2, -2);
                // Rules 14 and 15 are RelativeLayout's CENTER_HORIZONTAL and CENTER_VERTICAL,
                // which center the title.
                params.addRule(14);
                params.addRule(15);
                this.title.setLayoutParams(params);
                // Unit 0 is pixels; the title uses the tile title size minus 2 dp.
                this.title.setTextSize(0, this.getResources().getDimensionPixelSize(R.dimen.toc_tile_title_size) - DisplayUtil.dpToPx(2.0F, context));
                this.title.setTextColor(ContextCompat.getColor(context, R.color.more_tile_text));
                this.title.setPadding(0, 0, 10, 0);
                this.addView(this.title);
                View border = new View(context);
                border.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                // The border is added after the title, so it is drawn over the content.
                border.setBackgroundResource(R.drawable.tile_border);
                this.addView(border);
                this.setOnClickListener(this);
            }

            final void setCount(int count) {
                this.count = count;
                // Requesting layout makes onMeasure run again, which is where the text is rebuilt
                // from the count.
                this.requestLayout();
            }

            @Override
            public final void onClick(View view) {
                if (!FlipboardManager.getInstance().isReportBugEnabled()) {
                    TocGrid grid = DisplayUtil.findAncestor(this, TocGrid.class);
                    // A tap while the grid is editing only leaves editing mode; otherwise it opens
                    // the favorites category.
                    if (grid != null && grid.isEditing()) {
                        grid.stopEditing();
                    } else {
                        ContentDrawerTabletActivity.openCategory((Activity) this.getContext(), "content_drawer_category_favorites", "toc");
                    }
                }

            }

            @Override
            protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A positive count shows the formatted "n more" text; zero or negative falls back
                // to the plain more-button label.
                if (this.count > 0) {
                    this.title.setText(StringFormatter.format(this.getResources().getString(R.string.toc_n_more_format), new Object[]{this.count}));
                } else {
                    this.title.setText(this.getResources().getString(R.string.more_button));
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
