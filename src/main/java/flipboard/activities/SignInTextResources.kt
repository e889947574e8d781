package flipboard.activities

import flipboard.core.AppResources.ResString

/**
 * Each step names three string resources: a header, a subheader and a button label.
 */
enum class SignInTextResources(val headerTextResId: Int,
                               val subheaderTextResId: Int,
                               val buttonTextResId: Int) {
    INPUT_EMAIL(
            headerTextResId = ResString.first_launch_cover_title,
            subheaderTextResId = ResString.fl_account_login_or_signup,
            buttonTextResId = ResString.next_button
    ),
    /**
     * The sign-in step uses the same string for both its header and its button.
     */
    INPUT_PASSWORD_LOGIN(
            headerTextResId = ResString.first_launch_cover_page_sign_in,
            subheaderTextResId = ResString.fl_account_login_subheader,
            buttonTextResId = ResString.first_launch_cover_page_sign_in
    ),
    INPUT_PASSWORD_SIGNUP(
            headerTextResId = ResString.fl_account_create_button_title,
            subheaderTextResId = ResString.fl_account_signup_subheader,
            buttonTextResId = ResString.fl_account_create_button_title
    )
}
