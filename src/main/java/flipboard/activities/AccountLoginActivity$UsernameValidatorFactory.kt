package flipboard.activities

import android.util.Patterns
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.gui.UsernameEditText

class AccountLoginActivityUsernameValidatorFactory(private val activity: AccountLoginActivity) {

    fun create() = EmailOrUsernameValidator()

    inner class EmailOrUsernameValidator : METValidator(activity.validateErrorInvalidEmail) {

        // Accepts text that matches either the email pattern or the username pattern.
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return (Patterns.EMAIL_ADDRESS.matcher(text).matches()
                    || UsernameEditText.usernamePattern.matcher(text).matches())
        }
    }
}
