/*
 * Presents a scrolling list for choosing a magazine to flip into: a header, the user's own
 * magazines and a create-magazine row, followed by the user's community groups once a network
 * request returns. The init block fills a local list, points items at that same list and notifies
 * the adapter; the request callback appends to the list and notifies again. Each entry's viewType
 * picks its view holder, and tapping a magazine or group row passes its Magazine to flipInTo.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import rx.functions.Action1
import rx.schedulers.Schedulers
import flipboard.activities.FlipboardActivity2
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.app.R
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.events.BaseSubscriber
import flipboard.toolbox.observeMainThread
import flipboard.util.ImageLoader
import flipboard.util.bindToView
import flipboard.util.getActivity

class FlipUIPresenter(private val activity: FlipboardActivity2, private val flipInTo: (Magazine) -> Unit) {

    private val adapter = FlipUIAdapter()
    /**
     * Public field holding the list view that callers put on screen; it is also the view the
     * groups request is bound to.
     */
    @JvmField val contentView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        adapter = this@FlipUIPresenter.adapter
    }
    /**
     * Read by the adapter for count, view type and binding; after init it is the same list object
     * as tmpItems.
     */
    private var items: List<FlipUIItemView> = emptyList()

    companion object {
    }

    init {
        val tmpItems = mutableListOf<FlipUIItemView>()
        // add your magazines
        val headerTitle = activity.resources.getString(R.string.magazines)
        tmpItems.add(FlipUIItemView.FlipUIHeader(headerTitle))

        // Magazines are copied from the current user at construction, so later changes to that
        // list do not show here.
        FlipboardManager.instance.user.magazines.forEach {
            tmpItems.add(FlipUIItemView.FlipUIItem(it))
        }

        // The create row always sits after the user's magazines and before any groups.
        tmpItems.add(FlipUIItemView.CreateItemModel())

        // push UI
        items = tmpItems

        adapter.notifyDataSetChanged()

        // add other magazines
        FlipboardManager.instance.flapClient2.client.getUserCommunityGroups(FlipboardManager.instance.user.userId)
                    .subscribeOn(Schedulers.io())
                    .bindToView(contentView)
                    .observeMainThread()
            .doOnNext(object :Action1<CommunityListResult>{
                // Runs after the request, which is subscribed on the io scheduler with
                // BaseSubscriber as the final subscriber; a null or empty result leaves the list
                // unchanged, so no empty groups header appears.
                override fun call(communityListResult: CommunityListResult) {
                    if(!communityListResult.communities.isNullOrEmpty()) {
                        val headerTitle = activity.resources.getString(R.string.profile_metric_groups_plural).uppercase()
                        tmpItems.add(FlipUIItemView.FlipUIHeader(headerTitle))
                        tmpItems.addAll(communityListResult.communities?.map {
                            FlipUIItemView.FlipUIItem(it)
                        } ?: emptyList())
                        // items already refers to this list, so the new rows are visible to the
                        // adapter at once; the notify call makes it rebind them.
                        items = tmpItems
                        adapter.notifyDataSetChanged()
                    }
                }
            })  .subscribe(BaseSubscriber())
    }

    private inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Codes match FlipUIItemView: 0 is a header, 1 the create row, and any other value a
            // magazine row.
            return when(viewType) {
                0 -> FlipUIHeaderViewHolder(parent)
                1 -> CreateItemViewHolder(parent)
                else -> MagazineItemViewHolder(parent, flipInTo)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each branch casts items[position] to the subclass whose viewType produced this
            // holder, so those codes and the holder kinds must stay in step.
            when (holder) {
                is FlipUIHeaderViewHolder -> {
                    val item = items[position] as FlipUIItemView.FlipUIHeader
                    holder.headerTextView.text = item.title
                }

                is CreateItemViewHolder -> {
                    // content is set when the holder is created
                }

                is MagazineItemViewHolder -> {
                    val item = items[position] as FlipUIItemView.FlipUIItem
                    val model = item.magazine
                    val context = holder.itemView.context

                    holder.titleTextView.text = model.title
                    holder.descriptionTextView.text = model.magazineVisibility.toString()

                    // The brand color is the image view's background, so it shows behind the
                    // loaded image, or on its own when none loads.
                    holder.backgroundImageView.setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red_dark))

                    ImageLoader.newRequest(context).load(model.image).into(holder.backgroundImageView)

                    // The listener is replaced on every bind so a recycled holder flips into the
                    // magazine now at its position, not an earlier one.
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            holder.flipInAction(model)
                        }
                    })
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].viewType
    }

    /**
     * viewType values are the codes onCreateViewHolder switches on.
     */
    private sealed class FlipUIItemView(val viewType: Int) {
        class FlipUIHeader(val title: String) : FlipUIItemView(0)
        class CreateItemModel : FlipUIItemView(1)
        class FlipUIItem(val magazine: Magazine) : FlipUIItemView(2)
    }

    private class FlipUIHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)) {
        val headerTextView : TextView by bindView(R.id.flip_ui_header_text)
    }

    private class CreateItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        private val titleTextView : TextView by bindView(R.id.flip_ui_item_title)
        private val descriptionTextView : TextView by bindView(R.id.flip_ui_item_description)
        private val imageView : ImageView by bindView(R.id.flip_ui_item_image)

        /**
         * The create row never changes, so its icon, text and click action are set once when the
         * holder is built.
         */
        init {
            val context = itemView.getActivity()
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_badge_add))
            imageView.setColorFilter(ColorUtils.getColor(context, R.color.brand_red))
            imageView.setBackgroundResource(R.drawable.create_magazine_background)

            titleTextView.text = context.getString(R.string.create_new_magazine)

            descriptionTextView.text = context.getString(R.string.make_a_magazine_for_collecting_title)
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    CreateCustomMagazineActivity.LAUNCHER.launch(context, CreateCustomMagazineActivity.MagazineType.Magazine, false, "flip_ui", 2732)
                }
            })
        }
    }

    private class MagazineItemViewHolder(parent:ViewGroup, val flipInAction: (Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_item, parent, false)) {
        val titleTextView : TextView by bindView(R.id.flip_ui_item_title)
        val descriptionTextView : TextView by bindView(R.id.flip_ui_item_description)
        val backgroundImageView : ImageView by bindView(R.id.flip_ui_item_image)
    }
}
