/*
 * Builds the pages from the user's sections once, at construction, and keeps them in tocPages so
 * editing, connection and preview calls reach every page. Dragging runs through
 * dispatchTouchEvent: it records the last raw touch point for every event and, while a drag is on,
 * hands the whole gesture to DragState, which moves the tile through a
 * DynamicGridLayout.DragHandler across all page grids. Tile flips are counted in runningTileFlips,
 * and getRunningFlips adds one for a page flip under way, so callers can tell when all motion has
 * stopped.
 */
package flipboard.gui.toc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.app.R;
import flipboard.app.flipping.FlipboardParentView;
import flipboard.gui.PullRefreshConfigFactory;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.Logger2;

/**
 * The contents screen: the user's sections as tiles on pages (layout toc_page) that flip like
 * the rest of the app. A long press on a tile starts editing and drags the tile to a new cell;
 * tiles also turn over to show new content ({@link #animateTileFlip}).
 */
public class TocGrid extends FlipboardParentView implements DynamicGridLayout.OrderListener {

    public static final Logger2 log = Logger2.getLogger("toc");

    /** Dragging a tile to another cell. */
    public final class DragState {
        /**
         * Non-null only from startDrag until the gesture ends.
         */
        DynamicGridLayout.DragHandler handler;
        /**
         * The tile's badge view, added to this view and handed to the handler as the tile's
         * companion while the drag lasts.
         */
        View badge;

        /** Starts editing and picks the tile up under the last touch. */
        public void startDrag(View tile) {
            // Non-tiles and tiles that refuse dragging leave everything as it was, editing
            // included.
            if (!(tile instanceof DynamicGridLayout.Tile) || !((DynamicGridLayout.Tile) tile).isDraggable()) {
                return;
            }
            startEditing();
            // Every page's grid goes to the handler, along with the current page index.
            List<DynamicGridLayout> layouts = new ArrayList<>();
            for (TOCPage page : tocPages) {
                layouts.add(page.tileGrid);
            }
            handler = new DynamicGridLayout.DragHandler(TocGrid.this, layouts, getCurrentViewIndex(), DynamicGridLayout.TileMode.editing);
            badge = ((DynamicGridLayout.Tile) tile).getBadgeView(true);
            addView(badge);
            handler.tile = tile;
            handler.companion = badge;
            handler.tileWidth = tile.getWidth();
            handler.tileHeight = tile.getHeight();
            // lastRawX and lastRawY come from dispatchTouchEvent, so the drag starts from the last
            // point this view saw.
            handler.touchX = (int) lastRawX;
            handler.touchY = (int) lastRawY;
            handler.beginDrag(true);
            handler.setTileModes(DynamicGridLayout.TileMode.dragging, DynamicGridLayout.TileMode.editing);
            handler.moveTo(handler.touchX - handler.grabOffsetX, handler.touchY - handler.grabOffsetY);
            // The real tile hides while its badge is dragged; onTouch shows it again when the
            // gesture ends.
            tile.setVisibility(INVISIBLE);
        }

        boolean isDragging() {
            return handler != null && handler.isDragging();
        }

        void onTouch(MotionEvent event) {
            // The handler sees every event, including the last one, before the drag state is
            // cleared.
            handler.onTouchEvent(event);
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                final View dropped = badge;
                handler.tile.setVisibility(VISIBLE);
                handler = null;
                badge = null;
                // The badge stays until the drop animation has had time to finish, with 50 ms to
                // spare.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeView(dropped);
                    }
                }, DynamicGridLayout.getAnimationDuration() + 50);
            }
        }
    }

    public final DragState dragState = new DragState();
    final List<TOCPage> tocPages = new ArrayList<>();
    boolean editing;
    int runningTileFlips;
    float lastRawX;
    float lastRawY;

    public TocGrid(Context context) {
        super(context, PullRefreshConfigFactory.createConfig());
        canPullLeft = false;
        // Tablets turn pages sideways, phones up and down.
        setOrientation(FlipboardManager.getInstance().isTablet2() ? Orientation.HORIZONTAL : Orientation.VERTICAL);
        setPages(FlipboardManager.getInstance().getUser().sections);
    }

    /** Lays the sections out on pages of as many tiles as the grid holds; the last page ends with the "more" tile. */
    void setPages(List<Section> sections) {
        int perPage = tilesPerPage();
        Map<Section, TileContainer> tiles = new HashMap<>();
        // Always at least one page, and integer division of size plus perPage adds a page when the
        // sections exactly fill the last one. Example: 6 per page and 6 sections give (6 + 6) / 6
        // = 2 pages, the second with no sections; 5 sections give 11 / 6 = 1.
        int pageCount = Math.max(1, (sections.size() + perPage) / perPage);
        for (int i = 0; i < pageCount; i++) {
            TOCPage page = (TOCPage) View.inflate(getContext(), R.layout.toc_page, null);
            page.setTocView(this);
            page.setMaxTiles(perPage);
            int from = i * perPage;
            int to = Math.min(sections.size(), from + perPage);
            // min(from, to) keeps the start valid on a page past the last section, giving an empty
            // list; the copy gives the page its own list rather than a view of the user's, while
            // the tiles map is shared by every page.
            page.setSections(new ArrayList<>(sections.subList(Math.min(from, to), to)), tiles);
            page.setPageNumbers(i + 1, pageCount);
            page.setLast(i == pageCount - 1);
            tocPages.add(page);
            addPage(page);
        }
    }

    int tilesPerPage() {
        if (FlipboardManager.getInstance().isTablet2()) {
            // A tablet holds the product of the two dimension resources; a phone always holds 6.
            return getResources().getInteger(R.integer.toc_tablet_big_dimension) * getResources().getInteger(R.integer.toc_tablet_small_dimension);
        }
        return 6;
    }

    public List<TOCPage> getPages() {
        return tocPages;
    }

    public void setConnected(boolean connected) {
        for (TOCPage page : tocPages) {
            page.setConnected(connected);
        }
    }

    public boolean isSectionPreviewVisible() {
        for (TOCPage page : tocPages) {
            View preview = page.getLatestSectionPreview();
            // Any page whose latest preview is on screen counts.
            if (preview != null && preview.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public void hideSectionPreview() {
        for (TOCPage page : tocPages) {
            page.hideSectionPreview();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    void startEditing() {
        editing = true;
        setTileModes(DynamicGridLayout.TileMode.editing);
    }

    public void stopEditing() {
        editing = false;
        setTileModes(DynamicGridLayout.TileMode.normal);
    }

    void setTileModes(DynamicGridLayout.TileMode mode) {
        for (TOCPage page : tocPages) {
            // Only children that are tiles change mode; other children of the grid are skipped.
            for (int i = 0; i < page.tileGrid.getChildCount(); i++) {
                View tile = page.tileGrid.getChildAt(i);
                if (tile instanceof DynamicGridLayout.Tile) {
                    ((DynamicGridLayout.Tile) tile).setState(mode, true);
                }
            }
        }
    }

    /** Page flips under way plus tile flips running. */
    public int getRunningFlips() {
        // At most one page flip is counted, e.g. 2 tile flips during a page flip give 3.
        return runningTileFlips + (getFlipState() == FlipState.IDLE ? 0 : 1);
    }

    /**
     * Turns a tile over from the old tile to the new one: the old turns away, the new turns in,
     * then onDone runs. Without anything to see (flipper off screen) it is done at once.
     */
    public void animateTileFlip(final View newTile, final View oldTile, FlipboardParentView flipper, final Runnable onDone) {
        // No old tile, no flipper or a flipper off screen: onDone runs at once and the counter is
        // untouched.
        if (oldTile == null || flipper == null || !isViewVisible(flipper)) {
            onDone.run();
            return;
        }
        // Paired with the decrement at the end of the second half; onDone runs only after it.
        runningTileFlips++;
        newTile.setVisibility(INVISIBLE);
        // The first half turns the old tile edge on, to 90 degrees, in TILE_FLIP_HALF.
        oldTile.animate().rotationX(90f).setDuration(TILE_FLIP_HALF).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The old tile goes back to flat, and the new one starts edge on at -90 degrees so
                // it turns in from the opposite side.
                oldTile.setRotationX(0f);
                newTile.setRotationX(-90f);
                newTile.setVisibility(VISIBLE);
                newTile.animate().rotationX(0f).setDuration(TILE_FLIP_HALF).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        runningTileFlips--;
                        onDone.run();
                    }
                });
            }
        });
    }

    /**
     * Milliseconds per half, so a whole tile flip takes 400.
     */
    static final long TILE_FLIP_HALF = 200;

    /** After a drag the pages keep the tiles in their new order. */
    @Override
    public void onOrderChanged() {
        log.debug("Tiles reordered on page %d", getCurrentViewIndex());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded for every event before anything else, so startDrag always sees the latest
        // point.
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        if (dragState.isDragging()) {
            // While dragging, the children get no events; the whole gesture is consumed here.
            dragState.onTouch(event);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
