/*
 * Runs Flipboard sign-in and sign-up and reports each outcome to a SignInListener. signInWithFlap
 * and signInWithCredentials wrap the listener in an EventListener and hand it to FlipboardManager
 * subscribers. FlapResponseCallback and FlapErrorCallback handle a UserInfo stream directly. Every
 * success goes through notifySuccess and every failure through reportFailure. Both deliver the
 * listener call via FlipboardManager.instance.post rather than calling it directly, and failures
 * are also logged as a display_error usage event first.
 */
package flipboard.util

import rx.functions.Action1
import rx.Observable
import flipboard.experiments.ExperimentLogger
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.toolbox.EventListener
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent

object SignInHelper {
    /**
     * Holds the arguments of one onSignInResult call so notifySuccess can post it as a function
     * and run it later.
     */
    private class ResultInvoker(private val listener: SignInListener, private val method: SignInService, private val isSignUp: Boolean, private val creds: UserCredentials?) : () -> Unit {
        override fun invoke() {
            listener.onSignInResult(method, isSignUp, creds)
        }
    }

    /**
     * On a successful UserInfo, it does not report success at once. It installs a new user session
     * and reports success only when the observer registered on that user fires.
     */
    class FlapResponseCallback(private val listener: SignInListener, private val method: SignInService, private val isSignUp: Boolean) : Action1<UserInfo?> {

        override fun call(userInfo: UserInfo?) {
            // A null response is treated as a failure with a fixed message and the subtype
            // "empty_flap_response".
            if (userInfo == null) {
                // Flap gave no error code here; "empty_flap_response" is only used for logging.
                reportFailure(listener, method, "Unexpected null response from flap", "empty_flap_response", !isSignUp)
                return
            }
            if (!userInfo.success) {
                // The numeric error code becomes the logged subtype, and errormessage is what the
                // listener shows.
                reportFailure(listener, method, userInfo.errormessage, userInfo.errorcode.toString(), !isSignUp)
                return
            }

            // Experiments from the response are saved before the user switch below.
            ExperimentLogger.saveServerExperiments(userInfo.experiments)

            // The order matters here. Services are set on the new session before switchUser, and
            // initialize, the favorites fetch and the observer then act on the manager's user
            // after the switch.
            with(FlipboardManager.instance) {
                val loginListener = FlapSignInObserver<Any?, Any?, Any?>(userInfo)
                val newUser = UserSessionManager(userInfo.userid)
                newUser.setServices(userInfo.myServices, userInfo.myReadLaterServices)
                switchUser(newUser)
                user.initialize()
                // The favorites result is not used here; the plain BaseSubscriber only starts the
                // fetch.
                FavoritesRepository.fetchFavorites().subscribe(BaseSubscriber())
                user.addObserver(FlipboardManager.UserObserver(this, loginListener))
            }
        }

        /**
         * Ignores the event, message and argument it receives. Any event marks a sign-up as signed
         * in, then reports success with userInfo.hasToc in the isSignUp position of notifySuccess.
         */
        private inner class FlapSignInObserver<E, M, A>(private val userInfo: UserInfo) : EventListener<E, M, A> {

            override fun onEvent(event: E, message: M, arg: A) {
                if (isSignUp) {
                    FlipboardManager.instance.onUserSignedIn()
                }
                notifySuccess(listener, method, userInfo.hasToc, null)
            }
        }
    }

    class FlapErrorCallback(private val listener: SignInListener, private val method: SignInService, private val isSignUp: Boolean) : Action1<Throwable> {

        override fun call(t: Throwable) {
            // The throwable's message is passed as both the user-facing text and the logged
            // subtype, and it may be null.
            reportFailure(listener, method, t.message, t.message, !isSignUp)
        }
    }

    /**
     * Logs the error at once on the calling thread, while onSignInError runs later through the
     * manager's post.
     */
    fun reportFailure(listener: SignInListener, method: SignInService, message: String?, subtype: String?, isSignUp: Boolean) {
        logSignInError(subtype, method, isSignUp)
        FlipboardManager.instance.post {
            listener.onSignInError(message)
        }
    }

    /**
     * nav_from is "signin" when the flag is true and "signup" otherwise. For example,
     * FlapErrorCallback with isSignUp false passes true, which logs "signin".
     */
    fun logSignInError(subtype: String?, signInMethod: SignInService, isSignUp: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, subtype)
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isSignUp) "signin" else "signup")
        usageEvent.submit()
    }

    /**
     * An enum to represent the authentication services supported during logging in and signing up.
     */
    enum class SignInService {
        /**
         * parseService never returns flipboard; only the Flap entry points use it.
         */
        flipboard, facebook, facebookaccountkit, google, samsung, twitter
    }

    /**
     * A listener to handle sign in results.
     */
    interface SignInListener {
        /**
         * Invoked on successful sign in.
         * @param method sign in method
         */
        fun onSignInResult(method: SignInService, isSignUp: Boolean, creds: UserCredentials?)

        /**
         * Invoked on sign in failure.
         * @param errorMessage error message, or null
         */
        fun onSignInError(errorMessage: String?)
    }

    /**
     * Contains user credentials.
     */
    class UserCredentials(val email: String, val username: String?, val password: String, val smartLockIdToken: String?, @get:JvmName("hasSmartLockToken") val hasSmartLockToken: Boolean, @get:JvmName("isSignUp") val isSignUp: Boolean)

    /**
     * The match is exact and case-sensitive. "googleplus" maps to google, while "google" or
     * "flipboard" throws IllegalArgumentException.
     */
    @JvmStatic
    fun parseService(serviceIdentifier: String): SignInService =
            when (serviceIdentifier) {
                "facebook" -> SignInService.facebook
                "facebookaccountkit" -> SignInService.facebookaccountkit
                "googleplus" -> SignInService.google
                "samsung" -> SignInService.samsung
                "twitter" -> SignInService.twitter
                else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
            }

    /**
     * Perform a sign in with user-provided credentials, and notify the provided listener appropriately.
     * @param usernameOrEmail the user-provided email
     * @param password the user-provided password
     * @param resultListener the callback for the result
     */
    @JvmStatic
    fun signInWithFlap(usernameOrEmail: String, password: String, smartLockIdToken: String?, resultListener: SignInListener) {
        val flipboardManager = FlipboardManager.instance
        // On SUCCEEDED the message is cast to UserInfo, otherwise to String?, so a message of
        // another type throws ClassCastException. The credentials report hasSmartLockToken as true
        // only when smartLockIdToken is non-null, and isSignUp as false.
        val loginListener = object : EventListener<FlipboardManager, FlipboardManager.LoginState, Any?> {
            override fun onEvent(event: FlipboardManager, result: FlipboardManager.LoginState, message: Any?) {
                if (result == FlipboardManager.LoginState.SUCCEEDED) {
                    notifySuccess(resultListener, SignInService.flipboard, (message as UserInfo).hasToc, UserCredentials(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false))
                } else {
                    notifyFailure(resultListener, SignInService.flipboard, message as String?, null, false)
                }
            }
        }
        val flapClient = flipboardManager.flapClient2.client
        // Uses the service name "flipboard"; the two nulls are arguments this sign-in does not
        // supply.
        val userInfoPerformable: Observable<UserInfo> = flapClient.connect(usernameOrEmail, null, password, null, "flipboard", smartLockIdToken)
        // UserInfoSubscriber receives loginListener, whose onEvent above turns the result into a
        // listener call.
        userInfoPerformable.subscribeIo()
                .subscribe(FlipboardManager.UserInfoSubscriber(flipboardManager, loginListener))
    }

    /**
     * Perform a sign in with the provided user credentials.
     * @param userCredential the user credentials
     * @param resultListener the callback for the result
     */
    @JvmStatic
    fun signInWithCredentials(userCredential: UserCredentials, resultListener: SignInListener) {
        val flipboardManager = FlipboardManager.instance
        val email = userCredential.email
        val password = userCredential.password
        // On SUCCEEDED it marks the user signed in and returns the caller's own credentials with
        // true as isSignUp. Every other result becomes a message.
        val loginListener = object : EventListener<FlipboardManager, FlipboardManager.LoginResult?, Any?> {
            override fun onEvent(event: FlipboardManager, result: FlipboardManager.LoginResult?, message: Any?) {
                val loginResult = result
                if (loginResult == FlipboardManager.LoginResult.SUCCEEDED) {
                    FlipboardManager.instance.onUserSignedIn()
                    notifySuccess(resultListener, SignInService.flipboard, true, userCredential)
                } else {
                    // OFFLINE, MAINTENANCE and WRONG_CREDENTIALS map to string resources.
                    // ACCOUNT_DISABLED uses the event message cast to String?, and null or any
                    // other result falls back to please_try_again_later.
                    val errorMessage = when (loginResult) {
                        FlipboardManager.LoginResult.OFFLINE -> FlipboardManager.instance.appContext.getString(R.string.fl_account_login_failed_offline_message)
                        FlipboardManager.LoginResult.MAINTENANCE -> FlipboardManager.instance.appContext.getString(R.string.under_construction_msg)
                        FlipboardManager.LoginResult.WRONG_CREDENTIALS -> FlipboardManager.instance.appContext.getString(R.string.generic_unauthorized_err_msg)
                        FlipboardManager.LoginResult.ACCOUNT_DISABLED -> message as String?
                        null -> FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                        else -> FlipboardManager.instance.appContext.getString(R.string.please_try_again_later)
                    }
                    // The true flag makes reportFailure log nav_from "signin".
                    notifyFailure(resultListener, SignInService.flipboard, errorMessage, null, true)
                }
            }
        }
        // Logs in against the manager's current user; loginListener above gets the result through
        // LoginSubscriber.
        flipboardManager.flapApi.login(flipboardManager.user, email, password, FlipboardManager.LoginSubscriber(flipboardManager, loginListener))
    }

    fun notifySuccess(listener: SignInListener, method: SignInService, isSignUp: Boolean, creds: SignInHelper.UserCredentials?) {
        // The success call is posted, like failures, instead of running on the caller's thread.
        FlipboardManager.instance.post(ResultInvoker(listener, method, isSignUp, creds))
    }

    fun notifyFailure(listener: SignInListener, method: SignInService, message: String?, subtype: String?, isSignUp: Boolean) {
        // Passes the flag unchanged, whereas the two callback classes pass the negation of their
        // isSignUp.
        reportFailure(listener, method, message, subtype, isSignUp)
    }
}
