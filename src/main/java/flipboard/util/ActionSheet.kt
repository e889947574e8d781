/*
 * Builds a bottom-sheet menu from views created in code. Everything added goes, in call order,
 * into one vertical LinearLayout, wrapped in a ScrollView that is the dialog's content. Checkable
 * items share a group list; addDivider starts a new list, and each item keeps the list that was
 * current when it was added. The footer field is read at click time, so adding a footer after the
 * items still stops them from closing the sheet. Nothing is shown until show is called.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R

/**
 * A list of actions shown in a bottom sheet: an optional title, items (a title, an optional
 * subtitle, an optional text colour), dividers, custom views and an optional "Done" footer; or a
 * single custom view in place of the list.
 *
 * Picking an item runs its action and closes the sheet, unless the item is added with
 * dismissOnSelect false or the sheet has a footer (a sheet where several items are picked and the
 * footer confirms; the footer's own listener closes it). Items added with a selected state are
 * checkable: picking one checks it and unchecks the other checkable items of its group, the items
 * between two dividers.
 */
class ActionSheet(private val context: Context) {

    /** What an item's action receives: the item's views. */
    class ItemViewHolder(val itemView: View, val titleView: TextView, val subtitleView: TextView) {
        /** A check mark, hidden until an action shows it for a selected item. */
        lateinit var selectedIcon: View
    }

    val dialog = BottomSheetDialog(context)

    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var footer: View? = null
    /**
     * 16dp is converted to pixels once and used for all item and title padding; at density 2 this
     * is 32 px.
     */
    private val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
    /**
     * Holds the checkable items of the current group; addDivider replaces it rather than clearing
     * it, so earlier items keep the old list.
     */
    private var group = mutableListOf<ItemViewHolder>()

    init {
        val scroll = ScrollView(context)
        scroll.addView(content)
        dialog.setContentView(scroll)
    }

    fun setTitle(@StringRes titleRes: Int) {
        val title = TextView(context)
        title.setText(titleRes)
        title.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
        title.setPadding(padding, padding, padding, padding / 2)
        // Inserted at index 0, so the title sits above the items even when it is set after they
        // are added.
        content.addView(title, 0)
    }

    fun addItem(title: CharSequence?, subtitle: CharSequence? = null, textColor: Int = ContextCompat.getColor(context, R.color.text_black),
                selected: Boolean? = null, dismissOnSelect: Boolean = true, onSelected: (ItemViewHolder) -> Unit): ItemViewHolder {
        val itemView = LinearLayout(context)
        itemView.orientation = LinearLayout.VERTICAL
        itemView.setPadding(padding, padding, padding, padding)
        itemView.isClickable = true
        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextColor(textColor)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        itemView.addView(titleView)
        val subtitleView = TextView(context)
        subtitleView.text = subtitle
        subtitleView.setTextColor(ContextCompat.getColor(context, R.color.gray_medium))
        // GONE rather than empty, so an item without a subtitle takes no extra height.
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        itemView.addView(subtitleView)
        val holder = ItemViewHolder(itemView, titleView, subtitleView)
        // Added as INVISIBLE, so it keeps its space and showing it does not shift the layout.
        holder.selectedIcon = android.widget.ImageView(context).apply {
            setImageResource(R.drawable.cat_checkmark)
            visibility = View.INVISIBLE
        }
        itemView.addView(holder.selectedIcon)

        // A null selected makes a plain item; true or false makes the item checkable and sets its
        // first look.
        if (selected != null) {
            // Captured now: a divider added later swaps group, but this item's click still walks
            // the list it joined.
            val checkable = group
            checkable.add(holder)
            showChecked(holder, selected)
            itemView.setOnClickListener {
                // Exactly one item of the group ends up checked, the clicked one; for example,
                // with three items, clicking the third unchecks the first two.
                for (other in checkable) {
                    showChecked(other, other === holder)
                }
                onSelected(holder)
                // onSelected runs before the dismiss, so it sees the item while the sheet is still
                // open.
                if (dismissOnSelect && footer == null) dialog.dismiss()
            }
        } else {
            itemView.setOnClickListener {
                onSelected(holder)
                if (dismissOnSelect && footer == null) dialog.dismiss()
            }
        }
        content.addView(itemView)
        return holder
    }

    fun addItem(@StringRes titleRes: Int, @StringRes subtitleRes: Int = 0, selected: Boolean? = null, dismissOnSelect: Boolean = true,
                onSelected: (ItemViewHolder) -> Unit): ItemViewHolder {
        // A subtitleRes of 0 means no subtitle, and the text colour falls back to the default.
        return addItem(context.getString(titleRes), if (subtitleRes != 0) context.getString(subtitleRes) else null,
                selected = selected, dismissOnSelect = dismissOnSelect, onSelected = onSelected)
    }

    private fun showChecked(holder: ItemViewHolder, checked: Boolean) {
        holder.itemView.isSelected = checked
        // The checked look is the red title plus the view's selected state; for checkable items
        // this overrides any textColor given to addItem.
        holder.titleView.setTextColor(ContextCompat.getColor(context, if (checked) R.color.brand_red else R.color.text_black))
    }

    /** Inflates a layout for the sheet without adding it; see [setCustomView] and [addView]. */
    fun inflate(@LayoutRes layoutRes: Int): View {
        // content is passed as the parent so the view gets LinearLayout parameters, while
        // attachToRoot false leaves the adding to the caller.
        return LayoutInflater.from(context).inflate(layoutRes, content, false)
    }

    /** Shows the view as the whole content of the sheet, in place of the list. */
    fun setCustomView(view: View) {
        // This replaces the ScrollView, so none of the list's items, added before or after, are
        // shown.
        dialog.setContentView(view)
    }

    fun addView(view: View) {
        content.addView(view)
    }

    /** Adds a "Done" button at the bottom; its listener decides when the sheet closes. */
    fun addFooter(listener: View.OnClickListener) {
        val done = TextView(context)
        done.setText(R.string.done_button)
        done.setTextColor(ContextCompat.getColor(context, R.color.brand_red))
        done.gravity = Gravity.CENTER
        done.setPadding(padding, padding, padding, padding)
        done.setOnClickListener(listener)
        // Appended at the current end, so items added afterwards appear below the button.
        content.addView(done)
        footer = done
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(listener)
    }

    fun show() {
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun create(context: Context): ActionSheet = ActionSheet(context)

        /** Adds a thin line; the checkable items after it form a new group. */
        @JvmStatic
        fun addDivider(sheet: ActionSheet) {
            val line = View(sheet.context)
            line.setBackgroundColor(ContextCompat.getColor(sheet.context, R.color.lightgray))
            // The height of 1 is in pixels, and the width matches the parent.
            sheet.content.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            sheet.group = mutableListOf()
        }
    }
}
