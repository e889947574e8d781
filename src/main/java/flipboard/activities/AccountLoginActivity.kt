/*
 * Drives the account flow as a ViewFlipper of steps: sign-in buttons, email and password entry,
 * and profile details. Email sign-in first offers saved credentials. It then asks the server
 * whether the typed email or username has an account and sets the password stage to login or
 * sign-up before AccountHelper is called with a SignInResultListener. SSO buttons start
 * LoginHelper's helpers, whose activity results are forwarded here and end in onSsoTokenReceived
 * and this class's own result callbacks. A new account goes to the details step, tracked by a
 * persisted pending-details flag; completed flows end in finishWithResult, and every finish plays
 * the slide-down animation.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.app.R
import flipboard.gui.AvatarChooser as AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.video.AlertDialogs
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.ConfigLoader
import flipboard.service.login.FacebookSignInHelper
import flipboard.service.login.GoogleSignInHelper
import flipboard.util.LoginHelper
import flipboard.service.login.SamsungSignInHelper
import flipboard.service.login.SsoHandler
import flipboard.service.login.SsoListener
import flipboard.service.login.TwitterSignInHelper
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.observeMainThread as observeOnMain
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.subscribeIo as subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.LoginState
import flipboard.util.OnboardingPrefs
import flipboard.util.SignInUtil
import flipboard.util.FlipboardIntents
import flipboard.util.bindToActivity

class AccountLoginActivity : FlipboardActivity2(), SsoListener, AccountHelper.ResultListener {

    internal lateinit var loginHelper: LoginHelper
    private lateinit var avatarChooserComponent: AvatarChooserComponent
    /**
     * True for signing in and false for account creation. It is read from the intent, reset by
     * setLoading, and overwritten by setInputState when a password stage is entered; submitting
     * and tracking both read it.
     */
    internal var isLogin: Boolean = false
    internal var isFirstLaunch: Boolean = false
    /**
     * Read from the intent and used only to allow Samsung SSO in onCreate.
     */
    private var initializedFromBriefing: Boolean = false
    /**
     * Origin tag passed to the tracking calls, the sign-in helpers and the web pages opened from
     * here.
     */
    internal var navFrom: String? = null
    private var briefingTopicName: String? = null
    /**
     * Set once a sign-in result has been recorded; onDestroy logs an unfinished-screen exit only
     * while this is still false.
     */
    internal var credentialHandled: Boolean = false
    /**
     * Token of a credential retrieved from saved credentials, sent along with the password
     * submission; it is null when the fields were typed or reset by hand.
     */
    private var pendingCredentialSource: String? = null
    /**
     * Briefing action kind from the intent; the default -1 selects the generic header texts in
     * setLoading.
     */
    private var briefingActionType: Int = -1
    /**
     * Current flipper step; back handling, showEmailInput and the tracking calls all depend on it.
     */
    internal var currentScreen = AccountSetupStep.BUTTONS
    /**
     * Which stage of the email step is shown; it drives the next button, back handling and the
     * password field's visibility.
     */
    private var currentInputState = SignInTextResources.INPUT_EMAIL

    /**
     * Binds the same view id as viewFlipper; it is used for the slide-in and slide-out
     * translation.
     */
    private val contentLayout by bindView<View>(R.id.account_login_viewflipper)
    private val viewFlipper by bindView<ViewFlipper>(R.id.account_login_viewflipper)
    private val buttonsHeaderTextView by bindView<TextView>(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView by bindView<TextView>(R.id.account_login_buttons_subheader)
    private val emailButton by bindView<IconButton>(R.id.account_login_email_button)
    private val phoneButton by bindView<IconButton>(R.id.account_login_phone_button)
    private val googleSsoButton by bindView<View>(R.id.account_login_google_button)
    private val facebookSsoButton by bindView<View>(R.id.account_login_facebook_button)
    private val twitterSsoButton by bindView<View>(R.id.account_login_twitter_button)
    private val samsungSsoButton by bindView<View>(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView by bindView<TextView>(R.id.account_login_tos_and_privacy_policy)
    private val emailHeaderTextView by bindView<TextView>(R.id.account_login_email_header)
    private val emailSubheaderTextView by bindView<TextView>(R.id.account_login_email_subheader)
    private val usernameOrEmailEditText by bindView<FLEditText>(R.id.account_login_username_or_email)
    private val avatarImageView by bindView<ImageView>(R.id.account_login_avatar)
    internal val fullNameEditText by bindView<FLEditText>(R.id.account_login_full_name)
    internal val usernameEditText by bindView<UsernameEditText>(R.id.account_login_username)
    private val passwordEditText by bindView<FLEditText>(R.id.account_login_password)
    private val helpLinkTextView by bindView<TextView>(R.id.account_login_help_link)
    internal val emailNextButton by bindView<IconButton>(R.id.account_login_email_next_button)
    internal val detailsNextButton by bindView<IconButton>(R.id.account_login_details_next_button)
    private val userFullNameMaxLength by bindInteger(R.integer.user_full_name_max_length)
    internal val colorWhite by bindColor(R.color.white)
    internal val colorWhite30 by bindColor(R.color.white_30)
    internal val validateErrorRequired by bindString(R.string.fl_account_reason_required)
    internal val validateErrorInvalidEmail by bindString(R.string.fl_account_reason_invalid_email)
    private val validateErrorPasswordLength by bindString(R.string.password_minimum_length_info)
    private val validateErrorTooLong by bindString(R.string.fl_account_reason_too_long)
    private val loadingTextSigningIn by bindString(R.string.signing_in)
    private val loadingTextCreatingAccount by bindString(R.string.fl_account_progress_create)
    private val nonEmptyValidator by lazy { AccountLoginActivityNonEmptyValidatorFactory(this).create() }
    /**
     * Used as a field validator and also called directly in submitEmailOrUsername to decide
     * whether the input is an email.
     */
    private val emailValidator by lazy { RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern()) }
    private val emailOrUsernameValidator by lazy { AccountLoginActivityUsernameValidatorFactory(this).create() }

    companion object {
        /**
         * Result extra: true when an existing account was signed in, false when a new account was
         * created.
         */
        @JvmField
        var loggedIntoExistingAccountExtra = "logged_into_existing_account"
        /**
         * Preference that stays true while a newly created account still lacks its details; only a
         * successful details submission clears it.
         */
        @JvmField
        var pendingAccountDetailsPref = "pref_pending_account_details"

        /**
         * Starts the activity without a transition animation.
         *
         * @param context The context
         */
        @JvmStatic
        fun start(context: Context, navFrom: String?) {
            // The transition is suppressed only when the context is an Activity; the content then
            // slides in on its own in onCreate.
            context.startActivity(createStartIntent(context, navFrom))
            (context as? Activity)?.overridePendingTransition(0, 0)
        }

        /**
         * Launches in sign-up mode with briefing extras, which only change the header texts, and
         * reports to onResult whether the user ended up with an account.
         */
        @JvmStatic
        fun startForBriefing(activity: FlipboardActivity2, navFrom: String, action: NamedTarget,
                onResult: (Boolean) -> Unit) {
            val intent = createStartIntent(activity, navFrom)
            intent.putExtra("briefing_action_type", action.kind)
            intent.putExtra("briefing_topic_name", action.name)
            activity.startActivityForResultWithCallback(intent, 2421, object : FlipboardActivity2.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // Success needs both RESULT_OK and a real Flipboard account; anything else,
                    // including backing out, reports false.
                    if (resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.hasNoFlipboardAccount()) {
                        // A newly created account still has to go through onboarding
                        if (data?.getBooleanExtra(loggedIntoExistingAccountExtra, false) != true) {
                            // A null data intent also reaches this branch, because the safe call
                            // yields null, which is not true.
                            OnboardingPrefs.putOnboardingState("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2)
                            SignInUtil.trackOnboardingComplete()
                        }
                        val manager = FlipboardManager.instance
                        // Clears the first-launch state so the caller continues as a signed-in
                        // user.
                        manager.onFirstLaunchCompleted()
                        manager.isFirstLaunch = false
                        manager.preferences.edit().remove(LaunchActivity.flipitRedirectKey).apply()
                        onResult(true)
                        return
                    }
                    onResult(false)
                }
            })
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Unlike startForBriefing, this passes the raw result code and intent to the caller,
         * leaving onboarding and first-launch handling to it.
         */
        @JvmStatic
        fun startForLoginResult(activity: FlipboardActivity2, isLogin: Boolean, isFirstLaunch: Boolean, navFrom: String?,
                requestCode: Int, initializedFromBriefing: Boolean, handleLoginResult: (Int, Intent?) -> Unit) {
            activity.startActivityForResultWithCallback(buildLoginIntent(activity, isLogin, isFirstLaunch, navFrom, initializedFromBriefing),
                    requestCode, object : FlipboardActivity2.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    handleLoginResult(resultCode, data)
                }
            })
            activity.overridePendingTransition(0, 0)
        }

        private fun createStartIntent(context: Context, navFrom: String?) = buildLoginIntent(context, false, false, navFrom, false)

        /**
         * onCreate reads these four extras; createStartIntent passes false for every flag.
         */
        private fun buildLoginIntent(context: Context, isLogin: Boolean, isFirstLaunch: Boolean, navFrom: String?,
                initializedFromBriefing: Boolean) = Intent(context, AccountLoginActivity::class.java).apply {
            putExtra("extra_is_login", isLogin)
            putExtra("in_first_launch", isFirstLaunch)
            putExtra("extra_initialized_from_briefing", initializedFromBriefing)
            putExtra("extra_nav_from", navFrom)
        }
    }

    /**
     * displayedChild uses the step's index, so AccountSetupStep indexes must follow the flipper's
     * child order; callers set the in and out animations first.
     */
    private fun setCurrentScreen(screen: AccountSetupStep) {
        currentScreen = screen
        viewFlipper.displayedChild = screen.index
    }

    /**
     * Every call clears the password and its error, including a switch back to INPUT_EMAIL.
     */
    private fun setInputState(state: SignInTextResources) {
        currentInputState = state
        emailHeaderTextView.setText(state.headerTextResId)
        emailSubheaderTextView.setText(state.subheaderTextResId)
        emailNextButton.setText(state.buttonTextResId)
        passwordEditText.setText(null)
        passwordEditText.error = null
        if (state == SignInTextResources.INPUT_EMAIL) {
            // In the email stage the password is hidden, so the next button validates only the
            // email field.
            passwordEditText.visibility = View.GONE
        } else {
            passwordEditText.visibility = View.VISIBLE
            passwordEditText.requestFocus()
            // The server's answer overrides the mode from the intent: PASSWORD_LOGIN sets login
            // and PASSWORD_SIGNUP sets sign-up.
            isLogin = state == SignInTextResources.INPUT_PASSWORD_LOGIN
        }
        // The help link is shown only when signing in to an existing account.
        helpLinkTextView.visibility = if (state == SignInTextResources.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        defaultTransitionsEnabled = false
        setContentView(R.layout.account_login_full_screen)
        isLogin = intent.getBooleanExtra("extra_is_login", false)
        isFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        briefingActionType = intent.getIntExtra("briefing_action_type", -1)
        briefingTopicName = intent.getStringExtra("briefing_topic_name")
        SectionCoverUtil.setTermsText(tosAndPrivacyTextView, navFrom)
        // Samsung SSO is considered when started from a briefing or when the manager allows it;
        // the config flag and the installed app are checked below.
        val showSamsungSso = initializedFromBriefing || FlipboardManager.instance.isSamsungSsoAllowed
        loginHelper = LoginHelper(this, showSamsungSso, this)
        phoneButton.visibility = View.GONE
        emailButton.setCenterIconAndTextTogether(false)

        //region Setup LoginHelperComponent
        loginHelper.apply {
            // The Google helper is created only when Play services report SUCCESS; otherwise its
            // button is hidden.
            val googleApiAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS
            if (googleApiAvailable) {
                googleHelper = GoogleSignInHelper(activity, GoogleSignInHelper.Mode.SignInOnly, 131, listener)
            } else {
                googleSsoButton.visibility = View.GONE
            }
            facebookHelper = FacebookSignInHelper(listener)
            twitterHelper = TwitterSignInHelper(listener)
            if (samsungSsoAllowed) {
                // The config is asserted non-null here; Samsung SSO also needs the config flag and
                // its sign-in package installed.
                val shouldShowSamsung = (ConfigLoader.getConfig()!!.EnableSamsungSso && DisplayUtil.isPackageInstalled(activity, "com.osp.app.signin"))
                if (shouldShowSamsung) {
                    samsungHelper = SamsungSignInHelper(listener)
                } else {
                    samsungSsoButton.visibility = View.GONE
                }
            } else {
                samsungSsoButton.visibility = View.GONE
            }
        }
        //endregion
        emailNextButton.isEnabled = false
        // Any edit of the email field returns to the email stage, hiding and clearing the
        // password. This watcher is added before nextTextWatcher, so the button check already sees
        // INPUT_EMAIL.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                setInputState(SignInTextResources.INPUT_EMAIL)
            }
        })
        // Shared by both fields. In the email stage only the email is validated; otherwise both
        // must pass, so a valid email with a 5-character password keeps the button disabled.
        val nextTextWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val shouldEnableNextButton = if (currentInputState == SignInTextResources.INPUT_EMAIL) {
                    usernameOrEmailEditText.validate()
                } else {
                    usernameOrEmailEditText.validate() && passwordEditText.validate()
                }
                emailNextButton.isEnabled = shouldEnableNextButton
                emailNextButton.setTextColor(if (shouldEnableNextButton) colorWhite else colorWhite30)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(nextTextWatcher)
        passwordEditText.addTextChangedListener(nextTextWatcher)
        detailsNextButton.isEnabled = false
        // One callback serves both the full-name watcher and the username's state changes.
        val usernameStateCallback = AccountLoginActivityUsernameStateCallback(this)
        fullNameEditText.addTextChangedListener(AccountLoginActivityFullNameTextWatcher(usernameStateCallback))
        usernameEditText.onStateChanged = { usernameStateCallback.update() }
        // setLoading, which both branches below call, clears these two validators and installs
        // non-empty plus email-or-username instead.
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        usernameOrEmailEditText.addValidator(emailValidator)
        // The password must be non-blank and at least 6 characters: "abcde" fails and "abcdef"
        // passes.
        val passwordValidator = passwordEditText.addValidator(nonEmptyValidator)
        passwordValidator.addValidator(object : METValidator(validateErrorPasswordLength) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return (text.length >= 6)
            }
        })
        // The full name must be non-blank and no longer than userFullNameMaxLength; with a limit
        // of 40, a 41-character name fails.
        val nameValidator = fullNameEditText.addValidator(nonEmptyValidator)
        nameValidator.addValidator(object : METValidator(validateErrorTooLong) {

            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return (text.length <= userFullNameMaxLength)
            }

        })
        usernameEditText.allowEmptyInput = true
        usernameOrEmailEditText.setFloatingLabelText(null)
        // Choosing an avatar moves focus to the next empty details field.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView) { focusDetailsField() }
        // Resume the details step when account details are still pending
        if (!FlipboardManager.instance.user.hasNoFlipboardAccount() &&
                FlipboardManager.instance.preferences.getBoolean(pendingAccountDetailsPref, false)) {
            // Marking the credential handled keeps onDestroy from logging an unfinished exit when
            // a pending details step is resumed.
            credentialHandled = true
            // setLoading still fills the headers and validators, even though the buttons screen is
            // skipped.
            setLoading(false)
            showDetailsInput()
        } else {
            // Otherwise the buttons screen starts in the mode given by the intent and logs its
            // entry.
            setLoading(isLogin)
            SignInUtil.trackScreenEnter(isFirstLaunch, isLogin, currentScreen.usageName, navFrom)
        }
        emailButton.setOnClickListener { startEmailSignIn() }
        phoneButton.setOnClickListener {
            loginHelper.startSignIn(AccountHelper.SignInMethod.facebookaccountkit, isFirstLaunch, isLogin, navFrom)
            overridePendingTransition(R.anim.slide_in_from_end, R.anim.slide_out_to_end)
        }
        googleSsoButton.setOnClickListener {
            loginHelper.startSignIn(AccountHelper.SignInMethod.google, isFirstLaunch, isLogin, navFrom)
        }
        facebookSsoButton.setOnClickListener {
            loginHelper.startSignIn(AccountHelper.SignInMethod.facebook, isFirstLaunch, isLogin, navFrom)
        }
        twitterSsoButton.setOnClickListener {
            loginHelper.startSignIn(AccountHelper.SignInMethod.twitter, isFirstLaunch, isLogin, navFrom)
        }
        samsungSsoButton.setOnClickListener {
            loginHelper.startSignIn(AccountHelper.SignInMethod.samsung, isFirstLaunch, isLogin, navFrom)
        }
        helpLinkTextView.setOnClickListener { openAccountHelp() }

        // Setup listeners for email/details
        emailNextButton.setOnClickListener {
            // The same button submits the email in the email stage and the password in either
            // password stage.
            if (currentInputState == SignInTextResources.INPUT_EMAIL) {
                submitEmailOrUsername()
            } else {
                submitPassword()
            }
        }
        detailsNextButton.setOnClickListener { submitDetails() }
        // Next or Enter submits without validating first; returning true tells the keyboard the
        // action was consumed.
        usernameOrEmailEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
            val nextActionTaken = (actionId == EditorInfo.IME_ACTION_NEXT || (keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER))
            if (nextActionTaken) {
                submitEmailOrUsername()
            }
            nextActionTaken
        }
        // Done or Enter submits only when the password passes its validators; otherwise it returns
        // false and the default action runs.
        passwordEditText.setOnEditorActionListener { textView, actionId, keyEvent ->
            val nextActionTaken = ((actionId == EditorInfo.IME_ACTION_DONE || (keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER))) && passwordEditText.validate()
            if (nextActionTaken) {
                submitPassword()
            }
            nextActionTaken
        }


        // Posted so the layout has a measured height: the content starts one full height below its
        // place and slides up over 300 ms.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).duration = 300
        }
    }

    /**
     * The result must be set before calling this. The real finish runs only when the 300 ms
     * slide-down ends, so the activity stays alive until then.
     */
    override fun finish() {
        contentLayout.animate()
                .translationY(contentLayout.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        // Calling the superclass bypasses this override, so the animation does not
                        // restart.
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logs an abandoned exit for the current screen only when no sign-in result was recorded.
        if (!credentialHandled) {
            SignInUtil.trackScreenExit(isFirstLaunch, isLogin, currentScreen.usageName, navFrom, null, false, null, 0)
        }
    }

    override fun onBackPressed() {
        // Back from a password stage returns to the email stage with its text selected. Back from
        // the email stage returns to the buttons with reversed slides, and any other screen uses
        // the default back handling.
        if (currentScreen == AccountSetupStep.EMAIL_INPUT) {
            if (currentInputState != SignInTextResources.INPUT_EMAIL) {
                setInputState(SignInTextResources.INPUT_EMAIL)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                setCurrentScreen(AccountSetupStep.BUTTONS)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sets the login or sign-up mode, fills the header texts of the buttons screen and resets the email input.
     */
    private fun setLoading(isLoginMode: Boolean) {
        isLogin = isLoginMode
        // The header depends on the briefing kind: kind 1 with topic "Tech" shows read_more_from
        // formatted with "Tech", kind 1 without a topic falls back to get_more_topics, and -1
        // shows the app title.
        buttonsHeaderTextView.text = when (briefingActionType) {
            0 -> getString(R.string.get_more_topics)
            1 -> if (briefingTopicName != null) StringFormatter.format(getString(R.string.read_more_from), briefingTopicName) else getString(R.string.get_more_topics)
            2 -> getString(R.string.collect_and_share_stories)
            else -> getString(R.string.flipboard_app_title)
        }

        // Kinds 1 and 2 both use the topic explanation when a topic name exists, and the generic
        // explanation otherwise.
        buttonsSubheaderTextView.text = when (briefingActionType) {
            0 -> getString(R.string.get_more_topics_explanation)
            1, 2 -> {
                if (briefingTopicName != null) StringFormatter.format(getString(R.string.read_more_from_explanation), briefingTopicName) else {
                    getString(R.string.get_more_topics_explanation)
                }
            }
            else -> getString(R.string.item_banner_slogan)
        }

        usernameOrEmailEditText.setHint(R.string.fl_account_email_label)
        // Validators are cleared first so that repeated calls do not stack duplicates.
        usernameOrEmailEditText.clearValidators()
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
        usernameOrEmailEditText.addValidator(emailOrUsernameValidator)
        setInputState(SignInTextResources.INPUT_EMAIL)
        usernameOrEmailEditText.setFloatingLabelText(null)
    }

    /**
     * Shows the email input, filled from the given credential if there is one.
     */
    private fun showEmailInput(credential: AccountHelper.UserCredential?) {
        // The email is set before the password, because each email edit resets the input stage and
        // clears the password field.
        if (credential != null) {
            pendingCredentialSource = credential.token
            usernameOrEmailEditText.setText(credential.usernameOrEmail)
            passwordEditText.setText(credential.password)
            fullNameEditText.setText(credential.fullName)
        } else {
            pendingCredentialSource = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }
        usernameOrEmailEditText.error = null
        passwordEditText.error = null
        fullNameEditText.error = null
        // The screen switch and the enter event happen only when the email step is not already
        // showing.
        if (currentScreen != AccountSetupStep.EMAIL_INPUT) {
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            setCurrentScreen(AccountSetupStep.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, AccountSetupStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method,
                            if (isFirstLaunch) UsageEvent.MethodEventData.unknown else SignInUtil.signInMethodData())
                    .submit()
        }
        // A prefilled email or username is submitted at once instead of waiting for a tap.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            submitEmailOrUsername()
        }
    }

    /**
     * Reached after account creation from the password flow or SSO, and when resuming pending
     * details; it always slides forward and logs an enter event.
     */
    internal fun showDetailsInput() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        setCurrentScreen(AccountSetupStep.DETAILS_INPUT)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, AccountSetupStep.DETAILS_INPUT.usageName)
                .submit()
        focusDetailsField()
    }

    private fun focusDetailsField() {
        // Focus goes to the full name while it is blank, otherwise to the username.
        val field: FLEditText = if (fullNameEditText.text.isNullOrBlank()) {
            fullNameEditText
        } else {
            usernameEditText
        }
        field.clearFocus()
        field.requestFocus()
    }

    internal fun finishWithResult(loggedIn: Boolean) {
        // The extra tells the caller whether an existing account was used; in startForBriefing,
        // true skips the onboarding update.
        setResult(Activity.RESULT_OK, Intent().apply { putExtra(loggedIntoExistingAccountExtra, loggedIn) })
        finish()
    }

    private fun startEmailSignIn() {
        SignInUtil.trackSignInStart(isFirstLaunch, navFrom, AccountHelper.SignInMethod.flipboard)
        val credentialListener = object : GoogleSignInHelper.CredentialResultListener {
            // A retrieved credential signs in directly behind a progress dialog, with this
            // activity as the listener.
            override fun onCredentialRetrieved(userCredential: AccountHelper.UserCredential) {
                showSigningInState()
                AccountHelper.signIn(userCredential, this@AccountLoginActivity)
            }

            // The credential here may be null; showEmailInput clears the fields in that case and
            // fills them otherwise.
            override fun onCredentialUnavailable(credential: AccountHelper.UserCredential?) {
                showEmailInput(credential)
            }

            // Cancelling only logs, and the buttons screen stays.
            override fun onCancelled(signInMethod: AccountHelper.SignInMethod) {
                AccountHelper.trackSignInFailure(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, isLogin)
            }
        }
        // Try saved credentials first; fall back to the email input when Google sign-in is not set up
        if (!FlipboardManager.smartLockDisabled && loginHelper.requestCredential(isLogin, credentialListener)) {
            return
        }
        showEmailInput(null)
    }

    private fun openAccountHelp() {
        // The config is asserted non-null; a null help URL makes the link do nothing.
        val url = ConfigLoader.getConfig()!!.AccountHelpURLString
        if (url != null) {
            val flapUrl = FlipboardManager.instance.flapApi.buildUrl(url, FlipboardManager.instance.user)
            FlipboardIntents.openWebPage(this, null, flapUrl, navFrom)
        }
    }

    /**
     * Signs in or creates the account with the entered email or username and password.
     */
    private fun submitPassword() {
        // Offline submissions are only logged; no message is shown and the button is left as it
        // was.
        if (SignInUtil.isOffline(this)) {
            AccountHelper.trackSignInFailure(UsageEvent.EventDataType.no_network.name, AccountHelper.SignInMethod.flipboard,
                    isLogin)
            return
        }
        emailNextButton.showLoading(if (isLogin) loadingTextSigningIn else loadingTextCreatingAccount)
        // The email or username is trimmed, but the password is sent exactly as typed.
        val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        val listener = AccountLoginActivitySignInResultListener(this)
        // Login signs in and sign-up creates the account; both report to a SignInResultListener,
        // which finishes or moves on to details.
        if (isLogin) {
            val credentials = AccountHelper.UserCredential(usernameOrEmail, null, password,
                    pendingCredentialSource, null != pendingCredentialSource, false)
            AccountHelper.signIn(credentials, listener)
        } else {
            AccountHelper.createAccount(usernameOrEmail, password, pendingCredentialSource, listener)
        }
    }

    /**
     * Submits the full name, avatar and username entered on the details page.
     */
    private fun submitDetails() {
        // The name is trimmed, but the username is sent as typed.
        val fullName = fullNameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl
        val username = usernameEditText.text.toString()
        FlipboardManager.instance.updateAccountDetails(fullName, avatarUrl, null, username)
                .observeOnMain()
                .bindToActivity(this)
                .subscribe(AccountLoginActivitySignUpSubscriber(this))
    }

    /**
     * Checks whether the entered email or username belongs to an account and asks for the matching password.
     */
    private fun submitEmailOrUsername() {
        // The spinner is cleared when either request below terminates, whether or not a response
        // passed the filter.
        emailNextButton.showLoading(null)
        val input = usernameOrEmailEditText.text.toString()
        // Email-shaped input asks whether the email is free. Valid means sign-up, the
        // existing-account code means login, and any other answer marks the field invalid.
        if (emailValidator.isValid(input, false)) {
            FlipboardManager.instance.flapClient2.client.checkEmail(input)
                    .subscribeOnIo()
                    // ignore responses for text that has changed since the request
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.valid) {
                            setInputState(SignInTextResources.INPUT_PASSWORD_SIGNUP)
                        } else if (response.errorcode == CheckEmailResponse.ERRORCODE_ACCOUNT_ALREADY_EXISTS) {
                            setInputState(SignInTextResources.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        }
                    }
                    .doOnTerminate { emailNextButton.hideLoading() }
                    .subscribe(BaseSubscriber())
        } else {
            // Other input is treated as a username. An available name has no account, so it is
            // flagged; a taken name switches to the login password stage.
            FlipboardManager.instance.flapClient2.client.checkUsernameAvailability(input)
                    .subscribeOnIo()
                    // ignore responses for text that has changed since the request
                    .filter { usernameOrEmailEditText.text.toString() == input }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.available) {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        } else {
                            setInputState(SignInTextResources.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doOnTerminate { emailNextButton.hideLoading() }
                    .subscribe(BaseSubscriber())
        }
    }

    /**
     * Show loading spinner with "signing in" text
     */
    private fun showSigningInState() {
        // Dismissed by dismissProgressDialog in onSignInSuccess and onSignInFailure.
        newProgressBuilder()
                .setTitle(R.string.signing_in)
                .show()
    }

    /**
     * Shows a login error either in a dialog or as a message
     */
    internal fun showLoginError(useDialog: Boolean, errorMessage: String?) {
        // A null or blank message is replaced by the generic try-again text.
        val message = if (errorMessage.isNullOrBlank()) getString(R.string.please_try_again_later) else errorMessage
        if (useDialog) {
            val builder = AlertDialogs.AlertBuilder(this).apply {
                setTitle(getString(R.string.generic_login_err_title))
                setPositiveButton(R.string.ok_button, null)
                // The help button is added only when the config has a help URL.
                ConfigLoader.getConfig()!!.AccountHelpURLString?.let {
                    setNeutralButton(R.string.help_button, AccountLoginActivityHelpDialogClickListener(it, this, this@AccountLoginActivity, message))
                }
                setMessage(message)
            }
            showAlertDialog(builder)
        } else {
            // Non-dialog errors use the account-creation failure title.
            DialogHelper.showError(this, getString(R.string.createaccount_failed_title), message, false)
        }
    }

    /**
     * Forwards activity results to the sign-in helpers until one of them handles it
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val helper = loginHelper
        // Only existing helpers are asked, and any stops at the first one that reports the result
        // as handled.
        listOfNotNull<SsoHandler>(helper.facebookHelper, helper.googleHelper, helper.accountKitHelper, helper.twitterHelper, helper.samsungHelper).any {
            it.handleActivityResult(helper.activity, requestCode, resultCode, intent)
        }
    }

    override fun onSsoTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
        showSigningInState()
        // The SSO token is exchanged for a sign-in, with this activity as the result listener.
        AccountHelper.connectWithSsoToken(serviceId, token, tokenType, apiServerUrl, isLogin, this)
    }

    override fun onSsoError(serviceId: String, errorMessage: String?, reason: String?) {
        // Logs the failure under the service's sign-in method, then shows the same dialog as other
        // sign-in failures.
        AccountHelper.trackSignInFailure(reason, AccountHelper.signInMethodFor(serviceId), isLogin)
        onSignInFailure(errorMessage)
    }

    override fun onSsoCancelled(signInMethod: AccountHelper.SignInMethod) {
        // Cancelling SSO only logs; no dialog is shown.
        AccountHelper.trackSignInFailure(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLogin)
    }

    override fun onSignInSuccess(signInMethod: AccountHelper.SignInMethod, success: Boolean, credential: AccountHelper.UserCredential?) {
        // Unlike the password path, this writes LoginState in both modes and dismisses the
        // progress dialog.
        credentialHandled = true
        // If we logged in successfully, don't show the "did not complete" usage event
        SignInUtil.trackScreenExit(isFirstLaunch, isLogin, currentScreen.usageName, navFrom, signInMethod, success, credential, 1)
        LoginState.isExistingUser = success
        LoginState.signInMethod = signInMethod.name
        dismissProgressDialog()
        if (success) {
            finishWithResult(true)
        } else {
            // A new account's details start from the name on its flipboard service account, if
            // there is one.
            fullNameEditText.setText(FlipboardManager.instance.user.getAccountForService("flipboard")?.name)
            FlipboardManager.instance.preferences.edit().putBoolean(pendingAccountDetailsPref, true).apply()
            showDetailsInput()
        }
    }

    override fun onSignInFailure(s: String?) {
        dismissProgressDialog()
        showLoginError(true, s)
    }

    override fun getScreenName(): String = "account_login"

}
