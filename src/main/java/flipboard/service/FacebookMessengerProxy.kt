/*
 * Checks whether one messaging app is installed, and sends an item's title and link straight to
 * that app as plain text.
 */
package flipboard.service

import android.content.Intent
import android.content.pm.PackageManager
import flipboard.model.FeedItem

/**
 * Shares items through the Messenger app when it is installed: the share goes to that app as a
 * plain text intent, instead of through the system chooser.
 */
object FacebookMessengerProxy {
    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    val isFacebookMessengerInstalled: Boolean
        get() = try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, and
            // the catch turns that into false.
            FlipboardManager.instance.appContext.packageManager.getPackageInfo(MESSENGER_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** Hands the item's title and link to Messenger. */
    fun shareItem(section: Section, item: FeedItem) {
        // An item without a source URL is not shared at all. Example: title "News" with url u
        // gives the text "News u"; with no title the text is just u.
        val url = item.getSourceURL() ?: return
        val text = if (item.title != null) item.title + " " + url else url
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(MESSENGER_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_TASK is set above because this starts from the application context,
        // not from an activity.
        FlipboardManager.instance.appContext.startActivity(intent)
    }
}
