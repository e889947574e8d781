/*
 * Builds a new PullRefreshConfig on each call, filling it from the FlipboardManager singleton:
 * colours, texts for the flip-up and flip-down prompts, drawables, item spacing and typeface from
 * its context and resources, plus its portrait lock flag. Values are read at call time, so a
 * config made earlier keeps the settings it was built with.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import flipboard.app.flipping.FlipboardParentView.PullRefreshConfig
import flipboard.app.R
import flipboard.service.FlipboardManager

object PullRefreshConfigFactory {

    /**
     * Lets Java callers write PullRefreshConfigFactory.createConfig() without going through
     * INSTANCE.
     */
    @JvmStatic
    fun createConfig(): PullRefreshConfig {
        val flipboardManager = FlipboardManager.instance

        return PullRefreshConfig().apply {
            backgroundColor = ContextCompat.getColor(flipboardManager.appContext, R.color.background_light)
            flipUpToLoadMoreText = flipboardManager.appContext.getString(R.string.flip_up_to_load_more)
            releaseToLoadMoreText = flipboardManager.appContext.getString(R.string.release_to_load_more)
            backgroundPattern = flipboardManager.resources.getDrawable(R.drawable.background_pattern)
            pullRefreshIcon = flipboardManager.resources.getDrawable(R.drawable.pull_refresh)
            flipDownToRefreshText = flipboardManager.appContext.getString(R.string.flip_down_to_refresh)
            releaseToRefreshText = flipboardManager.appContext.getString(R.string.release_to_refresh)
            itemSpace = flipboardManager.resources.getDimensionPixelSize(R.dimen.item_space)
            typeface = flipboardManager.mediumTypeface
            // Fixed to false here, whatever the manager's state.
            showRefreshHint = false
            portraitLocked = flipboardManager.isPortraitLocked
        }
    }
}
