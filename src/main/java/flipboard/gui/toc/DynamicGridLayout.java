package flipboard.gui.toc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.app.flipping.FlipboardParentView;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.util.Logger2;
import flipboard.util.ShareUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A customizable grid of tiles.
 */
public class DynamicGridLayout extends FrameLayout {
	public static final Logger2 log = Logger2.getLogger("test");
	
	/**
	 * Grid dimensions.
	 */
	private int rows = 3;
	private int columns = 2;

	/**
	 * Separation between items.
	 */
	int horizontalGap = 5;
	int verticalGap = 5;

	/**
	 * Number of completed layout passes. Lets a drag detect that the grid was laid out again.
	 */
	int generation = 0;

	private int cellWidth;

	private int cellHeight;

	/**
	 * The children placed in the last layout pass.
	 */
	private final Set<View> placedTiles = new HashSet<>();
	
	/**
	 * Whether the first two cells are reserved for the cover story.
	 */
	private boolean coverStoryPage;
	
	/**
	 * Extra space around a tile that animations and dirty rectangles include.
	 */
	Rect itemOverhang;

	/**
	 * A grid child that supports editing behaviors.
	 */
	public interface Tile {
		void setState(final TileMode mode, final boolean animated);
		boolean isDraggable();
		/* return badge view */
		View getBadgeView(boolean force); 
	}

	/**
	 * Overhang used when none is set.
	 */
	private static final Rect EMPTY_OVERHANG = new Rect();
	
	/**
	 * Notified when a drag has changed the order of the tiles.
	 */
	public interface OrderListener {
		/** Called when a drag ends. */
		void onOrderChanged();
	}

	public DynamicGridLayout(Context context) {
		super(context);
		setClipChildren(false);
		setItemOverhang(null);
	}

	public DynamicGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);

		Resources r = getResources();

		Drawable removeDrawable = ResourcesCompat.getDrawable(r, R.drawable.remove, null);
		int itemWidth = removeDrawable.getIntrinsicWidth();
		int itemHeight = removeDrawable.getIntrinsicHeight();

		final int inset = 30;
		setItemOverhang(new Rect(itemWidth / 2 + inset, itemHeight / 2 + inset, inset, inset));
	}

	/**
	 * Grids can have multiple sizes. 
	 * */
	public final void setGridSize(int x, int y) {
		this.rows = x;
		this.columns = y;
	}
	
	/**
	 * Cover story page is slightly different than other layout
	 */
	public void setIsCoverStoryPage(boolean value){
		this.coverStoryPage = value;
	}

	private void setItemOverhang(Rect rect) {
		if (rect == null) {
			this.itemOverhang = EMPTY_OVERHANG;
		} else {
			this.itemOverhang = rect;
		}
	}

	/**
	 * Duration of tile animations, in milliseconds.
	 */
	protected static int getAnimationDuration() {
		return 350;
	}	

	public void setGridOrder(List<View> views) {
		for (View view : views) {
			view.bringToFront();
		}
	}

	//
	// layout logic
	//

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int right = MeasureSpec.getSize(widthMeasureSpec);
		int bottom = MeasureSpec.getSize(heightMeasureSpec);

		// adjust margins to make sure we can fill the space
		int width = right - getPaddingLeft() - getPaddingRight();
		int height = bottom - getPaddingTop() - getPaddingBottom();

		// The width is reduced by the (columns - 1) gaps between columns before dividing by the
		// column count.
		width -= (columns - 1) * horizontalGap;
		width /= columns;
		height -= verticalGap * (rows - 1);
		height /= rows;
		cellWidth = width;
		cellHeight = height;

		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = getChildCount(); --i >= 0;) {
			getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}

		setMeasuredDimension(right, bottom);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getChildCount() <= 0) {
			return;
		}

		int width = cellWidth;
		int height = cellHeight;

		// trickier to lay out a dynamic grid!
		int index = 0;
		int y = getPaddingTop();
		// The loop has no exit condition; it leaves only through the return once every child has
		// been placed, so the code after it never runs.
		for (int row = 0; /**/; y += height + verticalGap, ++row) {
			int x = getPaddingLeft();
			int startIndex = 0;
			// On a tablet cover story page, the first row starts two cells in and holds two fewer
			// tiles, so the cover story container can sit in that space.
			if (this.coverStoryPage && row == 0 && FlipboardManager.getInstance().isTablet2()) { // Reserve 2 space for the cover story
				startIndex = 2;
				x = x + (width + horizontalGap) *2;
			}
			for (int cells = startIndex; cells < columns; cells++, x += width + horizontalGap) {
				if (index >= getChildCount()) {
					// The generation advances only when the pass places every child, which is what
					// a drag compares against to notice a re-layout.
					++generation;
					placedTiles.clear();
					for (int i = getChildCount(); --i >= 0;) {
						placedTiles.add(getChildAt(i));
					}
					return;
				}
				View child = getChildAt(index++);
				// Tiles that were placed in the previous pass animate to their new cell, while new
				// tiles are laid out directly.
				if (placedTiles.contains(child) && FlipboardParentView.isViewVisible(this)) {
					// Tiles placed in an earlier pass animate to their new cell.
					Rect rect = new Rect(x, y, x + width, y + height);
					ShareUtil.animateViewToRect(child, rect, getAnimationDuration(), itemOverhang);
				} else {
					child.layout(x, y, x + width, y + height);
				}
			}

		}

		// not reached
	}

	final Rect getCellBounds(int i, Rect recycler) {
		// The cover story offset is applied only on a tablet cover story page, matching onLayout.
		if (this.coverStoryPage && FlipboardManager.getInstance().isTablet2()) {
			i += 2; // Reserve 2 space for the cover story
		}
		// Cell indices are row-major. With 3 columns, index 4 maps to column 1, row 1.
		int x = i % columns;
		int y = i / columns;

		if (recycler == null) recycler = new Rect();
		recycler.left = x * (cellWidth + horizontalGap) + getPaddingLeft();
		recycler.top = y * (cellHeight + verticalGap) + getPaddingTop();
		recycler.right = recycler.left + cellWidth;
		recycler.bottom = recycler.top + cellHeight;
		return recycler;
	}

	// Keeps a trailing MoreTileFrame at the end.
	@Override
	public void addView(View view, int index) {
		int numItems = getChildCount();
		// A negative index means append, matching the ViewGroup convention.
		if (index < 0) {
			index = numItems;
		}
		// An append lands before a trailing MoreTileFrame so that frame stays the last child.
		if (index == numItems && numItems > 0
				&& getChildAt(numItems - 1) instanceof TileContainer.MoreTileFrame) {
			--index;
		}
		super.addView(view, index);
	}

	public static final class DragHandler {
		TileMode mode;
		ViewGroup container;
		List<DynamicGridLayout> layouts;
		int pageIndex;
		
		// state valid only during a drag
		int startGeneration;
		View tile;
		int tileIndex;
		List<View> tileList;
		
		View companion;
		int touchX;
		int touchY;
		int offsetX;
		int offsetY;
		int grabOffsetX;
		int grabOffsetY;
		
		int tileWidth;
		int tileHeight;

		DragHandler(ViewGroup container, List<DynamicGridLayout> layouts, int pageIndex,  TileMode initialMode) {
			this.container = container;
			this.layouts = layouts;
			this.pageIndex = pageIndex;
			this.mode = initialMode == null ? TileMode.normal : initialMode;
		}
		
		public final boolean isDragging() { 
			return tile != null;
		}
		
		public final boolean onTouchEvent(MotionEvent event) {

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				touchX = (int)event.getRawX();
				touchY = (int)event.getRawY();
				// Raw screen coordinates are made relative to the current page by subtracting the
				// page offset that beginDrag computed.
				touchX = touchX - offsetX;
				touchY = touchY - offsetY;
				if (this.tile != null) {
					// re-sync if the grid was laid out again
					if (this.startGeneration != layouts.get(pageIndex).generation) {
						beginDrag(false);
					}
					moveTo(touchX - grabOffsetX, touchY - grabOffsetY);
				}
				break;
			case MotionEvent.ACTION_UP:
				// end of move detection
				if (this.tile != null) {
					DynamicGridLayout layout = layouts.get(pageIndex);
					if (this.startGeneration != layout.generation) {
						beginDrag(false);
					}
					
					// The dragged tile snaps to the cell of its current index, and the companion
					// animates from the same cell shifted into container coordinates.
					Rect toBounds = layout.getCellBounds(this.tileIndex, null);
					Rect fromBounds = new Rect(toBounds);
					fromBounds.offset(offsetX, offsetY);

					if (this.companion instanceof Tile) {					
						((Tile)this.companion).setState(TileMode.editing, true);				
					}
					
					this.tile.layout(toBounds.left, toBounds.top, toBounds.right, toBounds.bottom);

					((Tile)this.tile).setState(TileMode.editing, false);
					// when un-dragging, always switch into edit state
					mode = TileMode.editing;
					ShareUtil.animateViewToRectWithCallback(this.companion, fromBounds, DynamicGridLayout.getAnimationDuration(), layout.itemOverhang, new Runnable () {
						@Override 
						public final void run() {
							tile.setVisibility(View.VISIBLE);
							FlipboardManager.getInstance().postDelayed(30L, new Runnable() {
								@Override public void run() {
									container.invalidate();
								}							
							});
						}
					});
					// Bringing each view to the front in list order makes the child order match
					// the order left by the drag.
					layout.setGridOrder(tileList);
					if (this.container instanceof OrderListener) {
						((OrderListener) this.container).onOrderChanged();
					}
				}
				break;
			}
			return false;
		}
		
		/**
		 * The rect grows by the overhang on every side; the right edge uses the top overhang.
		 */
		private final void unionDirtyRect(Rect rect) {
			View view = this.companion;
			Rect m = layouts.get(pageIndex).itemOverhang;
			rect.union(view.getLeft() - m.left,
					view.getTop() - m.top,
					view.getRight() + m.top,
					view.getBottom() + m.bottom);
		}

		final void moveTo(int left, int top) {
			DynamicGridLayout page = layouts.get(pageIndex);
			Rect rect = new Rect();
			// The companion's old and new bounds are both added to the rect, so one invalidate
			// repaints where it was and where it now is.
			unionDirtyRect(rect);
			// move this tile
			tile.layout(left, top, left + tileWidth, top + tileHeight);
			companion.layout(left + offsetX, top + offsetY, left + offsetX + tileWidth, top + offsetY + tileHeight);

			unionDirtyRect(rect);
			container.invalidate(rect);
			// rearrange tiles
			int centerX = left + (tileWidth / 2);
			int centerY = top + (tileHeight / 2);
			Rect cellRect = new Rect();
			// find the cell under the tile's center
			for (int index = tileList.size(); --index >= 0;) {
				View theTile = tileList.get(index);
				if (theTile instanceof Tile) {
					page.getCellBounds(index, cellRect);;
					if (cellRect.contains(centerX, centerY)) {
						if (index != this.tileIndex && ((Tile)theTile).isDraggable()) {
							// push
							int last = Math.min(index, this.tileIndex);
							log.info("move tile from %d to %d", this.tileIndex, index);
							View newTile = tileList.remove(this.tileIndex);
							if (newTile != tile) {
								log.info("target mismatch: index = %d", this.tileIndex);
							}
							this.tileIndex = index;
							tileList.add(this.tileIndex, tile);

							for (int changed = tileList.size() - 1; changed >= last; --changed) {
								View another = tileList.get(changed);
								// push forward everyone in between. 
								if (another != tile) {
									final Rect destFrame = page.getCellBounds(changed, null);
									ShareUtil.animateViewToRect(another, destFrame, DynamicGridLayout.getAnimationDuration(), page.itemOverhang);
								}
							}
						}
						break;
					}
				}
			}
		}
		
		final void beginDrag(boolean initializing) {
			// A negative page index would throw in List.get, so the drag setup is skipped.
			if (pageIndex < 0) {
				Logger2.main.warn("Trying to access page -1, skipping");
				return;
			}
			DynamicGridLayout layout = layouts.get(pageIndex);
			int N = layout.getChildCount();

			// make the touch position relative to the container again
			this.touchX += offsetX;
			this.touchY += offsetY;

			offsetX = offsetY = 0;			
			View root = layout;

			// compute the offset of the page within the container
			while (root != this.container) {
				this.offsetX += root.getLeft();
				this.offsetY += root.getTop();
				root = (View) root.getParent(); 
			}
			
			// now set the touch position
			this.touchX -= offsetX;
			this.touchY -= offsetY;

			this.startGeneration = layout.generation;
			this.tileList = new ArrayList<View>(N);
			for (int i = 0; i < N; i++) {
				View theTile = layout.getChildAt(i);
				this.tileList.add(theTile);
				if (theTile == this.tile) {										
					this.tileIndex = i;
					// The grab offset is set only when the drag starts, so a re-sync keeps the
					// finger at the same point on the tile.
					if (initializing) {
						this.grabOffsetX = this.touchX - theTile.getLeft();
						this.grabOffsetY = this.touchY - theTile.getTop();
					}
				}
			}
			// Children are sorted by their on-screen position, so list indices follow cell order
			// even if child order differs.
			sortByPosition(this.tileList);
			this.tileIndex = this.tileList.indexOf(this.tile);
		}

		final void setTileModes(final TileMode dragging, final TileMode editing) {
			for (DynamicGridLayout page : layouts) {
				for (int j = page.getChildCount(); --j >= 0;) {
					View v = page.getChildAt(j);
					if (v instanceof Tile) {
						Tile tile = (Tile)v;
						if (v == this.tile) {
							tile.setState(dragging, true);
						}
						else {
							tile.setState(editing, true);
						}
					}
				}
			}
		}

		// Sort the order of the views contained in an arbitrary collection by their spatial
		// position. Use for edit mode to keep the ordering visually consistent.
		final void sortByPosition(List<View> views) {
			Collections.sort(views, new Comparator() {
				@Override public final int compare(Object a, Object b) {
					// Views are ordered top to bottom, then left to right within a row.
					int topOffset = ((View)a).getTop() - ((View)b).getTop();
					if (topOffset == 0) {
						return ((View)a).getLeft() - ((View)b).getLeft();
					} else {
						return topOffset;
					}
				}
			});
		}
	}	

	public enum TileMode {
		normal, editing, dragging
	}

}
