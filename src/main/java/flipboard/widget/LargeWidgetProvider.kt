/*
 * Supplies the large widget's three RemoteViews (main, sample and loading) as overrides of
 * BaseWidgetProvider's layout hooks. Each is built fresh from a fixed layout and ignores the size.
 */
package flipboard.widget

import android.content.Context
import android.widget.RemoteViews
import flipboard.app.R

/**
 * The large home-screen widget, four rows high: the story with, below it, the sources of the next
 * cover stories. Its views keep this layout whatever size the widget is resized to; see
 * res/xml/appwidget_large_info.xml for the sizes it offers.
 */
internal class LargeWidgetProvider : BaseWidgetProvider() {
    override fun createMainViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_large)

    override fun createSampleViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_sample_large)

    /**
     * Shares the plain loading layout with the medium widget; only the small widget has a loading
     * layout of its own.
     */
    override fun createLoadingViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_loading)
}
