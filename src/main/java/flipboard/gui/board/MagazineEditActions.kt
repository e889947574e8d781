/*
 * Lets the user edit, delete, add to or remove from home, and create magazines through action
 * sheets and dialogs, and records each outcome as a usage event. showSectionActionSheet is the
 * entry point: owners get a settings entry that opens showMagazineSettingsMenu, which routes to
 * the title and description editors, the privacy toggle, the cover reset and deletion, while
 * populateSectionActions adds the home and delete entries for everyone. Edits go to the server
 * through FlapApi callbacks, which move to the UI thread before touching views, or through Rx
 * chains subscribed on io and observed on the main thread. Most outcomes are logged through
 * logSectionEditEvent with success 1 or 0, and loading dialogs are dismissed once the request
 * ends.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import com.rengwuxian.materialedittext.validation.METValidator
import rx.Observable
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.Toaster
import flipboard.gui.video.AlertDialogBuilder
import flipboard.gui.video.ConfirmDialogListener
import flipboard.gui.dialog.EditDialogBuilder
import flipboard.gui.video.LoadingDialog
import flipboard.io.FavoritesRepository
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.perf.AdUtil
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateException
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.FlipboardIntents
import flipboard.util.ShareHelper
import flipboard.util.SocialActions
import flipboard.util.bindToActivity

/**
 * This resource id is also a marker: showEditDialog compares its titleRes against it to decide
 * whether the edited text is the description or the title, so the description dialog must pass
 * this exact value.
 */
val descriptionTitleRes = R.string.magazine_editing_edit_description

/**
 * The new title and description are written onto the magazine object before the request is sent,
 * so the local model holds them even when the edit fails. The result arrives on a FlapApi callback
 * and is moved to the UI thread before any view is touched.
 */
fun updateMagazineDetails(activity: FlipboardActivity2, magazine: Magazine, section: Section, titleText: String, descriptionText: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = LoadingDialog().apply {
        setMessage(R.string.editing_magazine_progress_text)
        setListener(object : ConfirmDialogListener() {
            // Cancel only closes the dialog; the edit request keeps running and its callback still
            // fires.
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
    }

    // Posted with a delay instead of shown at once; refreshAndDismiss removes the pending post, so
    // a request that finishes within 500 ms never shows the dialog.
    val showDialog = Runnable { dialog.show(activity.supportFragmentManager, "editing_magazine") }
    val callback = object : FlapApi.Callback<Map<String, Any>> {
        // Removing the posted Runnable first keeps the dialog from appearing after the result is
        // in. The dismiss is skipped when the activity is not resumed, which guards the fragment
        // transaction that dismiss performs.
        fun refreshAndDismiss() {
            FlipboardManager.instance.removeCallbacks(showDialog)
            if (activity.isResumed)
                dialog.dismiss()
        }

        override fun onSuccess(result: Map<String, Any>) {
            // Logged before the thread hop, with success 1 here and 0 in onError.
            logSectionEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
            FlipboardManager.instance.runOnUiThread {
                // The edited magazine is stored in the user's state first, and the section is
                // refreshed afterwards with the flag set to true, so the new title and description
                // show on screen.
                FlipboardManager.instance.user.updateMagazine(magazine)
                refreshAndDismiss()
                activity.messageBar.showSuccess(activity.getString(R.string.done_button))
                SectionUpdater.refreshSection(section, true)
            }
        }

        override fun onError(message: String) {
            logSectionEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
            FlipboardManager.instance.runOnUiThread {
                refreshAndDismiss()
                activity.messageBar.showError(activity.getString(R.string.edit_magazine_error_message))
            }
        }
    }

    magazine.title = titleText
    magazine.description = descriptionText
    // The request starts before the delayed dialog is posted, so a fast result can cancel the
    // dialog before it is ever shown.
    FlipboardManager.instance.user.editMagazine(magazine, callback)
    FlipboardManager.instance.postDelayed(500, showDialog) // Only show dialog if request doesn't finish quickly
}

/**
 * Needs the user's flipboard account; without one, a generic share error is shown and no link is
 * requested.
 */
fun inviteContributors(magazine: Magazine, activity: FlipboardActivity2, navFrom: String) {
    val flipboardAccount = FlipboardManager.instance.user.getAccountForService("flipboard")
    if (flipboardAccount == null) {
        Toaster.showError(activity, activity.getString(R.string.share_error_generic))
        return
    }
    // shortenSection2 emits a pair whose first value is the invite link and whose second value is
    // the magazine link. Each emission sends the invite and logs one tap event.
    FlipboardManager.instance.flapClient2.shortenSection2(activity, magazine.remoteid, magazine.title, magazine.image?.getLargestAvailableUrl(), true)
            .doOnNext { stringStringPair ->
                val inviteLink = stringStringPair.first
                val magazineLink = stringStringPair.second
                SocialActions.sendContributorInvite(activity, flipboardAccount.name, magazine.title, inviteLink, magazineLink)
                // The event records the invite link as its url and email as the invite target.
                UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                        .set(UsageEvent.CommonEventData.url, inviteLink)
                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
            }
            .subscribe(BaseSubscriber())
}

fun showSectionActionSheet(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The magazine is looked up by the section's magazine target. The edit entry is added only
    // when that magazine's author userid equals the current user's id.
    val magazine = FlipboardManager.instance.user.getMagazine(section.meta2.magazineTarget)
    val sheet = ActionSheet.create(activity)
    if (magazine?.author?.userid == FlipboardManager.instance.user.userId) {
        sheet.addItem(StringFormatter.format(activity.getString(R.string.action_sheet_edit_section_format), magazine?.title), onSelected = { showMagazineSettingsMenu(activity, section, magazine!!, navMethod, navFrom) })
    }
    // The shared actions are appended after the owner's entry, so for owners the edit entry is
    // always first.
    populateSectionActions(sheet, activity, section, navMethod, navFrom)
    sheet.show()
}

/**
 * Builds six entries in a fixed order. The delete entry passes magazine.magazineTarget, whereas
 * showSectionActions looks the magazine up by the section's toc remoteid.
 */
fun showMagazineSettingsMenu(activity: FlipboardActivity2, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(activity)
    sheet.addItem(activity.getString(R.string.magazine_editing_edit_title), onSelected = { showEditTitleDialog(activity, section, magazine, navMethod, navFrom) })
    sheet.addItem(activity.getString(descriptionTitleRes), onSelected = { showEditDescriptionDialog(activity, section, magazine, navMethod, navFrom) })
    // Contributors are edited on the section options screen opened by toc remoteid, not in a
    // dialog built here.
    sheet.addItem(activity.getString(R.string.magazine_menu_edit_contributors), onSelected = { FlipboardIntents.openSectionOptions(activity, section.tocSection.remoteid, navFrom) })
    sheet.addItem(activity.getString(R.string.action_sheet_reset_cover), onSelected = { resetMagazineCover(activity, section, magazine, navMethod, navFrom) })
    sheet.addItem(activity.getString(R.string.magazine_menu_privacy), onSelected = { showPrivacyToggleDialog(activity, section, magazine, navMethod, navFrom) })
    sheet.addItem(activity.getString(R.string.action_sheet_delete_section),
            subtitle = StringFormatter.format(activity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle),
            textColor = ContextCompat.getColor(activity, R.color.gray_medium),
            onSelected = { showDeleteMagazineDialog(activity, section, navMethod, navFrom, magazine.magazineTarget) })

    sheet.show()
    // Both events are submitted every time the menu opens, before and whether or not an item is
    // chosen.
    logMagazineEdit(navMethod, navFrom, null)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .submit()
}

fun showPrivacyToggleDialog(activity: FlipboardActivity2, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Shared by every toggle of this sheet; set by the last update's outcome
    var failed = false
    val sheet = ActionSheet.create(activity)
    val view = sheet.inflate(R.layout.privacy_item)
    val toggle = view.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
    // A checked switch means private: it starts checked when the magazine is not visible.
    toggle.isChecked = !magazine.isMagazineVisible
    toggle.setOnCheckedChangeListener { buttonView, isChecked ->
        if (magazine.isMagazineVisible == toggle.isChecked) {
            val loadingDialog = LoadingDialog().apply {
                setMessage(R.string.editing_magazine_progress_text)
            }
            loadingDialog.show(activity.supportFragmentManager, "editing_magazine")

            // buttonView is the toggle itself, so checked maps to private and unchecked to public.
            val newPrivacy = if (buttonView.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine

            // All current magazine fields are resent with only the visibility changed; a null
            // description is sent as an empty string.
            val subscriber = FlipboardManager.instance.flapClient2.client.updateMagazine(
                    magazine.magazineTarget,
                    newPrivacy.key,
                    magazine.title,
                    magazine.description ?: "",
                    magazine.magazineContributorsCanInviteOthers)
                    .subscribeIo()
                    .observeMainThread()
                    .doOnNext { response ->
                        if (response.success) {
                            failed = false
                            // The local visibility is changed only after the server reports
                            // success, which keeps the guard above in step with the switch.
                            magazine.magazineVisibility = newPrivacy
                            FlipboardManager.instance.user.updateMagazine(magazine)
                            activity.messageBar.showSuccess(activity.getString(R.string.done_button))
                            SectionUpdater.refreshSection(section, true)
                            logSectionEditEvent(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                        } else {
                            failed = true
                            activity.messageBar.showError(activity.getString(R.string.edit_magazine_error_message))
                        }
                    }
                    .doOnError { error ->
                        failed = true
                        // Flipping the switch back re-enters the listener, but the guard stops
                        // that from sending a new request.
                        buttonView.isChecked = !buttonView.isChecked
                        activity.messageBar.showError(activity.getString(R.string.edit_magazine_error_message))
                    }
                    .doOnTerminate {
                        // doOnTerminate runs after completion or error, so one failure event is
                        // logged per request; success was already logged in doOnNext.
                        if (failed) {
                            logSectionEditEvent(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                        }
                        // The dialog is dismissed only while the activity is resumed, as in
                        // updateMagazineDetails.
                        if (activity.isResumed) {
                            loadingDialog.dismiss()
                        }
                    }
            subscriber.subscribe(BaseSubscriber())
        }
    }
    sheet.setCustomView(view)
    sheet.show()
}

fun showSectionActions(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The magazine is looked up by toc remoteid; when none is found a null target is passed, and
    // the delete dialog then shows the failure message on confirm.
    val magazine = FlipboardManager.instance.user.getMagazine(section.tocSection.remoteid)
    showDeleteMagazineDialog(activity, section, navMethod, navFrom, magazine?.magazineTarget)
}

/**
 * Asks for confirmation first. On confirm, an empty or null target only shows the failure message.
 * A section that is in favorites is first removed from home behind a loading dialog, and the
 * magazine is deleted only after that emits; otherwise it is deleted directly, with no edit event
 * logged here.
 */
fun showDeleteMagazineDialog(activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String?) {
    val dialog = AlertDialogBuilder().apply {
        setTitle(activity.getString(R.string.delete_section_alert_title))
        setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.displayTitle))
        setPositiveButton(R.string.delete_button)
        setNegativeButton(R.string.cancel_button)
        setListener(object : ConfirmDialogListener() {
            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                if (!magazineTarget.isNullOrEmpty()) {
                    // Removing the favorite first means that if that step errors, the magazine is
                    // not deleted and a failure event is logged instead.
                    if (FavoritesRepository.containsSection(section)) {
                        val loadingDialog = LoadingDialog().apply { setMessage(R.string.loading) }
                        loadingDialog.show(activity, " delete_magazine")
                        FavoritesRepository.removeFavorites(listOf(section), "profile")
                                .subscribeIo()
                                .observeMainThread()
                                .bindToActivity(activity)
                                .doOnError { error ->
                                    logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                    showDeleteFailedMessage(activity)
                                }
                                .doOnNext {
                                    logSectionEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                    ShareHelper.deleteMagazine(activity, magazineTarget)
                                }
                                .doOnTerminate {
                                    // Dismissed on both outcomes, since doOnTerminate follows
                                    // either onCompleted or onError.
                                    loadingDialog.dismiss()
                                }
                                .subscribe(BaseSubscriber())
                    } else {
                        ShareHelper.deleteMagazine(activity, magazineTarget)
                    }
                } else {
                    showDeleteFailedMessage(activity)
                }
            }
        })
    }
    dialog.show(activity.supportFragmentManager, "delete_magazine_dialog")
}

fun showDeleteFailedMessage(activity: FlipboardActivity2) {
    // Shared failure message for a missing target and for a failed favorites removal.
    activity.messageBar.showError(activity.resources.getString(R.string.flip_error_delete_failed))
}

fun resetMagazineCover(activity: FlipboardActivity2, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Success logs the event and shows a toast; failure is only written to the debug log and
    // logged as an event, with no message to the user.
    ShareHelper.resetCover(magazine, object : FlapApi.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            ShareHelper.log.debug("successfully reseted the cover - %s", result)
            logSectionEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            Toaster.show(activity, activity.getString(R.string.done_button))
        }

        override fun onError(message: String) {
            ShareHelper.log.debug("reseting the magazine cover has failed %s", message)
            logSectionEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

fun showEditDescriptionDialog(activity: FlipboardActivity2, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // A multiline editor prefilled with the current description; passing descriptionTitleRes below
    // makes showEditDialog treat the input as the description.
    val dialog = EditDialogBuilder().apply {
        setInputType(147456)
        setMultiline()
        setText(magazine.description)
    }
    showEditDialog(dialog, activity, magazine, section, descriptionTitleRes, navMethod, navFrom)
}

fun showEditTitleDialog(activity: FlipboardActivity2, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = EditDialogBuilder().apply {
        // A single-line editor with a counter, prefilled with the current title.
        setInputType(663552)
        setSingleLine()
        setCounter()
        setText(magazine.title)
        addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                // Accepts non-empty text shorter than 140 characters: 139 passes and 140 is
                // rejected.
                return !isEmpty && text.length < 140
            }
        })
    }
    showEditDialog(dialog, activity, magazine, section, R.string.edit_magazine_title, navMethod, navFrom)
}

/**
 * Shared by the title and description editors. On OK, valid text is sent through
 * updateMagazineDetails with the other field kept as it was, and the dialog closes; invalid text
 * shakes the field and the dialog stays open. If editText is null, OK does nothing.
 */
private fun showEditDialog(builder: EditDialogBuilder, activity: FlipboardActivity2, magazine: Magazine, section: Section, titleRes: Int, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    builder.setTitle(titleRes)
    builder.setDefaults()
    builder.setPositiveButton(R.string.ok_button)
    builder.setNegativeButton(R.string.cancel_button)
    builder.setListener(object : ConfirmDialogListener() {
        override fun onPositive(dialog: DialogFragment) {
            val editText = builder.editText
            if (editText != null) {
                if (editText.isValid) {
                    // Since the description dialog passes descriptionTitleRes and the title dialog
                    // passes a different id, this equality decides which field the text replaces.
                    if (titleRes == descriptionTitleRes) {
                        updateMagazineDetails(activity, magazine, section, magazine.title, editText.text.toString(), navMethod, navFrom)
                    } else {
                        updateMagazineDetails(activity, magazine, section, editText.text.toString(), magazine.description, navMethod, navFrom)
                    }
                    dialog.dismiss()
                } else {
                    DisplayUtil.shake(editText).start()
                }
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDismiss(dialog: DialogFragment) {
            // The keyboard is hidden on every dismissal path, including OK, Cancel and outside
            // taps.
            DisplayUtil.hideSoftKeyboard(activity)
        }
    })
    builder.show(activity, "edit_dialog")
}

/**
 * The home entry depends on membership: sections already in favorites get a confirmed remove
 * entry, and the rest get an immediate add. Both run through handleMagazineResponse.
 */
fun populateSectionActions(sheet: ActionSheet, activity: FlipboardActivity2, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    if (FavoritesRepository.containsSection(section)) {
        sheet.addItem(activity.getString(R.string.action_sheet_remove_from_home),
                subtitle = StringFormatter.format(activity.getString(R.string.action_sheet_remove_from_home_subtitle_format), section.displayTitle),
                textColor = ContextCompat.getColor(activity, R.color.gray_medium),
                onSelected = {
                    val alert = AlertDialogBuilder().apply {
                        setTitle(activity.getString(R.string.action_sheet_remove_from_home))
                        setPositiveButton(R.string.remove_button)
                        setNegativeButton(R.string.cancel_button)
                        setListener(object : ConfirmDialogListener() {
                            override fun onPositive(dialog: DialogFragment) {
                                handleMagazineResponse(FavoritesRepository.removeFavorites(listOf(section), "toc"), activity, section,
                                        UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                            }
                        })
                    }
                    alert.show(activity, "remove_from_home")
                })
    } else {
        sheet.addItem(R.string.action_sheet_add_to_home, onSelected = {
            handleMagazineResponse(FavoritesRepository.addFavorite2(section, "toc"), activity, section,
                    UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
        })
    }

    // Board feeds always get the delete entry; other sections get it only when the current user is
    // the magazine's author, and the early return below skips it for everyone else.
    if (!section.isBoardFeed) {
        val magazine = FlipboardManager.instance.user.getMagazine(section.meta2.magazineTarget)
        if (magazine?.author?.userid != FlipboardManager.instance.user.userId) {
            return
        }
    }

    sheet.addItem(activity.getString(R.string.action_sheet_delete_section),
            subtitle = StringFormatter.format(activity.getString(R.string.action_sheet_delete_subtitle_format), section.displayTitle),
            textColor = ContextCompat.getColor(activity, R.color.gray_medium),
            onSelected = {
                if (section.isBoardFeed) {
                    BoardActions.confirmDeleteBoard(section, activity, boardId = section.getBoardId(), navMethod = navMethod, navFrom = navFrom)
                } else {
                    showSectionActions(activity, section, navMethod, navFrom)
                }
            })
}

/**
 * Shows a loading dialog, then logs success 1 for each item the observable emits and 0 on error.
 * If nothing is emitted before completion, no success event is logged. The dialog is dismissed on
 * either outcome.
 */
fun handleMagazineResponse(observable: Observable<*>, activity: FlipboardActivity2,
                                   section: Section, eventType: UsageEvent.EventDataType,
                                   navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = LoadingDialog().apply { setMessage(R.string.loading) }
    dialog.show(activity, "loading")
    observable
            .subscribeIo()
            .observeMainThread()
            .bindToActivity(activity)
            .doOnNext { logSectionEditEvent(section, eventType, navMethod, navFrom, 1) }
            .doOnError { e ->
                logSectionEditEvent(section, eventType, navMethod, navFrom, 0)
                // An InvalidStateException is reported as a full favorites list; any other error
                // gets a generic try-again alert.
                if (e is InvalidStateException) {
                    showFavoritesFullAlert(activity, section.displayTitle)
                } else {
                    val c = AlertDialogBuilder()
                    c.setTitle(R.string.compose_upload_failed_title)
                    c.setMessage(R.string.please_try_again_later)
                    c.show(activity, "error")
                }
            }
            .doOnTerminate { dialog.dismiss() }
            .subscribe(BaseSubscriber())
}

fun showCreateMagazineOptions(activity: FlipboardActivity2, cancellable: Boolean, navFrom: String) {
    val sheet = ActionSheet(activity)
    // All three entries launch the same activity with the same cancellable flag, navFrom and
    // request code 1338, and differ only in the magazine type.
    sheet.addItem(R.string.make_a_magazine_for_specific_sources_title, R.string.make_a_magazine_for_specific_source_subtitle,
            onSelected = { CreateCustomMagazineActivity.LAUNCHER.launch(
                    activity, CreateCustomMagazineActivity.MagazineType.Board, cancellable, navFrom, 1338) })

    sheet.addItem(R.string.make_a_magazine_for_sharing_in_group_title, R.string.make_a_magazine_for_sharing_in_group_subtitle,
            onSelected = { CreateCustomMagazineActivity.LAUNCHER.launch(
                    activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, cancellable, navFrom, 1338) })

    sheet.addItem(R.string.make_a_magazine_for_collecting_title, R.string.make_a_magazine_for_collecting_subtitle,
            onSelected = { CreateCustomMagazineActivity.LAUNCHER.launch(
                    activity, CreateCustomMagazineActivity.MagazineType.Magazine, cancellable, navFrom, 1338) })
    sheet.show()
}


/**
 * Logs with success 0 and no section, so the section id, magazine id, name and target fields are
 * all null.
 */
fun logMagazineEvent(type: String, navFrom: String) {
    logSectionEvent(type, 0, navFrom, null)
}

/**
 * A null section leaves every id field null. target_id joins the subsection remoteids with commas;
 * subsections "a" and "b" give "a,b".
 */
fun logSectionEvent(type: String, success: Int, navFrom: String?, section: TocSection?) {
    val usageEvent = createMagazineEvent(type, success, navFrom, section?.remoteid, section?.title)
    usageEvent.set(UsageEvent.CommonEventData.section_id, section?.remoteid)
            .set(UsageEvent.CommonEventData.target_id, section?.subsections?.joinToString(",") { it.remoteid })
            .submit()
}

fun logMagazineVisibilityEvent(privacy: MagazineVisibility, navFrom: String) {
    logMagazineVisibility(privacy, 0, navFrom, null, null)
}

fun logMagazineVisibility(privacy: MagazineVisibility, success: Int, navFrom: String?, magazineId: String?, magazineName: String?) {
    // Only privateMagazine maps to "private_mag"; every other visibility is logged as
    // "public_mag".
    val type = if (privacy == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    createMagazineEvent(type, success, navFrom, magazineId, magazineName).submit()
}

/**
 * Every event made here uses the create action in the magazine category. It is returned
 * unsubmitted so callers can add fields before submitting.
 */
private fun createMagazineEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?): UsageEvent {
    return UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine).apply {
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.magazine_id, magazineId)
        set(UsageEvent.CommonEventData.magazine_name, magazineName)
        set(UsageEvent.CommonEventData.success, success)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
    }
}

/**
 * The event is built from the section through AdUtil with the edit action; callers pass success 1
 * or 0, and navMethod may be null.
 */
fun logSectionEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    val event = AdUtil.createUsageEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
    event.submit()
}
