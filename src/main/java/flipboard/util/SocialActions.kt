/*
 * Carries out social actions on feed items, comments, authors and sections: liking, sharing,
 * composing, flipping, flagging, muting, blocking, saving for later, emailing invites and
 * promoting covers. Many entry points follow one pattern: check network or account state,
 * optionally confirm with an AlertDialogBuilder dialog, then either start another activity or send
 * an rx request on the io scheduler to a BaseSubscriber. Like actions set the item's isLiked flag
 * before the server answers and set it back on failure. A stored implicit_share_facebook
 * preference decides whether likes in public magazines also go to the linked facebook account; the
 * user is asked once, on the first like that qualifies. Share-sheet entries are ranked by
 * per-entry usage counters kept in the manager's shared preferences.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ActivityTarget
import flipboard.activities.CommentsActivity
import flipboard.activities.ComposeActivity
import flipboard.activities.FlipboardActivity2
import flipboard.activities.ReadLaterActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.base.JsonParser
import flipboard.gui.CoverStoryTextBuilder
import flipboard.gui.FlipComposeView
import flipboard.gui.ServiceIconDrawable
import flipboard.gui.Toaster
import flipboard.gui.board.logSectionEditEvent
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.metrics.getMetricDisplayName
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Metric
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.perf.AdUtil
import flipboard.app.R
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.FlapApi
import flipboard.service.LikeResultHandler
import flipboard.service.SetLikedAction
import flipboard.service.FlipboardManager
import flipboard.service.HockeyCrashListener
import flipboard.service.ItemPreloader
import flipboard.service.LocalUsageStore
import flipboard.service.ReloginCallback
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.settings.Facebook
import flipboard.settings.Settings
import flipboard.sharepackages.ShareHelper as SharePackageHelper
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.events.ReferralSource
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import net.hockeyapp.android.ExceptionHandler
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers
import java.lang.ref.WeakReference

object SocialActions {

    private val log = Logger2.getLogger("SocialHelper")
    /**
     * Read once when the object is initialized; most methods below use this instance for the user,
     * config services, network state and API clients.
     */
    val flipboardManager = FlipboardManager.instance

    /**
     * Callback with no result, used by flagComment2. It fires after the flag request is sent and
     * the author is muted locally, without waiting for the server's answer.
     */
    interface CompletionListener {
        fun onComplete()
    }

    /**
     * Receives the outcome of showServiceLoginPrompt. loggedIn is true only when an account for
     * the service exists after the login screen returned RESULT_OK; a cancelled dialog or login
     * screen produces no call.
     */
    interface LoginResultListener {
        fun onResult(loggedIn: Boolean, service: ConfigService)
    }

    /**
     * Opens ComposeActivity to post through one connected account, with the whole bundle from
     * buildReferenceBundle attached: title, author, excerpt, link, nav_from and the rest. The
     * account's service id goes under both the selected-account key and the post-service key.
     * Request code 2 lets the calling activity recognize the compose result.
     */
    @JvmStatic
    fun startCompose(account: Account, activity: FlipboardActivity2, item: FeedItem, section: Section, navFrom: String) {
        val b = buildReferenceBundle(item, section, navFrom)
        val i = Intent(activity, ComposeActivity::class.java)
        i.putExtra("flipboard.extra.selectedAccount", account.service)
        i.putExtras(b)
        i.putExtra("flipboard.extra.post.service.id", account.service)
        i.putExtra("extra_section_id", section.tocSection.remoteid)
        activity.startActivityForResult(i, 2)
    }

    /**
     * Read-modify-write of the counter that sortComparator ranks by; shareItem calls it on every
     * pick. A stored 4 becomes 5, and a missing key counts as 0, so the first pick stores 1.
     * apply() updates the in-memory preferences at once, so the next sort already sees the new
     * count.
     */
    @JvmStatic
    fun incrementTimesUsed(app: IntentPickerSheetView.ActivityInfo) {
        val key = buildTimesUsedKey(app)
        val editor = FlipboardManager.instance.preferences.edit()
        editor.putInt(key, FlipboardManager.instance.preferences.getInt(key, 0) + 1).apply()
    }

    /**
     * Exposes the private key builder so other classes can read the same counter that the share
     * sheet increments.
     */
    @JvmStatic
    fun getTimesUsedKey(app: IntentPickerSheetView.ActivityInfo): String {
        return buildTimesUsedKey(app)
    }

    /**
     * Starts ComposeActivity with only five reference strings copied out of the bundle (id,
     * author, link, service, title) plus the section id. Type, excerpt, partner id and nav_from
     * are not forwarded. A key missing from the bundle gives a null extra, for example the
     * reference id when enable_flip_no_attrib is on. showShareChooser uses this method for its
     * secondary option.
     */
    @JvmStatic
    fun startComposeWithReference(item: FeedItem, activity: FlipboardActivity2,
                                  section: Section, navFrom: String) {
        val b = buildReferenceBundle(item, section, navFrom)
        val i = Intent(activity, ComposeActivity::class.java)
        i.putExtra("flipboard.extra.reference", b.getString("flipboard.extra.reference"))
        i.putExtra("flipboard.extra.reference.author", b.getString("flipboard.extra.reference.author"))
        i.putExtra("flipboard.extra.reference.link", b.getString("flipboard.extra.reference.link"))
        i.putExtra("flipboard.extra.reference.service", b.getString("flipboard.extra.reference.service"))
        i.putExtra("flipboard.extra.reference.title", b.getString("flipboard.extra.reference.title"))
        i.putExtra("extra_section_id", section.tocSection.remoteid)
        activity.startActivity(i)
    }

    /**
     * @return false if the current user is anonymous.
     */
    @JvmStatic
    fun canFlagComment(commentary: Commentary): Boolean {
        val isFlipboardService = commentary.service != null && commentary.service == "flipboard"
        val isOwnComment = commentary.userid != null && commentary.userid == flipboardManager.user.userId

        return !(flipboardManager.user.hasNoFlipboardAccount() || !isFlipboardService ||
                commentary.id == null || isOwnComment)
    }

    /**
     * Like button for items of external services. Checks run in this order: offline, unlike not
     * supported by the service, no connected account. Only when all pass does it go on to
     * performLike. shouldLike is the inverse of the primary item's current isLiked, so a liked
     * item is unliked.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity2, section: Section, navFrom: String) {
        val item = contentItem.primaryItem
        val shouldLike = !item.isLiked
        // Asserted non-null below, so an item whose social service is missing from the config
        // throws at the first check that uses it.
        val service = flipboardManager.getConfigService(item.socialServiceName())

        // If we're offline, Toast a friendly message, revert the like, and return
        if (!flipboardManager.networkManager2.connected) {
            item.isLiked = !shouldLike
            Toaster.show(activity, activity.resources.getString(R.string.network_not_available))
            return
        }

        // Check if unlike is supported for the service
        if (!shouldLike && !item.canUnlike(service!!)) {
            val alert = AlertDialogBuilder()
            alert.setTitle(R.string.unlike_error_title)
            alert.setMessage(StringFormatter.format(
                    activity.getString(R.string.unlike_error_unsupported_format), service.name))
            alert.setPositiveButton(R.string.ok_button)
            alert.show(activity.supportFragmentManager, "error_like")
            // The item stays shown as liked, because the unlike cannot be sent; the dialog names
            // the service that does not allow it.
            item.isLiked = true
            return
        }

        // Some checks to make sure we do in fact have an account for a service
        val user = flipboardManager.user
        if (user.getAccountForService(service!!.id) == null) {
            if (!shouldLike) {
                // without an account there is nothing to unlike
                item.isLiked = false
            } else {
                // A like without an account opens a login dialog. LoginDialogCallback receives the
                // service, both items, the section and navFrom so it can act on the user's choice.
                val alert = AlertDialogBuilder()
                alert.setTitle(R.string.login_alert_title)
                alert.setMessage(CoverStoryTextBuilder.getLikeAlertMessage(activity, service))
                alert.setNegativeButton(R.string.cancel_button)
                alert.setPositiveButton(R.string.ok_button)
                alert.setListener(LoginDialogCallback(activity, service, item, navFrom, contentItem, section))
                alert.show(activity.supportFragmentManager, "login")
            }
        } else {
            // An account exists, but performLike may still put the one-time implicit-share
            // question in front of the request.
            performLike(service, contentItem, shouldLike, activity, section, navFrom)
        }
    }

    /**
     * Gate in front of doLikeOrUnlike that asks once whether likes should also be shared to the
     * linked facebook account. The dialog appears only when no answer is stored under
     * implicit_share_facebook, the item's service is "flipboard", hasNoFlipboardAccount() is
     * false, a facebook account exists and the section is a public magazine. Either answer is
     * stored, so later likes skip the dialog. service may be null in the signature but is asserted
     * non-null on both paths.
     */
    @JvmStatic
    fun performLike(service: ConfigService?, contentItem: FeedItem,
                    shouldLike: Boolean, activity: FlipboardActivity2,
                    section: Section, navFrom: String) {

        val user = flipboardManager.user
        val account = user.getAccountForService("facebook")
        val prefs = Settings.getPrefsFor(Facebook::class.java)
        val itemToLike = contentItem.primaryItem

        if (!prefs.contains("implicit_share_facebook")
                && itemToLike.service == "flipboard" && !user.hasNoFlipboardAccount()
                && account != null && section.isPublicMagazine) {

            val alert = AlertDialogBuilder()
            alert.setTitle(R.string.facebook_open_graph_alert_title)
            alert.setMessage(R.string.facebook_open_graph_alert_message)
            alert.setPositiveButton(R.string.yes_button)
            alert.setNegativeButton(R.string.no_button)
            alert.setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    setImplicitShare(true)
                }

                override fun onNegative(dialog: DialogFragment) {
                    setImplicitShare(false)
                }

                private fun setImplicitShare(implicitShareFacebook: Boolean) {
                    // Updates the in-memory setting that doLikeOrUnlike reads and the stored key
                    // whose presence suppresses the dialog next time. The like goes ahead
                    // whichever button was pressed.
                    Facebook.implicit_share_facebook = implicitShareFacebook
                    prefs.edit().putBoolean("implicit_share_facebook", implicitShareFacebook).apply()
                    doLikeOrUnlike(service!!, contentItem, shouldLike, activity, section, navFrom)
                }
            })
            alert.show(activity.supportFragmentManager, "implicit_share_facebook")
        } else {
            doLikeOrUnlike(service!!, contentItem, shouldLike, activity, section, navFrom)
        }
    }

    /**
     * Likes or unlikes through the flapClient2 API using flipboardSocialActivityId, not through
     * the flapApi path used by doLikeOrUnlike. Anonymous users are sent to login first, and the
     * whole call is retried if login succeeds. The toggle itself is wrapped in an Action0 so it
     * can run at once or after the one-time implicit-share dialog.
     */
    @JvmStatic
    fun toggleLikeOnItem(flipboardActivity: FlipboardActivity2, section: Section, contentItem: FeedItem,
                         itemForLikes: FeedItem, navFrom: String) {

        if (flipboardManager.user.hasNoFlipboardAccount()) {
            AccountLoginActivity.startForBriefing(flipboardActivity, navFrom, ActivityTarget(null)) { loggedIn ->
                if (loggedIn) {
                    // try again
                    toggleLikeOnItem(flipboardActivity, section, contentItem, itemForLikes, navFrom)
                }
            }
            return
        }

        // Without this id there is nothing to send. The section id and the item's JSON are
        // reported for diagnosis and the tap is ignored.
        val flipboardSocialId = itemForLikes.flipboardSocialActivityId
        if (flipboardSocialId == null) {
            CrashReports.reportWithInfo(IllegalStateException("Cannot like/unlike an item without oid"),
                    "section: " + section.tocSection.remoteid + ", item: " + JsonParser.toJson(itemForLikes))
            return
        }

        // Deferred so that it reads isLiked and the implicit-share setting at the moment it runs,
        // which may be after the dialog below has stored the user's answer.
        val toggleLike = Action0 {
            val flapClient2 = flipboardManager.flapClient2
            val shouldLike = !itemForLikes.isLiked
            val user = flipboardManager.user
            val facebookAccount = user.getAccountForService("facebook")
            // A share target is passed only when the same five conditions as in doLikeOrUnlike
            // hold: stored choice yes, item service "flipboard", user not anonymous, facebook
            // account linked and section a public magazine. Otherwise null is passed.
            val implicitShareService = if (Facebook.implicit_share_facebook &&
                    itemForLikes.service == "flipboard" &&
                    !user.hasNoFlipboardAccount() &&
                    facebookAccount != null &&
                    section.isPublicMagazine) "facebook" else null

            // The UI shows the new state before the request completes; the error handlers below
            // react if it fails.
            itemForLikes.isLiked = shouldLike
            val likeAction = if (shouldLike)
                flapClient2.client.likeItem(flipboardSocialId, implicitShareService)
            else
                flapClient2.client.unlikeItem(flipboardSocialId, implicitShareService)

            // The doOnError actions run in the order they are registered. The toast therefore
            // reads itemForLikes.isLiked after SetLikedAction has run, and its wording follows
            // whatever the flag is at that point.
            likeAction.subscribeIo()
                    .doOnNext(LikeResultHandler(shouldLike, section, contentItem, itemForLikes, navFrom))
                    .doOnError(SetLikedAction(itemForLikes, shouldLike))
                    .doOnError(Action1<Throwable> {
                        val service = flipboardManager.getConfigService("flipboard")
                        val message = CoverStoryTextBuilder.getLikeErrorTitle(flipboardActivity, service!!, itemForLikes.isLiked)
                        Toaster.show(flipboardActivity, message)
                    })
                    .subscribe(BaseSubscriber<FlapObjectResult<*>>())
            // The ad like impression is logged right after the request is sent, not after it
            // succeeds. It applies only to likes on items that carry a flint ad with a like
            // metric.
            if (itemForLikes.isLiked) {
                val flintAd = contentItem.flintAd
                val adMetricValues = contentItem.metricValues
                if (flintAd != null && adMetricValues != null && adMetricValues.like != null) {
                    AdManager.logImpression(adMetricValues.like, flintAd, true, false)
                }
            }
        }

        val user = flipboardManager.user
        val facebookAccount = user.getAccountForService("facebook")
        val prefs = Settings.getPrefsFor(Facebook::class.java)

        // Same one-time dialog as in performLike, minus the item-service check. After either
        // answer, toggleLike runs with the choice just stored.
        if (!prefs.contains("implicit_share_facebook") && !user.hasNoFlipboardAccount() && facebookAccount != null && section.isPublicMagazine) {
            val alert = AlertDialogBuilder()
            alert.setTitle(R.string.facebook_open_graph_alert_title)
            alert.setMessage(R.string.facebook_open_graph_alert_message)
            alert.setPositiveButton(R.string.yes_button)
            alert.setNegativeButton(R.string.no_button)
            alert.setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    setImplicitShare(true)
                }

                override fun onNegative(dialog: DialogFragment) {
                    setImplicitShare(false)
                }

                private fun setImplicitShare(implicitShareFacebook: Boolean) {
                    Facebook.implicit_share_facebook = implicitShareFacebook
                    prefs.edit().putBoolean("implicit_share_facebook", implicitShareFacebook).apply()
                    toggleLike.call()
                }
            })
            alert.show(flipboardActivity.supportFragmentManager, "implicit_share_facebook")
        } else {
            toggleLike.call()
        }
    }

    /**
     * Sends the like or unlike through flapApi.likeItem with two callback layers. likeCallback
     * owns the side effects. On success it submits the like or unlike usage event, logs an ad
     * impression for likes, adjusts the user's local like count, then forwards to relogin. On
     * error or relogin it restores the previous isLiked before forwarding. relogin itself only
     * logs and shows a toast.
     */
    @JvmStatic
    fun doLikeOrUnlike(service: ConfigService, contentItem: FeedItem,
                       shouldLike: Boolean, activity: FlipboardActivity2,
                       section: Section, navFrom: String) {

        // A message bar is shown only for likes on services that define a past-tense title, and it
        // is deferred through flipboardManager.post. Its vertical offset is one sixth of the
        // content root height, for example 300px for an 1800px root.
        val alertTitle = service.pastTenseLikeAlertTitle()
        if (shouldLike && alertTitle != null) {
            flipboardManager.post(Runnable {
                val messageBar = activity.messageBar
                messageBar.show(0, alertTitle)
                val rootView = activity.contentRoot
                if (rootView != null) {
                    messageBar.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, rootView.height / 6)
                }
            })
        }

        val relogin = object : ReloginCallback() {
            override fun onSuccess(obj: Map<String, Any>) {
                log.info("successful %slike, obj: %s", if (shouldLike) "" else "un", obj)
            }

            override fun onError(msg: String) {
                log.warn("failed to %slike item: %s", if (shouldLike) "" else "un", msg)
                val errorMessage = CoverStoryTextBuilder.getLikeErrorTitle(activity, service, shouldLike)
                Toaster.show(activity, errorMessage)
            }

            override fun getActivity(): FlipboardActivity2 {
                return activity
            }
        }

        // Once this method returns, relogin is reachable only through this weak reference. Its log
        // and toast run only if it has not been collected when the response arrives. The isLiked
        // rollback in likeCallback does not depend on it.
        val reloginRef = WeakReference(relogin)

        val item = contentItem.primaryItem
        // Set before the request; onError and showRelogin in likeCallback put back !shouldLike.
        item.isLiked = shouldLike

        val likeCallback = object : ReloginCallback() {
            override fun onSuccess(obj: Map<String, Any>) {
                AdUtil.createUsageEvent(UsageEvent.EventCategory.item,
                        if (shouldLike)
                            UsageEvent.EventAction.like
                        else
                            UsageEvent.EventAction.unlike,
                        section,
                        contentItem,
                        contentItem.service)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()

                val adMetricValues = contentItem.adMetricValues
                if (shouldLike && adMetricValues != null) {
                    AdManager.logImpression(adMetricValues.like, contentItem.flintAd, true, false)
                }

                // The local like counter changes only after the server has confirmed the action.
                flipboardManager.user.adjustLocalLikeCount(shouldLike)

                val ref = reloginRef.get()
                ref?.onSuccess(obj)
            }

            override fun onError(msg: String) {
                item.isLiked = !shouldLike
                val ref = reloginRef.get()
                ref?.onError(msg)
            }

            override fun showRelogin(service: String, errorMessage: String) {
                item.isLiked = !shouldLike
                val ref = reloginRef.get()
                ref?.showRelogin(service, errorMessage)
            }

            override fun getActivity(): FlipboardActivity2 {
                return activity
            }
        }

        val user = flipboardManager.user
        val account = user.getAccountForService("facebook")
        var params: Bundle? = null

        // The implicitShare parameter is added only when the stored choice is yes and the item,
        // user, linked account and section all qualify. Otherwise params stays null.
        if (Facebook.implicit_share_facebook
                && item.service == "flipboard"
                && !user.hasNoFlipboardAccount()
                && account != null
                && section.isPublicMagazine) {
            params = Bundle(1)
            params.putString("implicitShare", "facebook")
        }

        flipboardManager.flapApi.likeItem(user, shouldLike, item, params, likeCallback)
    }

    /**
     * Asks the user to log into cService, then opens ServiceLoginActivity with
     * viewSectionAfterSuccess set to false. The listener is called only after RESULT_OK, and it
     * reports whether an account now exists rather than assuming the login worked.
     */
    @JvmStatic
    fun showServiceLoginPrompt(activity: FlipboardActivity2, cService: ConfigService, loginObserver: LoginResultListener) {
        val alert = AlertDialogBuilder()
        alert.setTitle(R.string.login_alert_title)
        alert.setMessage(
                StringFormatter.format(activity.getString(R.string.login_alert_generic_action_msg), cService.name))
        alert.setNegativeButton(R.string.cancel_button)
        alert.setPositiveButton(R.string.ok_button)
        alert.setListener(object : ConfirmDialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                val i = Intent(activity, ServiceLoginActivity::class.java)
                i.putExtra("service", cService.id)
                i.putExtra("viewSectionAfterSuccess", false)
                i.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                // Request code 0. The result goes to the listener passed here.
                activity.startActivityForResultWithCallback(i, 0, object : FlipboardActivity2.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        if (resultCode == Activity.RESULT_OK) {
                            val account = flipboardManager.user.getAccountForService(cService.id)
                            loginObserver.onResult(account != null, cService)
                        }
                    }
                })
            }
        })
        alert.show(activity, "login")
    }

    /**
     * Starts the comments screen with both transition animation resources set to 0, so it appears
     * without an animation.
     */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, socialCardNavFrom: String, forceSelectFirst: Boolean) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, socialCardNavFrom, forceSelectFirst))
        activity.overridePendingTransition(0, 0)
    }

    @JvmStatic
    private fun buildReferenceBundle(item: FeedItem, section: Section, navFrom: String): Bundle {
        val b = Bundle()
        if (!FlipboardManager.instance.preferences.getBoolean("enable_flip_no_attrib", false)) {
            b.putString("flipboard.extra.reference", item.id)
        }
        b.putString("flipboard.extra.reference.type", item.type)
        b.putString("flipboard.extra.reference.item.partner.id", item.partnerID)

        b.putString("extra_section_id", section.tocSection.remoteid)
        b.putString("extra_current_item", item.idString)
        if (item.isSection) {
            if (section.displayTitle != null) {
                b.putString("flipboard.extra.reference.title", section.displayTitle)
            }
            val coverItem = section.coverItem
            if (coverItem?.authorDisplayName != null) {
                val author = StringFormatter.format(flipboardManager.resources.getString(R.string.toc_magazine_byline), coverItem.authorDisplayName)
                if (author != null) {
                    b.putString("flipboard.extra.reference.author", author)
                }
                // Stays empty unless the cover has a readers metric; with several readers metrics,
                // the last one wins. For a byline B, a value of 1200 and a display name of
                // readers, the excerpt is B, a blank line, then "1200 readers".
                var excerpt = ""
                val profileMetrics = coverItem.commentary.profileMetrics
                if (profileMetrics != null) {
                    val followersMetric = profileMetrics.filter { Metric.TYPE_READERS == it.type }

                    for (metric in followersMetric) {
                        val value = metric.value
                        val valueDescription = metric.getMetricDisplayName()
                        excerpt = "$author\r\n\r\n" + value + " " + valueDescription
                    }
                }

                b.putString("flipboard.extra.reference.excerpt", excerpt)
            }
        } else if (item.isStatus) {
            // For statuses the title and author come from the primary item, not from the wrapper
            // passed in.
            val subItem = item.primaryItem
            if (subItem.text != null) {
                b.putString("flipboard.extra.reference.title", subItem.plainText)
            }
            if (subItem.authorUsername != null) {
                b.putString("flipboard.extra.reference.author", subItem.authorUsername)
            }
        } else {
            if (item.title != null) {
                b.putString("flipboard.extra.reference.title", item.title)
            }
            if (item.strippedExcerptText != null) {
                b.putString("flipboard.extra.reference.excerpt", item.strippedExcerptText)
            }
        }
        // The link is always put, and it is null when the item has no sourceURL.
        b.putString("flipboard.extra.reference.link", item.sourceURL)
        if (item.service != null) {
            b.putString("flipboard.extra.reference.service", item.service)
        }
        b.putString(AdUtil.NAV_FROM_KEY, navFrom)
        return b
    }

    @JvmStatic
    fun openItem(item: FeedItem, act: FlipboardActivity2, from: String) {
        val subItem = item.primaryItem
        if (subItem.detailSectionLink == null) {
            if (subItem.isStatus) {
                val items = item.items
                if (items != null) {
                    items.firstOrNull { it.referredByItems == null }?.referredByItems = listOf(subItem)
                }
            }
            FlipboardIntents.openSection(act, Section(item, subItem), from)
        } else {
            FlipboardIntents.openSectionLink(act, subItem.detailSectionLink!!, from)
        }
    }

    @JvmStatic
    fun sendToService(section: Section, feedItem: FeedItem, activity: FlipboardActivity2) {
        val serviceId = flipboardManager.user.subscriptionServiceId ?: return

        if (feedItem.sourceURL == null) return

        val service = flipboardManager.getConfigService(serviceId)!!
        val title = service.name
        val callback = ReadLaterCallback(feedItem, service, activity, title, serviceId)
        flipboardManager.flapApi.saveItem(flipboardManager.user, serviceId, feedItem, callback)
    }

    @JvmStatic
    fun toggleBlockAuthor(section: Section, activity: FlipboardActivity2) {
        val followAction: Observable<FlapObjectResult<*>>
        if (section.isBlocked) {
            followAction = flipboardManager.flapClient2.client.unblock(listOf(section.tocSection.userid!!), "flipboard")
        } else {
            followAction = flipboardManager.flapClient2.client.block(listOf(section.tocSection.userid!!), "flipboard")
        }

        val thisAction = followAction.subscribeOn(Schedulers.io())
                .bindToActivity(activity)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(Action0 {
                    val isBlocked = !section.isBlocked
                    section.tocSection.blockingAuthor = isBlocked
                })
                .doOnError(Action1<Throwable> { Toaster.show(activity, activity.getString(R.string.compose_upload_failed_title)) })

        if (section.isBlocked) {
            // no confirm dialog needed when unblocking
            thisAction.subscribe(BaseSubscriber<FlapObjectResult<*>>())
        } else {
            val alert = AlertDialogBuilder()
            alert.setTitle(activity.getString(R.string.block_user_alert_title, section.authorName))
            alert.setMessage(activity.resources.getString(R.string.block_user_alert_message))
            alert.setNegativeButton(R.string.block_user_cancel_button)
            alert.setPositiveButton(R.string.block_user_confirm_button)
            alert.setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    thisAction.subscribe(BaseSubscriber<FlapObjectResult<*>>())
                }
            })

            alert.show(activity, "block")
        }
    }

    @JvmStatic
    fun muteSourceDomain(activity: FlipboardActivity2, feedItem: FeedItem,
                         positiveListener: View.OnClickListener?, negativeListener: View.OnClickListener?) {

        val alert = AlertDialogBuilder()
        alert.setTitle(R.string.show_less_mute_domain)
        alert.setMessage(StringFormatter.format(
                activity.resources.getString(R.string.confirm_mute_user_optional_msg_format), feedItem.sourceDomain))
        alert.setNegativeButton(R.string.cancel_button)
        alert.setPositiveButton(R.string.hide_confirm_button)
        alert.setListener(object : ConfirmDialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                flipboardManager.user.muteSourceDomain(feedItem.sourceDomain)
                positiveListener?.onClick(null)
            }

            override fun onNegative(dialog: DialogFragment) {
                negativeListener?.onClick(null)
            }

            override fun onNeutral(dialog: DialogFragment) {
                negativeListener?.onClick(null)
            }
        })
        alert.show(activity, "mute_source")
    }

    @JvmStatic
    fun readLater(activity: FlipboardActivity2, item: FeedItem, section: Section) {
        activity.feedItem = null
        val user = flipboardManager.user
        if (user.subscriptionServiceId != null) {
            // no confirm modal required
            sendToService(section, item, activity)
        } else {
            val alert = AlertDialogBuilder()
            alert.setTitle(R.string.login_alert_title)
            alert.setMessage(R.string.login_alert_read_later_msg_format)
            alert.setNegativeButton(R.string.cancel_button)
            alert.setPositiveButton(R.string.login_button)
            alert.setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    activity.feedItem = item
                    val intent = Intent(activity, ReadLaterActivity::class.java)
                            .putExtra("finishOnSuccessfulLogin", true)
                    activity.startActivityForResult(intent, 1)
                }
            })
            alert.show(activity.supportFragmentManager, "read_later")
        }
    }

    @JvmStatic
    fun promoteItemToCover(activity: FlipboardActivity2, item: FeedItem, section: Section,
                           navMethod: UsageEvent.MethodEventData, navFrom: String) {

        ShareHelper.promoteToCover(section, item, object : FlapApi.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                ShareHelper.log.debug("item has been successfully promoted to cover - %s", result)
                logSectionEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            }

            override fun onError(message: String) {
                ShareHelper.log.debug("promoting to cover has failed %s", message)
                logSectionEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
            }
        })

        // Update the cover item of the Section
        val oldCoverItem = section.coverItem
        if (oldCoverItem != null) {
            val newCoverFeedItem = oldCoverItem
            newCoverFeedItem.mainItem = item
            newCoverFeedItem.coverImage = item.coverImage
            if (!newCoverFeedItem.isSectionCover) {
                newCoverFeedItem.type = "sectionCover"
            }
            if (newCoverFeedItem.coverImage == null) {
                newCoverFeedItem.coverImage = newCoverFeedItem.availableImage
            }
            if (ItemPreloader.isValidItem(newCoverFeedItem)) {
                section.coverItem = newCoverFeedItem
            }
        }

        section.touch()
        section.save()

        section.updateTocItem()
        section.notify(Section.SectionMessage.NEW_TOC_ITEM, null)
        section.notify(Section.SectionMessage.END_UPDATE, true)

        if (activity is FlipboardActivity2) {
            flipboardManager.post(Runnable {
                (activity as FlipboardActivity2).onItemPromotedToCover(item)
            })
        }
    }

    @JvmStatic
    fun setItemAsCover(activity: FlipboardActivity2, item: FeedItem, section: Section) {
        ShareHelper.removeFromMagazine(section, item, RemoveFromMagazineCallback(section, item, activity))
    }

    @JvmStatic
    fun sendContributorInvite(callingActivity: FlipboardActivity2, authorDisplayName: String,
                              title: String, inviteLink: String, magazineLink: String) {
        callingActivity.headerConfigPlaceholder
        composeInviteEmail(callingActivity, authorDisplayName, title, inviteLink, magazineLink)
    }

    @JvmStatic
    fun composeInviteEmail(callingActivity: FlipboardActivity2, authorDisplayName: String, title: String, inviteLink: String, magazineLink: String) {
        val subject = StringFormatter.format(callingActivity.getString(R.string.email_invite_to_contrubute_subject_format), authorDisplayName, title)
        val footer = StringFormatter.format(callingActivity.getString(R.string.email_body_footer_format), "http://share.example/now")
        val body = StringFormatter.format(
                "%s<BR/><BR/><BR/>%s",
                StringFormatter.format(callingActivity.getString(R.string.email_invite_to_contrubute_body_format),
                        authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink),
                footer)
        sendEmail(callingActivity, subject, body)
    }

    @JvmStatic
    fun sendEmail(context: Context, subject: String?, body: String?) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        emailIntent.type = "message/rfc822"
        if (subject != null)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body))
        }
        context.startActivity(Intent.createChooser(emailIntent, context.resources.getString(R.string.social_invite_message)))
    }

    /**
     * shows a bottom sheet with a list of supported share packages
     * @param activity the source activity
     * @param item the item to share
     * @param section the section with the current item
     * @param navFrom the source of the share
     */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity2?, item: FeedItem?, section: Section,
                  navFrom: String) {
        // A null or non-resumed activity gets no sheet and no usage event.
        if (activity == null || !activity.isResumed) return

        if (item != null) {
            val method = if (item.isSection)
                UsageEvent.EventCategory.section
            else
                UsageEvent.EventCategory.item
            // The tap is logged before the user picks anything, as a section event or an item
            // event depending on the item.
            val shareEvent = AdUtil.createUsageEvent(method, UsageEvent.EventAction.tap_share, section, item, null)
            shareEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            shareEvent.submit()

            // Packages hidden from the picker: the app's own build variants and the bluetooth and
            // nfc system share targets.
            val excluded = ArrayList(listOf(
                    "flipboard.app",
                    "flipboard.internal",
                    "flipboard.app.debug",
                    "flipboard.cn",
                    "flipboard.cn.internal",
                    "flipboard.cn.internal.debug",
                    "com.android.bluetooth",
                    "com.android.nfc"
            ))

            val configServices = flipboardManager.configServices
            // Holds the in-app compose entries; the capacity allows one per config service, the
            // most the loop below can add.
            val intents = ArrayList<IntentPickerSheetView.ActivityInfo>(configServices.size)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            // Runs on every pick. It bumps the usage counter, then routes the pick. Entries tagged
            // with an Account go to in-app compose. Items with a URL go to the share package
            // helper. Anything else gets an error toast plus a non-fatal crash report. It then
            // forwards to any chained listener, logs a share ad impression when the item has one,
            // and closes the sheet.
            val intentSelectedCallback = object : IntentPickerSheetView.OnIntentPickedListener() {
                override fun onIntentPicked(activityInfo: IntentPickerSheetView.ActivityInfo) {
                    incrementTimesUsed(activityInfo)
                    val component = activityInfo.componentName
                    // Compose mixins carry their Account in tag (set in the loop below); the cast
                    // expects any ComposeActivity entry to come from that loop.
                    if (component.className == ComposeActivity::class.java.name) {
                        val account = activityInfo.tag as Account
                        startCompose(account, activity, item, section, navFrom)
                    } else if (!TextUtils.isEmpty(item.sourceURL)) {
                        // Points the template intent at the picked component. The share observable
                        // is composed with the activity's progress transformer, and only its
                        // errors produce feedback here.
                        val intent = activityInfo.getConcreteIntent(shareIntent)
                        SharePackageHelper.shareItem(activity, section, item, intent, navFrom)
                                .compose(activity.newProgressBuilder().toTransformer())
                                .subscribe(object : BaseSubscriber<Any>() {
                                    override fun onError(e: Throwable) {
                                        Toaster.show(activity, activity.getString(R.string.share_error_title))
                                    }
                                })
                    } else {
                        Toaster.show(activity, activity.getString(R.string.share_error_title))
                        ExceptionHandler.saveException(RuntimeException("Url is null when trying to share - Not a crash"),
                                Thread.currentThread(),
                                object : HockeyCrashListener() {
                                    override fun getExtraDetails(): String? {
                                        return "Opened from $navFrom\n\n${JsonParser.toJson(item)}"
                                    }
                                })
                    }
                    val next = nextListener
                    next?.onIntentPicked(activityInfo)
                    val flintAd = item.flintAd
                    val adMetricValues = item.metricValues
                    if (flintAd != null && adMetricValues != null && adMetricValues.share != null) {
                        AdManager.logImpression(adMetricValues.share, flintAd, true, false)
                    }

                    activity.bottomSheet.dismissSheet()
                }
            }
            val share = IntentPickerSheetView(activity, shareIntent, R.string.share_button, intentSelectedCallback)
            // remove Flipboard and system targets from the list
            share.setFilter { info ->
                val c = info.componentName
                val packageName = c.packageName
                !excluded.contains(packageName)
            }
            // The same ACTION_SEND text/plain intent is resolved here to learn which share apps
            // are installed.
            val availableActivities = activity.packageManager.queryIntentActivities(shareIntent, 0)

            for (service in configServices) {
                // offer an in-app compose option for services whose share app is not installed
                if (!hasInstalledSharePackage(service, availableActivities)) {

                    val account = flipboardManager.user.getAccountForService(service.id)
                    // Only services the user is connected to and that allow composing get a
                    // compose entry.
                    if (account != null && service.canCompose) {
                        val svc = flipboardManager.getConfigService(account.service)!!
                        val icon = ServiceIconDrawable(svc.icon)
                        val text = svc.displayName()
                        val composeInfo = IntentPickerSheetView.ActivityInfo(icon, text, activity,
                                ComposeActivity::class.java)
                        composeInfo.tag = account
                        intents.add(composeInfo)
                    }
                }
            }

            // The compose entries are added next to the resolved apps, and the whole list is
            // ordered by sortComparator.
            share.setMixins(intents)
            share.setSortMethod(sortComparator)

            // Tablets size the sheet to its content; phones stretch it across the width.
            val initialWidth = if (flipboardManager.isTablet2) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            share.layoutParams = FrameLayout.LayoutParams(initialWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            // Peeks at half the bottom sheet's height, for example 900px on an 1800px sheet.
            activity.bottomSheet.setPeekSheetTranslation((activity.bottomSheet.height / 2).toFloat())
            activity.bottomSheet.showWithSheetView(share)

            // The content root's current background is kept so that it can be put back later;
            // meanwhile the root gets the light background color.
            val backgroundComposite = activity.contentRoot!!.background
            val lightBackgroundColor = ContextCompat.getColor(activity, R.color.background_light)
            val background = ColorDrawable(lightBackgroundColor)
            activity.contentRoot!!.background = background

            // restore the original background once the sheet is hidden
            activity.bottomSheet.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        activity.contentRoot!!.background = backgroundComposite
                        // Removing itself makes the restore happen once; without this, every later
                        // hide of any sheet would reset the background again.
                        activity.bottomSheet.removeOnSheetStateChangeListener(this)
                    }
                }
            })
        } else {
            // A null item shows nothing and is only recorded as a non-fatal exception.
            ExceptionHandler.saveException(IllegalArgumentException("Caught: item is null when trying to share using intent"),
                    Thread.currentThread(), HockeyCrashListener())
        }
    }

    @JvmStatic
    private fun hasInstalledSharePackage(service: ConfigService, list: List<ResolveInfo>): Boolean {
        val packages = service.androidShareAppPackageName

        if (packages == null || packages.size == 0) {
            return false
        }

        for (resol in list) {
            val packageName = resol.activityInfo.packageName
            if (packageName != null && packages.contains(packageName)) {
                log.info("User has app with package name %s", packageName)
                return true
            }
        }

        return false
    }

    /**
     * Constructs a key used to retrieve the stored value for the number of times a particular
     * ComponentName was chosen to complete an action.
     */
    @JvmStatic
    private fun buildTimesUsedKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        val obj = activityInfo.tag
        // Compose entries are keyed per account, so each connected account counts separately:
        // "times_used_compose_" plus the account key. App entries use "times_used_" plus the
        // component's class name.
        val name = if (obj is Account)
            "compose_" + obj.getAccountKey()
        else
            activityInfo.componentName.className
        return "times_used_" + name
    }

    /**
     * Sorts most used apps first, then by alphabetical order
     */
    private val sortComparator = Comparator<IntentPickerSheetView.ActivityInfo> { app1, app2 ->
        val times1 = FlipboardManager.instance.preferences.getInt(buildTimesUsedKey(app1), 0)
        val times2 = FlipboardManager.instance.preferences.getInt(buildTimesUsedKey(app2), 0)
        // Example: counts of 3 for app1 and 5 for app2 give times2.compareTo(times1) > 0, so app2
        // sorts first. Equal counts fall back to label order, and both labels are asserted
        // non-null.
        if (times1 == times2) {
            val label1 = app1.label
            val label2 = app2.label
            label1!!.compareTo(label2!!)
        } else {
            times2.compareTo(times1)
        }
    }

    /**
     * shares a social item, asking the user to log in to the item's service first if needed
     * @param activity the source activity
     * @param section the source section
     * @param feedItem the item to share
     * @param navFrom the source of the share
     */
    @JvmStatic
    fun shareSocialItem(activity: FlipboardActivity2?, section: Section, feedItem: FeedItem, navFrom: String) {
        // The offline toast needs a non-null activity; the online path instead returns silently
        // for a null or paused activity.
        if (!flipboardManager.networkManager2.connected) {
            Toaster.show(activity!!, activity.resources.getString(R.string.network_not_available))
        } else if (activity != null && activity.isResumed) {
            // From here on, the primary item is shared, not the wrapper passed in.
            val item = feedItem.primaryItem
            val service = flipboardManager.getConfigService(item.service)
            val user = flipboardManager.user
            // A missing account leads to a login prompt. The login runs with request code 201, and
            // only RESULT_OK continues to the chooser.
            if (user.getAccountForService(service!!.id) == null) {
                val alert = AlertDialogBuilder()
                alert.setTitle(R.string.login_alert_title)
                alert.setMessage(CoverStoryTextBuilder.getShareAlertMessage(activity, service))
                alert.setNegativeButton(R.string.cancel_button)
                alert.setPositiveButton(R.string.ok_button)
                alert.setListener(object : ConfirmDialogListener() {
                    override fun onPositive(dialog: DialogFragment) {
                        val i = Intent(activity, ServiceLoginActivity::class.java)
                        i.putExtra("service", service.id)
                        i.putExtra("viewSectionAfterSuccess", false)
                        i.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                        activity.startActivityForResultWithCallback(i, 201, object : FlipboardActivity2.ActivityResultListener {
                            override fun onActivityResult(resultCode: Int, data: Intent?) {
                                if (resultCode == Activity.RESULT_OK) {
                                    showShareChooser(activity, section, item, navFrom)
                                }
                            }
                        })
                    }
                })
                alert.show(activity.supportFragmentManager, "login")
            } else {
                showShareChooser(activity, section, item, navFrom)
            }
        }
    }

    /**
     * shows a chooser the user uses when a service support both sharing (to a public resource) and
     * posting (to the user's stream)
     * @param act the source activity
     * @param section the source section
     * @param item the item to share
     * @param navFrom the source of the share
     */
    @JvmStatic
    fun showShareChooser(act: FlipboardActivity2, section: Section,
                         item: FeedItem, navFrom: String) {

        val service = flipboardManager.getConfigService(item.service)
        // options and listeners are parallel lists: the title at index n is served by the listener
        // at index n, so both must be appended together.
        val options = ArrayList<CharSequence>()
        val listeners = ArrayList<DialogInterface.OnClickListener>()
        val callback = ShareCallback(item, section, navFrom, service, act)

        val primaryShareButtonTitle = service!!.primaryShareButtonTitle()
        if (primaryShareButtonTitle != null) {
            options.add(primaryShareButtonTitle)
            // The primary option shares the item directly through flapApi, and ShareCallback
            // handles the result.
            listeners.add(DialogInterface.OnClickListener { _, _ -> flipboardManager.flapApi.shareItem(flipboardManager.user, item, callback) })
        }

        val secondaryShareButtonTitle = service.secondaryShareButtonTitle()

        if (secondaryShareButtonTitle != null) {
            options.add(secondaryShareButtonTitle)
            listeners.add(DialogInterface.OnClickListener { _, _ -> startComposeWithReference(item, act, section, navFrom) })
        }

        // A single option runs at once with a null dialog and index 0. Two options show a picker.
        // A service with neither title does nothing.
        if (listeners.size == 1) {
            val listener = listeners[0]
            listener.onClick(null, 0)
        } else if (options.size > 1) {
            val alert = AlertDialogBuilder()
            alert.setItems(options.toTypedArray())
            alert.setListener(object : ConfirmDialogListener() {
                override fun onItemSelected(dialog: DialogFragment, position: Int) {
                    val listener = listeners[position]
                    listener.onClick(dialog.dialog, position)
                }
            })
            alert.show(act.supportFragmentManager, "choose")
        }
    }

    /**
     * @param comment the comment to flag
     * @param section the source section
     * @param item the item the comment belongs to
     * @param supportFragmentManager the fragment manager
     * @param onFlagCommentListener the listener used when the comment is flagged
     * @param view the view used as referral source
     */
    @JvmStatic
    fun flagComment2(comment: Commentary, section: Section, item: FeedItem,
                     supportFragmentManager: FragmentManager,
                     onFlagCommentListener: CompletionListener,
                     view: View) {

        val alert = AlertDialogBuilder()
        alert.setTitle(R.string.are_you_sure)
        alert.setMessage(R.string.report_author_alert_message)
        alert.setNegativeButton(R.string.cancel_button)
        alert.setPositiveButton(R.string.flag_inappropriate)
        alert.setListener(object : ConfirmDialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                val flapClient2 = flipboardManager.flapClient2
                val commentId = comment.id
                // The item may name its own section to report against; otherwise the current
                // section's remote id is used.
                var sectionId = item.sectionIdToReportWhenFlagged
                if (sectionId == null)
                    sectionId = section.tocSection.remoteid
                val result = flapClient2.client
                        .flagComment(item.socialId, sectionId,
                                if (item.sourceURL == null) null else item.sourceURL,
                                "reportComment",
                                commentId)
                // Sent without waiting on the io scheduler, and tied to the given view through
                // ReferralSource.bindToLifecycle.
                result.subscribeIo()
                        .subscribeOn(Schedulers.io())
                        .compose(ReferralSource.bindToLifecycle(view))
                        .subscribe(BaseSubscriber())

                // The comment's author is muted locally right away, whatever the flag request
                // returns, and then the listener is told the action is done.
                val author = UserState.MutedAuthor()
                author.authorUsername = comment.authorUsername
                author.authorDisplayName = comment.authorDisplayName
                author.authorID = comment.userid
                author.serviceName = comment.service
                flipboardManager.user.muteAuthors(listOf(author))

                onFlagCommentListener.onComplete()
            }
        })
        alert.show(supportFragmentManager, "flag_comment")
    }

    @JvmStatic
    fun voteComment2(comment: Commentary, vote: Commentary.CommentVote) {
        val result = flipboardManager.flapClient2.client.voteComment(comment.id, vote.name)
                .subscribeOn(Schedulers.io())
        result.subscribe(BaseSubscriber())
    }

    /**
     * Flags users and items, pairing each server report with a local mute or an item event.
     */
    object ContentFlagger {

        /**
         * @param userId the ID of the user being flagged
         */
        @JvmStatic
        fun reportUser(activity: FlipboardActivity2, userId: String, username: String, section: Section) {
            val alert = AlertDialogBuilder()
            alert.setTitle(R.string.are_you_sure)
            alert.setMessage(activity.resources.getString(R.string.report_author_alert_message))
            alert.setNegativeButton(R.string.cancel_button)
            alert.setPositiveButton(R.string.flag_inappropriate)
            alert.setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    ContentFlagger.flagUser2(userId, section, activity, username)
                }
            })

            alert.show(activity.supportFragmentManager, "report_user_confirmation_dialog")
        }

        /**
         * @param authorId the id of the author to flag
         * @param section the section in which the author was flagged
         * @param activity the activity
         * @param authorUsername the username of the author, for feedback
         */
        @JvmStatic
        fun flagUser2(authorId: String, section: Section,
                      activity: FlipboardActivity2, authorUsername: String?) {

            // On the main thread, ReportUserResponseCheck and MarkInappropriateAction run in that
            // order for each response. Errors go to SocialErrorAction with the activity.
            val result = flipboardManager.flapClient2.client
                    .flagUser(authorId, section.tocSection.remoteid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(ReportUserResponseCheck)
                    .doOnNext(MarkInappropriateAction(activity))
                    .doOnError(SocialErrorAction(activity))
            result.subscribe(BaseSubscriber())

            // The author is muted locally under the "flipboard" service as soon as the request is
            // sent, whatever the server returns.
            val author = UserState.MutedAuthor()
            author.authorID = authorId
            author.authorUsername = authorUsername
            author.serviceName = "flipboard"
            flipboardManager.user.muteAuthors(listOf(author))
        }

        /**
         * @param activity the activity
         * @param section the section in which the content is flagged
         * @param item the item to flag
         * @param type the type of flag
         * @param hideItem whether to hide the item from my feed, based on the state of the checkbox
         * @param positiveListener to call on a positive response from the dialog
         * @param negativeListener to call on a negative response from the dialog
         */
        @JvmStatic
        fun flagItem2(activity: FlipboardActivity2, section: Section,
                      item: FeedItem, type: String, hideItem: Boolean,
                      positiveListener: View.OnClickListener?, negativeListener: View.OnClickListener?) {
            val alert = AlertDialogBuilder()
            alert.setTitle(R.string.flag_inappropriate_confirm_title)
            alert.setMessage(R.string.flag_inappropriate_confirm_message)
            alert.setNegativeButton(R.string.cancel_button)
            alert.setPositiveButton(R.string.flag_inappropriate)
            alert.setListener(object : ConfirmDialogListener() {
                override fun onPositive(dialog: DialogFragment) {
                    if (hideItem) {
                        // hide the item locally right away
                        flipboardManager.user.hideItemUrl(item)
                    }
                    // The FLAGGED_ITEM event is sent whether or not the item was hidden locally.
                    flipboardManager.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.FLAGGED_ITEM, item))

                    var sectionId = item.sectionIdToReportWhenFlagged
                    if (sectionId == null) {
                        sectionId = section.tocSection.remoteid
                    }

                    val socialId = item.socialId

                    val flagAction: Observable<FlipboardBaseResponse>
                    // Magazine covers flag the whole magazine by section id; other items are
                    // flagged by social id, section and URL.
                    if (item.isSectionCover) {
                        flagAction = flipboardManager.flapClient2.client.flagMagazine(sectionId, type)
                    } else {
                        flagAction = flipboardManager.flapClient2.client.flagItem(socialId, sectionId, item.sourceURL, type)
                    }

                    // Both the success and the failure action get the social id. positiveListener
                    // runs right after subscribing, before the server answers.
                    val flagObservable = flagAction.subscribeOn(Schedulers.io())
                            .doOnNext(FlagSuccessAction(socialId))
                            .doOnError(FlagFailureAction(socialId))

                    flagObservable.subscribe(BaseSubscriber())
                    positiveListener?.onClick(null)
                }

                override fun onNegative(dialog: DialogFragment) {
                    negativeListener?.onClick(null)
                }

                override fun onNeutral(dialog: DialogFragment) {
                    negativeListener?.onClick(null)
                }
            })
            alert.show(activity.supportFragmentManager, "flag")
        }
    }

    @JvmStatic
    fun flipItem(activity: FlipboardActivity2, viewForItemPreview: View, section: Section?, rootItem: FeedItem, navFrom: String, navMethodName: String?) {
        if (flipboardManager.user.hasNoFlipboardAccount()) {
            AccountLoginActivity.startForBriefing(activity, navFrom, ActivityTarget(navMethodName)) { loggedIn ->
                if (loggedIn) {
                    //retry if logged in
                    flipItem(activity, viewForItemPreview, section, rootItem, navFrom, navMethodName)
                }
            }
            return
        }
        if (activity.isBottomSheetEnabled) {
            // Opening the flip sheet counts as having shown the item-flip hint.
            LocalUsageStore.getInstance().markHintShown("hint_item_flips")
            if (rootItem.sourceURL != null) {
                AdUtil.createUsageEvent(navFrom).submit()
                val flipView = FlipComposeView(activity, section, rootItem, navFrom, SheetCloseListener(activity))
                flipView.setFocusListener(SheetOpenListener(activity))

                var originalBackgroundDrawable: Drawable? = null
                if (viewForItemPreview != null) {
                    originalBackgroundDrawable = viewForItemPreview.background
                    // we need to highlight the original item
                    viewForItemPreview.background = ColorDrawable(ContextCompat.getColor(activity, R.color.background_light))
                }
                activity.bottomSheet.addOnSheetStateChangeListener(SheetStateListener(activity, viewForItemPreview, originalBackgroundDrawable))

                if (viewForItemPreview != null) {
                    // Target area for the preview is the top third of the content root minus
                    // padding on both sides. A 1200x1800 root with 16px padding gives 1168 wide by
                    // 568 high.
                    val minPadding = activity.resources.getDimension(R.dimen.container_margin)
                    val sheetHeight = activity.contentRoot!!.height / 3 - 2 * minPadding
                    val sheetWidth = activity.contentRoot!!.width - 2 * minPadding
                    val scaleX = viewForItemPreview.width / sheetWidth
                    val scaleY = viewForItemPreview.height / sheetHeight
                    // check which dimension of the original view is the closest to the natural size
                    // of the sheet content, and set that as the sentinel for scaling, this gives the
                    // best "fit" in the sheet
                    val scale: Float
                    // Example: a 1000x800 view gives scaleX about 0.86 and scaleY about 1.41, so
                    // height decides and scale is 568/800 = 0.71. A view already smaller than the
                    // target on the deciding side keeps a scale of 1.
                    if (scaleX > scaleY) {
                        scale = if (viewForItemPreview.width < sheetWidth) 1f else sheetWidth / viewForItemPreview.width
                    } else {
                        scale = if (viewForItemPreview.height < sheetHeight) 1f else sheetHeight / viewForItemPreview.height
                    }
                    val viewLocation = DisplayUtil.getLocationOnScreen(viewForItemPreview, activity.contentRoot)
                    // Both values hold the preview's center in content-root coordinates; dX and dY
                    // below move that center onto the center of the target area.
                    val originalTopLeftX = viewLocation[0] + viewForItemPreview.width / 2f
                    val originalTopLeftY = viewLocation[1] + viewForItemPreview.height / 2f
                    // translation from the view's center to the center of the sheet area
                    val dX = minPadding + sheetWidth / 2f - originalTopLeftX
                    val dY = minPadding + sheetHeight / 2f - originalTopLeftY
                    val image = rootItem.availableImage
                    // End color of the background: black, or the image's first dominant color
                    // blended with translucent black when the image has dominant colors.
                    var backgroundToColor = ContextCompat.getColor(activity, R.color.black)
                    if (image != null) {
                        val dominantColors = image.dominantColors
                        if (dominantColors.isNotEmpty()) {
                            backgroundToColor = DisplayUtil.blendColors(
                                    ContextCompat.getColor(activity, R.color.translucent_black_30), dominantColors[0])
                        }
                    }

                    // collect the views outside the selected view so they can be animated too
                    var childViewsToAnimate: MutableList<View> = mutableListOf()
                    if (activity.contentRoot != viewForItemPreview) {
                        childViewsToAnimate = DisplayUtil.getViewsNotContainedBy(viewForItemPreview, activity.contentRoot)
                        DisplayUtil.setViewsHidden(viewForItemPreview, activity.contentRoot, false)
                    }

                    val colorEvaluator = ArgbEvaluator()

                    for (view in childViewsToAnimate) {
                        // Hardware layers let these views animate without redrawing their content
                        // every frame.
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    }

                    activity.bottomSheet.setPeekSheetTranslation(0f)

                    activity.bottomSheet.addOnSheetDismissedListener(SheetHiddenListener(activity, viewForItemPreview, childViewsToAnimate))

                    // use the parent's background color as the starting color
                    val parent = viewForItemPreview.parent as View
                    var backgroundToColorInt = 0
                    if (parent.background != null) {
                        // The parent's background must be a ColorDrawable or null here; with null,
                        // the start color is 0.
                        backgroundToColorInt = (parent.background as ColorDrawable).color
                    }
                    val backgroundDrawable = ColorDrawable(backgroundToColorInt)
                    // add an underlying background to the view
                    parent.background = backgroundDrawable

                    val finalBackgroundToColorInt = backgroundToColorInt

                    // SheetSlideCallback gets the offsets, the scale, the view list, the parent's
                    // new background drawable, the start color and the end color for the slide
                    // animation.
                    activity.bottomSheet.showWithSheetView(flipView.contentView,
                            SheetSlideCallback(viewForItemPreview, dX, dY, scale,
                                    childViewsToAnimate, backgroundDrawable, colorEvaluator, finalBackgroundToColorInt, backgroundToColor))

                } else {
                    activity.bottomSheet.setPeekSheetTranslation(0f)
                    activity.bottomSheet.showWithSheetView(flipView.contentView)
                }

            } else {
                // Items without a source URL cannot be flipped; the user only sees a generic
                // error.
                activity.messageBar.show(activity.getString(R.string.flip_error_generic))
            }
        } else {
            // Without a bottom sheet, the primary item's URL goes to ShareActivity as plain text,
            // marked as coming from detail.
            val i = Intent(activity, ShareActivity::class.java)
            i.putExtra(Intent.EXTRA_TEXT, rootItem.primaryItem.sourceURL)
            i.putExtra("flipboard.extra.navigating.from", "detail")
            activity.startActivity(i)
        }
    }

    @JvmStatic
    fun openSourceUrl(activity: FlipboardActivity2, item: FeedItem?) {
        if (item != null && item.sourceURL != null) {
            val urls = item.urls
            val firstUrl = urls?.firstOrNull()
            val sourceUrl = firstUrl ?: item.sourceURL
            val contentService = item.contentService
            if (contentService != null) {
                val account = flipboardManager.user.getAccountForService(contentService)
                if (account != null && account.getCredentials() != null) {
                    ShareUtil.openDetailUrl(activity, sourceUrl, item.sectionID)
                    return
                }
            }
            val uri = Uri.parse(sourceUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.putExtra("com.android.browser.application_id", "flipboard")
            activity.startActivity(intent)
        }
    }
}
