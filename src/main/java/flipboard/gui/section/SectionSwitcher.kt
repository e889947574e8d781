/*
 * Builds a bottom-sheet panel for a section: a header with title, avatar and description, and a
 * list of related items below it. The primary constructor chooses a branch by the kind of section
 * (board, topic, magazine, profile or the isFlipboardProfile kind). Each branch starts background
 * loads that then, on the main thread, set the header description and replace the adapter's items.
 * A ViewFlipper holds the pages: the inflated guide is page 0, the source picker and search pages
 * are pushed on top, and showFirstView returns to page 0. Board edits go through the companion
 * updateBoardSections, whose response is fed back into populateSubsections to rebuild the list,
 * and show must be called to display the panel.
 */
package flipboard.gui.section

import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper

import rx.functions.Action1

import flipboard.activities.FlipboardActivity2
import android.content.Context
import flipboard.app.R
import flipboard.gui.BehaviorBottomSheetDialog
import flipboard.gui.FLSearchView
import flipboard.gui.OptionsMenu
import flipboard.gui.board.logSectionEditEvent
import flipboard.gui.board.addEditItemIfOwner
import flipboard.gui.board.addEditOrPersonalizeItem
import flipboard.gui.section.adapter.SectionActions
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.sources.SourcePicker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.StringFormatter
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.fromHtml
import flipboard.toolbox.isNonEmpty
import flipboard.toolbox.observeMainThread
import flipboard.toolbox.subscribeComputation
import flipboard.toolbox.subscribeIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEventFactory
import flipboard.util.FlipboardIntents
import flipboard.util.ShareHelper

/**
 * navFrom is passed to updateBoardSections, which logs it with each source add or remove. The
 * secondary constructor fills it with "fast_section_switcher".
 */
class SectionSwitcher(
        private val activity: FlipboardActivity2,
        private val section: Section,
        private val navFrom: String
) {
    /**
     * Hosts the flipper once show runs. Each options-menu action is given a callback that
     * dismisses it, and expandView drives its bottomSheetBehavior.
     */
    private val bottomSheetDialog = BehaviorBottomSheetDialog(activity)

    private val flipper = ViewFlipper(activity)
    /**
     * Passing flipper as root attaches the inflated layout as the flipper's first child and
     * returns the flipper itself. The lookups below therefore search the flipper, and the guide
     * page sits at child index 0, which showFirstView returns to.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, flipper)
    private val header = contentView.findViewById<SectionContentGuideHeaderView>(R.id.section_content_guide_header)
    private val contentList = contentView.findViewById<RecyclerView>(R.id.section_content_guide_content)
    /**
     * Every loader replaces adapter.items wholesale and then calls notifyDataSetChanged, so
     * whichever load finishes last sets the list.
     */
    private val adapter = SectionAdapter()

    constructor(activity: FlipboardActivity2, section: Section) : this(activity, section, "fast_section_switcher")

    init {
        contentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contentList.adapter = adapter
        header.setTitle(section.displayTitle)
        // The menu is anchored to the view that was clicked. Topic feeds get an
        // edit-or-personalize entry and magazine feeds an edit entry, via addEditItemIfOwner. The
        // shared section menu is added for every kind, and every action dismisses the sheet.
        header.onOptionsClick = {
            val optionsMenu = OptionsMenu(activity, it)
            if (section.isTopicFeed) {
                optionsMenu.addEditOrPersonalizeItem(activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { bottomSheetDialog.dismiss() }
            } else if (section.isMagazineFeed) {
                optionsMenu.addEditItemIfOwner(activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { bottomSheetDialog.dismiss() }
            }
            SectionActions.showSectionMenu(optionsMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { bottomSheetDialog.dismiss() }
            optionsMenu.menu.show()
        }


        val sessionManager = FlipboardManager.instance
        val userSessionManager = sessionManager.user
        // May be null when the user has no account for that service, in which case the byline gets
        // a null name and the avatar a null icon.
        val account = userSessionManager.getAccountForService("flipboard")

        // Board feeds show the current user's avatar and byline. Their list comes from
        // populateSubsections once the board info arrives.
        if (section.isBoardFeed) {
            header.setAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    account?.icon,
                    StringFormatter.format(activity.getString(R.string.toc_magazine_byline), account?.name))

            FlipboardManager.instance
                    .flapClient2
                    .fetchBoardInfo(this.section)
                    .subscribeIo()
                    .observeMainThread()
                    .doOnNext { response: BoardsResponse ->
                        response
                                .results
                                .firstOrNull()
                                .run {
                                    // The receiver of run is the nullable first result, so an
                                    // empty result list sets a null description instead of
                                    // throwing.
                                    header.setDescription(this?.description)
                                }
                        // Called even when results are empty; populateSubsections then clears the
                        // list.
                        populateSubsections(response)
                    }
                    .subscribe(BaseSubscriber<BoardsResponse>())
        } else {
            if (section.isTopicFeed) {
                // Topic feeds hide the avatar and run two independent loads: a description built
                // from subsection titles and a list built from the content guide.
                header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

                FlipboardManager.instance
                        .flapClient2
                        .fetchBoardInfo(this.section)
                        .subscribeIo()
                        .observeMainThread()
                        .doOnNext { response: BoardsResponse ->
                            val subsections = response
                                    .results
                                    .first()
                                    .subsections
                                    .take(3)

                            // With 3 titles the three-topic string is used, and with 2 the
                            // two-topic one. With 1 or 0, the section's own display title is used
                            // and subsection titles are ignored.
                            val message = when (subsections.size) {
                                3 -> StringFormatter.format(
                                        activity.resources.getString(R.string.stories_about_3_topics_and_more_html_format),
                                        subsections[0].title,
                                        subsections[1].title,
                                        subsections[2].title)
                                2 -> StringFormatter.format(
                                        activity.resources.getString(R.string.stories_about_2_topics_and_more_html_format),
                                        subsections[0].title,
                                        subsections[1].title)
                                else -> StringFormatter.format(
                                        activity.resources.getString(R.string.stories_about_1_topic_and_more_html_format),
                                        this@SectionSwitcher
                                                .section
                                                .displayTitle)
                            }

                            // The format strings hold HTML; fromHtml followed by toString drops
                            // the markup and keeps only the text.
                            header.setDescription(fromHtml(message).toString())
                        }
                        .subscribe(BaseSubscriber<BoardsResponse>())


                FlipboardManager.instance
                        .flapClient2
                        .client
                        .getContentGuide(section.tocSection.remoteid)
                        .subscribeIo()
                        .subscribeComputation()
                        .map { contentGuideResponse: ContentGuideResponse ->
                            val returnItems = ArrayList<Any>()
                            // Flattens the groups in order into one list: a header per group
                            // followed by one content item per section in it. Two groups holding 2
                            // and 3 sections yield 2 + 5 = 7 entries.
                            contentGuideResponse
                                    .groups
                                    .forEach { item ->
                                        returnItems.add(HeaderItem(item.title))

                                        val section = item.sections.map {
                                            // Profile feeds get the avatar placeholder, and the
                                            // same flag is passed after the placeholder argument;
                                            // any other feed gets the gray box.
                                            val isProfileType = it.feedType == Section.profileFeedType
                                            ContentItem(
                                                    it.title,
                                                    it.description,
                                                    it.service,
                                                    it.image,
                                                    if (isProfileType) {
                                                        R.drawable.avatar_default
                                                    } else {
                                                        R.drawable.light_gray_box
                                                    },
                                                    isProfileType,
                                                    openItem = {
                                                        val remoteId = it.remoteid
                                                        if (remoteId != null) {
                                                            // Opens only when the item has a remote id. The
                                                            // target section is created from the item's own
                                                            // fields with its small image URL, and entries
                                                            // without an id do nothing on tap.
                                                            FlipboardIntents.openSection(activity, FlipboardManager.instance.user.createSection(remoteId, it.feedType, it.title, it.service, it.image?.smallURL), "fast_section_switcher")
                                                        }
                                                    })
                                        }

                                        returnItems.addAll(section)
                                    }
                            returnItems
                        }
                        .observeMainThread()
                        .doOnNext { contentGuideItems: List<Any> ->
                            adapter.items = contentGuideItems.filterIsInstance<ListItem>()
                            adapter.notifyDataSetChanged()
                        }
                        .subscribe(BaseSubscriber<List<Any>>())
            } else {
                if (section.isMagazineFeed) {
                    // Mutable magazines show the current user's byline. Others show the image from
                    // the profile section link and the section's author name.
                    if (section.isMutable) {
                        header.setAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                                account?.icon,
                                StringFormatter.format(activity.getString(R.string.toc_magazine_byline), account?.name))
                    } else {
                        val profileSection = section.meta.profileSectionLink
                        header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                                profileSection?.image,
                                StringFormatter.format(activity.getString(R.string.toc_magazine_byline), section.authorName))
                    }

                    val sectionDescription = section.tocSection.description
                    val activityId = section.tocItem?.getItemActivityId()

                    // With a tocItem activity id, the description is built from fetched
                    // commentary. Without one, the plain toc description is set at once.
                    if (activityId != null) {
                        FlipboardManager.instance.fetchCommentary(listOf(activityId)) {
                            // The first metric of followers type becomes the follower text; a
                            // missing metrics list or metric leaves it null.
                            var updatedDescription = it.profileMetrics?.firstOrNull { it.type == Metric.TYPE_FOLLOWERS }?.run {
                                getFollowerCountString(activity, this)
                            }

                            // follower count is missing, default back to regular description
                            if (updatedDescription == null) {
                                updatedDescription = sectionDescription
                            } else if (sectionDescription.isNullOrBlank().not()) {
                                // Both parts are joined with the inline separator, for example the
                                // follower text, then the separator, then the description. A blank
                                // description leaves the follower text alone.
                                updatedDescription += activity.getString(R.string.attribution_inline_activity_separator) + sectionDescription
                            }

                            (header as View).post {
                                header.setDescription(updatedDescription)
                            }
                        }
                    } else {
                        header.setDescription(sectionDescription)
                    }

                    FlipboardManager.instance
                            .flapClient2
                            .client
                            .magazineContributors(section.tocSection.remoteid)
                            .subscribeIo()
                            .subscribeComputation()
                            .map {
                                val returnItems = ArrayList<Any>()
                                val isMutable = section.isMutable
                                // The contributors header appears only when there is at least one
                                // contributor. On a mutable magazine it carries an edit action
                                // that opens the section options.
                                if (it.contributors.isNotEmpty()) {
                                    if (isMutable) {
                                        returnItems.add(
                                                HeaderItem(activity.getString(R.string.contributors_header),
                                                        activity.getString(R.string.edit_button)) {
                                                    FlipboardIntents.openSectionOptions(activity, section.tocSection.remoteid, "fast_section_switcher")
                                                })
                                    } else {
                                        returnItems.add(HeaderItem(activity.getString(R.string.contributors_header)))
                                    }
                                }

                                // The add-contributors row is shown when the magazine is mutable,
                                // or when the user contributes to the target magazine and
                                // contributors may invite others. A null magazineTarget counts as
                                // false.
                                if (isMutable ||
                                        (section.meta.magazineTarget?.run {
                                            FlipboardManager.instance.user.isContributorMagazine(this) &&
                                                    section.meta.magazineContributorsCanInviteOthers
                                        } ?: false)) {

                                    returnItems.add(SectionActionItem(activity.getString(R.string.add_contributors_title),
                                            activity.getString(R.string.add_contributors_row_description),
                                            R.drawable.ic_add_source) {
                                        ShareHelper.shareSection(activity, section, "fast_section_switcher")
                                    })
                                }

                                // Each contributor becomes a round-cropped item with the avatar
                                // placeholder. The subtitle falls back to the username when there
                                // is no author description.
                                it.contributors.forEach {
                                    returnItems.add(ContentItem(
                                            it.authorDisplayName,
                                            it.authorDescription ?: it.authorUsername,
                                            image = Image(contributorImageUrl(it.authorImage, it.service)),
                                            imageResId = R.drawable.avatar_default,
                                            circleCrop = true,
                                            openItem = {
                                                val feedSectionLink = if (it.type == "owner") {
                                                    section.meta.profileSectionLink
                                                } else {
                                                    it.sectionLinks.firstOrNull()
                                                }

                                                feedSectionLink?.run {
                                                    FlipboardIntents.openSectionLink(activity, feedSectionLink, "fast_section_switcher")
                                                }
                                            }))
                                }
                                returnItems
                            }
                            .observeMainThread()
                            .doOnNext {
                                adapter.items = it.filterIsInstance<ListItem>()
                                adapter.notifyDataSetChanged()
                            }
                            .subscribe(BaseSubscriber<List<Any>>())
                } else if (section.isProfileFeed) {
                    // Plain profile feeds hide the avatar, and the description is only the
                    // follower text. It is null when loadMetric emits null.
                    header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

                    section.loadMetric(Metric.TYPE_FOLLOWERS)
                            .map {
                                val followers = it?.run {
                                    getFollowerCountString(activity, this)
                                }
                                followers
                            }
                            .observeMainThread()
                            .doOnNext {
                                header.setDescription(it)
                            }
                            .subscribe(BaseSubscriber())


                } else if (section.isFlipboardProfile) {
                    // The profile section link supplies both the large top avatar and the
                    // description that follows the follower count.
                    val flipboardSection = section.meta.profileSectionLink

                    header.applyAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP,
                            flipboardSection?.image)

                    section.loadMetric(Metric.TYPE_FOLLOWERS)
                            .map {
                                val followers = it?.run {
                                    getFollowerCountString(activity, this)
                                }
                                // If the follower text is null, only the link description is used.
                                // If the link description is non-blank, the two are joined with
                                // the separator. Otherwise, only the follower text is shown.
                                if (followers == null) {
                                    flipboardSection?.description
                                } else if (flipboardSection?.description?.isNullOrBlank()?.not() ?: false) {
                                    followers + activity.getString(R.string.attribution_inline_activity_separator) + flipboardSection?.description
                                } else {
                                    followers
                                }
                            }
                            .observeMainThread()
                            .doOnNext {
                                header.setDescription(it)
                            }
                            .subscribe(BaseSubscriber())


                    section.loadSidebarGroups()
                            .subscribeComputation()
                            .map {
                                val list = ArrayList<Any>()
                                it.forEach {
                                    val items = it.items
                                    // Only non-empty groups whose usageType is "magazines" or
                                    // "contributor" are listed, each as a header followed by its
                                    // items; every other group is skipped.
                                    if (items.isNonEmpty() && (it.usageType == "magazines" || it.usageType == "contributor")) {
                                        list.add(HeaderItem(it.title))
                                        val mapList = items.map {
                                            ContentItem(
                                                    it.title,
                                                    it.description,
                                                    image = it.image,
                                                    imageResId = R.drawable.light_gray_box,
                                                    circleCrop = false,
                                                    openItem = {
                                                        val remoteId = it.remoteid
                                                        if (remoteId != null) {
                                                            // As in the topic list, a tap opens a section built
                                                            // from the item's fields, and only when its remote
                                                            // id is non-null.
                                                            FlipboardIntents.openSection(activity, FlipboardManager.instance.user.createSection(remoteId, it.feedType, it.title, it.service, it.image?.smallURL), "fast_section_switcher")
                                                        }
                                                    })
                                        }
                                        list.addAll(mapList)
                                    }
                                }
                                list
                            }
                            .observeMainThread()
                            .doOnNext { topicItems: List<Any> ->
                                adapter.items = topicItems.filterIsInstance<ListItem>()
                                adapter.notifyDataSetChanged()
                            }
                            .subscribe(BaseSubscriber<List<Any>>())

                }
            }
        }
    }

    private fun populateSubsections(boardsResponse: BoardsResponse) {
        val section = boardsResponse
                .results
                .firstOrNull()

        val items = ArrayList<Any>()

        section?.run {

            val subsections = section.subsections

            items.add(SectionActionItem(activity.getString(R.string.add_sources_row_title),
                    activity.getString(R.string.add_sources_row_description),
                    R.drawable.ic_add_source) {
                // The picker's first callback returns to page 0 and adds only the first selected
                // source. The second is a predicate comparing candidates by remote id against the
                // current subsections. The third opens a search page.
                val sourcePicker = SourcePicker(activity, { selectedItems ->
                    showFirstView()
                    // The result's version travels with the edit request, and the returned board
                    // response rebuilds this list.
                    updateBoardSections(activity, true, selectedItems.first().remoteId, this@SectionSwitcher.section, section.version, navFrom) {
                        populateSubsections(it)
                    }
                }, {
                    subsections.any { it.remoteid == this.tocSection.remoteid }
                }, {
                    // Inflated without attaching, since pushView adds it to the flipper itself.
                    // Picking a section from search returns to page 0 and adds it the same way as
                    // the picker.
                    val searchLayout = LayoutInflater.from(activity).inflate(R.layout.search_screen_layout, flipper, false)
                    val searchView = searchLayout.findViewById<FLSearchView>(R.id.search_view)
                    searchView.sectionListener = Action1<Section> { selectedSection ->
                        showFirstView()
                        updateBoardSections(activity, true, selectedSection.tocSection.remoteid, this@SectionSwitcher.section, section.version, navFrom) {
                            populateSubsections(it)
                        }
                    }
                    searchView.onSearchClicked()
                    pushView(searchLayout)
                })
                // The picker page is pushed and the sheet fully expanded, while the search page is
                // pushed without expanding.
                expandView(sourcePicker.view)
            })

            if (subsections.isNotEmpty()) {
                items.add(HeaderItem(activity.getString(R.string.source_magazines_title)))

                val list = subsections.map { info ->
                    val isProfile = info.feedType == Section.profileFeedType
                    val subsection = FlipboardManager.instance.user.createSection(info.remoteid, info.feedType, info.title, info.service, null)

                    // Image fallback order: topic image, then the toc section image, then the
                    // cover item's available image. It stays null only if all three are missing.
                    var image = subsection.meta.topicImage
                    if (image == null) {
                        image = subsection.tocSection.image
                    }
                    if (image == null) {
                        image = subsection.coverItem?.availableImage
                    }
                    ContentItem(
                            title = info.title,
                            subtitle = subsection.authorName,
                            image = image,
                            imageResId = if (isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                            circleCrop = isProfile,
                            openItem = { FlipboardIntents.openSection(activity, subsection, "fast_section_switcher") },
                            iconResId = R.drawable.dismiss,
                            iconTintResId = R.color.gray,
                            extraAction = {
                                updateBoardSections(activity, false, info.remoteid, this@SectionSwitcher.section, section.version, navFrom) {
                                    populateSubsections(it)
                                }
                            }
                    )
                }


                items.addAll(list)
            }
        }

        // Replaces the whole list at once, so each board edit re-renders every row.
        adapter.items = items.filterIsInstance<ListItem>()
        adapter.notifyDataSetChanged()
    }

    /**
     * Sets the flipper as content each time, lets a swipe or an outside touch close the sheet,
     * then submits a usage event for the section.
     */
    fun show() {
        bottomSheetDialog.apply {
            setContentView(flipper)
            setHideable(true)
            setCanceledOnTouchOutside(true)
        }.show()

        UsageEventFactory.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
    }

    /**
     * The new view is added as the last child, and the displayed index moves forward by one. This
     * lands on the new view only when the previously shown page was the last child, which holds
     * while pages are only pushed and showFirstView pops them.
     */
    private fun addAndShowView(view: View, expand: Boolean) {
        flipper.addView(view)
        // Animations are set before displayedChild changes because the flipper applies them at the
        // moment of the switch.
        flipper.setInAnimation(activity, R.anim.slide_in_from_end)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        flipper.displayedChild = flipper.displayedChild + 1
        if (expand) {
            // Only expandView asks for this; pushView leaves the sheet at its current height.
            bottomSheetDialog.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    private fun pushView(view: View) {
        addAndShowView(view, false)
    }

    private fun expandView(view: View) {
        addAndShowView(view, true)
    }

    // Goes back to the first page and removes every page pushed after it.
    private fun showFirstView() {
        // The animations are reversed from addAndShowView, so returning slides the other way.
        flipper.setInAnimation(activity, R.anim.slide_in_from_start)
        flipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        flipper.displayedChild = 0
        // Removing from the end keeps index 0, the guide page, and drops every pushed page. With
        // three children, two removals leave one.
        while (flipper.childCount > 1) {
            flipper.removeViewAt(flipper.childCount - 1)
        }
    }

    /** "1 follower" or "N followers", N being the display value of the followers metric. */
    private fun getFollowerCountString(context: Context, metric: Metric): String =
            if (metric.raw == 1) context.getString(R.string.follower_list_header_singular)
            else StringFormatter.format(context.getString(R.string.follower_list_header_plural_format), metric.value)

    /** The avatar URL of a contributor: the smallest available size of its author image. */
    private fun contributorImageUrl(authorImage: Image?, service: String?): String? = authorImage?.getSmallestAvailableUrl()


    companion object {

        // Shows a progress dialog, then asks the server to add or remove sectionId on the board
        // with the given version. On success it calls onSuccess, logs the edit with value 1 and
        // shows a success message. On error it logs 0 and shows an error. In both cases the
        // progress dialog is dismissed at the end.
        fun updateBoardSections(activity: FlipboardActivity2, shouldAdd: Boolean, sectionId: String, section: Section, version: Int, navFrom: String, onSuccess: (response: BoardsResponse) -> Unit) {
            activity.run {
                newProgressBuilder()
                        .setTitle(R.string.editing_magazine_progress_text)
                        .show()

                // shouldAdd picks the request: add when true, remove when false. Both target the
                // board id of section.
                val subscription = if (shouldAdd) {
                    FlipboardManager.instance
                            .flapClient2
                            .client
                            .updateBoardAddSection(section.getBoardId(), sectionId, version)
                } else {
                    FlipboardManager.instance
                            .flapClient2
                            .client
                            .updateBoardRemoveSection(section.getBoardId(), sectionId, version)
                }

                subscription
                        .subscribeIo()
                        .observeMainThread()
                        .doOnNext { response: BoardsResponse ->
                            onSuccess.invoke(response)
                            logSectionEditEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                            activity.progressDialog.showSuccess(activity.getString(R.string.done_button))
                        }
                        .doOnError {
                            logSectionEditEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                            activity.progressDialog.showError(activity.getString(R.string.edit_magazine_error_message))
                        }
                        .doOnTerminate {
                            // doOnTerminate runs after both completion and error, so the progress
                            // dialog is closed on either path.
                            activity.dismissProgressDialog()
                        }
                        .subscribe(BaseSubscriber())
            }
        }
    }
}
