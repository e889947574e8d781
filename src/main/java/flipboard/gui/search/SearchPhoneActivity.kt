/*
 * A search screen that builds a SearchView2 for itself, uses its content view as the whole layout,
 * and reports the screen name "search".
 */
package flipboard.gui.search

import android.os.Bundle

import flipboard.activities.FlipboardActivity2

class SearchPhoneActivity : FlipboardActivity2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val searchView = SearchView2(this)
        setContentView(searchView.contentView)
    }

    override fun getScreenName(): String {
        return "search"
    }
}
