/*
 * onCreateView joins the entries of a string array into one padded TextView inside a ScrollView,
 * so a long list can be scrolled; newInstance only constructs the fragment.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R

/**
 * Lists the open source libraries the app is built with, each with its licence.
 */
class LicensesFragment : FlipboardFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        val licences = TextView(context).apply {
            setPadding(padding, padding, padding, padding)
            // A blank line separates entries; for example, ["A", "B"] becomes "A\n\nB".
            text = resources.getStringArray(R.array.open_source_licenses_list).joinToString("\n\n")
        }
        // A ScrollView holds a single child, the whole text.
        return ScrollView(context).apply { addView(licences) }
    }

    companion object {
        @JvmStatic
        fun newInstance() = LicensesFragment()
    }
}
