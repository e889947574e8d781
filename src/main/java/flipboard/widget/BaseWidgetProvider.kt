/*
 * Drives home-screen widgets that show one story at a time from a section assigned to each widget.
 * Host callbacks and the widget's own next, previous, refresh and loading broadcasts all go
 * through updateWidget, one widget id at a time. updateWidget chooses between a sample view, a
 * loading view and a story view built by the subclass's create methods. For a story, selectItem
 * moves a per-widget item-id cursor kept in the widget preferences. The text is filled in at once,
 * and the views are pushed to the host again after the background and avatar image fetches end.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import rx.Observable
import flipboard.activities.FlipboardActivity2
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.events.BaseSubscriber
import flipboard.util.CrashReports
import flipboard.util.FlipboardIntents
import flipboard.util.ImageLoader
import flipboard.widget.BaseWidgetProvider.WidgetAction.*
import flipboard.widget.BaseWidgetProvider.WidgetSize.*
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Handles all widget updates, responds to prev/next clicks, and updates cached state about widget items.
 *
 */
internal abstract class BaseWidgetProvider : AppWidgetProvider() {
    /**
     * A Boolean preference in the global shared preferences, used as the delegate for the property
     * below.
     */
    private val preferenceDelegate = globalSharedPrefs.booleanPreference()
    /**
     * Records whether the last story selection found an item, so the next failure report can
     * include it. The setter is renamed on the JVM because otherwise its generated name would
     * clash with the private setHadWidgetItemsBefore function.
     */
    @set:JvmName("storeHadWidgetItemsBefore") private var hadWidgetItemsBefore by preferenceDelegate

    /**
     * Handles broadcasts that are specific to Flipboard widgets.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both arguments are nullable in this override. If either is missing, nothing is
        // dispatched and the case is only reported.
        if (context != null && intent != null) {
            FlipboardWidgetManager.getInstance().log.info("onReceived, %s", intent)
            // Maps the intent action string onto a WidgetAction by its keyValue. Any other action,
            // including the standard widget broadcasts, becomes ACTION_WIDGET_DEFAULT.
            val action = when (intent.action) {
                ACTION_NEXT_ITEM.keyValue -> ACTION_NEXT_ITEM
                ACTION_PREVIOUS_ITEM.keyValue -> ACTION_PREVIOUS_ITEM
                ACTION_WIDGET_REFRESH.keyValue -> ACTION_WIDGET_REFRESH
                ACTION_WIDGET_LOADING.keyValue -> ACTION_WIDGET_LOADING
                else -> ACTION_WIDGET_DEFAULT
            }
            // Default actions go to AppWidgetProvider, which dispatches the standard update,
            // delete, enable and options broadcasts to the overrides below.
            if (action == ACTION_WIDGET_DEFAULT) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action}")
                super.onReceive(context, intent)
            } else {
                // The widget's own broadcasts carry their target ids in EXTRA_APPWIDGET_IDS.
                // Without that extra the loop does nothing.
                val widgetIds = intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: intArrayOf()
                for (widgetId in widgetIds) {
                    val section = FlipboardWidgetManager.getInstance().getWidgetSection(context, widgetId)
                    updateWidget(context, AppWidgetManager.getInstance(context), action, widgetId, section)
                }

                // A next or previous tap opens the widget-updates setting whenever the widget
                // preferences hold no "widget_updates" key.
                if (action == ACTION_PREVIOUS_ITEM || action == ACTION_NEXT_ITEM) {
                    if (!FlipboardWidgetManager.getWidgetPrefs(context).contains("widget_updates")) {
                        FlipboardIntents.openSettings(context, 0, "pref_widget_updates")
                    }
                }
            }
        } else {
            CrashReports.reportWithInfo(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
        }
    }

    /**
     * Handles updates from the widget host. All the complicated Flipboard stuff is in updateWidget().
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        // Each id is looked up and redrawn separately as a default action, which shows the item
        // already stored for that widget.
        for (widgetId in ids) {
            val section = FlipboardWidgetManager.getInstance().getWidgetSection(context, widgetId)
            updateWidget(context, widgetManager, ACTION_WIDGET_DEFAULT, widgetId, section)
        }
    }

    /**
     * Called when widget options change; updates the widget.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // Redraws through onUpdate so the size bucket is worked out again from the new options.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * The host calls this method when the first Flipboard widget instance is created for the current widget.
     */
    override fun onEnabled(context: Context?) {
        FlipboardWidgetManager.getInstance().log.info("onEnabled")
        super.onEnabled(context)
        // Registers the manager's sections observer once the first instance of this provider
        // exists.
        FlipboardWidgetManager.getInstance().addSectionsObserver()
    }
    override fun onDisabled(context: Context) {
        FlipboardWidgetManager.getInstance().log.info("onDisabled")
        super.onDisabled(context)
    }
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        FlipboardWidgetManager.getInstance().log.info("onDeleted")
        super.onDeleted(context, appWidgetIds)
        // Drops the stored section and current item id of each deleted widget, then lets the
        // manager forget those widgets.
        for (widgetId in appWidgetIds) {
            FlipboardWidgetManager.getWidgetPrefs(context).edit().remove("${widgetId}Section").apply()
            FlipboardWidgetManager.getWidgetPrefs(context).edit().remove("${widgetId}ItemId").apply()
        }
        FlipboardWidgetManager.getInstance().removeWidgets(context, appWidgetIds)
    }

    /**
     * Updates an android widget
     * @param context application context
     * @param widgetManager instace of the widgetManager updating android sdk widgets
     * @param action widget action (i.e. next, previous, refresh, etc.)
     * @param widgetId the ID that identifies the android widget
     */
    private fun updateWidget(context: Context, widgetManager: AppWidgetManager, action: WidgetAction, widgetId: Int, section: WidgetSection) {
        // Stories are shown only to a ready user who has a Flipboard account. Otherwise the else
        // branch shows the sample view.
        if (FlipboardManager.instance.user.isReady() && !FlipboardManager.instance.user.hasNoFlipboardAccount()) {
            // The loading action only draws the loading layout with a tappable logo. It returns
            // before any item is selected, so the item cursor is left as it was.
            if (action == ACTION_WIDGET_LOADING) {
                val size = getWidgetSize(widgetManager, widgetId)
                val intent = LaunchActivity.createIntent(context, "widget")
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                intent.putExtra("launch_from", "widget")
                intent.putExtra(FlipboardActivity2.widgetTypeExtra, sizeName(size))
                intent.putExtra(FlipboardActivity2.widgetTapTypeExtra, "logo")
                if (FlipboardManager.instance.isTablet2) {
                    // On tablets the launch intent also asks for start page index 1.
                    intent.putExtra("extra_start_page_index", 1)
                }

                val views = createLoadingViews(context, size)
                views.setOnClickPendingIntent(R.id.appwidget_loading_logo, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                widgetManager.updateAppWidget(widgetId, views)

                return
            }

            if (action == ACTION_WIDGET_REFRESH) {
                // Clearing the stored id makes selectItem find no old index, so a refresh always
                // starts again at the first item.
                FlipboardWidgetManager.getWidgetPrefs(context).edit().putString("${widgetId}ItemId", "").apply()
            }

            // Turns the action into a cursor step: next is +1, previous is -1, and refresh or
            // default is 0.
            val change = when (action) {
                ACTION_NEXT_ITEM -> 1
                ACTION_PREVIOUS_ITEM -> -1
                else -> 0
            }

            val item = selectItem(context, section, widgetId, change)
            if (item == null) {
                // A failure is reported only when the user has more than one section. In that case
                // the flag is reset to false, and the widget is left as it was.
                if (FlipboardManager.instance.user.sections.size > 1) {
                    FlipboardManager.instance.crashInfo.breadcrumbs.add("Had widget items before: $hadWidgetItemsBefore")
                    CrashReports.reportWithInfo(IllegalStateException("There should always be items for the widget"), section.section.toString())
                    setHadWidgetItemsBefore(false)
                }
                return
            } else {
                setHadWidgetItemsBefore(true)
            }

            val size = getWidgetSize(widgetManager, widgetId)

            // A tap on the widget body opens the selected item in its section. The extras record
            // the widget id, its size name and a "main" tap type.
            val detailIntent = FlipboardIntents.createDetailIntent(context, item.id, section.section.tocSection.remoteid, false, false, "widget")
            detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            detailIntent.putExtra("extra_opened_from_widget", true)
            detailIntent.putExtra(FlipboardActivity2.widgetTypeExtra, sizeName(size))
            detailIntent.putExtra(FlipboardActivity2.widgetTapTypeExtra, "main")

            val logoIntent = LaunchActivity.createIntent(context, "widget")
            logoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            logoIntent.putExtra("launch_from", "widget")
            logoIntent.putExtra(FlipboardActivity2.widgetTypeExtra, sizeName(size))
            logoIntent.putExtra(FlipboardActivity2.widgetTapTypeExtra, "logo")
            if (FlipboardManager.instance.isTablet2) {
                logoIntent.putExtra("extra_start_page_index", 1)
            }

            // Explicit broadcasts to the concrete subclass, so taps on the chevrons come back into
            // this provider's onReceive with the matching action.
            val previousIntent = Intent(context, this.javaClass)
            previousIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            previousIntent.action = ACTION_PREVIOUS_ITEM.keyValue

            val nextIntent  = Intent(context, this.javaClass)
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            nextIntent.action = ACTION_NEXT_ITEM.keyValue

            val views = createMainViews(context, size)

            // Set on-click intents for the various widget buttons.
            views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            views.setOnClickPendingIntent(R.id.widget_logo, PendingIntent.getActivity(context, 0, logoIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            // The broadcasts use widgetId as the request code. Intents that differ only in extras
            // would otherwise match one PendingIntent, and FLAG_UPDATE_CURRENT would replace the
            // ids of one widget with another's.
            views.setOnClickPendingIntent(R.id.widget_chevron_previous, PendingIntent.getBroadcast(context, widgetId, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            views.setOnClickPendingIntent(R.id.widget_chevron_next, PendingIntent.getBroadcast(context, widgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT))

            // Update the views immediately with the FeedItem's textual content.
            val title = item.title ?: ""
            views.setTextViewText(R.id.widget_title, title)

            val builder = StringBuilder()
            val authorName = item.authorDisplayName
            if (authorName != null) {
                builder.append(authorName)
                val sourceURL = item.sourceURL
                if (sourceURL != null) {
                    builder.append(", ").append(UrlUtil.getHost(sourceURL)?.replace("www.", ""))
                }
            }
            val author = builder.toString()
            setTextOrHide(views, R.id.widget_author, author)

            // The pattern gives text such as "Tue 03:45 PM".
            val dateFormatter = SimpleDateFormat("EEE hh:mm a")
            val referrerBuilder = StringBuilder()
            val referredByItems = item.referredByItems
            // Only the first referring item counts. Its display name is used, or its username if
            // the display name is null.
            val topReferringItem = referredByItems?.firstOrNull()
            var topReferrerName: String? = ""
            if (topReferringItem != null ) {
                topReferrerName = topReferringItem.authorDisplayName ?: topReferringItem.authorUsername
            }
            if (topReferrerName != null && topReferrerName.isNotEmpty()) {
                // Adds the localized "shared by" text for the referrer, followed by ", ".
                referrerBuilder.append(StringFormatter.format(context.getString(R.string.shared_by_format), topReferrerName) + ", ")
            }
            if (topReferringItem != null) {
                val referralTime = topReferringItem.dateCreated
                // dateCreated is multiplied by 1000 because Date takes milliseconds.
                referrerBuilder.append(dateFormatter.format(Date(referralTime * 1000)))
            }
            val referrer = referrerBuilder.toString()
            setTextOrHide(views, R.id.widget_referrer, referrer)

            // Only the Large layout fills the list of cover-story authors.
            if (size == Large) {
                views.setTextViewText(R.id.widget_plus_list, buildCoverStoriesText(section, context))
            }

            // Then start the asynchronous image fetch and will be called back with a bitmap.
            views.setImageViewResource(R.id.widget_background_image, R.drawable.background_pattern)
            // The placeholders are set before the fetches start. A failed fetch leaves them, or
            // sets them again, as the final image.
            views.setImageViewResource(R.id.widget_avatar, R.drawable.icon_profile_down)
            // Show progress bar while widget is loading
            views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE)

            val backgroundImage = item.availableImage
            val imageObservable: Observable<Bitmap>
            if (backgroundImage != null) {
                val screenWidth = DisplayUtil.getScreenWidth()
                val screenHeight = DisplayUtil.getScreenHeight()
                // On phones, and on tablets in portrait, the widget takes its min width and max
                // height option. Otherwise it takes its max width and min height.
                val isWidgetWider = FlipboardManager.instance.isPhone || (FlipboardManager.instance.isTablet2 && screenWidth < screenHeight)
                val widthProperty = if (isWidgetWider) "appWidgetMinWidth" else "appWidgetMaxWidth"
                val heightProperty = if (isWidgetWider) "appWidgetMaxHeight" else "appWidgetMinHeight"

                // getInt returns 0 for a missing key, and the check below turns that into the cap.
                val widgetWidthDp = widgetManager.getAppWidgetOptions(widgetId)!!.getInt(widthProperty)
                val widgetHeightDp = widgetManager.getAppWidgetOptions(widgetId)!!.getInt(heightProperty)
                var updatedWidgetWidthPx = DisplayUtil.dpToPx(widgetWidthDp.toFloat(), context)
                var updatedWidgetHeightPx = DisplayUtil.dpToPx(widgetHeightDp.toFloat(), context)
                // Each side is capped at two thirds of the screen, with the axes swapped when the
                // widget is not the wider case. For example, a 1080x1920 phone caps the size at
                // 720x1280 px.
                val maxWidgetWidthPx = if (isWidgetWider) screenWidth * 2 / 3 else screenHeight * 2 / 3
                val maxWidgetHeightPx = if (isWidgetWider) screenHeight * 2 / 3 else screenWidth * 2 / 3

                if (updatedWidgetWidthPx <= 0 || updatedWidgetWidthPx > maxWidgetWidthPx) {
                    updatedWidgetWidthPx = maxWidgetWidthPx
                }
                if (updatedWidgetHeightPx <= 0 || updatedWidgetHeightPx > maxWidgetHeightPx) {
                    updatedWidgetHeightPx = maxWidgetHeightPx
                }

                val imageRequest = ImageLoader.newRequest(context).setImage(backgroundImage)
                // If the bitmap is not cached at this size, the text, placeholders and progress
                // bar are pushed now, so the widget does not wait on the network. On a cache hit
                // only the final update below is made.
                if (!imageRequest.isCached(updatedWidgetWidthPx, updatedWidgetHeightPx)) {
                    widgetManager.updateAppWidget(widgetId, views)
                }

                // Each bitmap is written into the same RemoteViews. On an error the placeholder is
                // set and the stream ends empty, so the merge below still completes.
                imageObservable = imageRequest.defer().getBitmap(updatedWidgetWidthPx, updatedWidgetHeightPx)
                        .doOnNext { bitmap -> views.setImageViewBitmap(R.id.widget_background_image, bitmap) }
                        .onErrorResumeNext { setPlaceholderImage(views, R.id.widget_background_image, R.drawable.background_pattern) }
            } else {
                // No background image: show the placeholder.
                imageObservable = setPlaceholderImage(views, R.id.widget_background_image, R.drawable.background_pattern)
            }

            // Simultaneously starts asynchronous fetch of avatar image, will be called back with a bitmap.
            val avatarSize = context.resources.getDimensionPixelSize(R.dimen.widget_avatar_large)
            // The avatar is fetched as a square of the widget_avatar_large dimension, in parallel
            // with the background.
            val avatarImage = item.authorImage
            val avatarObservable: Observable<Bitmap>
            if (avatarImage != null) {
                avatarObservable = ImageLoader.newRequest(context).setImage(avatarImage).defer()
                        .getBitmap(avatarSize, avatarSize)
                        .doOnNext { bitmap -> views.setImageViewBitmap(R.id.widget_avatar, bitmap) }
                        .onErrorResumeNext { setPlaceholderImage(views, R.id.widget_avatar, R.drawable.icon_profile_down) }
            } else {
                avatarObservable = setPlaceholderImage(views, R.id.widget_avatar, R.drawable.icon_profile_down)
            }

            // Combine both image fetches, then hide the progress bar and update the widget.
            Observable.merge(imageObservable, avatarObservable)
                    .observeOn(FlipboardManager.instance.schedulers.named("widget images"))
                    .doOnError { FlipboardWidgetManager.getInstance().log.info("widget image onError") }
                    .doOnTerminate {
                        views.setViewVisibility(R.id.widget_progress_bar, View.GONE)
                        widgetManager.updateAppWidget(widgetId, views)
                    }

                    .subscribe (BaseSubscriber())
        } else {
            // Show the sample view.
            val size = getWidgetSize(widgetManager, widgetId)
            // In the sample view a tap opens LaunchActivity with the "sample" tap type.
            val clickLoginIntent = Intent(context, LaunchActivity::class.java)
            clickLoginIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
            clickLoginIntent.putExtra("launch_from", "widget")
            clickLoginIntent.putExtra(FlipboardActivity2.widgetTypeExtra, sizeName(size))
            clickLoginIntent.putExtra(FlipboardActivity2.widgetTapTypeExtra, "sample") // a sample item is being shown

            val views = createSampleViews(context, size)
            views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, clickLoginIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            widgetManager.updateAppWidget(widgetId, views)
        }
    }

    private fun setHadWidgetItemsBefore(hadItems: Boolean) {
        hadWidgetItemsBefore = hadItems
    }

    abstract fun createMainViews(context: Context, size: WidgetSize): RemoteViews
    abstract fun createSampleViews(context: Context, size: WidgetSize): RemoteViews
    abstract fun createLoadingViews(context: Context, size: WidgetSize): RemoteViews

    enum class WidgetSize {
        Small, Medium, MedLarge, Large
    }

    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default");
    }

    companion object {
        /**
         * Sets a drawable resource and returns an empty stream, so it can stand in for a bitmap
         * fetch that completes at once.
         */
        private fun setPlaceholderImage(views: RemoteViews, viewId: Int, resId: Int): Observable<Bitmap> {
            views.setImageViewResource(viewId, resId)
            return Observable.empty()
        }

        /**
         * Medium and MedLarge both report "medium".
         */
        private fun sizeName(size: WidgetSize): String {
            return when(size) {
                Small -> "small"
                Large -> "large"
                else -> "medium";
            }
        }

        /**
         * Determines the widget size bucket that widgetId falls into based on its hinted height/width.
         */
        private fun getWidgetSize(widgetManager: AppWidgetManager, widgetId: Int): WidgetSize {
            // Without options the widget counts as Medium.
            var size = Medium
            val options = widgetManager.getAppWidgetOptions(widgetId)
            if (options != null) {
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                val vendor = Build.MANUFACTURER.lowercase()
                val model = Build.MODEL.lowercase()

                // Checks run in order, and each uses strict comparisons in dp. The named Sony
                // models are always MedLarge. After that, 400x450 gives Large, 320x250 gives
                // MedLarge, 250x110 gives Small and 250x180 gives Medium.
                size = if (vendor == "sony" && (model.contains("c660") || model.contains("c650"))) {
                    MedLarge
                } else if (minWidth > 380 && minHeight > 420) {
                    Large
                } else if (minWidth > 300 && minHeight > 200) {
                    MedLarge
                } else if (minHeight < 130) {
                    Small
                } else {
                    Medium
                }
            }
            return size
        }

        /**
         * Helper method that sets a widget TextView's text and hides if it is null or empty.
         */
        private fun setTextOrHide(views: RemoteViews, viewId: Int, text: CharSequence?) {
            // The text is set even when it is blank, then the view is hidden. A later non-blank
            // value makes it visible again.
            views.setTextViewText(viewId, text)
            if (text.isNullOrBlank()) {
                views.setViewVisibility(viewId, View.GONE)
            } else {
                views.setViewVisibility(viewId, View.VISIBLE)
            }
        }

        /**
         * Builds the text for the widget_plus_list at the bottom of the large widget, containing the provenance of the cover stories.
         */
        private fun buildCoverStoriesText(section: WidgetSection, context: Context): String {
            // The lambda parameter named section below stands for each item, and the name of its
            // primary item's author is read.
            val items = section.items
            if (items.isEmpty()) {
                return  ""
            } else {
                // Map the items to their author display names, drop empty names and keep at most five.
                return items.map { section -> section.primaryItem.authorDisplayName }
                        .filter { authorName -> !authorName.isNullOrEmpty() }
                        .filterNotNull().take(5).joinToString("\n", "", "", 4, context.resources.getString(R.string.cover_stories_provenance_and_more))
            }
        }

        /**
         * Selects a Flipboard item's content for display in a widget.
         */
        private fun selectItem(context: Context, section: WidgetSection, widgetId: Int, change: Int): FeedItem? {
            // The section is loaded first, and its image items are collected only when the items
            // list is empty, so a filled list is reused as it is.
            section.section.ensureLoaded()
            val oldItemId = FlipboardWidgetManager.getWidgetPrefs(context).getString("${widgetId}ItemId", "")
            // Flatten items for widget use.
            if (section.items.isEmpty()) {
                section.collectImageItems()
            }
            val flattenedItems = section.items
            if (flattenedItems.isEmpty()) {
                FlipboardWidgetManager.getInstance().log.debug("flattenItems is empty.")
                return null
            }
            // Change the widget by the correct amount.
            val oldIndex = if (oldItemId != "") flattenedItems.indexOfFirst { item -> item.id == oldItemId } else -1
            // The index wraps at both ends. With items [a, b, c], a stored c with next gives index
            // 3, which wraps to a. A stored a with previous gives -1, which wraps to c.
            val newIndex = if (oldIndex != -1) oldIndex + change else 0
            var newItem: FeedItem
            when {
                newIndex < 0 -> newItem =  flattenedItems.last()
                newIndex == flattenedItems.size -> newItem = flattenedItems.first()
                else -> newItem = flattenedItems[newIndex]
            }
            // Stores the new id, so the next call for this widget moves from it.
            FlipboardWidgetManager.getWidgetPrefs(context).edit().putString("${widgetId}ItemId", newItem.id).apply()
            return newItem
        }
    }
}
