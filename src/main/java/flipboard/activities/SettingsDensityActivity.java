/*
 * Lets the user choose how dense feed layouts are, both for the whole account and for one section.
 * buildSections builds a flat model of row groups, each starting with a header row, and RowAdapter
 * maps list positions onto that model and inflates header or click rows. Selecting a row opens a
 * single-choice dialog, and the choice is either stored on the section or pushed into the user
 * state. The rows are then rebuilt, because each row keeps the override value that was current
 * when it was made; a result code of 10 also triggers a rebuild.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.SetProminenceOverride;
import flipboard.service.UserSessionManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDensityActivity extends FlipboardActivity2 implements AdapterView.OnItemClickListener {
    RowAdapter adapter;
    ArrayList<RowGroup> sections;
    SharedPreferences prefs3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.settings_screen);

        getToolbar().setTitle(getText(R.string.settings_vc_title));


        ListView listView = (ListView) findViewById(R.id.settings_listview);
        // Checkbox rows read and write this file, though the density rows built here have no
        // checkbox.
        prefs3 = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);

        buildSections();

        adapter = new RowAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Maps a stored override to its display text. A null value means no override: the global row
     * shows it as auto and a section row as same-as-everywhere. The high and low values get their
     * own text, and any other value, such as densitySmart, also shows as auto.
     */
    public static String getProminenceLabel(String overrideValue, boolean isGlobal) {
        String highDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        String lowDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        String autoDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String sameAsEverywhere = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);

        if (overrideValue == null) {
            return isGlobal ? autoDensity : sameAsEverywhere;
        } else if (overrideValue.equals(Section.densityHigh)) {
            return highDensity;
        } else if (overrideValue.equals(Section.densityLow)) {
            return lowDensity;
        } else {
            return autoDensity;
        }
    }

    final void buildSections() {
        // Starts from an empty list on every call, so calling it again replaces the rows instead
        // of appending to them.
        sections = new ArrayList<RowGroup>();
        RowGroup section;
        RowItem item;

        section = new RowGroup(getString(R.string.prominence_override_density_display));
        sections.add(section);
        {
            // Read once here. The anonymous row keeps this copy, so a later change shows only
            // after a rebuild.
            final String globalOverride = FlipboardManager.getInstance().getUser().createUserState().state.data.prominenceOverrideType;
            item = new RowItem(FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_global)) {
                @Override
                final String getFooter() {
                    return getProminenceLabel(globalOverride, true);
                }

                @Override
                public final void onSelected() {
                    // Passing a null section makes showDensityDialog use the global option list.
                    showDensityDialog(null, globalOverride);
                }
            };
            section.rows.add(item);
        }
        String sid = getIntent().getStringExtra("sid");

        // Without a section id in the intent, the cover stories section is used.
        if (sid == null) {
            sid = "auth/flipboard/coverstories";
        }
        final Section section1 = FlipboardManager.getInstance().getUser().findSection(sid);
        // If the user has no such section, only the header and the global row are shown.
        if (section1 != null) {
            final String sectionOverride = section1.tocSection.getProminenceOverrideType();
            item = new RowItem(StringFormatter.format(FlipboardManager.getInstance()
                    .getResources().getString(R.string.prominence_override_density_section), section1.getDisplayTitle())) {
                @Override
                final String getFooter() {
                    return getProminenceLabel(sectionOverride, false);
                }

                @Override
                public final void onSelected() {
                    showDensityDialog(section1, sectionOverride);
                }
            };
            section.rows.add(item);
        }
    }

    final void showDensityDialog(final Section s, String sectionOverride) {
        AlertDialogBuilder dialog = new AlertDialogBuilder();
        String highDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        String lowDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        String autoDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String sameAsEverywhere = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);
        String[] displayValues;
        final List<String> valueList;
        // In the per-section options, null means follow the global setting, and smart is offered
        // as an explicit auto. The global list has no such entry, so null there means auto.
        // displayValues and valueList must stay in the same order, because the dialog index picks
        // from both.
        if (s != null) {
            displayValues = new String[]{sameAsEverywhere, autoDensity, highDensity, lowDensity};
            valueList = Arrays.asList(null, Section.densitySmart, Section.densityHigh, Section.densityLow);
        } else {
            displayValues = new String[]{autoDensity, highDensity, lowDensity};
            valueList = Arrays.asList(null, Section.densityHigh, Section.densityLow);
        }
        // indexOf matches null against the first entry, so having no override preselects index 0.
        // A value not in the list, such as densitySmart on the global row, gives -1, and nothing
        // is preselected.
        final int selectedIndex = valueList.indexOf(sectionOverride);
        dialog.setSingleChoiceItems(displayValues, selectedIndex);
        dialog.title = FlipboardManager.getInstance().appContext.getString(R.string.prominence_override_density_display);
        dialog.listener = new ConfirmDialogListener() {
            @Override
            public void onItemSelected(android.support.v4.app.DialogFragment dialog, int item) {
                super.onItemSelected(dialog, item);
                // Choosing the option that was already selected writes nothing, but the rows are
                // rebuilt either way.
                if (item != selectedIndex) {
                    if (s != null) {
                        // A section change is set on tocSection and saved, while a global change
                        // goes through a SetProminenceOverride pushed to the user state.
                        s.tocSection.setProminenceOverrideType(valueList.get(item));
                        s.save();
                    } else {
                        final UserSessionManager userSession = FlipboardManager.getInstance().getUser();
                        userSession.pushUserState(new SetProminenceOverride(userSession, valueList.get(item)));
                    }
                }
                // Rebuild so the rows capture the new override, then refresh the list.
                buildSections();
                adapter.notifyDataSetChanged();
            }
        };
        dialog.show(this, "display_options");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions count header rows too, and a header's onSelected does nothing.
        adapter.getItemAt(i).onSelected();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 10 triggers a rebuild; other results leave the rows as they are.
        if (resultCode == 10) {
            buildSections();
            adapter.notifyDataSetChanged();
        }
    }

    final class RowAdapter extends BaseAdapter {
        @Override
        public final Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            // Header rows are included in the count, since each group's rows list starts with its
            // header.
            int count = 0;
            for (RowGroup g : sections) {
                count += g.rows.size();
            }
            return count;
        }

        /**
         * Walks the groups, subtracting each group's size until the position falls inside one.
         * With groups of 3 and 2 rows, position 4 skips the first group (4 - 3 = 1) and returns
         * the second row of the second group. A position past the end returns null.
         */
        public final RowItem getItemAt(int position) {
            RowItem item = null;

            boolean found = false;
            for (int idx = 0; idx < sections.size() && !found; idx++) {
                RowGroup group = sections.get(idx);
                if (group.rows.size() > position) {
                    item = group.rows.get(position);
                    found = true;
                } else {
                    position -= group.rows.size();
                }
            }

            return item;
        }


        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final int getItemViewType(int position) {
            // Two view types stop the list from handing a header view to a click row or the
            // reverse, so convertView always has the matching layout.
            return getItemAt(position).isHeader ? 0 : 1;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final RowItem item = getItemAt(position);

            if (item.isHeader) {
                FLStaticTextView textView;
                View view;
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_row_header, null);
                } else {
                    view = convertView;
                }
                textView = (FLStaticTextView) view.findViewById(R.id.title);
                if (textView != null) {
                    // Header titles are shown in upper case.
                    textView.setText(item.title.toUpperCase());
                }
                return view;
            }

            FLAgeTextView textView;
            View view;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.settings_click_row, null);
            } else {
                view = convertView;
            }
            textView = (FLAgeTextView) view.findViewById(R.id.settings_click_row_text);
            if (textView != null) {
                textView.setText(item.title);
                FLAgeTextView footer = (FLAgeTextView) view.findViewById(R.id.settings_click_row_footer);
                if (footer != null) {
                    String text = item.getFooter();
                    // A null footer hides the footer view, so a recycled row does not keep old
                    // text.
                    if (text != null) {
                        footer.setText(text);
                        footer.setVisibility(View.VISIBLE);
                    } else {
                        footer.setVisibility(View.GONE);
                    }
                }
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_click_row_checkbox);
                if (item.hasCheckbox) {
                    checkBox.setVisibility(View.VISIBLE);
                    // A stored preference wins over defaultChecked when one exists.
                    checkBox.setChecked(prefs3.getBoolean(item.prefKey, item.defaultChecked));
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The preference is written only while service.isReportBugEnabled() is
                            // false; otherwise only the on-screen state changes.
                            if (!service.isReportBugEnabled()) {
                                prefs3.edit().putBoolean(item.prefKey, checkBox.isChecked()).apply();
                            }
                        }
                    });
                } else {
                    // A recycled view may carry a listener from an earlier checkbox row, so it is
                    // cleared. INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
                    checkBox.setOnClickListener(null);
                    checkBox.setVisibility(View.INVISIBLE);
                }

                FLMediaView imageView = (FLMediaView) view.findViewById(R.id.settings_click_row_image);
                // Rows without an image URL hide the image view, so a recycled row shows no stale
                // image.
                if (item.imageUrl != null) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.newRequest(SettingsDensityActivity.this)
                            .load(item.imageUrl)
                            .into(imageView);
                    DisplayUtil.setVisibility(imageView, View.VISIBLE);
                } else {
                    DisplayUtil.setVisibility(imageView, View.GONE);
                }
            }
            return view;
        }

    }

    /**
     * Every group's first row is a header holding the group title, and content rows are appended
     * after it.
     */
    private static final class RowGroup {
        ArrayList<RowItem> rows;

        public RowGroup(String title) {
            this.rows = new ArrayList<RowItem>();
            rows.add(new RowItem(title, (byte) 0));
        }
    }

    /**
     * One list row, either a header or a click row. The anonymous rows in buildSections override
     * getFooter and onSelected; by default they return the footer field and do nothing.
     */
    private static class RowItem {
        boolean defaultChecked;
        String footer;
        boolean hasCheckbox;
        String imageUrl;
        boolean isHeader;
        String prefKey;
        String title;

        /**
         * isHeader stays false, so these rows render as click rows.
         */
        RowItem(String argTitle) {
            this.imageUrl = null;
            this.title = argTitle;
            this.footer = null;
            this.prefKey = null;
            this.hasCheckbox = false;
            this.defaultChecked = false;
        }

        // header row
        RowItem(String argTitle, byte b) {
            // The byte argument only selects this overload, and its value is never read. Fields
            // not set here keep Java defaults: footer and prefKey are null and defaultChecked is
            // false.
            this.imageUrl = null;
            this.title = argTitle;
            this.hasCheckbox = false;
            this.isHeader = true;
        }

        String getFooter() {
            return this.footer;
        }

        void onSelected() {
        }
    }

    @Override
    public final String getScreenName() {
        return "settings_density";
    }
}
