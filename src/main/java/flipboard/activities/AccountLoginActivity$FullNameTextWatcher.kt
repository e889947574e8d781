/*
 * Re-checks the details-step button state after every full-name edit by calling the shared
 * username state callback.
 */
package flipboard.activities

import android.text.Editable
import flipboard.gui.SimpleTextWatcher

internal class AccountLoginActivityFullNameTextWatcher(private val stateCallback: AccountLoginActivityUsernameStateCallback) : SimpleTextWatcher() {

    override fun afterTextChanged(s: Editable) {
        stateCallback.update()
    }
}
