/*
 * Builds a themed app toolbar whose optional title, follow button and loading spinner are chosen
 * by a bit mask in the XML attributes. It tints the back arrow and menu icons by theme, can swap
 * the title area for a "read more" logo link, and draws a thin divider along its bottom edge. Each
 * constructor picks a themed context before calling super, reads StyleAttributes, then runs
 * setupToolbar, which reads those attributes. All menu clicks go through one dispatch listener,
 * which asks the registered listeners in order, newest first. setupItemMenu inflates the social
 * actions menu for one feed item, removes the actions that item cannot support, and registers
 * handlers for the ones that remain.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.activities.SettingsActivity
import flipboard.perf.AdUtil
import flipboard.gui.CoverStoryTextBuilder
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.ItemActionMenus
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.app.R
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.LazyProperty
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FeedTextHelper
import flipboard.util.FlipboardIntents
import flipboard.util.isImageSavable
import flipboard.util.ImageSaver
import flipboard.util.Logger2
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.activity

import me.grantland.widget.AutofitHelper

class FLToolbar : Toolbar {
    /**
     * Read from the dimension resource on first access only, which happens when the loading
     * spinner is created.
     */
    private val busyViewSizeDelegate = LazyProperty { resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size) }
    private var busyViewSize: Int by busyViewSizeDelegate
    /**
     * Assigned in every constructor before setupToolbar runs, because setupToolbar and
     * setupNavigation read it straight away.
     */
    val styled: StyleAttributes
    /**
     * Non-null only when contentViews has bit 1 set. setTitle, getTitle and the autofit helper all
     * work on this view alone.
     */
    private var titleTextView: FLTextView? = null
    /**
     * Holds whichever view setTitleView last added: the logo link or a layout from
     * setCustomTitleView.
     */
    private var customTitleView: View? = null
    private var autoFitHelper: AutofitHelper? = null
    @JvmField
    var followButton: FollowButton? = null
    @JvmField
    var subtitleView: TextView? = null
    @JvmField
    var loadingIndicator: FLBusyView? = null
    private var commentaryObserver: FeedItem.CommentaryChangedObserver? = null
    /**
     * Passed as the "usage_partner_id" extra when the logo link is tapped, and set through
     * setHomeOptions.
     */
    private var usagePartnerId: String? = null
    /**
     * addMenuItemClickListener inserts at index 0, so the listener registered most recently is
     * asked first.
     */
    private val menuItemClickListeners = mutableListOf<Toolbar.OnMenuItemClickListener>()
    /**
     * The only listener the Toolbar itself calls. It stops at the first listener that returns true
     * and returns false when the list is empty or nobody handles the item. For example, the
     * listener added by setupItemMenu is asked before the home and debug listener added in
     * setupToolbar.
     */
    private val dispatchClickListener = object : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            var dispatched = false
            for (listener in menuItemClickListeners) {
                dispatched = listener.onMenuItemClick(item)
                if (dispatched) {
                    break
                }
            }
            return dispatched
        }
    }

    private val defaultDividerColor: Int
        get() = ContextCompat.getColor(context, if (styled.inverted)
            R.color.separator_inverted
        else
            R.color.separator)

    /**
     * An inner class so it can reach the toolbar's context. Kotlin runs property initializers and
     * init blocks in source order, so every property declared above the init block reads the
     * TypedArray before it is recycled. A property declared below the init block would see null
     * and fall back to false or 0.
     */
    inner class StyleAttributes(attrs: AttributeSet?) {
        // With a null AttributeSet, as the no-arg constructor passes, only theme values are read.
        // Unlike createThemedContext, no defStyleAttr is passed here.
        private var attributes: TypedArray? = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar)
        var homeEnabled: Boolean = readBoolean(R.styleable.FLToolbar_homeEnabled)
        var showLogo: Boolean = readBoolean(R.styleable.FLToolbar_showFlipboardLogo)
        var inverted: Boolean = readBoolean(R.styleable.FLToolbar_inverted)
        var tabletFooter: Boolean = readBoolean(R.styleable.FLToolbar_tabletFooter)
        var titleText: String? = attributes?.getString(R.styleable.FLToolbar_titleText)
            private set
        // A bit mask: 1 adds the title view, 2 adds the follow button and 4 adds the loading
        // spinner.
        var contentViews: Int = attributes?.getInt(R.styleable.FLToolbar_contentViews, 0) ?: 0
            private set
        // The initializer writes the backing field directly without calling this setter, which is
        // why setupToolbar calls updateDividerPaint itself. Later assignments repaint straight
        // away.
        var dividerEnabled: Boolean = readBoolean(R.styleable.FLToolbar_dividerEnabled)
            set(dividerEnabled) {
                field = dividerEnabled
                updateDividerPaint()
            }
        // 0 stands for "not set", and setupToolbar replaces it with the theme's separator color.
        var dividerColor: Int = attributes?.getColor(R.styleable.FLToolbar_dividerColor, 0) ?: 0
        var dividerInsets: Int

        init {
            val defaultInsets = context.resources.getDimensionPixelSize(R.dimen.container_margin)
            // Falls back to the container_margin dimension when the attribute is absent. The inset
            // is applied on both the left and right ends of the divider.
            dividerInsets = attributes?.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, defaultInsets) ?: defaultInsets
            attributes?.recycle()
            attributes = null
        }

        constructor() : this(null)

        private fun readBoolean(index: Int): Boolean {
            return attributes?.getBoolean(index, false) ?: false
        }
    }

    /**
     * No AttributeSet is available here, so the context is not wrapped in a toolbar style and
     * every style flag defaults to false.
     */
    constructor(context: Context) : super(context) {
        styled = StyleAttributes()
        setupToolbar()
    }

    /**
     * createThemedContext sits in the companion object because instance members cannot be used
     * before the superclass constructor runs. The themed context is what Toolbar and every child
     * view get.
     */
    constructor(context: Context, attrs: AttributeSet) : super(createThemedContext(context, attrs, 0), attrs) {
        styled = StyleAttributes(attrs)
        setupToolbar()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(createThemedContext(context, attrs, defStyleAttr), attrs, defStyleAttr) {
        styled = StyleAttributes(attrs)
        setupToolbar()
    }

    private fun setupToolbar() {
        setOnMenuItemClickListener(dispatchClickListener)
        setupNavigation()
        // setup content views
        val hasFollowButton = styled.contentViews and 2 == 2
        val hasTitleView = styled.contentViews and 1 == 1
        val hasLoadingIndicator = styled.contentViews and 4 == 4
        // Read before any child view is added, then reused as the spinner's top and bottom
        // margins.
        val defaultContentInsetStart = contentInsetStart

        // setup the follow button
        if (hasFollowButton && !FlipboardManager.instance.isBarnes) {
            val followButton = FollowButton(activity)
            followButton.setInverted(styled.inverted)
            val gravity = if (FlipboardManager.instance.rtl) Gravity.END else Gravity.START
            val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity or Gravity.CENTER_VERTICAL)
            addView(followButton, lp)
            this.followButton = followButton
        }

        // setup loading indicator
        if (hasLoadingIndicator) {
            val loadingIndicator = FLBusyView(activity)
            // Starts hidden. The id lets other code look the spinner up; getLoadingIndicator
            // returns it directly.
            loadingIndicator.visibility = View.GONE
            loadingIndicator.id = R.id.loading_indicator_spinner
            val lp = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER_VERTICAL or Gravity.START)
            lp.setMargins(0, defaultContentInsetStart, 0, defaultContentInsetStart)
            addView(loadingIndicator, lp)
            this.loadingIndicator = loadingIndicator
        }

        // setup title view
        if (hasTitleView) {
            val titleView = FLTextView(context)
            titleView.setTextColor(ContextCompat.getColor(context, if (styled.inverted)
                R.color.white
            else
                R.color.true_black))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.header_title_fltoolbar))
            titleView.maxLines = 2
            // Skipped in the layout editor, where the FlipboardManager singleton is not touched.
            if (!isInEditMode) {
                titleView.typeface = FlipboardManager.instance.serifTypeface
            }
            // Lets the text shrink to fit, down to the header_title_fltoolbar_min size.
            // setAutoFitTitleEnabled turns this on or off later.
            autoFitHelper = AutofitHelper.create(titleView).setMinTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.header_title_fltoolbar_min))
            val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            addView(titleView, lp)
            this.titleTextView = titleView
            // Goes through the overridden setTitle, which writes into titleTextView. It must
            // therefore come after titleTextView has been assigned, or the text would be dropped.
            title = styled.titleText
        }

        // update views
        followButton?.setInverted(styled.inverted)

        titleTextView?.setTextColor(ContextCompat.getColor(context, if (styled.inverted)
            R.color.white
        else
            R.color.true_black))

        // setup divider
        if (styled.dividerColor == 0) {
            styled.dividerColor = defaultDividerColor
        }
        // Needed because the dividerEnabled initializer bypasses its setter, which would otherwise
        // have set the paint color.
        if (styled.dividerEnabled) {
            updateDividerPaint()
        }

        // Registered first, so every listener added later, including the one from setupItemMenu,
        // gets the click before this one. Item ids not listed here fall through with false.
        addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                return when {
                    item.itemId == android.R.id.home -> {
                        activity.navigateBack()
                        true
                    }
                    item.itemId == R.id.debug_report_bug -> {
                        activity.reportIssue(null, null)
                        true
                    }
                    item.itemId == R.id.debug_settings -> {
                        activity.startActivity(Intent(activity, SettingsActivity::class.java))
                        true
                    }
                    else -> false
                }
            }
        })
    }

    /**
     * Called both during setup and from setHomeOptions, so each branch has to undo what the other
     * branch set up.
     */
    private fun setupNavigation() {
        if (styled.homeEnabled) {
            val drawable = ContextCompat.getDrawable(context, R.drawable.material_arrow_back_white_24dp)
            val color = if (styled.inverted) Color.WHITE else Color.BLACK
            // From Lollipop on, ColorUtils.tint is used. Older versions instead get a color filter
            // on a mutated copy, so the shared drawable state is not changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val tintedDrawable = ColorUtils.tint(drawable!!, color)
                navigationIcon = tintedDrawable
            } else {
                val tintedDrawable = drawable!!.mutate()
                tintedDrawable.colorFilter = ColorUtils.createColorFilter(color)
                navigationIcon = drawable
            }
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener { activity.navigateBack() }
        } else {
            navigationIcon = null
        }
        // The word "flipboard" is found case-insensitively and shown in the bold typeface. For a
        // text such as "More on Flipboard", the index is 8 and the span covers characters 8 to 17.
        // If the word is missing, the plain text is shown.
        if (styled.showLogo) {
            val view = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            val toolbarUpText = view.findViewById<FLTextView>(R.id.toolbar_up_text)
            val text = resources.getString(R.string.read_more_on_flipboard)
            val lowerCase = text.lowercase()
            val flipboardIndex = lowerCase.indexOf("flipboard", 0)
            if (flipboardIndex >= 0) {
                val ssb = SpannableString(text)
                val typeface = FlipboardManager.instance.boldTypeface
                val span = FeedTextHelper.TypefaceSpan(typeface)
                ssb.setSpan(span, flipboardIndex, flipboardIndex + "flipboard".length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                toolbarUpText.text = ssb
            } else {
                toolbarUpText.text = text
            }
            val logoMaxLines = 2
            toolbarUpText.maxLines = logoMaxLines
            // Builds the back-navigation intent with the "single_item_back" origin and the current
            // usagePartnerId, which is read at click time.
            view.setOnClickListener {
                val navBackIntent = activity.createNavigationIntent("single_item_back")
                navBackIntent.putExtra("usage_partner_id", usagePartnerId)
                activity.startActivityWithTransition(navBackIntent)
            }
            val lp = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
            setTitleView(view, lp)
            // Forces every item already in the menu into the overflow. setupItemMenu repeats this
            // after inflating, because items added later are not affected.
            disableShowAsAction()
        } else {
            logo = null
            if (customTitleView?.findViewById<View>(R.id.toolbar_up_text) != null) {
                removeView(customTitleView)
                customTitleView = null
            }
        }
    }

    fun hasLoadingIndicator(): Boolean {
        return loadingIndicator != null
    }

    /**
     * Prefers the built-in title text view and falls back to the custom title view. Returns null
     * when neither exists.
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    fun setCustomTitleView(layoutResId: Int) {
        val customLayout = LayoutInflater.from(context).inflate(layoutResId, this, false)
        setTitleView(customLayout, customTitleParams)
    }

    /**
     * Removes any earlier custom title first, so the toolbar holds at most one.
     */
    private fun setTitleView(v: View, lp: ViewGroup.LayoutParams) {
        if (customTitleView != null) {
            removeView(customTitleView)
        }
        customTitleView = null
        customTitleView = v
        addView(v, lp)
    }

    /**
     * Throws unless the spinner was created through bit 4 of contentViews. Use hasLoadingIndicator
     * to check first.
     */
    fun getLoadingIndicator(): FLBusyView {
        if (!hasLoadingIndicator()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return loadingIndicator!!
    }

    /**
     * Returns null whenever there is no built-in title view, even if a custom title view is
     * showing.
     */
    override fun getTitle(): CharSequence? {
        return titleTextView?.text
    }

    /**
     * Changes take effect straight away by rerunning setupNavigation. The partner id is used by
     * later logo taps.
     */
    fun setHomeOptions(homeEnabled: Boolean, showLogo: Boolean, usagePartnerId: String?) {
        styled.homeEnabled = homeEnabled
        styled.showLogo = showLogo
        this.usagePartnerId = usagePartnerId
        setupNavigation()
    }

    /**
     * Tints the freshly inflated icons to match the toolbar theme.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        updateMenuIcons()
    }

    /**
     * Does nothing when the item is missing or already in the requested state. An icon is tinted
     * only when the item becomes visible, with the same exclusions as updateMenuIcons.
     */
    fun setMenuItemVisible(menuItemId: Int, visible: Boolean) {
        val item = menu.findItem(menuItemId)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            // tint visible menu icons
            if (visible &&
                    item.itemId != flipComposeMenuId &&
                    !(item.itemId == likeMenuId && item.isChecked)) {
                item.icon?.let { item.icon = tint(it) }
            }
        }
    }

    fun setMenuItemTitle(menuItemId: Int, title: String) {
        val item = menu.findItem(menuItemId)
        if (item != null) {
            item.title = title
        }
    }

    /**
     * Applies only to items present at the time of the call.
     */
    private fun disableShowAsAction() {
        for (i in 0 until menu.size()) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /**
     * tabletFooter takes precedence over inverted. For example, when both are set the icon becomes
     * nav_gray, not white.
     */
    private fun tint(drawable: Drawable): Drawable {
        val menuItemColor = when {
            styled.tabletFooter -> ContextCompat.getColor(context, R.color.nav_gray)
            styled.inverted -> Color.WHITE
            else -> Color.BLACK
        }
        return ColorUtils.tint(drawable, menuItemColor)
    }

    /**
     * The flip compose icon keeps its own colors. A checked like item keeps the brand-red icon
     * from getLikeIcon.
     */
    fun updateMenuIcons() {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // skip flip compose and checked liked icons
            if (item.itemId != flipComposeMenuId && !(item.itemId == likeMenuId && item.isChecked)) {
                item.icon?.let { item.icon = tint(it) }
            }
        }
    }

    fun setAutoFitTitleEnabled(enabled: Boolean) {
        autoFitHelper?.setEnabled(enabled)
    }

    override fun setTitle(resId: Int) {
        title = resources.getString(resId)
    }

    /**
     * Writes only into the built-in title view. When there is none, the title is dropped and the
     * Toolbar's own title is never set.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    /**
     * Subtitles are disabled: this getter always returns null and the subtitle setters below do
     * nothing.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {
        // no-op
    }

    override fun setSubtitle(resId: Int) {
        // no-op
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // no-op
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        // no-op
    }

    override fun setSubtitleTextColor(color: Int) {
        // no-op
    }

    /**
     * Its color comes from styled.dividerColor through updateDividerPaint.
     */
    private val dividerPaint = Paint()
    private fun updateDividerPaint() {
        dividerPaint.color = styled.dividerColor
        invalidate()
    }

    /**
     * The divider is drawn after the children, so it lies on top of them along the bottom edge,
     * above the bottom padding and shifted by the scroll offsets. For example, with height 56, no
     * padding or scroll, width 400 and insets 16, it fills x 16 to 384 and y 55 to 56.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (styled.dividerEnabled) {
            val top = (scrollY + height - paddingBottom - dividerHeight).toFloat()
            canvas.drawRect((scrollX + styled.dividerInsets).toFloat(),
                    top,
                    (width + scrollX - styled.dividerInsets).toFloat(),
                    top + dividerHeight,
                    dividerPaint)
        }
    }

    /**
     * Opens the given section as if launched from a stream, plays the switch-app animation and
     * finishes the toolbar's current activity. overridePendingTransition has to follow
     * startActivity to apply to that launch.
     */
    class SwitchAppClickListener(
            private val fromUnreadActivity: FLToolbar,
            private val switchSection: Section,
            private val fromRemoteId: String
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            // open the section and close the current activity
            val navBackIntent = FlipboardIntents.createSectionIntent(fromUnreadActivity.activity,
                    switchSection.tocSection.remoteid, fromRemoteId)
            navBackIntent.putExtra("launched_by_flipboard_activity", false)
            navBackIntent.putExtra("launched_by_sstream", true)
            fromUnreadActivity.activity.startActivity(navBackIntent)
            fromUnreadActivity.activity.overridePendingTransition(R.anim.switch_app_in,
                    R.anim.switch_app_out)
            fromUnreadActivity.activity.finish()
        }

    }

    /**
     * Adds the social actions to the current menu, removes each action the item cannot support,
     * and registers a click listener that runs ahead of the earlier ones. Handled ids return true,
     * and all others return false so dispatch moves on. The icons are tinted last, after the
     * pruning.
     */
    fun setupItemMenu(section: Section, feedItem: FeedItem, hasComments: Boolean, rootItem: FeedItem, navFrom: String, isEndOfArticleItem: Boolean) {
        // Throws when no "flipboard" config service exists. The labels and icons below all depend
        // on it.
        val service = FlipboardManager.instance.getConfigService("flipboard") ?: throw NullPointerException()
        // Replaces the like icon whenever the liked item's commentary changes, so the red or plain
        // icon follows the like state.
        val onLikeStateChanged = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(updatedFeedItem: FeedItem) {
                val likeItem = this@FLToolbar.menu.findItem(likeMenuId)
                likeItem?.icon = getLikeIcon(service, updatedFeedItem.isLiked)
            }
        }
        commentaryObserver = onLikeStateChanged
        FlipboardManager.instance.user
        FlipboardManager.instance.user.refreshUserInfo(null)

        val menu = this.menu
        activity.menuInflater.inflate(R.menu.social_actions, menu)

        // Share keeps the service's singular share label and icon, and is removed when the root
        // item cannot be shared to that service.
        if (rootItem.canShare(service)) {
            val shareMenuItem = menu.findItem(shareSocialMenuId)
            shareMenuItem.setTitle(StringUtil.capitalize(service.singularShareItemString()))
            shareMenuItem.setIcon(ShareUtil.getShareIcon(service))
        } else {
            menu.removeItem(shareSocialMenuId)
        }

        // When Facebook Messenger is installed, the system share item gets the Messenger icon. The
        // click handler checks the same flag and shares through Messenger.
        if (!rootItem.canShareLink) {
            menu.removeItem(shareSystemMenuId)
        } else if (FacebookMessengerProxy.isFacebookMessengerInstalled) {
            val menuItem: MenuItem? = menu.findItem(shareSystemMenuId)
            menuItem?.setIcon(R.drawable.actionbar_facebook_messenger)
        }

        // Liking works on itemForFlipboardLike, which may differ from the root item. Without one,
        // the like action is removed.
        val itemForFlipboardLike = feedItem.itemForFlipboardLike
        if (itemForFlipboardLike != null) {
            val isLike = itemForFlipboardLike.isLiked
            val likeMenuItem = menu.findItem(likeMenuId).setTitle(StringUtil.capitalize(CoverStoryTextBuilder.getLikeActionLabel(activity, service))).setIcon(getLikeIcon(service, isLike))
            // The checked state makes updateMenuIcons and setMenuItemVisible skip this icon, so a
            // liked item keeps its red color.
            likeMenuItem.isChecked = isLike
            // The observer is registered only while the toolbar is attached to a window and is
            // removed again on detach.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    itemForFlipboardLike.addObserver(onLikeStateChanged)
                }
                override fun onViewDetachedFromWindow(v: View) {
                    itemForFlipboardLike.removeObserver(onLikeStateChanged)
                }
            })
        } else {
            menu.removeItem(likeMenuId)
        }

        // Comments need both a reply-capable primary item and hasComments.
        if (feedItem.primaryItem.canReply && hasComments) {
            val commentMenuItem: MenuItem = menu.findItem(commentMenuId)
            commentMenuItem.setIcon(ShareUtil.getCommentIcon(service))

        } else {
            menu.removeItem(commentMenuId)
        }

        if (rootItem.canShareLink) {
            val flipMenuItem: MenuItem = menu.findItem(flipMenuId)
            flipMenuItem.setTitle(StringUtil.capitalize(resources.getString(R.string.add_button)))
        } else {
            menu.removeItem(flipMenuId)
        }

        if (!rootItem.isImageSavable()) {
            menu.removeItem(saveImageMenuId)
        }

        // Read-later is labeled with the name of the user's subscription service. It is removed
        // when the link cannot be shared or no service name exists.
        val service1 = FlipboardManager.instance.user.findSubscriptionService()
        if (rootItem.canShareLink && service1?.displayName() != null) {
            FlipboardManager.instance.user
            FlipboardManager.instance.user.refreshUserInfo(null)
            val readLaterMenuItem = menu.findItem(readLaterMenuId)
            readLaterMenuItem.setTitle(StringFormatter.format(context.getString(R.string.save_to_service_format),
                    service1.displayName()))
        } else {
            menu.removeItem(readLaterMenuId)
        }

        // Uses the first of the item's urls, or sourceURL when there are none. A null or blank
        // result removes "view on web".
        val sourceUrl = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        if (sourceUrl.isNullOrBlank()) {
            menu.removeItem(viewOnWebMenuId)
        }

        // Mute domain, show less and report are offered only at the end of an article, and mute
        // also needs a source domain.
        if (rootItem.sourceDomain.isNullOrEmpty() || !isEndOfArticleItem) {
            menu.removeItem(muteDomainMenuId)
        }

        // Mark unread needs the item to support both read and unread states and to be read at the
        // moment.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(markUnreadMenuId)
        }

        if (!isEndOfArticleItem) {
            menu.removeItem(showLessMenuId)
            menu.removeItem(reportMenuId)
        }

        // Always true here, so flips are always reported with the "detail" origin.
        val fromDetailView = true
        // set on item click listener
        addMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    shareSocialMenuId -> SocialActions.shareSocialItem(activity, section, rootItem, navFrom)
                    shareSystemMenuId -> {
                        if (FacebookMessengerProxy.isFacebookMessengerInstalled) {
                            FacebookMessengerProxy.shareItem(section, rootItem)
                        } else {
                            SocialActions.shareItem(activity, rootItem, section, navFrom)
                        }
                    }
                    flipMenuId -> {
                        val sectionLink = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                        SocialActions.flipItem(activity, activity.rootView, section, rootItem, if (fromDetailView) "detail" else "social_card", sectionLink?.title)
                    }
                    saveImageMenuId -> ImageSaver.saveImage(activity, rootItem, section)
                    commentMenuId -> SocialActions.openComments(feedItem, section, activity, "detail_button", true)
                    readLaterMenuId -> {
                        SocialActions.readLater(activity, rootItem, section)
                        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, rootItem, rootItem.service).submit()
                    }
                    likeMenuId -> {
                        if (itemForFlipboardLike != null) {
                            SocialActions.toggleLikeOnItem(activity, section, rootItem, itemForFlipboardLike, navFrom)
                        }
                    }
                    viewOnWebMenuId -> {
                        SocialActions.openSourceUrl(activity, rootItem)
                        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                    }
                    showLessMenuId -> {
                        ItemActionMenus.showLessLikeThisDialog(activity, rootItem, section, navFrom)
                        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, rootItem, null).submit()
                    }
                    muteDomainMenuId -> {
                        val undo = View.OnClickListener {
                            ItemActionMenus.logShowLessEvent(rootItem, section, false, "mute_domain", null, navFrom)
                        }
                        val muteClickListener = View.OnClickListener {
                            ItemActionMenus.logShowLessEvent(rootItem, section, true, "mute_domain", null, navFrom)
                            FlipboardManager.instance.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.MUTED_ITEM, rootItem))
                        }
                        SocialActions.muteSourceDomain(activity, rootItem, muteClickListener, undo)
                    }
                    reportMenuId -> ItemActionMenus.showReportContentDialog(activity, rootItem, section, navFrom)
                    markUnreadMenuId -> {
                        // The item is marked unread locally before the server call. Both callbacks
                        // only log, so a failed call leaves the local flag as false.
                        rootItem.isRead = false
                        FlipboardManager.instance.flapApi.markUnread(
                                FlipboardManager.instance.user, section.tocSection.remoteid,
                                listOf(rootItem),
                                object : FlapApi.Callback<Map<String, Any>> {
                                    override fun onSuccess(result: Map<String, Any>) {
                                        Logger2.main.debug("successfully mark unread item %s ", rootItem.id)
                                    }

                                    override fun onError(message: String) {
                                        Logger2.main.warn("failed to mark unread %s ", rootItem.id)
                                    }
                                })
                    }
                    else -> return false
                }
                return true
            }
        })

        updateMenuIcons()

        if (styled.showLogo) {
            disableShowAsAction()
        }
    }

    /**
     * Liked icons are tinted brand_red. Otherwise the same color precedence as tint is used. The
     * drawable is mutated first so the tint does not spread to other users of the same resource.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val normalColor = when {
            styled.tabletFooter -> ContextCompat.getColor(context, R.color.nav_gray)
            styled.inverted -> Color.WHITE
            else -> Color.BLACK
        }
        val drawable = ResourcesCompat.getDrawable(resources, ShareUtil.getLikeIcon(service, isLiked), null) ?: throw NullPointerException()
        val mutableDrawable = drawable.mutate()
        ColorUtils.tint(mutableDrawable, if (isLiked) ContextCompat.getColor(context, R.color.brand_red) else normalColor)
        return mutableDrawable
    }

    /**
     * Any listener other than the dispatch listener is silently ignored. Callers must use
     * addMenuItemClickListener.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // only the FLToolbar's dispatch listener is accepted
        if (listener === dispatchClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Inserting at the front gives newer listeners priority over older ones.
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        menuItemClickListeners.add(0, listener)
    }

    /**
     * Does nothing if the listener was never added.
     */
    fun removeMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        menuItemClickListeners.remove(listener)
    }

    companion object {
        /**
         * The divider's thickness in pixels, used both for its top offset and its height.
         */
        private var dividerHeight = 1
        private val customTitleParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        val likeMenuId = R.id.menu_like
        val commentMenuId = R.id.menu_comment
        val shareSocialMenuId = R.id.menu_share_social
        val shareSystemMenuId = R.id.menu_share_system
        val flipMenuId = R.id.menu_flip
        /**
         * Exposed as a plain static field for Java callers. The other ids are reached through the
         * companion object.
         */
        @JvmField
        val saveImageMenuId = R.id.menu_save_image
        val readLaterMenuId = R.id.menu_read_later
        val viewOnWebMenuId = R.id.menu_view_on_web
        val showLessMenuId = R.id.menu_show_less_like_this
        val muteDomainMenuId = R.id.menu_mute_domain
        val reportMenuId = R.id.menu_report
        val markUnreadMenuId = R.id.menu_mark_unread
        val flipComposeMenuId = R.id.menu_flip_compose

        /**
         * Picks the toolbar style before the view exists. tabletFooter wins over inverted, so with
         * both set the result is FLToolbar_TabletFooter. Unlike StyleAttributes, this read
         * includes defStyleAttr, so flags set only through a default style count here.
         */
        fun createThemedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val inverted = attributes.getBoolean(R.styleable.FLToolbar_inverted, false)
            val tabletFooter = attributes.getBoolean(R.styleable.FLToolbar_tabletFooter, false)
            attributes.recycle()
            val style = if (tabletFooter) {
                R.style.FLToolbar_TabletFooter
            } else if (inverted) {
                R.style.FLToolbar_Inverted
            } else {
                R.style.FLToolbar_Regular
            }
            return ContextThemeWrapper(context, style)
        }
    }
}
