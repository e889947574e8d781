/*
 * Supplies the medium widget's three RemoteViews (main, sample and loading) as overrides of
 * BaseWidgetProvider's layout hooks. Each is built fresh from a fixed layout and ignores the size.
 */
package flipboard.widget

import android.content.Context
import android.widget.RemoteViews
import flipboard.app.R

/**
 * The medium home-screen widget, two rows high: the story's title, source and who shared it over
 * its picture. Its views keep this layout whatever size the widget is resized to; see
 * res/xml/appwidget_medium_info.xml for the sizes it offers.
 */
internal class MediumWidgetProvider : BaseWidgetProvider() {
    override fun createMainViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_medium)

    override fun createSampleViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_sample_medium)

    /**
     * Uses the same loading layout as the large widget; only the main and sample layouts are the
     * medium's own.
     */
    override fun createLoadingViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_loading)
}
