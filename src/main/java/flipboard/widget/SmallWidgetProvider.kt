/*
 * Supplies the small widget's three RemoteViews (main, sample and loading) as overrides of
 * BaseWidgetProvider's layout hooks. Each is built fresh from a fixed layout and ignores the size.
 */
package flipboard.widget

import android.content.Context
import android.widget.RemoteViews
import flipboard.app.R

/**
 * The small home-screen widget, one row high: the story's title and source over its picture. Its
 * views keep this layout whatever size the widget is resized to; see
 * res/xml/appwidget_small_info.xml for the sizes it offers.
 */
internal class SmallWidgetProvider : BaseWidgetProvider() {
    override fun createMainViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_small)

    override fun createSampleViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_sample_one_tile_small)

    /**
     * Unlike the other two sizes, the small widget has its own loading layout, and its sample is
     * the one-tile layout.
     */
    override fun createLoadingViews(context: Context, size: WidgetSize): RemoteViews =
            RemoteViews(context.packageName, R.layout.appwidget_loading_small)
}
