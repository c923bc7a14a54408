/*
 * Backs a RecyclerView list of catalog categories in which one row at a time carries the selected
 * state. submit replaces the data and resets the selection, and setCounts supplies per-id counts.
 * select and selectId move the highlight by rebinding only the old and new rows. Clicks report the
 * category together with its position at click time.
 */
package com.velvolin.iptv.ui.live

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs

/** Category list. Single-select with a highlighted "active" row. */
class CategoryAdapter(
    private val itemLayout: Int = R.layout.item_category,
    private val onLongClick: ((Catalog.Category, Int) -> Unit)? = null,
    private val onClick: (Catalog.Category, Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    /**
     * This is an index into items, not an id, and submit resets it to 0 even for an empty list, so
     * readers check it against items.indices.
     */
    var selected = 0
        private set
    private val items = mutableListOf<Catalog.Category>()
    /**
     * Keyed by category id; a missing id counts as 0, which shows no number.
     */
    private var counts: Map<String, Int> = emptyMap()

    /** Replace the list and reset selection to index 0. */
    fun submit(list: List<Catalog.Category>) {
        items.clear(); items.addAll(list)
        selected = 0
        notifyDataSetChanged()
    }

    fun setCounts(map: Map<String, Int>) { counts = map; notifyDataSetChanged() }

    /** Move the highlight to [pos]. */
    fun select(pos: Int) {
        // Callers pass a position inside items; the same position returns early, so no row is
        // rebound.
        if (pos == selected) return
        val old = selected; selected = pos
        notifyItemChanged(old); notifyItemChanged(pos)
    }

    /** Highlight the category whose [Catalog.Category.id] equals [id]. Returns its position, or -1. */
    fun selectId(id: String): Int {
        // indexOfFirst gives -1 when no id matches, and the highlight then stays where it was.
        val pos = items.indexOfFirst { it.id == id }
        if (pos >= 0) select(pos)
        return pos
    }

    fun selectedItemName(): String? = if (selected in items.indices) items[selected].name else null
    fun selectedItemId(): String? = if (selected in items.indices) items[selected].id else null

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * A layout without cat_name must have a TextView as its root, or this cast throws.
         */
        val name: TextView = v.findViewById(R.id.cat_name) ?: v as TextView
        val count: TextView? = v.findViewById(R.id.cat_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        // Home style 6 tags the row, turns off the platform focus highlight on API 26 and later,
        // and applies its own background and text colours.
        if (Prefs.homeStyle(parent.context) == 6) {
            view.setTag(R.id.reference_shell, true)
            if (Build.VERSION.SDK_INT >= 26) view.defaultFocusHighlightEnabled = false
            view.background = parent.context.getDrawable(R.drawable.reference_category_focus)
            tintText(view)
            // The row keeps its own selected and focused state; only its children copy it.
            view.isDuplicateParentStateEnabled = false
        }
        return VH(view)
    }

    /** Recursively gives every TextView black text when focused/selected and white otherwise. */
    private fun tintText(view: View) {
        if (view is TextView) {
            // The text follows the row's focused or selected state; the empty state set comes last
            // so it acts as the white fallback.
            view.isDuplicateParentStateEnabled = true
            val black = Color.BLACK
            val white = Color.WHITE
            view.setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(black, black, white)
            ))
        }
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) tintText(view.getChildAt(i))
        }
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val cat = items[pos]
        val c = counts[cat.id] ?: 0
        if (h.count != null) {
            h.name.text = cat.name
            h.count.text = if (c > 0) "$c" else ""
        } else {
            // A count of 12 gives "News  (12)", and a count of 0 gives "News".
            h.name.text = if (c > 0) "${cat.name}  ($c)" else cat.name
        }
        h.itemView.isSelected = pos == selected
        // The position is read when the click happens, so it stays right after the row moves.
        h.itemView.setOnClickListener { onClick(cat, h.bindingAdapterPosition) }
        // The long click is consumed only when a handler exists, so otherwise normal handling goes
        // on.
        h.itemView.setOnLongClickListener { onLongClick?.invoke(cat, h.bindingAdapterPosition); onLongClick != null }
    }

    override fun getItemCount() = items.size
}
