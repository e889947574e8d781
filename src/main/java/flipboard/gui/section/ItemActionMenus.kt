package flipboard.gui.section

import android.content.DialogInterface
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.OptionsMenu
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.perf.AdUtil
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSessionManager
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.isImageSavable
import flipboard.util.ImageSaver
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import java.util.LinkedHashSet

object ItemActionMenus {
    @JvmStatic
    fun showOverflowMenu(activity: FlipboardActivity2, anchor: View, item: FeedItem, section: Section) {
        // The overflow tap is logged before any entry is chosen, so it is recorded even if the
        // menu is then dismissed.
        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null).submit()
        val optionsMenu = OptionsMenu(activity, anchor)
        // Entries appear in the order they are added, and several are conditional. Share is
        // offered only when the item's URL can be shared.
        if (item.canShareUrl()) {
            optionsMenu.addItem(R.string.share_button, {
                // Messenger sharing takes priority when it is installed. Otherwise the generic
                // share is used, tagged with nav_from "layout_overflow".
                if (FacebookMessengerProxy.isFacebookMessengerInstalled) {
                    FacebookMessengerProxy.shareItem(section, item)
                } else {
                    SocialActions.shareItem(activity, item, section, "layout_overflow")
                }
                Unit
            })
        }
        optionsMenu.addItem(R.string.view_on_web_popover, {
            SocialActions.openSourceUrl(activity, item)
            // The view-on-web event is submitted after the page is opened, and carries
            // item.service as its service field.
            AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
                    .set(UsageEvent.CommonEventData.nav_from, "layout_overflow")
                    .submit()
            Unit
        })
        if (item.isImageSavable()) {
            optionsMenu.addItem(R.string.save_image_to_device, {
                ImageSaver.saveImage(activity, item, section)
                Unit
            })
        }
        SocialActions.flipboardManager.user.isSupported
        val subscriptionService = FlipboardManager.instance.user.findSubscriptionService()
        // A null service, or a null display name, hides this entry. The non-null check also
        // smart-casts subscriptionService, so the call on the next line needs no safe call.
        if (subscriptionService?.displayName() != null) {
            optionsMenu.addItem(StringFormatter.format(activity.getString(R.string.save_to_service_format), subscriptionService.displayName()), {
                SocialActions.readLater(activity, item, section)
                AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.read_later, section, item, item.service).submit()
                Unit
            })
        }
        optionsMenu.addItem(R.string.show_less_like_this, {
            showLessLikeThisDialog(activity, item, section, "layout_overflow")
            AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, item, null)
                    .submit()
            Unit
        })
        // Muting needs a domain to mute, so the entry is skipped when sourceDomain is null or
        // empty.
        if (!item.sourceDomain.isNullOrEmpty()) {
            optionsMenu.addItem(R.string.show_less_mute_domain, {
                // muteSourceDomain takes two listeners. The first logs a successful mute_domain
                // show_less event and hides the item with MUTED_ITEM. The second only logs the
                // event with success 0.
                SocialActions.muteSourceDomain(activity, item, View.OnClickListener {
                    logShowLessEvent(item, section, true, "mute_domain", null, "layout_overflow")
                    FlipboardManager.instance.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.MUTED_ITEM, item))
                }, View.OnClickListener {
                    logShowLessEvent(item, section, false, "mute_domain", null, "layout_overflow")
                })
                Unit
            })
        }
        optionsMenu.addItem(R.string.flag_inappropriate, {
            showReportContentDialog(activity, item, section, "layout_overflow")
            Unit
        })
        val isMagazineOwnerOrEditor = section.canEdit(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val magazineTarget = ShareUtil.getMagazineTargetFor(section, item)
        // The remove entries need the user to be a magazine owner or editor, or the item's author,
        // and also need a magazine target for the item. When there is no target, neither remove
        // nor promote is offered.
        if ((isMagazineOwnerOrEditor || isAuthor) && magazineTarget != null) {
            // Community feeds get the group-specific label for the same action.
            optionsMenu.addItem((if (section.isCommunityFeed) {
                R.string.action_sheet_remove_from_group
            } else {
                R.string.action_sheet_remove
            }), {
                SocialActions.setItemAsCover(activity, item, section)
                Unit
            })
            // Authors who cannot edit the section get the remove entry but never the
            // promote-to-cover entry.
            if (isMagazineOwnerOrEditor) {
                optionsMenu.addItem(R.string.action_sheet_promote_to_cover, {
                    SocialActions.promoteItemToCover(activity, item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                    Unit
                })
            }
        }
        optionsMenu.menu.show()
    }

    /**
     * Logs tap_show_less with the caller's navFrom, then offers up to four reasons. Not
     * interesting is always shown, off topic needs at least one topic, mute needs a source domain,
     * and report is always shown.
     */
    @JvmStatic
    fun showLessLikeThisDialog(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String) {
        AdUtil.createUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_show_less,
                section,
                feedItem,
                null).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addItem(R.string.less_like_this_not_interesting) {
            // Sends a negative preference on the IO scheduler, typed "url" and keyed by the item's
            // sourceDomain, the section's remote id and the current time. BaseSubscriber consumes
            // the result, so the UI continues at once.
            val observable = FlipboardManager.instance.flapClient2.client.negativePreferences("url", feedItem.sourceDomain, section.tocSection.remoteid, System.currentTimeMillis(), false)
                    .subscribeOn(rx.schedulers.Schedulers.io())
            observable.subscribe(BaseSubscriber())
            // With related topics, the user moves on to showTuneLessDialog, which sends
            // DISINTEREST from its own footer. Without them, the item URL is hidden and
            // DISINTEREST is sent right away.
            if (feedItem.relatedTopics.isNotEmpty()) {
                showTuneLessDialog(activity, feedItem, section, navFrom)
            } else {
                FlipboardManager.instance.user.hideItemUrl(feedItem)
                FlipboardManager.instance.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.DISINTEREST, feedItem))
            }
        }
        val topics = feedItem.relatedTopics.map { TopicItem(it.remoteid, it.title) }.toMutableList()
        // The section's root topic goes first, titled with the section's display title, or "…"
        // when that is null.
        section.meta2.rootTopic?.let { topics.add(0, TopicItem(it, section.displayTitle ?: "…")) }
        // distinctBy keeps the first entry for each remoteId, so the root topic wins over a
        // related topic with the same id. For example, related topics [A "Tech", B] plus root A
        // with section title "Gadgets" give [A "Gadgets", B].
        val topicsDistinct = topics.distinctBy { it.remoteId }.toList()
        if (topicsDistinct.isNotEmpty()) {
            actionSheet.addItem(R.string.less_like_this_off_topic) { showOffTopicDialog(activity, feedItem, section, navFrom, topicsDistinct) }
        }
        if (!feedItem.sourceDomain.isNullOrEmpty()) {
            val formatted = StringFormatter.format(activity.getString(R.string.less_like_this_mute_domain, feedItem.sourceDomain))
            actionSheet.addItem(formatted) {
                SocialActions.muteSourceDomain(activity, feedItem, View.OnClickListener {
                    logShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.MUTED_ITEM, feedItem))
                }, View.OnClickListener {
                    logShowLessEvent(feedItem, section, false, "mute_domain", null, navFrom)
                })
            }
        }
        actionSheet.addItem(R.string.flag_inappropriate) {
            showReportContentDialog(activity, feedItem, section, navFrom)
            Unit
        }
        // Backing out without a choice logs a show_less event with method "show_less" and success
        // 0.
        actionSheet.setOnCancelListener(DialogInterface.OnCancelListener {
            logShowLessEvent(feedItem, section, false, "show_less", null, navFrom)
        })
        actionSheet.show()
    }

    /**
     * Multi-select sheet with one row per topic. Tapping a row toggles it, and the footer submits
     * every selected topic at once.
     */
    @JvmStatic
    fun showOffTopicDialog(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String, topics: List<TopicItem>) {
        // A LinkedHashSet keeps the selections in tap order with no duplicates. TopicItem does not
        // override equals, so membership is by identity, and that works because the same instances
        // from topics are added and removed.
        val matchingTopics = LinkedHashSet<TopicItem>()
        val actionSheet = ActionSheet.create(activity)
        actionSheet.setTitle(R.string.how_is_this_off_topic)
        for (topic in topics) {
            val formatted = StringFormatter.format(activity.resources.getString(
                    R.string.this_story_wrong_topic_format, topic.title))
            actionSheet.addItem(formatted) { actionItemViewHolder ->
                actionItemViewHolder.itemView.isSelected = !actionItemViewHolder.itemView.isSelected
                val selected = actionItemViewHolder.itemView.isSelected
                actionItemViewHolder.titleView.setTextColor(ContextCompat.getColor(activity,
                        if (selected) R.color.brand_red else R.color.black))
                actionItemViewHolder.selectedIcon.visibility = if (!selected) View.INVISIBLE else View.VISIBLE
                if (selected) {
                    matchingTopics.add(topic)
                } else {
                    matchingTopics.remove(topic)
                }
            }
        }

        actionSheet.addFooter(View.OnClickListener {
            // target_id is built from the selected topic titles
            val targetIds = matchingTopics.map { it.title }.joinToString(",")
            // Success is 1 only when at least one topic was picked. With none picked, targetIds is
            // empty and logShowLessEvent then leaves target_id unset. For example, picking "Tech"
            // then "Cars" gives "Tech,Cars".
            logShowLessEvent(feedItem, section, !matchingTopics.isEmpty(), "off_topic", targetIds, navFrom)
            // One off-topic flag request is made per selected topic, using the item's socialId and
            // sourceURL.
            for (topic in matchingTopics) {
                val observable = FlipboardManager.instance.flapClient2.client.flagItem(feedItem.socialId, topic.remoteId, feedItem.sourceURL, "offtopic")
                        .subscribeIo()
                observable.subscribe(BaseSubscriber())
            }
            // OFF_TOPIC is sent only when something was selected, but the sheet is dismissed
            // either way.
            if (!matchingTopics.isEmpty()) {
                FlipboardManager.instance.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.OFF_TOPIC, feedItem))
            }
            actionSheet.dialog.dismiss()
        })
        actionSheet.show()
    }

    /**
     * Submits a report usage event with success as 1 or 0. Unlike logShowLessEvent, it passes
     * targetId through to target_id even when it is null.
     */
    @JvmStatic
    fun recordItemReport(feedItem: FeedItem, section: Section, success: Boolean, targetId: String?, navFrom: String?) {
        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.target_id, targetId)
                .submit()
    }

    /**
     * Shows one inflated row per related topic, each with its own toggle button. The footer sends
     * a negative preference for each toggled topic and then hides the item.
     */
    @JvmStatic
    fun showTuneLessDialog(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String) {
        // Selections are added and removed using the same FeedSectionLink instances from
        // relatedTopics, so the set stays consistent as rows are toggled on and off.
        val selectedTopics = LinkedHashSet<FeedSectionLink>()
        val actionSheet = ActionSheet.create(activity)
        actionSheet.setTitle(R.string.tune_less_description_with_topics)
        for (feedSectionLink in feedItem.relatedTopics) {
            val topicView = actionSheet.inflate(R.layout.item_action_topic_disinterest_submenu_list_item)
            val topicNameView = topicView.findViewById<View>(R.id.topic_name) as FLTextView
            topicNameView.setText(feedSectionLink.title)
            val topicSelectView = topicView.findViewById<View>(R.id.topic_select) as FLTextView
            topicSelectView.setText(R.string.tune_show_less)
            topicSelectView.setOnClickListener {
                // The toggle flips the row's selected state, and the button label follows it,
                // switching between undo and show less. This lets a pick be taken back before
                // submitting.
                topicView.isSelected = !topicView.isSelected
                val selected = topicView.isSelected
                topicNameView.setTextColor(ContextCompat.getColor(activity,
                        if (selected) R.color.brand_red else R.color.text_black))
                topicSelectView.setText(activity.resources.getString(
                        if (selected) R.string.undo_button else R.string.tune_show_less))
                if (selected) {
                    selectedTopics.add(feedSectionLink)
                } else {
                    selectedTopics.remove(feedSectionLink)
                }
            }
            actionSheet.addView(topicView)
        }
        actionSheet.addFooter(View.OnClickListener {
            val targetIds = selectedTopics.joinToString(",")
            logShowLessEvent(feedItem, section, !selectedTopics.isEmpty(), "not_interesting", targetIds, navFrom)
            for (link in selectedTopics) {
                // Each selected topic gets its own "topic" negative preference, keyed by the
                // link's remoteid and the section's remote id.
                val observable = FlipboardManager.instance.flapClient2.client.negativePreferences("topic", link.remoteid, section.tocSection.remoteid, System.currentTimeMillis(), false)
                        .subscribeIo()
                observable.subscribe(BaseSubscriber())
            }
            // Unlike the off-topic footer, DISINTEREST is sent even when no topic was selected.
            FlipboardManager.instance.user.itemEvents.send(UserSessionManager.ReasonedItemEvent(UserSessionManager.HideReason.DISINTEREST, feedItem))
            actionSheet.dialog.dismiss()
        })
        actionSheet.show()
    }

    /**
     * Second-level report sheet for infringement. Each choice passes a flag category, a report
     * target id and a detail page that is opened after the thank-you message. Cancelling records a
     * failed report with no target id.
     */
    @JvmStatic
    fun showCopyrightReportDialog(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String) {
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addItem(R.string.report_content_type_infringement_copyright) {
            showNotInterestedSheetWithThanks(activity, feedItem, section, navFrom, "infringe/copyright", "infringe_copyright", "https://about.publisher.example/copyright/")
        }
        actionSheet.addItem(R.string.report_content_type_infringement_ip) {
            showNotInterestedSheetWithThanks(activity, feedItem, section, navFrom, "infringe/trademark", "infringe_ip", "https://about.publisher.example/trademark/")
        }
        actionSheet.setOnCancelListener(DialogInterface.OnCancelListener {
            recordItemReport(feedItem, section, false, null, navFrom)
        })
        actionSheet.show()
    }

    /**
     * Logs tap_report, then offers five report categories. Infringement opens a further sheet,
     * while the other four flag the item directly. In each call the first string is the flag
     * category and the second is the logged target id, for example "intrusiveads" is flagged but
     * logged as "intrusive_ad".
     */
    @JvmStatic
    fun showReportContentDialog(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String) {
        AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addItem(R.string.report_content_type_offensive) {
            showNotInterestedSheet(activity, feedItem, section, navFrom, "offensive", "offensive")
        }
        actionSheet.addItem(R.string.report_content_type_explicit) {
            showNotInterestedSheet(activity, feedItem, section, navFrom, "nsfw", "nsfw")
        }
        actionSheet.addItem(R.string.report_content_type_objectionable) {
            showNotInterestedSheet(activity, feedItem, section, navFrom, "objectionable", "objectionable")
        }
        actionSheet.addItem(R.string.report_content_type_infringement) {
            showCopyrightReportDialog(activity, feedItem, section, navFrom)
        }
        actionSheet.addItem(R.string.report_content_type_intrusive_ads) {
            showNotInterestedSheet(activity, feedItem, section, navFrom, "intrusiveads", "intrusive_ad")
        }
        // Cancelling the category choice counts as a failed report with a null target id.
        actionSheet.setOnCancelListener(DialogInterface.OnCancelListener {
            recordItemReport(feedItem, section, false, null, navFrom)
        })
        actionSheet.show()
    }

    /**
     * Shared logger for every show_less outcome. success is sent as 1 or 0, and target_id is only
     * set when targetId is non-empty, so an empty join result adds no field.
     */
    @JvmStatic
    fun logShowLessEvent(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        val event = AdUtil.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
                .set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            event.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        event.submit()
    }

    /**
     * Flags the item with false as flagItem2's fifth argument, where showNotInterestedSheet passes
     * true. The first listener shows a thank-you snackbar and records a successful report. The
     * second records a failed one.
     */
    @JvmStatic
    fun showNotInterestedSheetWithThanks(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String, stringExtra: String, targetId: String, detailUrl: String) {
        SocialActions.ContentFlagger.flagItem2(activity, section, feedItem, stringExtra, false,
                View.OnClickListener {
                    ShareUtil.showColoredSnackbar(activity.contentRoot, activity, R.string.thank_you_feedback, object : Snackbar.Callback() {
                        // onDismissed runs whatever ended the snackbar, so the detail page opens
                        // after a timeout or a swipe alike. The event argument is ignored.
                        override fun onDismissed(snackbar: Snackbar?, event: Int) {
                            ShareUtil.openDetailUrl(activity, detailUrl, null)
                        }
                    })
                    recordItemReport(feedItem, section, true, targetId, navFrom)
                },
                View.OnClickListener {
                    recordItemReport(feedItem, section, false, targetId, navFrom)
                })
    }

    /**
     * Same flagging path as the version with thanks, but with true as the fifth argument, and no
     * snackbar or detail page; only the report outcome is recorded.
     */
    @JvmStatic
    fun showNotInterestedSheet(activity: FlipboardActivity2, feedItem: FeedItem, section: Section, navFrom: String, stringExtra: String, targetId: String) {
        SocialActions.ContentFlagger.flagItem2(activity, section, feedItem, stringExtra, true,
                View.OnClickListener {
                    recordItemReport(feedItem, section, true, targetId, navFrom)
                },
                View.OnClickListener {
                    recordItemReport(feedItem, section, false, targetId, navFrom)
                })
    }

    /**
     * Plain class, not a data class, so two TopicItem values with the same fields are still
     * unequal. Duplicates are removed by remoteId with distinctBy instead.
     */
    class TopicItem(val remoteId: String, val title: String)

}
