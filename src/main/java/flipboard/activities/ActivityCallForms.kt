package flipboard.activities

import flipboard.gui.IconButton
import flipboard.gui.UsernameEditText

// Kotlin call forms of members the sign-in screens use under other names.

/** The activity's progress dialog options; the same as newProgressBuilder. */
fun FlipboardActivity2.loadingDialog(): FlipboardActivity2.ProgressBuilder = newProgressBuilder()

/** Closes the progress dialog; the same as dismissProgressDialog. */
fun FlipboardActivity2.dismissLoadingDialog() = dismissProgressDialog()

/** The text shown in the progress dialog. */
fun FlipboardActivity2.ProgressBuilder.setMessage(messageRes: Int): FlipboardActivity2.ProgressBuilder = setTitle(messageRes)

/** The progress dialog always spins without a known end, so this keeps the options as they are. */
fun FlipboardActivity2.ProgressBuilder.setIndeterminate(): FlipboardActivity2.ProgressBuilder = this

/** Shows the button's loading state with [loadingText]; the same as showLoading. */
fun IconButton.startLoading(loadingText: CharSequence?) = showLoading(loadingText)

/** Ends the button's loading state; the same as hideLoading. */
fun IconButton.stopLoading() = hideLoading()

fun UsernameEditText.setOnStateChanged(listener: () -> Unit) {
    onStateChanged = listener
}

fun UsernameEditText.setAllowEmptyInput(allow: Boolean) {
    allowEmptyInput = allow
}

/** Whether the last check found the user name valid. */
val UsernameEditText.isUsernameValid: Boolean get() = isValid()

/** Updates the profile with the user name typed; the server generates none. */
fun flipboard.service.FlapNetwork.updateUserProfile(name: String?, imageType: String?, description: String?, username: String?) =
        updateUserProfile(name, imageType, description, username, false)
