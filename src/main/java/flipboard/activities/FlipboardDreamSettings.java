/*
 * Shows the daydream settings screen: a list with a header row and one clickable row that displays
 * the current fetch policy. Tapping that row opens a single-choice dialog, and the chosen policy's
 * enum name is stored under "daydream_fetch_items". The static getFetchPolicy reads the same
 * preference.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.gui.FLAgeTextView;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.app.R;
import flipboard.service.FlipboardManager;

public class FlipboardDreamSettings extends FlipboardActivity2 implements AdapterView.OnItemClickListener {

    /**
     * The declaration order must match optionLabels, because ordinals index that array and dialog
     * positions index values().
     */
    public enum FetchPolicy {
        WIFI_ONLY,
        ALWAYS,
        NEVER
    }

    final int[] optionLabels = {
            R.string.settings_daydream_auto_update_wifi,
            R.string.settings_daydream_auto_update_always,
            R.string.widget_config_never
    };

    SettingsAdapter settingsAdapter;
    FetchPolicy fetchPolicy;

    @Override
    public final String getScreenName() {
        return "daydream_settings";
    }

    public static FetchPolicy getFetchPolicy() {
        // With no stored value this falls back to WIFI_ONLY; Enum.valueOf throws
        // IllegalArgumentException for a stored name that matches no constant.
        String prefVal = FlipboardManager.getInstance().getPreferences().getString("daydream_fetch_items", FetchPolicy.WIFI_ONLY.name());
        return FetchPolicy.valueOf(prefVal);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fetchPolicy = getFetchPolicy();
        setContentView(R.layout.settings_screen);
        getToolbar().setTitle(getText(R.string.settings_daydream));
        ListView listView = (ListView) findViewById(R.id.settings_listview);
        settingsAdapter = new SettingsAdapter();
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener(this);
        // Opened from outside the app, for example from system settings, so the usage method is
        // recorded as such.
        if (!launchedByFlipboard) {
            FlipboardManager.getInstance().setUsageMethod("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Only row 1, the fetch-policy row, opens the dialog; taps on the header are ignored.
      if (settingsAdapter.getItemViewType(position) != 0) {
            AlertDialogBuilder builder = new AlertDialogBuilder();
            String[] options = new String[optionLabels.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = getResources().getString(optionLabels[i]);
            }
            // The current policy's ordinal preselects its label in the dialog.
            builder.setSingleChoiceItems(options, fetchPolicy.ordinal());
            builder.listener = new ConfirmDialogListener() {

                @Override public void onItemSelected(android.support.v4.app.DialogFragment fragment, int position) {
                    // Example: picking the second option gives ALWAYS, stores "ALWAYS", and
                    // redraws the row so its footer shows the new label.
                    fetchPolicy = FetchPolicy.values()[position];
                    prefs.edit().putString("daydream_fetch_items", fetchPolicy.name()).apply();
                    settingsAdapter.notifyDataSetChanged();
                    fragment.dismiss();
                }
            };
            builder.show(FlipboardDreamSettings.this.getSupportFragmentManager(), "daydream_update");
        }
    }

    /**
     * Always has exactly two rows: position 0 is the header view type and position 1 is the
     * clickable row view type.
     */
    final class SettingsAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return 2;
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The header reuses convertView when one is given, while the clickable row is inflated
            // anew on every call.
            if (position == 0) {
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.settings_row_header, parent, false);
                } else {
                    view = convertView;
                }
                ((FLAgeTextView) view.findViewById(R.id.title)).setText("");
            } else if (position == 1) {
                view = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
                FLAgeTextView title = (FLAgeTextView) view.findViewById(R.id.settings_click_row_text);
                FLAgeTextView footer = (FLAgeTextView) view.findViewById(R.id.settings_click_row_footer);
                title.setText(getResources().getString(R.string.settings_daydream_auto_update));
                // The footer shows the label of the current policy, found by its ordinal in
                // optionLabels.
                footer.setText(getResources().getString(optionLabels[fetchPolicy.ordinal()]));
                footer.setVisibility(0);
            }
            return view;
        }
    }
}
