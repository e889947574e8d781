/*
 * Reads a token from the query of the Uri that newInstance stored in the arguments, and builds the
 * screen in code: a message, plus an authorize button only when a token was found. A tap hands the
 * token to authorize, which disables the button and sends the token with authorizeToken. The
 * answer is handled with Toaster on the activity. On success the whole hosting activity finishes.
 * A false result or an error goes through onFailed, which turns the button back on so the user can
 * try again.
 */
package flipboard.activities

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.util.bindToActivity

/**
 * Signs the user in on a web page with the account on this device. The web page shows a sign-in
 * link (as a code to scan); opening it on the device brings its token here, and once the user
 * confirms, the token is authorized for the user. Without a token the user is told to open the
 * link.
 */
class BarcodeAuthenticatorFragment : FlipboardFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        // Missing arguments, a null Uri, no "token" parameter or a blank value all give null. For
        // example, "...?token=" shows the no-code message and no button.
        val token = arguments?.getParcelable<Uri>(argTokenUri)?.getQueryParameter("token")?.takeIf { it.isNotBlank() }
        val message = TextView(context).apply {
            setText(if (token != null) R.string.web_login_confirm_message else R.string.web_login_no_code_message)
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(message)
        }
        if (token != null) {
            layout.addView(Button(context).apply {
                setText(R.string.authorize_web_login)
                // The button passes itself so authorize and onFailed can turn it off and on.
                setOnClickListener { authorize(token, this) }
            })
        }
        return layout
    }

    /** Authorizes token for the user; on success the screen closes. */
    private fun authorize(token: String, button: Button) {
        val activity = getFlipboardActivity()
        // Turned off before the request so further taps cannot send the same token again while it
        // is pending; onFailed is the only place it is turned back on.
        button.isEnabled = false
        FlipboardManager.instance.flapClient2.client.authorizeToken(token)
                .subscribeIo()
                .observeMainThread()
                .bindToActivity(activity)
                .doOnNext { result ->
                    if (result.success) {
                        Toaster.showSuccess(activity, getString(R.string.web_login_success_message))
                        // finish closes the hosting activity, not just this fragment, so the user
                        // leaves the screen once the web page is signed in.
                        activity.finish()
                    } else {
                        onFailed(button)
                    }
                }
                .doOnError { onFailed(button) }
                .subscribe(BaseSubscriber())
    }

    private fun onFailed(button: Button) {
        button.isEnabled = true
        Toaster.showError(getFlipboardActivity(), getString(R.string.please_try_again_later))
    }

    companion object {
        /**
         * Key under which newInstance stores the Uri and onCreateView reads it back.
         */
        private const val argTokenUri = "token_uri"

        /** A fragment that authorizes the token in tokenUri's "token" parameter, if any. */
        @JvmStatic
        fun newInstance(tokenUri: Uri?) = BarcodeAuthenticatorFragment().apply {
            // A null tokenUri is stored as is, and onCreateView then shows the no-code message.
            arguments = Bundle().apply { putParcelable(argTokenUri, tokenUri) }
        }
    }
}
