/*
 * Splits feed items into SectionPageGroup pages by choosing a layout template for each page.
 * buildGroups walks a franchise item's children, forcing three-up or four-up layouts when render
 * hints ask. Otherwise it calls buildGroup repeatedly, removing the items each returned group
 * used, until nothing remains. buildGroup handles forced, numbered, album and cover cases and
 * otherwise delegates to findBestGroup. findBestGroup scores every eligible template, subtracts
 * penalties for template types repeated from recent pages, and adds the best score found by
 * recursing PageSizes.pageSize pages ahead. Results come back as a group plus the flattened items
 * it consumed, so callers know what to drop.
 */
package flipboard.gui.section

import flipboard.activities.SettingsFragment
import flipboard.app.R
import flipboard.gui.section.GroupItemFlattener.flattenItems
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.DisplayUtil
import flipboard.util.CrashReports
import flipboard.util.Logger2

object SectionGroupBuilder {

    /**
     * Fallback template, also used for single-item pages such as albums, section covers, ads and
     * follow discovery.
     */
    @JvmStatic
    val defaultTemplate: SectionPageTemplate = PageTemplates.DEFAULT
    private val log = Logger2.getLogger("templates")
    /**
     * Template for numbered sections, fixed once when the object initializes.
     */
    @JvmStatic
    val deviceTemplate: SectionPageTemplate

    init {
        // On tablets the is_tablet_large resource picks the large or small tablet template; other
        // devices get defaultTemplate.
        deviceTemplate = if (FlipboardManager.instance.isTablet2) if (FlipboardManager.instance.resources.getBoolean(R.bool.is_tablet_large)) {
            PageTemplates.TABLET_LARGE
        } else {
            PageTemplates.TABLET_SMALL
        } else {
            defaultTemplate
        }
    }

    /**
     * Placeholder groups that carry only a page type and no template or items.
     */
    @JvmStatic
    fun loadingGroup() = SectionPageGroup(SectionPageGroup.PageType.LOADING)

    @JvmStatic
    fun noContentGroup() = SectionPageGroup(SectionPageGroup.PageType.NO_CONTENT)

    /**
     * Resources are captured at initialization, but the pixel size is read on first use;
     * buildGroup subtracts it from trimBottom.
     */
    private val toolbarHeight: Int by FlipboardManager.instance.resources.let { resources ->
        lazy { resources.getDimensionPixelSize(R.dimen.action_bar_height) }
    }

    @JvmStatic
    fun buildGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<SectionPageGroup>, trimTop: Int, trimBottom: Int): List<SectionPageGroup> {
        val groups = mutableListOf<SectionPageGroup>()
        // When franchiseItem has no items this list stays empty, the loop below never runs and an
        // empty list is returned.
        val items = franchiseItem.items?.let { ArrayList<FeedItem>(it.size) } ?: mutableListOf()

        franchiseItem.items?.forEach { item ->
            if (!Section.isMuted(item)) {
                // Map activity items on the owner's profile back to the items they refer to.
                if ("likes" == franchiseItem.groupType && item.isActivityItem && section.isFlipboardProfile && section.isOwnedBy(item.userid)) {
                    // On a "likes" group in the owner's own profile, activity items are swapped
                    // for the item they refer to, or kept when refersTo is null.
                    items.add(item.refersTo ?: item)
                } else {
                    items.add(item)
                }
            }
            item.parentGroup = franchiseItem
        }


        var pageIndex = 0

        // Each pass must shrink items. A forced layout needs at least its template's item count,
        // receives the whole remainder and then clears it, so it ends the loop after one page.
        while (!items.isEmpty()) {
            val forceThreeUpTemplate = "threeUpCover" == franchiseItem.groupRenderHints?.preferredLayoutStyle && items.size >= PageTemplates.THREE_UP_COVER.numberOfItems
            val forceFourUpTemplate = "fourUpGrid" == franchiseItem.groupRenderHints?.preferredLayoutStyle && items.size >= PageTemplates.FOUR_UP_GRID.numberOfItems

            var group : SectionPageGroup? = null
            if (forceThreeUpTemplate) {
                group = SectionPageGroup(section, PageTemplates.THREE_UP_COVER, items, null, true, trimTop, trimBottom, true)
                items.clear()
            } else if (forceFourUpTemplate) {
                group = SectionPageGroup(section, PageTemplates.FOUR_UP_GRID, items, null, true, trimTop, trimBottom, true)
                items.clear()
            } else {
                // Passes a fresh pagebox list and the caller's precedingGroups, not the groups
                // built here. The second pair value holds the flattened items to remove.
                val itemsAndGroup = buildGroup(section, items, precedingGroups, ArrayList(), trimTop, trimBottom, true)
                group = itemsAndGroup.first
                items.removeAll(itemsAndGroup.second)
            }

            if (group != null) {
                val header = ItemState(franchiseItem)
                header.title = franchiseItem.title
                val link = franchiseItem.detailSectionLink
                if (link != null) {
                    header.subtitle = link.remoteid
                    header.navFrom = link.title
                }
                // Post-increment, so the first page gets index 0.
                header.index = pageIndex++
                group.setFranchise(header)
                groups.add(group)
            }
        }
        // Done after the loop because the total is known only then; with three groups every
        // header's page becomes 3.
        for (group in groups) {
            group.franchise.page = groups.size
        }
        return groups
    }

    /**
     * Tries to build the best looking group of pages.
     *
     * @param pageboxes pageboxes that are eligible to be added to the page.
     * @return a group, whose items list is a subset of the {@code items} param, and the items it used.
     */
    @JvmStatic
    fun buildGroup(section: Section, items: List<FeedItem>, precedingGroups: List<SectionPageGroup>, pageboxes: MutableList<SidebarGroup>, trimTop: Int, trimBottom: Int, lookAhead: Boolean): Pair<SectionPageGroup?, List<FeedItem>> {
        var group: SectionPageGroup? = null
        // Empty input yields no group and no used items.
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                CrashReports.reportWithInfo(IllegalStateException("Brand safety checks caused potential section loading issue"),
                        "There are ${items.size} non-brand safe items. Section EOF: ${section.readOnly}. There are ${precedingGroups.size} pages.")
            }
            return Pair(null, listOf())
        }
        // For example, trimBottom 200 with a 56 px action bar leaves 144.
        val actualTrimBottom = trimBottom - toolbarHeight // Skip the actionbar as well
        // Orientation selects which template areas are scored and laid out.
        val isPortrait = FlipboardManager.instance.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT

        // See if we're trying to force a certain template.
        if (SettingsFragment.forcedSectionTemplate != null && SettingsFragment.forcedSectionTemplate!!.numberOfItems <= items.size) {
            val pageGroup = SectionPageGroup(section, SettingsFragment.forcedSectionTemplate!!, items, null, isPortrait, trimTop, actualTrimBottom, lookAhead)
            return Pair(pageGroup, flattenItems(pageGroup))
        }

        // Numbered sections always take deviceTemplate with all items, unscored.
        if (section.meta.numbered) {
            group = SectionPageGroup(section, deviceTemplate, items, null, isPortrait, trimTop, actualTrimBottom, lookAhead)
        } else {
            // An album or section cover at the front gets a page of its own on the default
            // template.
            if (items[0].isAlbum || items[0].isSectionCover) {
                group = SectionPageGroup(section, defaultTemplate, items[0], SectionPageGroup.PageType.REGULAR)
            }
            if (group == null) group = findBestGroup(section, items, precedingGroups, pageboxes, trimTop, actualTrimBottom, isPortrait, PageSizes.pageSize, lookAhead)
        }
        // Walks previous pages from the newest back. The first with a positive index sets index to
        // that index plus its item count minus one. For example, index 5 with 3 items gives 7,
        // then 8 after the increment below; with no such page the result is 1.
        if (group != null) {
            var index = 0
            var newIndex = false
            for (i in precedingGroups.indices.reversed()) {
                val nextGroup = precedingGroups[i]
                if (!newIndex && nextGroup.index > 0) {
                    newIndex = true
                    index = nextGroup.index + if (nextGroup.items.size > 0) nextGroup.items.size - 1 else 0
                }
            }
            index++
            group.index = index
        }

        // Fallback to the default template.
        if (group == null) {
            group = SectionPageGroup(section, defaultTemplate, items.first(), SectionPageGroup.PageType.REGULAR)
        }

        // List items are expanded into their referred items, so the caller removes the actual feed
        // items placed.
        val usedItems = flattenItems(group)

        // Debug output only. It rescores each item against the template frame at the same position
        // to show how the choice was made.
        if (log.enabled) {
            val screenWidth = DisplayUtil.getScreenWidth()
            val screenHeight = DisplayUtil.getScreenHeight()
            val frames = group.template.getAreas(isPortrait)
            log.debug("template %s - %s", group.template.name, group.template.description)
            for (i in 0..group.items.size - 1) {
                val builder = StringBuilder()
                val item = group.items[i]
                val scoreItem = SectionPageGroup.scoreItem(screenWidth, screenHeight, frames[i], section, item, isPortrait, builder)
                log.debug("item score, " + item.hashCode() + ", " + scoreItem + ", " + item.type + ", " + item.id + ", " + item.title + ", " + builder)
            }
            log.debug("group score, %d", group.score)
        }
        return Pair(group, usedItems)
    }

    /**
     * Iterates the templates trying to find the best one
     */
    private fun findBestGroup(section: Section, items: List<FeedItem>, followingGroups: List<SectionPageGroup>,
                              pageboxes: MutableList<SidebarGroup>, trimTop: Int, trimBottom: Int,
                              isPortrait: Boolean, lookAheadPages: Int, lookAhead: Boolean): SectionPageGroup? {
        // Despite its name, followingGroups holds the pages already placed, oldest first, so its
        // last element is the most recent page. Returns the highest-scoring candidate, or null
        // when no template fits and no EDU pagebox applies.
        var bestGroup: SectionPageGroup? = null
        val namespace = section.contentServiceName == "nytimes" || section.contentServiceName == "ft"
        // For the two listed content services on tablets, the default template is dropped from the
        // candidates.
        val swapDefaultTemplate = namespace && FlipboardManager.instance.isTablet2

        // Get a list of the templates that would make sense here.
        val types = FlipboardManager.instance.getSectionPageTemplates().filter { t ->
            !followingGroups.isEmpty() || t.isAllowedAsFirstPage(namespace)
        }
                .filter { t -> !swapDefaultTemplate || t !== defaultTemplate }

        // Number of pages already placed, which is the position of the page being built; pageboxes
        // due at or before it qualify.
        val lastPageIndex = followingGroups.size
        // Loop through applicable pageboxes
        var inlinePagebox: SidebarGroup? = null
        var inlineEdu = false
        // The first qualifying inline pagebox is taken. It needs items unless its hint type is an
        // EDU module.
        for (pagebox in pageboxes) {
            if (inlinePagebox != null) break // Already found
            val hints = pagebox.pageboxHints
            if (hints != null && hints.pageIndex <= lastPageIndex && pagebox.showInline) {
                inlineEdu = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                if (!pagebox.hasItems() && !inlineEdu) continue // No items in this pagebox, no EDU either
                inlinePagebox = pagebox
            }
        }

        // An EDU pagebox fills the whole page with no template scoring.
        if (inlinePagebox != null && inlineEdu) {
            bestGroup = SectionPageGroup(section, inlinePagebox)
        } else {
            // Penalties for repeating template types used on the most recent pages.
            val penalties: IntArray
            // penalties[k] applies to a shared type on the page k+1 back. The loop below stops
            // before the last entry, so tablets check four previous pages and phones three.
            if (FlipboardManager.instance.isTablet2) {
                penalties = intArrayOf(500, 100, 120, 400, 10)
            } else {
                penalties = intArrayOf(50, 15, 5, 5)
            }

            // Just use the basic templates to fill in the pages
            for (template in types) {
                if (template.numberOfItems > items.size) {
                    log.debug("Can't try " + template.name + ", not enough items")
                    continue
                }
                if (template.maxFrequency > 0) {
                    // This checks the limit-1 most recent pages. For example, if
                    // ceil(1/maxFrequency) is 4 and ten pages precede, indices 9, 8 and 7 are
                    // checked. With fewer than three pages the range is empty.
                    val limit = Math.min(Math.ceil((1f / template.maxFrequency).toDouble()).toInt(), followingGroups.size - 1)
                    if ((followingGroups.size - 1 downTo followingGroups.size - limit + 1).map(followingGroups::get)
                                    .any { it.template === template }) {
                        log.debug("Can't try " + template.name + ", it was excluded because it was overused")
                        continue
                    }
                }
                // Try this template at the current position with the items left
                var group = SectionPageGroup(section, template, items, inlinePagebox, isPortrait, trimTop, trimBottom, lookAhead)

                log.debug("Trying " + template.name + " with " + items.size + " items left. Initial score is " + group.score)
                for (i in followingGroups.indices.reversed()) {
                    var score2 = 0
                    val followingGroup = followingGroups[i]
                    val repeatIndex = followingGroups.size - i
                    if (repeatIndex == penalties.size) {
                        break // Don't penalize template uses past the array length
                    }
                    for (alreadyUsed in template.types) {
                        for (incoming in followingGroup.template.types) {
                            if (alreadyUsed == incoming) {
                                // Integer share per matching type pair. On a phone, a two-type
                                // template whose first type matches the most recent page loses
                                // 50/2 = 25.
                                score2 += (penalties[repeatIndex - 1] / template.types.size)
                            }
                        }
                    }
                    group.score = group.score - score2
                }

                // Look ahead to the following pages and add the best score found there.
                if (lookAheadPages > 0) {
                    log.debug("Score for " + template.name + " without looking ahead: " + group.score)
                    val remaining = ArrayList(items)
                    remaining.removeAll(group.items)
                    val laterGroups = ArrayList<SectionPageGroup>(followingGroups.size + 1)
                    laterGroups.addAll(followingGroups)
                    laterGroups.add(group)
                    val unusedPageboxes = ArrayList(pageboxes)
                    if (group.pagebox != null) {
                        unusedPageboxes.remove(group.pagebox)
                    }
                    log.debug("Looking ahead " + lookAheadPages + " pages")
                    val nextGroup = findBestGroup(section, remaining, laterGroups, unusedPageboxes, trimTop, trimBottom,
                            isPortrait, lookAheadPages - 1, lookAhead)
                    if (nextGroup != null) {
                        group.score = group.score + nextGroup.score
                        log.debug("Score for " + template.name + " after looking ahead: " + group.score)
                    } else {
                        log.debug("Nothing to look ahead to for " + template.name)
                    }
                }
                // Keep the highest scored group
                if (bestGroup == null || bestGroup.score < group.score) {
                    bestGroup = group
                }
            }
        }
        // The selected inline pagebox is removed from the caller's list whether or not a group was
        // found, so later pages cannot reuse it.
        if (inlinePagebox != null) {
            pageboxes.remove(inlinePagebox)
        }
        return bestGroup
    }

    @JvmStatic
    fun adGroup(section: Section, ad: AdManager.AdHolder): SectionPageGroup {
        // A placeholder image item tagged with the section's service name, paired with the ad
        // holder on the default template.
        val item = FeedItem()
        item.type = "image"
        item.service = section.serviceName
        return SectionPageGroup(section, defaultTemplate, item, ad)
    }

    /**
     * Create a group with a placeholder follow discovery item inside to display inside the section page.
     */
    @JvmStatic
    fun followDiscoveryGroup(section: Section): SectionPageGroup {
        // Only the type is set; the page is a regular default-template page.
        val item = FeedItem()
        item.type = "follow_discovery"
        return SectionPageGroup(section, defaultTemplate, item, SectionPageGroup.PageType.REGULAR)
    }
}
