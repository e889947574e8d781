/*
 * Shows the options of one connected account and lets the user change them or sign out of that
 * account. The account's details arrive as intent extras, and the account id is turned into the
 * name of a settings class. Each public field of that class except STRINGS becomes a row: boolean
 * fields get a checkbox, and enum fields get a value label that opens a single-choice dialog. A
 * change is written both to the class's preferences and straight into the static field. Labels for
 * rows and enum values come from the class's STRINGS map of resource ids, keyed by the account id
 * plus a suffix.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLAgeTextView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.video.AlertDialogBuilder;
import flipboard.gui.video.AlertDialogs;
import flipboard.gui.video.ConfirmDialogListener;
import flipboard.service.FlipboardManager;
import flipboard.settings.Settings;
import flipboard.toolbox.StringFormatter;
import flipboard.util.ImageLoader;
import flipboard.util.Logger2;

import java.lang.reflect.Field;
import java.util.Map;

public class ServiceSettingsActivity extends FlipboardActivity2 {
    String accountId;
    SharedPreferences prefs2;
    private ViewGroup itemsContainer;

    private Class settingsClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The superclass may already have chosen to finish, and then nothing is built.
        if (isFinishing()) {
            return;
        }

        Bundle args = getIntent().getExtras();
        // Every row depends on the extras, so without them the screen closes at once.
        if (args == null) {
            finish();
            return;
        }
        setContentView(R.layout.service_settings);


        // On tablets the window width is set to a fixed dimension while its height wraps the
        // content.
        if (FlipboardManager.getInstance().isTablet2()) {
            getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.service_login_webview_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        FLToolbar toolbar = getToolbar();
        setToolbar(toolbar);
        toolbar.setTitle(args.getString("account_name"));
        ImageView image = (ImageView) findViewById(R.id.service_settings_image);
        ImageLoader.newRequest(this)
                .circleCrop()
                .load(args.getString("account_image"))
                .placeholder(R.drawable.avatar_default)
                .into(image);
        FLStaticTextView username = (FLStaticTextView) findViewById(R.id.service_settings_username);
        username.setText(args.getString("account_username"));


        accountId = args.getString("account_id");
        itemsContainer = (ViewGroup) findViewById(R.id.service_settings_items);

        // each service has a settings class named after its id; its public static fields are the options
        String str = StringFormatter.format("flipboard.settings.%s%s", accountId.substring(0, 1)
                .toUpperCase(), accountId.substring(1));
        // Any failure in here is only logged, such as no class by that name or a field that cannot
        // be read. Rows added before the failure stay on screen and the rest are skipped.
        try {
            settingsClass = Class.forName(str);
            // prefs2 must be set before any row exists, because both click handlers write to it.
            prefs2 = Settings.getPrefsFor(settingsClass);
            for (final Field field : settingsClass.getFields()) {
                final String name = field.getName();
                final Class<?> type = field.getType();
                // STRINGS holds the label table, not an option, so it gets no row. Fields whose
                // type is neither boolean nor an enum still get a row, but it has only a title and
                // no click handler.
                if (!name.equals("STRINGS")) {
                    View view = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                    FLAgeTextView title = (FLAgeTextView) view.findViewById(R.id.settings_click_row_text);
                    final FLAgeTextView valueLabel = (FLAgeTextView) view.findViewById(R.id.settings_click_row_text_value);
                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.settings_click_row_checkbox);
                    view.findViewById(R.id.settings_click_row_image).setVisibility(View.GONE);
                    title.setText(getLabel(field.getName()));

                    if (type == Boolean.TYPE) {
                        checkBox.setVisibility(View.VISIBLE);
                        // getBoolean(null) reads the static field, so the checkbox starts from the
                        // field's current value and not from the preferences.
                        checkBox.setChecked(field.getBoolean(null));
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The new state is stored only while service.isReportBugEnabled()
                                // is false. Otherwise the checkbox flips on screen, but neither
                                // the preference nor the field changes.
                                if (!service.isReportBugEnabled()) {
                                    prefs2.edit().putBoolean(name, checkBox.isChecked()).apply();
                                    setBooleanFieldValue(field, checkBox.isChecked());
                                }
                            }
                        });
                    } else if (type.isEnum()) {
                        valueLabel.setText(getEnumValueLabel(type, field.get(null)));
                        valueLabel.setVisibility(View.VISIBLE);
                        view.setOnClickListener(new View.OnClickListener() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void onClick(View v) {
                                AlertDialogs.AlertBuilder dialog = new AlertDialogs.AlertBuilder(ServiceSettingsActivity.this);
                                dialog.setTitle(getLabel(field.getName()));
                                // If reading fails, getFieldValue returns a string that matches no
                                // constant, so the dialog preselects the first option.
                                Object selectedValue = getFieldValue(field);
                                final Object[] values = type.getEnumConstants();
                                String[] optionLabels = new String[values.length];
                                int selectedIdx = 0;
                                for (int i = 0; i < values.length; i++) {
                                    Object value = values[i];
                                    // Enum constants are singletons, so == finds the current one.
                                    if (value == selectedValue) {
                                        selectedIdx = i;
                                    }
                                    optionLabels[i] = getEnumValueLabel(type, value);
                                }
                                dialog.setSingleChoiceItems(optionLabels, selectedIdx, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Object value = values[which];
                                        // The preference keeps value.toString() under the field
                                        // name, while the field itself receives the enum object.
                                        prefs2.edit().putString(name, value.toString()).apply();
                                        ServiceSettingsActivity.setFieldValue(field, value);
                                        dismissDialog(dialog);
                                        // The row label was set only once, when the row was built,
                                        // so it is refreshed here by hand.
                                        valueLabel.setText(getEnumValueLabel(type, value));
                                    }
                                });
                                showAlertDialog(dialog);
                            }
                        });
                    }
                    itemsContainer.addView(view);
                }
            }
        } catch (Exception e) {
            Logger2.main.warnException(e);
        }
    }

    /**
     * Looks up the static STRINGS map of the settings class under accountId_key. For account id
     * "abc" and field "SHOW_X" the key is "abc_SHOW_X". A missing entry gives a null resId, and
     * unboxing it throws; that and any other failure is logged, and the raw key is shown with a
     * "label: " prefix.
     */
    final String getLabel(String key)  {
        String romKey = this.accountId + "_" + key;
        try {
            Map<String, Integer> strings = (Map<String,Integer>) settingsClass.getDeclaredField("STRINGS").get(null);
            Integer resId = strings.get(romKey);
            String label = this.getString(resId.intValue());
            return label;
        } catch (Exception ex2) {
            Logger2.main.warn("Error looking up label for %s", romKey);
            return "label: " + romKey;
        }
    }

    /**
     * Builds a label key from the enum's simple class name and the value. For the class name
     * "flipboard.settings.Abc$Mode" the last '$' comes after the last '.', so "Mode" is taken. The
     * value FAST then gives "Mode_FAST", which getLabel prefixes with the account id.
     */
    final String getEnumValueLabel(Class<?> enumClass, Object enumValue) {
        String name = enumClass.getName();
        // simple name, also for nested classes
        int rightMostDot = name.lastIndexOf('.');
        int rightMostDollar = name.lastIndexOf('$');
        int rightMost = Math.max(rightMostDot, rightMostDollar);
        String sub = name.substring(rightMost + 1);
        String key = StringFormatter.format("%s_%s", sub, enumValue);
        return getLabel(key);
    }

    /**
     * The settings fields are static, so null is passed as the instance. A failed write is logged
     * and the field keeps its old value, even though the caller has already changed the stored
     * preference.
     */
    static void setBooleanFieldValue(Field field, boolean value) {
        try {
            field.setBoolean(null, value);
        } catch (Exception e) {
            Logger2.main.warn("Failed to set setting %s to %s", field, value);
        }
    }

    static void setFieldValue(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (Exception e) {
            Logger2.main.warn("Failed to set setting %s to %s", field, value);
        }
    }

    /**
     * Returns a placeholder string instead of throwing, so callers cannot assume the result has
     * the field's type.
     */
    static Object getFieldValue(Field field) {
        try {
            return field.get(null);
        } catch (Exception e) {
            Logger2.main.warn("Failed to get setting value for %s", field);
            return "value: " + field.getName();
        }
    }

    @Override
    public final String getScreenName() {
        return "service_settings";
    }

    /**
     * Asks for confirmation using the service's display name from its config. When the user
     * confirms, the activity reports RESULT_OK and finishes before logoutService runs for the
     * account.
     */
    public void onSignOutClicked(View v) {
        String name = FlipboardManager.getInstance().getConfigService(this.accountId).getName();
        AlertDialogBuilder builder = new AlertDialogBuilder();
        builder.setNegativeButton(R.string.cancel_button);
        builder.title = StringFormatter.format(getString(R.string.confirm_sign_out_title_format)
                , name);
        builder.setPositiveButton(R.string.sign_out);
        builder.message = StringFormatter.format(getString(R.string.confirm_sign_out_msg_format)
                , name);
        builder.listener = new ConfirmDialogListener() {
            @Override
            public void onPositive(android.support.v4.app.DialogFragment dialog) {
                setResult(RESULT_OK);
                finish();
                FlipboardManager.getInstance().logoutService(accountId);
            }
        };
        builder.show(this.getSupportFragmentManager(), "sign_out");
    }
}
