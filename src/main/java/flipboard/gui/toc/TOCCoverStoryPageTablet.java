/*
 * Lays out a tablet table-of-contents page that shows the first (home) section as a cover story
 * two cells wide, next to a DynamicGridLayout of tiles for the other sections, plus a toolbar,
 * handle, search box, account view and flipboard view. onFinishInflate finds the children, sizes
 * the grid by orientation and marks it as a cover story page. setSections builds the cover story
 * view once, passes the remaining sections to the base class and then puts the cover section back
 * at index 0. onMeasure splits the space into a side area and the grid area, and onLayout places
 * each part, including section previews centred on their anchors.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import flipboard.gui.CoverStoryTextBuilder;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Table of contents page with a cover story, for tablets.
 */
public class TOCCoverStoryPageTablet extends TOCPage {

	private View handle2;

	private View toolbar;

	private boolean landscape;
	
	private RelativeLayout coverStoryContainer;

	private View accountView;

	private View flipboardView;

	/**
	 * Width of the side column in landscape mode.
	 */
	private int sideWidth;

	/**
	 * Height of the area above the grid in portrait mode.
	 */
	private int bottomHeight;
	
	private int bigDimension = 3;
	
	private int smallDimension = 3;
	
	/**
	 * Provenance text view
	 */
	FLStaticTextView provenanceView;
	
	/**
	 * Provenance string
	 */
	String provenanceText;
	
	private CoverStoryView coverStoryView;

	public TOCCoverStoryPageTablet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override 
	protected void onFinishInflate() {

		// Orientation is read once here, and the measure and layout branches use this field rather
		// than the current configuration.
		this.landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// set up cover story
		coverStoryContainer = (RelativeLayout) findViewById(R.id.coverStoryContainer);
		
		// set up the custom grid
		tileGrid = (DynamicGridLayout)findViewById(R.id.tilesContainer);
		
		// configurable dimensions
		bigDimension  = getResources().getInteger(R.integer.toc_cover_tablet_big_dimension);
		// For example, with big 4 and small 3, landscape gives 3 rows of 4 columns and portrait 4
		// rows of 3 columns; setGridSize takes rows first.
		smallDimension = getResources().getInteger(R.integer.toc_cover_tablet_small_dimension);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tileGrid.setGridSize(smallDimension, bigDimension);
		} else {
			tileGrid.setGridSize(bigDimension, smallDimension);
		}
		
		// On a tablet (isTablet2) the grid then starts its first row at column 2, leaving two
		// empty cells that coverStoryContainer fills, since it is measured two cells wide and laid
		// out at the grid's top-left.
		tileGrid.setIsCoverStoryPage(true);

		toolbar = findViewById(R.id.toolbar);
		handle2 = findViewById(R.id.handle);
		searchBox = (TOCSearchBoxContainer) findViewById(R.id.toc_search_box);

		// let the search box draw outside its bounds
		searchBox.setClipChildren(false);
		searchBox.setClipToPadding(false);
		setClipChildren(false);
		setClipToPadding(false);

		// search box.
		searchBox.setOnClickListener(new SearchBoxClickListener());

		accountView = findViewById(R.id.toc_page_account);
		flipboardView = findViewById(R.id.toc_page_flipboard);
		
		super.onFinishInflate();
	}

	// cover story specific
	@Override
	final void setSections(List<Section> coverStories, Map<Section, TileContainer> map) {
		// the first section is the cover story
		Section coverStorySection = coverStories.get(0);
		// Only a home section is accepted as the cover story; any other section throws, and an
		// empty list already fails at get(0).
		if (!coverStorySection.isHomeSection()) {
			throw new RuntimeException("Not cover stories: " + coverStorySection);
		}
		// The cover story view and its item subscription are created on the first call only; later
		// calls reuse it and only refresh the other sections.
		if (this.coverStoryView == null) {
			CoverStoryView containerView = new CoverStoryView(getContext(), coverStorySection);
			this.coverStoryView = containerView;
			containerView.setSPenHoverListener(this);
			coverStorySection.loadItems().subscribe(new rx.functions.Action1() {
				@Override
				public final void call(Object x) {									
					onProvenanceItems((List<FeedItem>) x);
				}				
			});
			this.coverStoryContainer.addView(containerView);
		}		

		// the base class handles the remaining sections
		super.setSections(coverStories.subList(1, coverStories.size()), map);
		
		// keep the first item in the list
		this.sections.add(0, coverStorySection);
	}			

	/**
	 * An empty item list is ignored, so the provenance text already shown stays.
	 */
	protected final void onProvenanceItems(List<FeedItem> obj) {
		List<FeedItem> items = (List<FeedItem>)obj;
		if (!items.isEmpty())
			setProvenance(items);
	}
		
	/**
	 * Display the provenance of the items
	 */
	private void setProvenance(List<FeedItem> items) {
		// get provenance
		CoverStoryTextBuilder builder = new CoverStoryTextBuilder(getContext());
		// The provenance view is taken from the cover story view on first use; if it is not there
		// yet, nothing is shown and the next item list tries again.
		if (this.provenanceView == null) {
			FLStaticTextView tv = this.coverStoryView.getCoverStoryProvenanceView();
			if (tv != null) {
				setCoverStoryProvenanceView(tv);
			}
		}
		if (this.provenanceView == null || items == null) {
			return;
		}
		int width = provenanceView.getMeasuredWidth() - provenanceView.getPaddingLeft() - provenanceView.getPaddingRight(); 
		int maxLines = provenanceView.getMaxLines();
		provenanceView.getPaint();
		List<String> provenance = new ArrayList<String>();
		// Each source is kept once, in order of first appearance, skipping null sources and items
		// the current user posted.
		for (FeedItem item : items) {
			String source = flipboard.gui.section.SectionCoverUtil.getSourceName(item);
			if (!FlipboardManager.getInstance().getUser().isFromUser(item)) {
				if (source != null && !provenance.contains(source)) {
					provenance.add(source);
				}
			}
		}
		List<String> items2 = new ArrayList<String>();
		// Sources are added one at a time, and the loop stops right after the first one whose text
		// passes 70 characters, with that source still in the list: if A and B format to 60
		// characters and A, B and C to 80, all three end up in the text.
		for (String text : provenance) {
			items2.add(text);
			String text2 = builder.formatFeaturingText(items2, provenance.size());
			if (text2.length() > 70) {
				break;
			}
		}
		this.provenanceText = builder.formatFeaturingText(items2, provenance.size());
		// The text is applied in a posted runnable, which reads it from the provenanceText field.
		FlipboardManager.getInstance().post(new Runnable() {
			@Override public final void run() {				
				 provenanceView.setText(provenanceText);
			}
		});
		
	}

	private void setCoverStoryProvenanceView(FLStaticTextView tv) {
		provenanceView = tv;		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This page always takes the full size given by both specs, whatever their mode.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);

		Resources res = getResources();
		int interPadding = res.getDimensionPixelSize(R.dimen.toc_inter_padding);
		int couldBePadding = res.getDimensionPixelSize(R.dimen.item_space_mini);

		// measure the search box; the side column must be wide enough for it and the handle.
		searchBox.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
						  MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));

		// put it in the corner
		handle2.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
						  MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
		
		// The side column must fit the handle and search box with 10% extra: widths 60 and 300
		// give (360 × 1.1) = 396.
		int searchBoxWidth = (int) ((handle2.getMeasuredWidth() + searchBox.getMeasuredWidth()) * 1.1);

		int gridWidth;
		int contentHeight;

		// In landscape the side column takes 25% of the width but at least searchBoxWidth, and the
		// grid gets the rest at full height; in portrait a band of 20% of the height sits above a
		// full-width grid, less the mini spacing.
		if (this.landscape) { // divide into columns
			this.sideWidth = (int) (widthSize * 0.25);
			if (this.sideWidth < searchBoxWidth) {
				this.sideWidth = searchBoxWidth;
			}
			this.bottomHeight = heightSize;
			gridWidth = widthSize - this.sideWidth;
			contentHeight = heightSize;
		} else {
			this.bottomHeight = (int) (heightSize * 0.20);
			this.sideWidth = widthSize;
			gridWidth = widthSize ;
			contentHeight = heightSize - this.bottomHeight - couldBePadding;
		}		

		toolbar.measure(MeasureSpec.makeMeasureSpec(gridWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));

		// The toolbar runs along the bottom, so its height comes off the grid's height.
		contentHeight -= toolbar.getMeasuredHeight();

		int cellHeight, cellWidth;
		if (this.landscape) {
			// Cells divide the space minus the gaps between them: a content height of 700 with 3
			// rows and a padding of 10 gives (700 − 20) / 3 = 226.
			cellHeight = ((contentHeight - (smallDimension - 1) * interPadding) / smallDimension);
			cellWidth = ((gridWidth - (bigDimension - 1) * interPadding) / bigDimension);
		} else {
			cellHeight = ((contentHeight - (bigDimension - 1) * interPadding) / bigDimension);
			cellWidth = ((gridWidth - (smallDimension - 1) * interPadding) / smallDimension);
		}
		// the cover story container spans two cells
		
		int coverWidth = cellWidth * 2 + interPadding;
		// Two cells plus the gap between them, one cell high, so the cover story covers the two
		// cells the grid leaves empty.
		coverStoryContainer.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(cellHeight,MeasureSpec.EXACTLY));
		
		tileGrid.measure(MeasureSpec.makeMeasureSpec(gridWidth, MeasureSpec.EXACTLY),
						 MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

		// Both views are capped at the side column's width: the right-hand column in landscape,
		// the full width in portrait.
		accountView.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.AT_MOST),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));
		flipboardView.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));

		// Each preview is 1.5 times its anchor's last laid-out size plus its own padding.
		for (TOCSectionPreview itemView : sectionPreviews) {
			itemView.measure(
				MeasureSpec.makeMeasureSpec(itemView.getAnchor().getWidth() * 3 / 2 + itemView.getPaddingLeft() + itemView.getPaddingRight(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(itemView.getAnchor().getHeight() * 3 / 2 + itemView.getPaddingTop() + itemView.getPaddingBottom() , MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Resources res = getResources();
		int couldBePadding = res.getDimensionPixelSize(R.dimen.item_space_mini);
		int couldBePadding2 = res.getDimensionPixelSize(R.dimen.item_space);
		int gridTop;
		if (this.landscape) {
			// In landscape the flipboard view is centred in the right-hand side column just above
			// the toolbar, shifted left by the item spacing, and the account view sits above it,
			// reaching the right edge.
			int l2 = r - (this.sideWidth - this.flipboardView.getMeasuredWidth())/ 2 - this.flipboardView.getMeasuredWidth();
			int t2 = b - toolbar.getMeasuredHeight() - this.flipboardView.getMeasuredHeight();
			this.flipboardView.layout(l2 - couldBePadding2, t2, l2 + this.flipboardView.getMeasuredWidth(), t2 + this.flipboardView.getMeasuredHeight());
						
			this.accountView.layout(l2 - couldBePadding2, t2 - this.accountView.getMeasuredHeight() - couldBePadding, r, t2);
			gridTop = 0;

		} else {
			// In portrait the flipboard view sits at the top-left, inset by the mini spacing, and
			// the account view's bottom meets the end of the top band.
			this.flipboardView.layout(couldBePadding, 
					couldBePadding, 
					this.flipboardView.getMeasuredWidth() +couldBePadding, 
					this.flipboardView.getMeasuredHeight() + couldBePadding);
			
			int t2 = this.bottomHeight;
			this.accountView.layout(couldBePadding, t2 - this.accountView.getMeasuredHeight(), this.accountView.getMeasuredWidth() + couldBePadding, t2);
			// The grid starts below the top band and the mini spacing.
			gridTop = couldBePadding + this.bottomHeight;
		}

		// top left
		tileGrid.layout(0, gridTop,
						tileGrid.getMeasuredWidth(), gridTop + tileGrid.getMeasuredHeight());
		
		// The cover story container shares the grid's top-left corner.
		coverStoryContainer.layout(0, gridTop,
				coverStoryContainer.getMeasuredWidth(), gridTop + coverStoryContainer.getMeasuredHeight());		

		// bottom spanning
		toolbar.layout(0, b - toolbar.getMeasuredHeight(),
					   toolbar.getMeasuredWidth(), b);

		// top right
		handle2.layout(r - handle2.getMeasuredWidth(), t, r, t +
				handle2.getMeasuredHeight());		

		// search box left of the handle
		searchBox.layout(r - handle2.getMeasuredWidth() - searchBox.getMeasuredWidth(), t + searchBox.getPaddingTop(),
						 r - handle2.getMeasuredWidth() - searchBox.getPaddingRight(), t + searchBox.getPaddingTop() + searchBox.getMeasuredHeight());

		for (TOCSectionPreview itemView : sectionPreviews) {
			// Center the preview on its anchor, kept within the grid.
			int[] anchorPosition = DisplayUtil.getViewLocation(itemView.getAnchor());
			// Vertically, the preview's content is centred on the anchor; if its top would be
			// above the grid it aligns with the anchor's top, and if its bottom would be below the
			// grid it aligns with the anchor's bottom. The padding terms make the content edges
			// line up, not the padded bounds.
			int itemTop = anchorPosition[1] + itemView.getAnchor().getHeight() / 2 + itemView.getMeasuredHeight() / 2 - itemView.getPaddingBottom();
			if (anchorPosition[1] + itemView.getAnchor().getHeight() / 2 - itemView.getMeasuredHeight() / 2 + itemView.getPaddingTop() < tileGrid.getTop() + t) {
				itemTop = anchorPosition[1] - itemView.getPaddingTop();
			} else if (itemTop > tileGrid.getBottom() + t) {
				itemTop = anchorPosition[1] + itemView.getAnchor().getHeight() - itemView.getMeasuredHeight() + itemView.getPaddingBottom();
			} else {
				itemTop = anchorPosition[1] + itemView.getAnchor().getHeight() / 2 - (itemView.getMeasuredHeight() - itemView.getPaddingTop() -  itemView.getPaddingBottom()) / 2 - itemView.getPaddingTop();				
			}
			// Horizontally, the same rule applies: centred on the anchor, or aligned with the
			// anchor's left or right edge when it would pass the grid's left or right side.
			int itemLeft = anchorPosition[0] + itemView.getAnchor().getWidth() / 2 - itemView.getMeasuredWidth() / 2 + itemView.getPaddingLeft();
			int itemRight = anchorPosition[0] + itemView.getAnchor().getWidth() / 2 + itemView.getMeasuredWidth() / 2 - itemView.getPaddingRight();
			if (itemLeft < tileGrid.getLeft()) {
				itemLeft = anchorPosition[0] - itemView.getPaddingLeft();
			} else if (itemRight > tileGrid.getRight()) {
				itemLeft = anchorPosition[0] + itemView.getAnchor().getWidth() - itemView.getMeasuredWidth() + itemView.getPaddingRight();
			} else {
				itemLeft = anchorPosition[0] + itemView.getAnchor().getWidth() / 2 - (itemView.getMeasuredWidth() - itemView.getPaddingLeft() -  itemView.getPaddingRight()) / 2 - itemView.getPaddingLeft();
			}
			itemView.layout(itemLeft, itemTop, itemLeft + itemView.getMeasuredWidth(), itemTop + itemView.getMeasuredHeight());
		}
	}
}
