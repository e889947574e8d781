package flipboard.gui.section.item

import android.view.ViewGroup
import android.view.View
import flipboard.gui.CarouselView
import flipboard.gui.FLStaticTextView
import flipboard.gui.PanningImageView
import flipboard.io.NetworkClient
import flipboard.model.AdMetricValues
import flipboard.service.Section
import flipboard.mraid.MraidView
import flipboard.model.Creative
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Linear
import flipboard.model.MediaFile
import flipboard.model.Vast

/*
 * The spellings this package's item views use for members of FeedItem and the ad models, each
 * reading or writing the member those classes declare under another name.
 */

fun FeedItem.isStoryBoard(): Boolean = isStoryBoard
fun FeedItem.getVideoClipURL(): String? = videoClipURL
fun FeedItem.getH264URL(): String? = h264URL
fun FeedItem.getWidth(): Int = width
fun FeedItem.getHeight(): Int = height
fun FeedItem.getImage(): Image? = image
fun FeedItem.getTitle(): String? = title
fun FeedItem.getDescription(): String? = description
fun FeedItem.getParentGroup(): FeedItem? = parentGroup
fun FeedItem.setParentGroup(parentGroup: FeedItem?) { this.parentGroup = parentGroup }
val FeedItem.vast: Vast? get() = VAST
val FeedItem.articleUrl: String? get() = getArticleUrl()
val FeedItem.additionalUsage: Map<String, Any>? get() = getAdditionalUsage()

val Creative.linear: Linear? get() = Linear
val Linear.mediaFiles: List<MediaFile>? get() = MediaFiles

fun AdMetricValues.getTap_to_expand(): String? = tap_to_expand

/** Sets the margins of the params, in the argument order of MarginLayoutParams.setMargins. */
fun setMargins(params: ViewGroup.MarginLayoutParams, start: Int, top: Int, end: Int, bottom: Int) = params.setMargins(start, top, end, bottom)

fun MraidView.setMraidNativeFeatureOpenBrowser(action: (String) -> Unit) { mraidNativeFeatureOpenBrowser = action }
fun MraidView.setMraidNativeFeatureCallTel(action: (String) -> Unit) { mraidNativeFeatureCallTel = action }
fun MraidView.setMraidNativeFeatureSendSms(action: (String) -> Unit) { mraidNativeFeatureSendSms = action }
fun MraidView.setMraidNativeFeaturePlayVideo(action: (String) -> Unit) { mraidNativeFeaturePlayVideo = action }
fun MraidView.setMraidViewLoaded(action: () -> Unit) { mraidViewLoaded = action }
fun MraidView.setMraidViewExpanded(action: () -> Unit) { mraidViewExpanded = action }
fun MraidView.setMraidViewClosed(action: () -> Unit) { mraidViewClosed = action }

/* The storyboard's names for the carousel and panning image calls. */
fun CarouselView.bind(section: Section, item: FeedItem) = bindHeader(section, item)
/** The arrow hint telling that more pages follow is the carousel's chevron. */
fun CarouselView.showArrowHint() = addChevron()
/** An ad storyboard shows its header without the background. */
fun CarouselView.applyAdStyle() = removeHeaderBackground()
fun CarouselView.getPageView(position: Int): View? = getItemView(position)
fun CarouselView.refreshViews() = refreshAdapter()
fun PanningImageView.stopPanning() = stopPan()

/* The text calls the item views make on FLStaticTextView. */
private val rtlLanguages = setOf("ar", "fa", "he", "iw", "ur")

/** Shows the text aligned for its language: right for right-to-left languages, else left. */
fun FLStaticTextView.setText(text: CharSequence?, language: String?) {
    setRtlAlignment(language != null && language.substringBefore('-').lowercase() in rtlLanguages)
    setText(text)
}
fun FLStaticTextView.setTextWithLanguage(text: CharSequence?, language: String?) = setText(text, language)
fun FLStaticTextView.setFontSize(unit: Int, size: Int) = applyTextSize(unit, size)
/** The wrap area of the text (mode, width, height); zeros for none. */
fun FLStaticTextView.setLayoutOffsets(mode: Int, width: Int, height: Int) = setWrapArea(mode, width, height)

/** The network's state changes. */
val NetworkClient.stateBus get() = networkStateSubject
