/*
 * Maps each sign-in screen state to the string resources for its header, subheader and button. The
 * two password states each reuse one string for both header and button. The email state uses three
 * different strings. Callers read all three ids from the constant for the current state.
 */
package flipboard.activities

import flipboard.app.R

enum class SignInTextResources(val headerTextResId: Int,
                               val subheaderTextResId: Int,
                               val buttonTextResId: Int) {
    INPUT_EMAIL(
            headerTextResId = R.string.first_launch_cover_title,
            subheaderTextResId = R.string.fl_account_login_or_signup,
            buttonTextResId = R.string.next_button
    ),
    INPUT_PASSWORD_LOGIN(
            headerTextResId = R.string.first_launch_cover_page_sign_in,
            subheaderTextResId = R.string.fl_account_login_subheader,
            buttonTextResId = R.string.first_launch_cover_page_sign_in
    ),
    INPUT_PASSWORD_SIGNUP(
            headerTextResId = R.string.fl_account_create_button_title,
            subheaderTextResId = R.string.fl_account_signup_subheader,
            buttonTextResId = R.string.fl_account_create_button_title
    )
}
