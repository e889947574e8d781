/*
 * Shows a preview of a section's items in the table of contents and turns taps and hover events
 * into navigation and hover-exit callbacks. onTouchEvent stores each touch's screen position.
 * onClick tests that stored point against the preview, the item list and each row, then opens one
 * item or the whole section. A single item opens in a detail screen on tablet2 devices and inside
 * its section otherwise. Hover moves are checked against the view's screen bounds to report exits
 * to the HoverListener. setAnchor must run before setIsCoverStories for the provenance line to be
 * copied.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.HoverListener;
import flipboard.gui.section.SectionCoverUtil;
import flipboard.model.FeedItem;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipboardIntents;
import flipboard.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class TOCSectionPreview extends RelativeLayout implements View.OnClickListener{
	boolean isCoverStories;
	private static Logger2 log = Logger2.getLogger("sectionpreview");
	FLStaticTextView sectionTitle;
	LinearLayout itemListLayout;
	Section section;
	FLMediaView bkgdImage;
	View gradientTop;
	View gradientBottom;
	FLStaticTextView coverStoryProvenance;
	View gradientBottomProvenance;
	/**
	 * The view this preview belongs to; setIsCoverStories reads provenance from it only when it is
	 * a CoverStoryTileContainer.
	 */
	View anchor;
	HoverListener hoverListener;
	/**
	 * Set true on hover moves inside the bounds and false whenever an exit is reported to the
	 * listener.
	 */
	boolean hovering = false;

	public View getAnchor() {
		return anchor;
	}

	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}

	public TOCSectionPreview(Context context) {
		super(context);
	}
	
	public TOCSectionPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		// These lookups run again in onFinishInflate, which also sets every other view field used
		// elsewhere.
		bkgdImage = (FLMediaView) findViewById(R.id.bkgd_image);
		itemListLayout = (LinearLayout) findViewById(R.id.item_list_layout);
	}
	
	public TOCSectionPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSection(Section section) {
		this.section = section;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bkgdImage = (FLMediaView) findViewById(R.id.bkgd_image);
		itemListLayout = (LinearLayout) findViewById(R.id.item_list_layout);
		sectionTitle = (FLStaticTextView) findViewById(R.id.section_title);
		int fontSizePx = getResources().getDimensionPixelSize(R.dimen.toc_tile_title_size);
		// The title uses 1.5 times the tile title size, truncated to whole pixels; for example,
		// 21px gives 31px.
		sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSizePx * 1.5f));
		gradientBottom = findViewById(R.id.gradient_bottom);
		gradientTop = findViewById(R.id.gradient_top);
		coverStoryProvenance = (FLStaticTextView) findViewById(R.id.coverStoryProvenance);
		gradientBottomProvenance = findViewById(R.id.gradient_bottom_provenance);
		setOnClickListener(this);
	}

	/**
	 * Last touch position in screen coordinates, written by onTouchEvent and read by
	 * isPointInside; onClick depends on it because the click callback carries no position.
	 */
	private float rawX, rawY;
	
	public void setHoverListener(HoverListener hoverListener) {
		this.hoverListener = hoverListener;
	}

	@Override
	public void onClick(View v) {
		// A click whose stored point lies outside the preview does nothing.
		if (isPointInside(this)) {
			if (isPointInside(itemListLayout)) {
				List<FeedItem> items = section.items;
				// Row i maps to section.items index i. The loop stops at the first row containing
				// the point, and a row with no matching item is ignored.
				for (int i = 0; i < itemListLayout.getChildCount(); i++) {
					View itemView = itemListLayout.getChildAt(i);
					if (isPointInside(itemView)) {
						if (items.size() > i) {
							if (FlipboardManager.getInstance().isTablet2()) {
								FeedItem clickarticle = items.get(i);
								String currentid = null;
								// For an album only the first sub-item is opened; an empty album
								// leaves currentid null, which blocks the launch below.
								if (clickarticle.isAlbum()) {
									if (clickarticle.getItems() != null && !clickarticle.getItems().isEmpty()) {
										FeedItem item = clickarticle.getItems().get(0);// only open first article in album
										currentid = item.getId();
									} else {
										log.error("Clicked a section preview item of type album but has no sub items");
									}
								} else {
									currentid = clickarticle.getId();
								}
								
								// Albums are flattened into their sub-items; for example, items
								// [A, album{B, C}, D] give ids [A, B, C, D].
								ArrayList<String> ids = new ArrayList<>();
								for (FeedItem item : items) {
									if (item.isAlbum()) {
										if (item.getItems() != null && !item.getItems().isEmpty()) {
											for (FeedItem subItem : item.getItems()) {//open in ids for album articles
												ids.add(subItem.getId());
											}
										}
									} else {
										ids.add(item.getId());
									}
								}
								// The detail screen starts only when there is at least one id and
								// a current id.
								if (!ids.isEmpty() && currentid != null) {
									Context context = getContext();
									Intent detail = FlipboardIntents.createDetailIntent(context, currentid, section.tocSection.getRemoteid(), false, false, "toc");
									detail.putExtra("extra_item_ids", ids.toArray(new String[ids.size()]));
									context.startActivity(detail);
								}
							} else {
								Context context = getContext();
								// Outside tablet2 the section itself opens, with the tapped item's
								// id passed as an extra.
								Intent section = FlipboardIntents.createSectionIntent(context, this.section.tocSection.getRemoteid(), "toc");
								section.putExtra("item", items.get(i).getId());
								context.startActivity(section);
							}
						}
						break;
					}
				}
			} else {
				// A point inside the preview but outside the item list opens the whole section.
				FlipboardIntents.openSection(getContext(), section, "toc");
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The position is recorded first and the touch is then handled as usual, so a tap still
		// performs the click.
		rawX = event.getRawX();
		rawY = event.getRawY();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event) {
	    boolean handledHover = false;
	    if (event.getAction () == MotionEvent.ACTION_HOVER_MOVE) {
	    	int[] coord = new int[]{0, 0};
	    	// an event at (0, 0) is treated as inside
	    	boolean insideX = true;
	    	boolean insideY = true;
	    	boolean isZero = event.getRawX() ==0 && event.getRawY() == 0;
	    	if (!isZero) {
		    	// Bounds are inclusive on both edges, so a point at left + width still counts as
		    	// inside.
		    	getLocationOnScreen(coord);
		    	insideX = event.getRawX() >= coord[0] && event.getRawX() <= coord[0] + getWidth();
		    	insideY = event.getRawY() >= coord[1] && event.getRawY() <= coord[1] + getHeight();
	    	}
	    	if (!insideX || !insideY) {
	        	if( event.getRawX() ==0 && event.getRawY() == 0 ) {
	        		log.debug("Something terribly wrong with (0, 0) event");
				}
				// Without a listener nothing is reported. handledHover stays false either way, so
				// the move is not consumed.
				if (hoverListener != null) {
					log.debug(" Section Preview send calculated hover exit event at Section " + section.getDisplayTitle());
					hovering = false;
					hoverListener.onHoverExit(this);
					handledHover = false;
				}
	    	} else {
	    		handledHover = true;//consume the hover move event if inside. 
	    		log.debug("TOCSectionPreview.onHoverEvent hover inside TOCSectionPreview");
	    		hovering = true;
				
			}
	    } else if (event.getAction () == MotionEvent.ACTION_HOVER_EXIT) {
	    	if (hoverListener != null) {
				log.debug(" Section Preview send hover exit event at Section " + section.getDisplayTitle());
				hovering = false;
				hoverListener.onHoverExit(this);
			}
			// A hover exit is consumed whether or not a listener is set.
			handledHover = true;

	    } else if (event.getAction () == MotionEvent.ACTION_HOVER_ENTER) {
			// Hover enter is only logged and is not consumed.
			log.debug(" Section Preview send hover enter event at SectionPreview");
		}
	    return handledHover;
	}
	
	
	/**
	 * Compares the stored touch point with the view's screen rectangle, edges included; for a view
	 * at (100, 200) sized 50 by 40, the point (150, 240) is inside.
	 */
	private boolean isPointInside(View view) {
		int[] coord = new int[] {0, 0};
		view.getLocationOnScreen(coord);
		return rawX >= coord[0] && rawX <= coord[0] + view.getWidth() &&
				rawY >= coord[1] && rawY <= coord[1] + view.getHeight();
	}

	static final class PreviewItem {
		String title;
		String author;
		long dateCreated;
		
		public PreviewItem(FeedItem item) {
			title = SectionCoverUtil.getHeadline(item);
			dateCreated = item.getDateCreated();
			
			// The author comes from the primary item first, then from the item itself, then from
			// the source name.
			author = item.getPrimaryItem().getAuthorDisplayName();
			if (author == null) {
				author = item.getAuthorDisplayName();
			}
			if (author == null) {
				author = SectionCoverUtil.getSourceName(item);
			}
		}
	}
	
	static void fadeIn(View view) {
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(300);
		// With fill-before the view is drawn at alpha 0 from the moment the animation is set, not
		// only once it starts.
		anim.setFillBefore(true);
		view.startAnimation(anim);
	}
	
	static void fadeOut(View view, int duration) {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(duration);
		// Fill-after keeps the view drawn fully transparent once the animation ends; its
		// visibility itself is not changed.
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}
	
	public void setIsCoverStories(boolean isCoverStories) {
		this.isCoverStories = isCoverStories;
		// Passing false only records the flag and does not undo sizes or padding set by an earlier
		// true call.
		if (isCoverStories) {
			int fontSizePx = getResources().getDimensionPixelSize(R.dimen.cover_stories_title_size);
			sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSizePx * 1.5f));
			// 15dp converted to pixels for the current density; at density 2.0 this is 30px.
			int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
			sectionTitle.setPadding(padding, padding, padding, padding);
			if(anchor instanceof CoverStoryTileContainer){
				CoverStoryTileContainer parent = (CoverStoryTileContainer) anchor;
				// Copies the container's current text once; later changes to the tile are not
				// reflected here.
				coverStoryProvenance.setText(parent.getCoverStoryProvenanceView().getText());
				coverStoryProvenance.setVisibility(View.VISIBLE);
				fontSizePx = getResources().getDimensionPixelSize(R.dimen.cover_stories_provenance_size);
				coverStoryProvenance.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSizePx * 1.5f));
				gradientBottomProvenance.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
