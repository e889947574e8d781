/*
 * Keeps local usage flags in a private preferences file. A single instance is created lazily and
 * opens that file through the FlipboardManager application context, so the manager must exist
 * first. markHintShown stores 1 under the hint id, and clearAll removes every key in one batched
 * edit.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.model.HintType;

import java.util.Set;

/**
 * Storage of local client-side usage data
 */
public final class LocalUsageStore {
    private static LocalUsageStore instance;

    private final SharedPreferences prefs;

    public static LocalUsageStore getInstance() {
        if (instance == null) {
            instance = new LocalUsageStore();
        }
        return instance;
    }

    private LocalUsageStore() {
        prefs = FlipboardManager.getInstance().appContext.getSharedPreferences("flipboard_local_usage_2", Context.MODE_PRIVATE);
    }

    public final void markHintShown(@HintType.Id String id) {
        prefs.edit().putInt(id, 1).apply();
    }

    /**
     * Clear all the usage data stored locally
     */
    public final void clearAll() {
        Set<String> keys = prefs.getAll().keySet();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key: keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
