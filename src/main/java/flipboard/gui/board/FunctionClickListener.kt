/*
 * Adapts a Kotlin function that takes the clicked View to View.OnClickListener.
 */
package flipboard.gui.board

import android.view.View

private class FunctionClickListener(private val callback: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) = callback(view)
}
