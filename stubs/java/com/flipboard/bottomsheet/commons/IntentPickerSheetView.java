// Stand-in for the bottom sheet library's com.flipboard.bottomsheet.commons.IntentPickerSheetView (not served by
// any registry): a sheet listing the activities that can handle an intent, plus mixed-in entries, under a title;
// tapping one hands it to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows are rebuilt on every attach, as a plain vertical list of icon and label under the title.
 * Resolved activities go through the filter, mixins are appended without filtering, and the whole
 * list is then sorted if a sort method is set. A row's icon is the entry's own drawable, else the
 * resolved activity's icon, else none. Tapping a row hands its entry to the constructor's listener
 * and does nothing when that listener is null.
 */
public class IntentPickerSheetView extends ScrollView {

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    public abstract static class OnIntentPickedListener {
        /** Another listener to run after this one, if set. */
        public OnIntentPickedListener nextListener;

        public abstract void onIntentPicked(ActivityInfo activityInfo);
    }

    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public final ResolveInfo resolveInfo;
        public Object tag;

        public ActivityInfo(ResolveInfo resolveInfo, CharSequence label, ComponentName componentName) {
            this.resolveInfo = resolveInfo;
            this.icon = null;
            this.label = label.toString();
            this.componentName = componentName;
        }

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> clazz) {
            this.resolveInfo = null;
            this.icon = icon;
            this.label = label;
            this.componentName = new ComponentName(context, clazz.getName());
        }

        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final LinearLayout list;
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;
    private List<ActivityInfo> mixins = new ArrayList<>();

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setText(titleRes);
        list.addView(title);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = new ArrayList<>(mixins);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // rebuild the rows (the title stays)
        list.removeViews(1, list.getChildCount() - 1);
        PackageManager pm = getContext().getPackageManager();
        List<ActivityInfo> infos = new ArrayList<>();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            ActivityInfo info = new ActivityInfo(resolveInfo, resolveInfo.loadLabel(pm), component);
            if (filter == null || filter.include(info)) {
                infos.add(info);
            }
        }
        infos.addAll(mixins);
        if (sortMethod != null) {
            Collections.sort(infos, sortMethod);
        }
        for (final ActivityInfo info : infos) {
            LinearLayout row = new LinearLayout(getContext());
            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(info.icon != null ? info.icon
                    : info.resolveInfo != null ? info.resolveInfo.loadIcon(pm) : null);
            row.addView(iconView);
            TextView labelView = new TextView(getContext());
            labelView.setText(info.label);
            row.addView(labelView);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIntentPicked(info);
                    }
                }
            });
            list.addView(row);
        }
    }
}
