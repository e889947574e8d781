/*
 * Loads a settings class's stored options into its static fields by reflection and hands back the
 * preferences that hold them. Fields are refreshed only by a call to getPrefsFor. Values written
 * through the returned preferences reach the fields only at the next call.
 */
package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import flipboard.service.FlipboardManager;

/**
 * The stored settings of a service. Each service has a class in this package named after it (for
 * example Facebook) whose public static fields are its options; their values are kept in shared
 * preferences named after the class, under the field names.
 */
public final class Settings {

    private Settings() {
    }

    /**
     * The preferences of the settings class. The values stored there are first copied into the
     * class's public static fields (booleans, numbers, strings and enums by name), so the fields
     * hold what the user chose last; options never stored keep their defaults.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static SharedPreferences getPrefsFor(Class<?> settingsClass) {
        // Needs FlipboardManager to have its appContext before the first call. The preferences
        // file name is the full class name, e.g. "flipboard.settings.Facebook".
        Context context = FlipboardManager.getInstance().appContext;
        SharedPreferences prefs = context.getSharedPreferences(settingsClass.getName(), Context.MODE_PRIVATE);
        // getFields lists public fields only, so private or package-private options are never
        // loaded.
        for (Field field : settingsClass.getFields()) {
            int modifiers = field.getModifiers();
            String name = field.getName();
            // Instance fields can't be set with a null target, and final ones can't be set at all.
            // An absent key leaves the field at its declared default.
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !prefs.contains(name)) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type == boolean.class) {
                    field.setBoolean(null, prefs.getBoolean(name, false));
                } else if (type == int.class) {
                    field.setInt(null, prefs.getInt(name, 0));
                } else if (type == long.class) {
                    field.setLong(null, prefs.getLong(name, 0));
                } else if (type == float.class) {
                    field.setFloat(null, prefs.getFloat(name, 0));
                } else if (type == String.class) {
                    field.set(null, prefs.getString(name, null));
                } else if (type.isEnum()) {
                    // The stored string must be a constant's name; a name that no constant has
                    // throws IllegalArgumentException, which is caught below. Field types not
                    // listed here, such as double, are left alone.
                    field.set(null, Enum.valueOf((Class<Enum>) type, prefs.getString(name, null)));
                }
            } catch (IllegalAccessException | IllegalArgumentException | ClassCastException e) {
                // A value stored under another type (or an enum constant that no longer exists)
                // leaves the field at its default.
            }
        }
        return prefs;
    }
}
