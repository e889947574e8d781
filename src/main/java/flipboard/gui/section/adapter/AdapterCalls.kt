package flipboard.gui.section.adapter

import android.content.Context
import flipboard.gui.FLMediaView
import flipboard.model.TocSection
import flipboard.util.ImageLoader
import flipboard.service.Section

/*
 * The spellings this package's grids and actions use for members of Section and SectionTarget,
 * each reading the member those classes declare under another name.
 */

fun Section.isBoardFeed(): Boolean = isBoardFeed
val Section.boardId: String get() = getBoardId()
fun Section.Meta.getMagazineTarget(): String? = magazineTarget

val SectionTarget.Companion.TITLE_TYPE: Int get() = SectionTarget.TYPE_TITLE
val SectionTarget.TocSectionTarget.tocSection: TocSection get() = boardInfo

/** Clears the tile image before a new one loads. */
fun FLMediaView.clear() = reset()
fun ImageLoader.with(context: Context): ImageLoader.Builder = newRequest(context)
/** The drawable shown until the image has loaded. */
fun ImageLoader.Builder.resId(resId: Int): ImageLoader.Builder = placeholder(resId)
