package flipboard.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import flipboard.app.R;
import flipboard.model.SuggestedSearchItem;
import flipboard.service.FlipboardManager;

/**
 * The list of recent and trending searches shown before a query is typed: group headers and search
 * terms. The recent searches header has a "Clear" button that forgets the recent searches (from the
 * list and the saved preference) and tells {@link #clearHistoryListener}.
 */
public class SuggestionAdapter extends BaseAdapter {

    /** Told after the user cleared the recent searches. */
    public interface ClearHistoryListener {
        void onClearHistory();
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final List<SuggestedSearchItem> suggestions;
    public ClearHistoryListener clearHistoryListener;

    public SuggestionAdapter(Context context, List<SuggestedSearchItem> suggestions) {
        this.context = context;
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public SuggestedSearchItem getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeaderTitle ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isHeaderTitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SuggestedSearchItem item = getItem(position);
        if (item.isHeaderTitle) {
            LinearLayout header = convertView instanceof LinearLayout ? (LinearLayout) convertView : newHeader(parent);
            TextView title = (TextView) header.getChildAt(0);
            TextView clear = (TextView) header.getChildAt(1);
            title.setText(item.itemText);
            boolean recent = SuggestedSearchItem.TYPE_RECENT.equals(item.type);
            clear.setVisibility(recent ? View.VISIBLE : View.GONE);
            clear.setOnClickListener(recent ? v -> clearRecentSearches() : null);
            return header;
        }
        TextView row = convertView instanceof TextView ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        row.setText(item.itemText);
        return row;
    }

    private LinearLayout newHeader(ViewGroup parent) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.item_space);
        header.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView clear = new TextView(context);
        clear.setText(R.string.compose_clear_title);
        header.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    /** Removes the recent searches and their header, and forgets the saved ones. */
    void clearRecentSearches() {
        Iterator<SuggestedSearchItem> iterator = suggestions.iterator();
        while (iterator.hasNext()) {
            if (SuggestedSearchItem.TYPE_RECENT.equals(iterator.next().type)) {
                iterator.remove();
            }
        }
        FlipboardManager.getInstance().getPreferences().edit().remove("recent_search_suggestions").apply();
        notifyDataSetChanged();
        if (clearHistoryListener != null) {
            clearHistoryListener.onClearHistory();
        }
    }
}
