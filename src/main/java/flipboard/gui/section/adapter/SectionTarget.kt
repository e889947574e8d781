/*
 * Sealed set of row kinds for a section list. Each subclass fixes its integer `type` through the
 * constructor, and an adapter can use that value as a view type.
 */
package flipboard.gui.section.adapter

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class SectionTarget constructor(val type: Int) {

	companion object {
		const val TYPE_TITLE = 0
		const val TYPE_MAGAZINE = 1
		const val TYPE_TOC = 2
	}

	class TitleTarget(val title: String) : SectionTarget(SectionTarget.TYPE_TITLE)
	class MagazineTarget(@JvmField val magazine: Magazine) : SectionTarget(SectionTarget.TYPE_MAGAZINE)
	class TocSectionTarget(val boardInfo: TocSection) : SectionTarget(SectionTarget.TYPE_TOC)
}
