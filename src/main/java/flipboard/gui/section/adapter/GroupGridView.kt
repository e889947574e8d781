/*
 * Shows a list of magazine groups as a two-column vertical grid of magazine tiles. The
 * RecyclerView, its adapter and the `groups` list are all owned here. The adapter reads `groups`
 * for its item count and again at bind time to fill each tile. Tapping a tile opens its magazine.
 * Tapping the tile's options icon builds a section from that magazine and shows the shared section
 * menu with no delete entry.
 */
package flipboard.gui.section.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity2
import flipboard.gui.MagazineGridDivider
import flipboard.gui.MagazineTileView
import flipboard.gui.OptionsMenu
import flipboard.gui.bindView
import flipboard.gui.toc.TocTile
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardIntents
import flipboard.util.ImageLoader

class GroupGridView(val activity: FlipboardActivity2) {

	val recyclerView = RecyclerView(activity)
	val adapter = GroupAdapter()
	var groups: List<GroupItem> = emptyList()

	private inner class GroupViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

		val tileView = itemView as MagazineTileView
		// Set on every bind, so the click listeners registered once in init always act on
		// whichever item the recycled holder currently shows.
		lateinit var groupItem: GroupItem

		private val actionMenu: View by bindView(R.id.magazine_tile_options)

		init {
			tileView.setOnClickListener {
				FlipboardIntents.openMagazine(activity, groupItem.magazine, "profile")
			}
			// Overflow menu anchored to the tile's options icon
			actionMenu.setOnClickListener {
				val magazine = groupItem.magazine
				val optionsMenu = OptionsMenu(activity, actionMenu)
				val section = FlipboardManager.instance.user.createSection(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL)
				// Passing false for showDelete limits this menu to adding to or removing from
				// home.
				SectionActions.showSectionMenu(optionsMenu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
				optionsMenu.menu.show()
			}
		}
	}


	inner class GroupAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = GroupViewHolder(parent)

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			(holder as GroupViewHolder).apply {
				val item = groups[position]
				groupItem = item

				// Placeholders cycle by position; with four placeholder ids, for example, position
				// 5 would use index 5 % 4 = 1.
				val placeholderResId = TocTile.placeholderResIds[position % TocTile.placeholderResIds.size]

				// The holder may be recycled, so the image view is reset before the new image
				// request targets it.
				tileView.backgroundImageView.reset()
				ImageLoader.newRequest(tileView.context).placeholder(placeholderResId).load(item.magazine.image).into(tileView.backgroundImageView)

				// Every field is set on each bind, including the hidden icons and the empty
				// subtitle, so nothing left over from an earlier item stays visible on a recycled
				// tile.
				tileView.privateIconView.visibility = View.GONE
				tileView.typeIconView.visibility = View.GONE
				tileView.subtitleTextView.text = ""
				tileView.titleTextView.text = item.magazine.title
				tileView.optionsIconView.visibility = View.VISIBLE
			}
		}

		override fun getItemCount() = groups.size
	}

	init {
		// A span count of 2 gives two tiles per row, scrolling vertically and not reversed.
		recyclerView.layoutManager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
		recyclerView.addItemDecoration(MagazineGridDivider(recyclerView.context))
		recyclerView.adapter = adapter
	}
}
