/*
 * Adds a one-time launcher shortcut for logged-in users and toggles a launcher alias when the
 * separate flipboard.app package is not installed and the remote config allows it.
 * refreshLauncherIcons drives both steps. It calls hasFlipboardInstalled to scan the package list
 * and records the shortcut in a shared preference so the broadcast is sent only once. Any
 * exception during the refresh is reported instead of thrown.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.booleanPreference

object LauncherShortcutHelper {
    private val shortcutInstalledPref = globalSharedPrefs.booleanPreference()
    /**
     * Backed by globalSharedPrefs, so the install broadcast is not repeated on later launches or
     * refreshes.
     */
    private var hasInstalledShortcut by shortcutInstalledPref

    fun refreshLauncherIcons() {
        try {
            if (FlipboardManager.instance.user.isLoggedIn) {
                val context = FlipboardManager.instance.appContext

                if (!FlipboardManager.instance.isBarnes) {
                    // All three checks must pass, and once the flag is set this code never
                    // broadcasts again, even if Flipboard is later uninstalled.
                    if (!hasFlipboardInstalled(context) && !hasInstalledShortcut && ConfigLoader.getConfig().InstallFlipboardShortcutFromBriefing) {
                        val shortcutIntent = Intent(context, LaunchActivity::class.java)
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        shortcutIntent.putExtra("from_custom_shortcut", true)
                        val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(R.string.flipboard_app_title))
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.fl_app_icon))
                        context.sendBroadcast(addIntent)
                        hasInstalledShortcut = true
                    }
                }

                // Unlike the shortcut, this is re-evaluated on every call. With no Flipboard app,
                // not Barnes and the config flag on, the alias is enabled; otherwise it returns to
                // its manifest default.
                val enabledSetting = if (!hasFlipboardInstalled(context) && !FlipboardManager.instance.isBarnes && ConfigLoader.getConfig().EnableFlipboardIconInAppDrawerFromBriefing) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                }
                val componentName = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                context.packageManager.setComponentEnabledSetting(componentName, enabledSetting, PackageManager.DONT_KILL_APP)
            }
        } catch (e: Exception) {
            CrashReports.reportWithInfo(e, null)
        }

    }

    fun hasFlipboardInstalled(context: Context): Boolean {
        try {
            val apps = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (appInfo in apps) {
                // Only an enabled flipboard.app package counts; a disabled one is treated as
                // absent.
                if (appInfo.enabled) {
                    if (appInfo.packageName == "flipboard.app") {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the package is assumed present, which suppresses both the shortcut and
            // the alias.
            return true
        }
        return false
    }
}
