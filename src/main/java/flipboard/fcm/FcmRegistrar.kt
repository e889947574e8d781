/*
 * Keeps this device's FCM token registered with flap for the signed-in user and sends token, user
 * and message events to a shared bus. registerWithFlap sends the token at most once until a user
 * change or token refresh clears the persisted done flag, and an in-memory flag blocks a second
 * request while one is running. canRegisterFlap and canShowNotifications choose between the
 * Briefing path, which posts to the bus, and the Flipboard path, which registers with flap and
 * shows notifications. parseMessage turns a push's data map into a NotificationMessage.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceId
import flipboard.base.JsonParser
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.service.UserSessionManager
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.events.BufferedSubject
import flipboard.util.LauncherShortcutHelper
import flipboard.util.Logger2
import rx.schedulers.Schedulers

object FcmRegistrar {
    internal val logger = Logger2.getLogger("fcm")

    /**
     * Stored in global shared preferences, so it outlives the process; it is set only when a
     * registration completes and cleared on a user change or token refresh.
     */
    internal var fcmRegisteredWithFlap: Boolean by globalSharedPrefs.booleanPreference()

    /**
     * True while a registration request is in flight, so a second call doesn't start a concurrent
     * request.
     */
    private var registeringWithFlap: Boolean = false

    /**
     * When true, the messaging service drops Flipboard-path pushes instead of showing them.
     */
    @JvmStatic
    internal var suppressNotifications: Boolean = false

    internal val eventBus = BufferedSubject<FcmEvent>()

    /**
     * Null until Firebase has issued a token for this install.
     */
    @JvmStatic
    fun getToken(): String? = FirebaseInstanceId.getInstance().token

    fun onUserChanged(current: UserSessionManager, previous: UserSessionManager?) {
        if (previous != null) {
            // Only a previous user with a uid can have been registered, so only that user is
            // unregistered; the request runs on the io scheduler and a failure is only logged.
            if (previous.hasUid()) {
                FlipboardManager.instance.flapClient2
                        .client
                        .unregisterNotificationToken(previous.userId, getToken())
                        .subscribeOn(Schedulers.io())
                        .doOnCompleted {
                            logger.d { "Device unregistered on server: $previous" }
                        }
                        .doOnError { e -> Logger2.main.warn("unregisterNotification failed: %s", e) }
                        .subscribe(BaseSubscriber())
            }
        }
        // Clearing the flag lets registerWithFlap send the token again for the new user.
        fcmRegisteredWithFlap = false
        eventBus.emit(UserChangedEvent(current, previous, getToken()))
        // The check reads the manager's present user, not the current argument.
        if (!canRegisterFlap(FlipboardManager.instance.user)) {
            registerWithFlap(current)
        }
    }

    @JvmStatic
    fun registerCurrentUser() {
        registerWithFlap(FlipboardManager.instance.user)
    }

    /**
     * Synchronized so that checking both flags and setting registeringWithFlap happen as one step
     * across threads.
     */
    @Synchronized fun registerWithFlap(user: UserSessionManager) {
        val token = getToken()

        logger.d { "Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registeringWithFlap" }

        if (fcmRegisteredWithFlap) {
            return
        }

        if (registeringWithFlap) {
            return
        }

        logger.d { "User logged in: ${user.hasUid()}, can show ${canShowNotifications()}" }
        // For example, a Briefing Plus build on a device with Flipboard installed fails
        // canShowNotifications and sends nothing.
        if (user.hasUid() && canShowNotifications() && !canRegisterFlap(user)) {
            registeringWithFlap = true
            logger.d { "Actually starting to register with flap" }
            val flapClient = FlipboardManager.instance.flapClient2
                            .client
                            .registerNotificationToken(token)
                            .subscribeOn(Schedulers.io())

            flapClient.compose(FlipboardManager.instance.networkManager2
                            .trackBackgroundRequest("register fcm token"))
                    .doOnCompleted {
                        fcmRegisteredWithFlap = true
                        logger.d { "Successfully registered with flap" }
                    }
                    .doOnError { e -> Logger2.main.warn("registerNotification failed: %s", e) }
                    .doOnUnsubscribe {
                        // This runs when the subscription ends after success or error, so a failed
                        // attempt leaves fcmRegisteredWithFlap false and a later call can retry.
                        registeringWithFlap = false
                    }
                    .subscribe(BaseSubscriber());
        }
    }

    @JvmStatic
    internal fun parseMessage(data: Map<String, String>): NotificationMessage {
        val message = NotificationMessage()
        message.uid = data["uid"]
        message.title = data["title"]
        message.alert = data["alert"]
        message.actionURL = data["actionURL"]
        message.ignoreUid = data["ignoreUid"]
        message.smallImage = data["smallImage"]
        message.largeImage = data["largeImage"]
        // A non-numeric dateSent is logged and the field keeps its default; a missing key is
        // skipped.
        try {
            data["dateSent"]?.let { message.dateSent = it.toLong() }
        } catch (e: NumberFormatException) {
            Logger2.main.errorException(e)
        }
        message.usage_event_type = data["usage_event_type"]
        message.flab_cell_id = data["flab_cell_id"]
        message.flab_experiment_id = data["flab_experiment_id"]
        try {
            data["expireAt"]?.let { message.expireAt = it.toLong() }
        } catch (e: NumberFormatException) {
            Logger2.main.errorException(e)
        }
        // The group arrives as a JSON string
        data["group"]?.let { groupJson ->
            JsonParser.fromJson(groupJson, NotificationMessage.Group::class.java)?.let { message.group = it }
        }
        return message
    }

    /**
     * True on the Briefing path, meaning a Briefing Plus build whose user has no Flipboard
     * account.
     */
    @JvmStatic
    internal fun canRegisterFlap(user: UserSessionManager): Boolean =
            FlipboardManager.instance.isBriefingPlus &&
                    user.hasNoFlipboardAccount()

    /**
     * False only in a Briefing Plus build on a device with Flipboard installed.
     */
    @JvmStatic
    internal fun canShowNotifications(): Boolean =
            when {
                !FlipboardManager.instance.isBriefingPlus ||
                        !LauncherShortcutHelper.hasFlipboardInstalled(
                                FlipboardManager.instance.appContext) -> true
                else -> false
            }
}
