/*
 * A Kotlin property over getActivity(); Java code calls it as activityOf.
 */
package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity2

/** The activity hosting this view, as a property. */
val View.activity: FlipboardActivity2
    @JvmName("activityOf") get() = getActivity()
