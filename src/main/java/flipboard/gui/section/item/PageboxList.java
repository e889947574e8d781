/*
 * Builds each suggestion row in code: a square picture from newImage, then a column with the title
 * from newTitle and, when there is one, a gray description of at most two lines. The text column
 * takes the width left after the picture and its margin.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;

/**
 * A pagebox shown as a list: its title, then one row per suggestion with the suggestion's
 * picture, title and description. Tapping a row opens the suggested section.
 */
public class PageboxList extends PageboxView {

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs, "pageboxList");
    }

    @Override
    View addEntry(FeedItem suggestion, int position) {
        // Example: a 20 px dimension gives pictures 40 px square.
        int imageSize = getResources().getDimensionPixelSize(R.dimen.item_space_overflow) * 2;
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, spacing, 0, spacing);
        LayoutParams imageParams = new LayoutParams(imageSize, imageSize);
        imageParams.rightMargin = spacing;
        row.addView(newImage(suggestion), imageParams);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        texts.addView(newTitle(suggestion));
        // An empty or null description adds no view, so the title alone is centred against the
        // picture.
        if (!TextUtils.isEmpty(suggestion.getDescription())) {
            TextView description = new TextView(getContext());
            description.setTextColor(ContextCompat.getColor(getContext(), R.color.text_lightgray));
            description.setMaxLines(2);
            description.setText(suggestion.getDescription());
            texts.addView(description);
        }
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        entriesView.addView(row);
        return row;
    }
}
