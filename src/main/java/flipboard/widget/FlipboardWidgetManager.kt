/*
 * Keeps one WidgetSection per section remote id for all widget providers, guarded by this object's
 * lock. getWidgetSection resolves a widget's section from preferences and registers
 * sectionsObserver once per section. When such a section finishes updating, its items are cleared
 * and every provider that has widgets gets a refresh broadcast. An inexact repeating alarm per
 * provider sends the same refresh at the user's interval. removeWidgets drops the observers and
 * alarms once no widget remains. The constructor publishes the instance that getInstance returns.
 */
package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.EventListener
import flipboard.util.Logger2

/**
 * Keeps the state the home-screen widgets share: which section each shows (the user's cover
 * stories unless one was chosen), the stories of those sections, and how often the widgets move on
 * to the newest stories. Created once when the app starts.
 */
class FlipboardWidgetManager(context: Context) {
    @JvmField val log: Logger2 = Logger2.getLogger("widget")

    private val appContext: Context = context.applicationContext
    private val widgetSections = mutableMapOf<String, WidgetSection>()

    /** When a shown section has new stories, the widgets collect them and start again at the first. */
    private val sectionsObserver = EventListener<Section, Section.SectionMessage, Any> { section, message, _ ->
        if (message == Section.SectionMessage.END_UPDATE) {
            // In this lambda, this is the manager, so the lookup takes the same lock as the
            // @Synchronized methods. An update of an untracked section clears nothing but still
            // broadcasts.
            synchronized(this) { widgetSections[section.tocSection.remoteid] }?.items?.clear()
            sendToWidgets(BaseWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH)
        }
    }

    init {
        // Until the first manager is constructed, getInstance throws, because instance is
        // lateinit.
        instance = this
        val interval = getUpdateInterval()
        // 0 (never) and -1 (not chosen yet) schedule no alarm.
        if (interval > 0) {
            setUpdateInterval(interval)
        }
    }

    /**
     * How often, in milliseconds, the widgets go back to the newest stories; 0 for never and -1
     * when the user has not chosen yet.
     */
    fun getUpdateInterval(): Long = getWidgetPrefs(appContext).getInt("widget_updates", -1).toLong()

    /** Schedules the widgets' refresh every interval milliseconds (inexactly, to spare the battery). */
    fun setUpdateInterval(interval: Long) {
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        providers.forEachIndexed { index, provider ->
            val refresh = refreshIntent(provider, index)
            if (refresh != null) {
                // The first refresh comes one interval from now: with 3600000 ms that is about an
                // hour, then roughly hourly. ELAPSED_REALTIME does not wake the device. Setting an
                // equal PendingIntent replaces its earlier alarm, and providers without widgets
                // are skipped.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, refresh)
            }
        }
    }

    /** The section widgetId shows, with the stories collected for it so far. */
    @Synchronized
    fun getWidgetSection(context: Context, widgetId: Int): WidgetSection {
        val user = FlipboardManager.instance.user
        // Each widget's choice is stored under its id followed by Section, e.g. 12Section for
        // widget 12. An absent id, or one findSection cannot resolve, falls back to the cover
        // stories.
        val chosenId = getWidgetPrefs(context).getString("${widgetId}Section", null)
        val section = chosenId?.let { user.findSection(it) } ?: user.coverStories
        // Keyed by remote id, so widgets showing the same section share one WidgetSection, and the
        // observer is added only when a section first enters the map.
        return widgetSections.getOrPut(section.tocSection.remoteid) {
            section.addObserver(sectionsObserver)
            WidgetSection(section)
        }
    }

    /** Starts following the user's cover stories, the section a new widget shows. */
    fun addSectionsObserver() {
        // No widget has this id, so unless a section was stored under it, this resolves to the
        // cover stories and starts observing them.
        getWidgetSection(appContext, AppWidgetManager.INVALID_APPWIDGET_ID)
    }

    /**
     * Forgets the removed widgets. When no widget is left, the sections are no longer followed and
     * the refresh alarm stops; otherwise the alarm is set again for the widgets that remain.
     */
    @Synchronized
    fun removeWidgets(context: Context, widgetIds: IntArray) {
        log.info("removed widgets %s", widgetIds.contentToString())
        // The ids passed in are only logged; what remains is asked of AppWidgetManager for every
        // provider.
        val remaining = providers.map { widgetIds(it).size }.sum()
        if (remaining == 0) {
            widgetSections.values.forEach { it.section.removeObserver(sectionsObserver) }
            widgetSections.clear()
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The cancel intent has no ids, yet it still matches the alarm's PendingIntent,
            // because PendingIntent matching ignores extras; the request code must be built
            // exactly as in refreshIntent.
            providers.forEachIndexed { index, provider ->
                alarmManager.cancel(PendingIntent.getBroadcast(appContext, REFRESH_REQUEST_CODE + index,
                        Intent(appContext, provider).setAction(BaseWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue), PendingIntent.FLAG_UPDATE_CURRENT))
            }
        } else if (getUpdateInterval() > 0) {
            // Setting the alarms again puts the remaining ids into each PendingIntent through
            // FLAG_UPDATE_CURRENT.
            setUpdateInterval(getUpdateInterval())
        }
    }

    /**
     * A null answer from getAppWidgetIds counts as no widgets.
     */
    private fun widgetIds(provider: Class<out BaseWidgetProvider>): IntArray =
            AppWidgetManager.getInstance(appContext).getAppWidgetIds(ComponentName(appContext, provider)) ?: IntArray(0)

    /** The broadcast that refreshes the provider's widgets; null when it has none. */
    private fun refreshIntent(provider: Class<out BaseWidgetProvider>, index: Int): PendingIntent? {
        val ids = widgetIds(provider)
        if (ids.isEmpty()) {
            return null
        }
        val intent = Intent(appContext, provider)
                .setAction(BaseWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.keyValue)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        return PendingIntent.getBroadcast(appContext, REFRESH_REQUEST_CODE + index, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun sendToWidgets(action: BaseWidgetProvider.WidgetAction) {
        providers.forEach { provider ->
            val ids = widgetIds(provider)
            if (ids.isNotEmpty()) {
                appContext.sendBroadcast(Intent(appContext, provider).setAction(action.keyValue)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        }
    }

    /**
     * A provider's position in providers is part of its alarm request code, so reordering the list
     * changes which alarm cancel matches.
     */
    companion object {
        private const val REFRESH_REQUEST_CODE = 270200

        /** The widget providers, one per widget size offered in the launcher's widget list. */
        private val providers: List<Class<out BaseWidgetProvider>> =
                listOf(SmallWidgetProvider::class.java, MediumWidgetProvider::class.java, LargeWidgetProvider::class.java)

        private lateinit var instance: FlipboardWidgetManager

        @JvmStatic
        fun getInstance(): FlipboardWidgetManager = instance

        /** The widgets' preferences: the refresh interval and each widget's section and current story. */
        @JvmStatic
        fun getWidgetPrefs(context: Context): SharedPreferences =
                context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
    }
}
