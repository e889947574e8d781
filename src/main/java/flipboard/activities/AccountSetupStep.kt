package flipboard.activities

/**
 * Enum for keeping track of progress in the account signup/user-setup flow.
 */

enum class AccountSetupStep(val index: Int, val usageName: String) {
    /**
     * The index gives the step order in the flow, and the usageName is the label recorded for that
     * step.
     */
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile")
}
