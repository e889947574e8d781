/*
 * A search box container that inflates its own layout into itself when constructed, then keeps its
 * middle and right image pieces once inflation from XML finishes.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import flipboard.app.R;

public class TOCSearchBoxContainer extends RelativeLayout {
	
	ImageView searchBoxMiddle;
	ImageView searchBoxRight;

	public TOCSearchBoxContainer(Context context) {
		this(context, null);
	}
	
	public TOCSearchBoxContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TOCSearchBoxContainer(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    vi.inflate(R.layout.toc_page_search_box, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These lookups run only when this view is inflated from XML; otherwise both fields stay
		// null.
		searchBoxMiddle = (ImageView) findViewById(R.id.search_box_middle);
		searchBoxRight = (ImageView) findViewById(R.id.search_box_right);
	}
}
