package flipboard.gui.section.cover

import flipboard.gui.comments.OverlappingFacePileView
import flipboard.activities.FlipboardActivity2
import flipboard.model.FeedItem
import flipboard.service.FlapServiceClient
import flipboard.model.Image
import flipboard.service.Section
import flipboard.toolbox.events.BufferedSubject

/*
 * The spellings the section cover uses for members of Section, FeedItem and Image, each reading
 * the member those classes declare under another name.
 */

fun Section.isPublicMagazine(): Boolean = isPublicMagazine
val FeedItem.itemActivityId: String? get() = getItemActivityId()
val Image.smallestUrl: String? get() = getSmallestAvailableUrl()

fun OverlappingFacePileView.setAvatarSize(size: Int) { avatarSize = size }

/** The stream of section updates, among them the save of a section. */
val Section.Companion.saveObservers: BufferedSubject<Section.SectionUpdate> get() = sectionEventsBus
fun Section.isSameSection(other: Section): Boolean = sameAs(other)

val Section.title: String? get() = displayTitle
/** Emits the magazine's invite link and its link, the request asking to invite contributors. */
fun FlapServiceClient.getMagazineInviteLinks(activity: FlipboardActivity2, sectionId: String, title: String?, imageUrl: String?, promptUserToInvite: Boolean) =
        shortenSection2(activity, sectionId, title, imageUrl, promptUserToInvite)
