/*
 * The category grid of CategoryPicker: highlights the selected id, marks parental-locked
 * categories, and on a pick moves the category to the front of the recent list kept in usage,
 * dismisses the dialog and calls onPick. A locked category is picked only through the parental
 * gate. (The category column of the list screens is the other adapter, ui.live.CategoryAdapter.)
 */
package com.velvolin.iptv.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog

/**
 * Shows [items], the picker's own list that it refills in place. [selected] is the id shown as
 * current, [parentalIds] the locked ids, [recentIds] the recent order saved in [usage] for
 * [section]; [accent] colours focus and selection.
 */
class CategoryAdapter(
    private val items: MutableList<Catalog.Category>,
    private val activity: AppCompatActivity,
    private val selected: String?,
    private val parentalIds: Set<String>,
    private val recentIds: MutableList<String>,
    private val accent: Int,
    private val dialog: Dialog,
    private val section: String,
    private val usage: SharedPreferences,
    private val onPick: (Catalog.Category) -> Unit,
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    /** One category cell. */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.cat_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val cat = items[position]
        val locked = cat.id in parentalIds
        holder.name.text = cat.name
        holder.name.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (locked) R.drawable.ic_lock else 0, 0)
        holder.itemView.isSelected = cat.id == selected
        holder.itemView.background = background(holder.itemView)
        holder.itemView.setOnClickListener {
            if (locked) ParentalGate.openCategory(activity, section, cat.id) { pick(cat) } else pick(cat)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Moves [cat] to the front of the recent list (at most [MAX_RECENT] ids, saved newline-joined
     * under "recent_<section>"), closes the picker and hands the category on.
     */
    private fun pick(cat: Catalog.Category) {
        recentIds.remove(cat.id)
        recentIds.add(0, cat.id)
        while (recentIds.size > MAX_RECENT) recentIds.removeAt(recentIds.size - 1)
        usage.edit().putString("recent_$section", recentIds.joinToString("\n")).apply()
        dialog.dismiss()
        onPick(cat)
    }

    /** Accent fill when focused, accent outline when selected, a plain dark cell otherwise. */
    private fun background(v: View): StateListDrawable {
        val d = v.resources.displayMetrics.density
        fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
            setColor(fill); cornerRadius = 10 * d; setStroke((2 * d).toInt(), stroke)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(accent, accent))
            addState(intArrayOf(android.R.attr.state_selected), shape(0xFF19191F.toInt(), accent))
            addState(intArrayOf(), shape(0xFF19191F.toInt(), 0xFF303037.toInt()))
        }
    }

    private companion object {
        const val MAX_RECENT = 12
    }
}
