package flipboard.activities

/**
 * Enables the details "next" button when the full name and the username are valid.
 */
internal class AccountLoginActivityUsernameStateCallback(private val activity: AccountLoginActivity) : () -> Unit {

    /**
     * Runs the same check as update when used as a plain function.
     */
    override fun invoke() {
        update()
    }

    /**
     * The details button turns on only when the full name passes its validators and the username
     * is valid.
     */
    fun update() {
        val enabled = activity.fullNameEditText.validate() && activity.usernameEditText.isValid()
        activity.detailsNextButton.isEnabled = enabled
        activity.detailsNextButton.setTextColor(if (enabled) activity.colorWhite else activity.colorWhite30)
    }
}
