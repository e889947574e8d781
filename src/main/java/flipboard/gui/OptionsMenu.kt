/*
 * Wraps a PopupMenu and maps each MenuItem added through addItem to its handler. The one listener
 * installed in init looks up the clicked item and runs the matching handler.
 */
package flipboard.gui

import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View

class OptionsMenu(context: Context, anchor: View) {
    val menu = PopupMenu(context, anchor)
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val handler = clickHandlers[item]
                handler?.invoke()
                // Returns true only when a handler was found, which marks the click as consumed.
                // Items added directly to menu.menu get false.
                return handler != null
            }
        })
    }

    fun addItem(@StringRes itemId: Int, clickHandler: () -> Unit) {
        // The MenuItem returned by add is the map key, so handlers match by item object rather
        // than by title. Two items with equal titles keep separate handlers.
        val item = menu.menu.add(itemId)
        clickHandlers.put(item, clickHandler)
    }

    fun addItem(title: String, clickHandler: () -> Unit) {
        val item = menu.menu.add(title)
        clickHandlers.put(item, clickHandler)
    }
}
