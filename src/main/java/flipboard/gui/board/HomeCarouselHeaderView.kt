/*
 * Drives the home carousel header: it lays out a logo, a row of main buttons, a profile row
 * (settings, find friends, placeholder, arrow) and a creator row (arrow, placeholder), then
 * repositions them from a single progress value in the range -1 to 1. onLayout computes the two
 * logo target positions and calls applyProgress, so the pose is rebuilt after every layout. At 0
 * the logo and main buttons rest; going negative slides the profile row in as the logo shrinks
 * toward the profile placeholder; going positive slides the main buttons out as the logo moves
 * onto the creator placeholder. It also loads the avatar and shows a notifications badge from user
 * session events.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import flipboard.app.BuildConfig
import flipboard.gui.FLChameleonImageView
import flipboard.gui.LayoutHelperView
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionCoverUtil
import flipboard.app.R
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.UserSessionManager
import flipboard.toolbox.applyMatrix
import flipboard.toolbox.observeMainThread
import flipboard.util.ImageLoader
import flipboard.util.bindToView

/**
 * Header of the home carousel.
 *
 * Besides handling clicks for its buttons, this view moves the logo between the main
 * position, the profile logo placeholder (negative progress) and the creator logo
 * placeholder (positive progress).
 */
class HomeCarouselHeaderView : LayoutHelperView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun bindNotificationsBadge() {
        // Only UNREAD_NOTIFICATIONS_UPDATED events reach the badge, so it is not shown until the
        // first such event arrives.
        var observable = FlipboardManager.instance.user.eventBus
                .filter(UserSessionManager.SessionEventType.UNREAD_NOTIFICATIONS_UPDATED)

        observable = observable.bindToView(this)

        observable = observable.observeMainThread()
        // Each event rereads the unread count; the event itself carries no count.
        observable.doOnNext {
            this.notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadNotificationCount > 0) View.VISIBLE else View.GONE
        }.subscribe()
    }

    /**
     * Every child that onLayout places is measured here; the view itself always takes the full
     * sizes from both specs.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(logoView, widthMeasureSpec, heightMeasureSpec)
        measureView(mainButtonsContainer, widthMeasureSpec, heightMeasureSpec)
        measureView(profileArrowView, widthMeasureSpec, heightMeasureSpec)
        measureView(profileLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureView(settingsButton, widthMeasureSpec, heightMeasureSpec)
        measureView(findFriendsButton, widthMeasureSpec, heightMeasureSpec)
        measureView(creatorArrowView, widthMeasureSpec, heightMeasureSpec)
        measureView(creatorLogoPlaceholder, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

        // Both arrows use the same shared arrowMatrix, applied after measuring.
        profileArrowView.applyMatrix(arrowMatrix)
        creatorArrowView.applyMatrix(arrowMatrix)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        // Right and bottom edges are in the view's own coordinates, with padding removed.
        val contentRight = right - left - paddingRight
        val paddingTop = paddingTop
        val contentBottom = bottom - top - paddingBottom

        layoutChildFromLeft(logoView, paddingLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
        // The main buttons share the right edge with the profile row below; the two overlap in
        // layout and applyProgress translates one of them off screen.
        layoutChildFromRight(mainButtonsContainer, contentRight, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)

        var currentRight = contentRight
        // Each layoutChildFromRight result is subtracted, so the next child sits to the left of
        // the one just placed: arrow at the far right, then placeholder, settings and find
        // friends.
        currentRight -= layoutChildFromRight(profileArrowView, currentRight, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
        currentRight -= layoutChildFromRight(profileLogoPlaceholder, currentRight, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
        currentRight -= layoutChildFromRight(settingsButton, currentRight, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
        layoutChildFromRight(findFriendsButton, currentRight, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)

        // The left edge at which the unscaled logo is centred on the placeholder; with placeholder
        // left 300 and width 48 and a logo width of 100, this gives 300 + (48 - 100) / 2 = 274.
        // Scaling pivots on the view centre, so the logo stays centred as it shrinks.
        profileLogoCenterX = profileLogoPlaceholder.left +
                (profileLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        var currentLeft = paddingLeft
        // Creator row is stacked left to right from the left padding: arrow first, placeholder
        // after it.
        currentLeft += layoutChildFromLeft(creatorArrowView, currentLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)
        layoutChildFromLeft(creatorLogoPlaceholder, currentLeft, paddingTop, contentBottom, Gravity.CENTER_VERTICAL)

        creatorLogoCenterX = creatorLogoPlaceholder.left +
                (creatorLogoPlaceholder.measuredWidth - logoView.measuredWidth) / 2

        // Forced, because the target positions and measured widths may have changed even if
        // progress did not.
        applyProgress(progress, true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Re-forces the pose on enable, since logo and creator arrow alphas depend on isEnabled;
        // disabling relies on the next applyProgress call.
        if (enabled) {
            applyProgress(progress, true)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While disabled, no touch reaches any child, so every click listener is blocked.
        return isEnabled && super.dispatchTouchEvent(ev)
    }

    fun setFindFriendsClickListener(onClickListener: (View) -> Unit) {
        findFriendsButton.setOnClickListener(onClickListener)
    }

    fun setSettingsClickListener(onClickListener: (View) -> Unit) {
        settingsButton.setOnClickListener(onClickListener)
    }

    fun setProfileClickListener(onClickListener: (View) -> Unit) {
        avatarContainer.setOnClickListener(onClickListener)
    }

    fun setTocClickListener(onClickListener: (View) -> Unit) {
        tocButton.setOnClickListener(onClickListener)
    }

    fun setSearchClickListener(onClickListener: (View) -> Unit) {
        searchButton.setOnClickListener(onClickListener)
    }

    fun setNotificationsClickListener(onClickListener: (View) -> Unit) {
        notificationsContainer.setOnClickListener(onClickListener)
    }

    /**
     * The logo and all four placeholder and arrow views get the same listener, so whichever one is
     * visible at the current progress responds.
     */
    fun setLogoClickListener(onClickListener: (View) -> Unit) {
        logoView.setOnClickListener(onClickListener)
        profileLogoPlaceholder.setOnClickListener(onClickListener)
        profileArrowView.setOnClickListener(onClickListener)
        creatorLogoPlaceholder.setOnClickListener(onClickListener)
        creatorArrowView.setOnClickListener(onClickListener)
    }

    /**
     * Unless forced, a repeated value is skipped. A value outside -1 to 1 is stored but matches no
     * branch, so the views keep their previous state.
     */
    private fun applyProgress(newProgress: Float, force: Boolean) {
        if (!force && progress == newProgress) {
            return
        }
        progress = newProgress

        if (progress == 0f) {
            logoView.scaleX = 1f
            logoView.scaleY = 1f
            logoView.translationX = 0f
            logoView.alpha = 1f

            mainButtonsContainer.translationX = 0f
            mainButtonsContainer.alpha = 1f
            mainButtonsContainer.visibility = View.VISIBLE

            // One full view width to the left keeps the profile buttons out of sight.
            val hiddenTranslation = -measuredWidth.toFloat()
            settingsButton.translationX = hiddenTranslation
            findFriendsButton.translationX = hiddenTranslation

            profileArrowView.visibility = View.INVISIBLE
            profileLogoPlaceholder.visibility = View.INVISIBLE

            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (-1f <= progress && progress < 0) {
            // Negative progress moves the logo towards the profile logo placeholder.

            val progress = -progress

            // Here progress has been negated, so it is 0 to 1 here; at 0.5 the main buttons are
            // shifted half a view width to the right and the profile buttons sit at minus half a
            // width.
            val availableWidth = measuredWidth
            // The logo scales from 1 down to the profile icon size over its measured width.
            val profileTargetScale = profileButtonsIconSize.toFloat() / logoView.measuredWidth
            logoView.scaleX = floatEval.evaluate(progress, 1f, profileTargetScale)
            logoView.scaleY = logoView.scaleX
            logoView.translationX =
                    floatEval.evaluate(progress, 0f, profileLogoCenterX - logoView.left)
            logoView.alpha = 1f

            mainButtonsContainer.translationX =
                    floatEval.evaluate(progress, 0f, availableWidth).toFloat()
            mainButtonsContainer.alpha = 1f
            mainButtonsContainer.visibility = View.VISIBLE

            val profileButtonTranslation = floatEval.evaluate(progress, -availableWidth, 0f).toFloat()
            settingsButton.translationX = profileButtonTranslation
            findFriendsButton.translationX = profileButtonTranslation
            profileArrowView.translationX = profileButtonTranslation

            // The profile arrow and placeholder show only over the last 5% of travel, with the
            // arrow fading in from 0 at 0.95 to 1 at 1.
            if (progress >= creatorFadeStart) {
                profileArrowView.alpha =
                        (progress - creatorFadeStart) / (1 - creatorFadeStart)

                profileArrowView.visibility = View.VISIBLE
                profileLogoPlaceholder.visibility = View.VISIBLE
            } else {
                profileArrowView.visibility = View.INVISIBLE

                profileLogoPlaceholder.visibility = View.INVISIBLE
            }

            creatorArrowView.visibility = View.INVISIBLE
            creatorLogoPlaceholder.visibility = View.INVISIBLE
        } else if (0f <= progress && progress <= 1f) {
            // The logo shrinks to the same profile icon size on this side, but moves toward the
            // creator placeholder.
            val profileTargetScale = profileButtonsIconSize.toFloat() / logoView.measuredWidth
            logoView.scaleX = floatEval.evaluate(progress, 1f, profileTargetScale)
            logoView.scaleY = logoView.scaleX
            logoView.translationX =
                    floatEval.evaluate(progress, 0f, creatorLogoCenterX - logoView.left)
            // Used only while disabled: the alpha falls from 1 at progress 0 to 0.25 at progress
            // 1.
            val disabledAlpha = 1f - 0.75f * progress
            logoView.alpha = if (isEnabled) 1f else disabledAlpha

            val hiddenTranslation = -measuredWidth.toFloat()
            settingsButton.translationX = hiddenTranslation
            findFriendsButton.translationX = hiddenTranslation

            profileArrowView.visibility = View.INVISIBLE

            profileLogoPlaceholder.visibility = View.INVISIBLE

            // With creatorFadeStart 0.95, progress 0.975 gives (0.975 - 0.95) / 0.05 = 0.5 arrow
            // alpha.
            if (progress >= creatorFadeStart) {
                // Show the creator logo placeholder & arrow only near the end of the transition.
                val creatorLogoViewFadeInPercentage =
                        (progress - creatorFadeStart) / (1 - creatorFadeStart)
                creatorArrowView.alpha = if (isEnabled) creatorLogoViewFadeInPercentage else disabledAlpha
                creatorArrowView.visibility = View.VISIBLE
                creatorLogoPlaceholder.visibility = View.VISIBLE
            } else {
                creatorArrowView.visibility = View.INVISIBLE
                creatorLogoPlaceholder.visibility = View.INVISIBLE
            }

            // Slide and fade the main buttons out during the first part of the transition.
            if (progress <= mainFadeEnd) {
                val buttonFade = progress / mainFadeEnd
                mainButtonsContainer.translationX =
                        floatEval.evaluate(buttonFade, 0f, -mainButtonsTranslationDistance).toFloat()
                mainButtonsContainer.alpha = 1f - buttonFade
                mainButtonsContainer.visibility = View.VISIBLE
            } else {
                mainButtonsContainer.visibility = View.INVISIBLE
            }
        }
    }

    fun updateAvatar(context: Context) {
        // With no account, both the icon URL and the name are null; the null name still goes to
        // getAvatarDrawable.
        val account = FlipboardManager.instance.user.getAccountForService("flipboard")
        val avatarUrl = account?.icon
        val userName = account?.name

        val defaultAvatar: Drawable
        // Debug builds always show a grey-tinted generic profile icon and skip the URL. mutate
        // keeps the tint from changing other users of the same drawable resource.
        if (BuildConfig.DEBUG) {
            val color = ResourcesCompat.getColor(resources, R.color.gray_medium, null)
            val d = ResourcesCompat.getDrawable(resources, R.drawable.ic_android_profileicon, null)!!.mutate()
            DrawableCompat.setTint(d, color)
            avatarImageView.setImageDrawable(d)
        } else {
            // Sized to the main button icon size. It is shown directly, or as the loading
            // placeholder when a URL exists.
            defaultAvatar = SectionCoverUtil.getAvatarDrawable(context, userName, mainButtonsIconSize)

            if (avatarUrl != null) {
                val request = ImageLoader.newRequest(context).useDefaultTransform()

                request.placeholderDrawable(defaultAvatar).setUrl(avatarUrl).into(avatarImageView)
            } else {
                avatarImageView.setImageDrawable(defaultAvatar)
            }
        }
    }

    /**
     * Kept in -1..1 by callers; 0 is the rest pose.
     */
    private var progress = 0f
    /**
     * Left edges for the logo on each placeholder, set in onLayout; both are 0 until the first
     * layout.
     */
    private var creatorLogoCenterX = 0
    private var profileLogoCenterX = 0

    private val logoView: View by ViewBindings.bindView(this, R.id.home_carousel_header_logo)
    private val mainButtonsContainer: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_buttons_container)

    private val avatarContainer: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_avatar_container)
    private val avatarImageView: ImageView by ViewBindings.bindView(this, R.id.home_carousel_header_main_avatar)
    private val tocButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_toc)
    private val searchButton: FLChameleonImageView by ViewBindings.bindView(this, R.id.home_carousel_header_profile_search)
    private val notificationsContainer: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_notifications_container)
    private val notificationsBadge: View by ViewBindings.bindView(this, R.id.home_carousel_header_main_notifications_badge)

    private val findFriendsButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_find_friends)
    private val settingsButton: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_settings)
    private val profileLogoPlaceholder: View by ViewBindings.bindView(this, R.id.home_carousel_header_profile_logo_placeholder)
    private val profileArrowView: ImageView by ViewBindings.bindView(this, R.id.home_carousel_header_profile_arrow)

    private val creatorLogoPlaceholder: View by ViewBindings.bindView(this, R.id.home_carousel_header_creator_logo_placeholder)
    private val creatorArrowView: ImageView by ViewBindings.bindView(this, R.id.home_carousel_header_creator_arrow)

    private val mainButtonsIconSize: Int by ViewBindings.bindDimen(this, R.dimen.home_carousel_header_main_icon_size)
    private val profileButtonsIconSize: Int by ViewBindings.bindDimen(this, R.dimen.home_carousel_header_profile_icon_size)
    private val mainButtonsTranslationDistance: Int by ViewBindings.bindDimen(this, R.dimen.home_carousel_header_main_icon_touch_size)

    private val floatEval = FloatEvaluator()
    private val arrowMatrix = Matrix()

    /**
     * Threshold after which the placeholders and arrows fade in, on both the creator and profile
     * sides.
     */
    private val creatorFadeStart = 0.95f
    /**
     * Fraction of positive progress over which the main buttons slide and fade out.
     */
    private val mainFadeEnd = 0.9f

    /**
     * Runs after all the property initializers above it, so floatEval and the bindings exist.
     * Inflation must come first, because the bound views are children of this layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.home_carousel_header, this)
        updateAvatar(context)
        bindNotificationsBadge()
        // When suggested follows are disabled in config, find friends is gone, but onLayout still
        // passes it a slot.
        if (!ConfigLoader.getConfig().EnableSuggestedFollows) {
            findFriendsButton.visibility = View.GONE
        }
    }

    companion object {
        @JvmStatic
        fun setProgress(view: HomeCarouselHeaderView, progress: Float) {
            view.applyProgress(progress, false)
        }
    }
}
