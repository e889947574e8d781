/*
 * Username field that validates locally on every edit and asks the server whether well-formed
 * names are free. Each text change runs validate, which sets valid and the helper text and color,
 * and then fires onStateChanged. Names that pass the format rule are debounced for 500 ms and sent
 * to checkUsernameAvailability, with switchMap dropping any check still in flight when a newer
 * name arrives. A successful response is kept in lastResponse, and validate runs again so the
 * available or taken status appears.
 */
package flipboard.gui

import android.content.Context
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.app.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import rx.Observable
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {
    companion object {
        /**
         * Whole-string rule for a complete name: 3 to 15 letters, digits or underscores.
         */
        val minUsernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        fun CharSequence.isValidUsername(): Boolean {
            // matches() needs the entire text to fit, so "abc" passes while "ab" and "a-b" fail.
            return !isBlank() && minUsernamePattern.matcher(this).matches()
        }
    }

    private var lastResponse: CheckUsernameResponse? = null

    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    private val colorGray: Int by bindColor(R.color.gray_light)
    private val colorRed: Int by bindColor(R.color.brand_red)

    var onStateChanged: () -> Unit = {}

    @JvmField
    var valid: Boolean = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        RxTextView.textChanges(this).doOnNext {
            validate()
            onStateChanged()
        }.filter {
            it.isValidUsername()
        }.debounce(500, TimeUnit.MILLISECONDS).switchMap { input ->
            FlipboardManager.instance.flapClient2.client.checkUsernameAvailability(input.toString())
                    .subscribeIo()
                    .filter { text.toString() == it.username }
                    .observeMainThread()
                    .doOnNext {
                        if (it.success) {
                            lastResponse = it
                        }
                        validate()
                        onStateChanged()
                    }
                    // A failed check ends only itself; later edits are still checked.
                    .onErrorResumeNext(Observable.empty())
        }.subscribe(BaseSubscriber())
    }

    override fun validate(): Boolean {
        val text = text.toString()
        val lastResponse = lastResponse
        valid = when {
            // Checked first, so the user's existing name is accepted without any server result.
            text == FlipboardManager.instance.user.getUsernameFor("flipboard") -> {
                showStatus(true, R.string.fl_account_username_status_current)
                true
            }
            text.isEmpty() -> {
                if (allowEmptyInput) {
                    showStatus(true, R.string.optional)
                    true
                } else {
                    showStatus(false, R.string.fl_account_reason_required)
                    false
                }
            }
            // Length is tested before characters, so "ab" reports too short while "a-b", at length
            // 3, reports invalid characters.
            text.length < 3 -> {
                showStatus(false, R.string.fl_account_reason_too_short)
                false
            }
            text.length > 15 -> {
                showStatus(false, R.string.fl_account_reason_too_long)
                false
            }
            !text.isValidUsername() -> {
                showStatus(false, R.string.fl_account_reason_invalid_characters)
                false
            }
            lastResponse != null && text == lastResponse.username -> {
                if (lastResponse.available) {
                    showStatus(true, R.string.fl_account_username_status_available)
                    true
                } else {
                    showStatus(false, R.string.fl_account_reason_taken)
                    false
                }
            }
            else -> {
                showStatus(true, R.string.fl_account_username_status_checking)
                true
            }
        }
        return valid
    }

    override fun isValid(): Boolean {
        return valid
    }

    private fun showStatus(success: Boolean, @StringRes id: Int) {
        setHelperText(context.getString(id))
        helperTextColor = if (success) colorGray else colorRed
    }
}
