/*
 * The category grid of CategoryPicker: highlights the selected id, marks parental-locked
 * categories, and on a pick moves the category to the front of the recent list kept in usage,
 * dismisses the dialog and calls onPick. Written by issue 6. (The category column of the list
 * screens is the other adapter, ui.live.CategoryAdapter.)
 */
package com.velvolin.iptv.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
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
    class VH(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = TODO("issue 6")

    override fun onBindViewHolder(holder: VH, position: Int): Unit = TODO("issue 6")

    override fun getItemCount(): Int = TODO("issue 6")
}
