/*
 * Shows the user's sections as a checkable RecyclerView list inside an inflated layout, leaving
 * out the home section and any section that shouldHide rejects. The list is built once into
 * sources when the picker is created. SourceAdapter reads sources on every call and binds each
 * SourceItem to a SourceViewHolder. Tapping a row toggles that item's selected flag and its check
 * mark, then reports every selected item through sourcesUpdated. Tapping the search field passes
 * the picker itself to showSearch.
 */
package flipboard.sources

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader
import flipboard.util.getActivity

class SourcePicker @JvmOverloads constructor(
        private val activity: FlipboardActivity2,
        @JvmField val sourcesUpdated: (sources: List<SourceItem>) -> Unit,
        private val shouldHide: Section.() -> Boolean = { false },
        internal val showSearch: (picker: SourcePicker) -> Unit
) {
    @JvmField
    val view = View.inflate(activity, R.layout.bag_board_sources, null)

    // Each section becomes a SourceItem keyed by its TOC remote id, titled "Unknown" when it has
    // no display title. The image falls back from the TOC item's image to the topic image, then to
    // the section's image URL, and is null if all are missing. Sections that are not magazine
    // feeds are dimmed.
    @JvmField
    var sources = FlipboardManager.instance.user.sections
            .filter { !it.isHomeSection && !shouldHide.invoke(it) }
            .map {
                SourceItem(it.tocSection.remoteid,
                        it.displayTitle ?: "Unknown",
                        it.authorName,
                        it.tocItem?.availableImage ?: it.meta2.topicImage
                                ?: it.tocSection.imageUrl?.let {
                            Image(it)
                        },
                        !it.isMagazineFeed)
            }
    inner class SourceViewHolder(val activity: FlipboardActivity2, parent: ViewGroup) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_source, parent, false)) {
        /**
         * Set by onBindViewHolder; until then a tap on the row does nothing, since the click
         * handler needs a bound item.
         */
        var source: SourceItem? = null
        val imageView: FLMediaView by bindView(R.id.bag_board_source_image)
        val titleView: FLTextView by bindView(R.id.bag_board_source_title)
        val subtitleView: FLTextView by bindView(R.id.bag_board_source_subtitle)
        val checkMarkView: View by bindView(R.id.bag_board_source_check)

        init {
            itemView.setOnClickListener {
                source?.let {
                    it.selected = !it.selected
                    checkMarkView.visibility = if (!it.selected) View.INVISIBLE else View.VISIBLE
                    // Filters the whole list, so the callback gets all currently selected items,
                    // not just the tapped one.
                    sourcesUpdated.invoke(sources.filter { it.selected })
                }
            }
        }
    }

    inner class SourceAdapter(private val activity: FlipboardActivity2) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SourceViewHolder(activity, parent)
        override fun getItemCount() = sources.size
        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            val source = sources[position]
            holder.source = source
            val baseRequest = ImageLoader.newRequest(holder.activity).setImage(source.image)
            // Items without an image load the configured default magazine image with a gray
            // placeholder; dimmed items also get the loader's default transform.
            val request = if (source.image != null) {
                baseRequest.setImage(source.image)
            } else {
                baseRequest.setUrl(ConfigLoader.getConfig().DefaultMagazineImageURLString).withPlaceholderRes(R.color.gray40)
            }
            if (source.isDimmed) {
                request.useDefaultTransform()
            }

            request.intoMediaView(holder.imageView)
            holder.titleView.text = source.title
            holder.subtitleView.setTextOrHide(source.subtitle)
            // Set on every bind because holders are reused, so a recycled row must not keep
            // another item's check mark.
            holder.checkMarkView.visibility = if (source.selected) (View.VISIBLE) else (View.INVISIBLE)
        }
    }
    @JvmField
    val adapter: SourceAdapter
    // Runs after the property initializers above, so view and sources are already set when the
    // adapter is created.
    init {
        val recyclerView: RecyclerView = view.findViewById(R.id.bag_board_sources_recyclerview) as RecyclerView
        adapter = SourceAdapter(activity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.getActivity())

        view.findViewById<View>(R.id.bag_board_search_field).setOnClickListener {
            showSearch.invoke(this)
        }
    }
}
