/*
 * Builds a validator that uses the activity's required-field message and rejects empty or
 * whitespace-only text; for example, "   " fails and " a" passes.
 */
package flipboard.activities

import com.rengwuxian.materialedittext.validation.METValidator

class AccountLoginActivityNonEmptyValidatorFactory(private val activity: AccountLoginActivity) {

    fun create() = NonEmptyValidator()

    inner class NonEmptyValidator : METValidator(activity.validateErrorRequired) {

        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return !text.isBlank()
        }
    }

}
