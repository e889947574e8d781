package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Spinner adapter split into making a row view ({@link #newView}, {@link #newDropDownView}) and filling
 * it ({@link #bindView}); row views are reused.
 */
public abstract class SpinnerBaseAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    public SpinnerBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public abstract View newView(LayoutInflater layoutInflater, ViewGroup parent);

    /** The view of a row in the open drop-down; the closed spinner's view by default. */
    public View newDropDownView(LayoutInflater layoutInflater, ViewGroup parent) {
        return newView(layoutInflater, parent);
    }

    public abstract void bindView(Object item, View view);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(inflater, parent);
        bindView(getItem(position), view);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newDropDownView(inflater, parent);
        bindView(getItem(position), view);
        return view;
    }
}
