/*
 * The movie and series list screens in home style 6: a header with the current category and the
 * details of the focused poster above the grid, and the category column turned into a drawer that
 * MENU, or LEFT from the grid's first column, opens and BACK, RIGHT or a pick closes.
 */
package com.velvolin.iptv.ui

import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.velvolin.iptv.R
import com.velvolin.iptv.databinding.ActivityCatalogBinding
import com.velvolin.iptv.ui.grid.PosterAdapter
import com.velvolin.iptv.ui.grid.PosterItem

/**
 * Dresses [binding] of [activity] in the style 6 look around [posters]; [isSeries] for the series
 * screen, [wide] when the grid takes the column's width while the drawer is closed (otherwise
 * the column's space stays empty).
 */
class ReferenceCatalog(
    private val activity: AppCompatActivity,
    private val binding: ActivityCatalogBinding,
    private val posters: PosterAdapter,
    private val isSeries: Boolean = false,
    private val wide: Boolean = true,
) {
    private val title = TextView(activity).apply {
        textSize = 22f; setTextColor(activity.getColor(R.color.white)); setTypeface(null, Typeface.BOLD)
    }
    private val details = TextView(activity).apply {
        textSize = 15f; setTextColor(activity.getColor(R.color.text_muted)); maxLines = 2
    }
    /** Whether the category drawer is open. */
    var drawerOpen = false
        private set
    private var backDown = false

    init {
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (12 * activity.resources.displayMetrics.density).toInt(), 0, 0)
            addView(title); addView(details)
        }
        (binding.root as LinearLayout).addView(header, 1)
        title.text = activity.getString(if (isSeries) R.string.series else R.string.movies)
        closeDrawer()
    }

    /** Shows the details of [item], focused at [position]: "Heat · 40% watched · 3 / 120". */
    fun focus(item: PosterItem, position: Int) {
        val parts = mutableListOf(item.title)
        if (item.progress in 0..100) parts += activity.getString(R.string.episode_watched) + " ${item.progress}%"
        parts += "${position + 1} / ${posters.itemCount}"
        details.text = parts.joinToString(" · ")
    }

    /**
     * Handles [event] before the screen; true when it was consumed: MENU toggles the drawer, BACK
     * closes an open one, LEFT from the grid's first column opens it and RIGHT from it closes it.
     */
    fun dispatch(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN) backDown = drawerOpen
            if (!backDown) return false
            if (event.action == KeyEvent.ACTION_UP) { backDown = false; closeDrawer() }
            return true
        }
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val focused = activity.currentFocus
        return when (event.keyCode) {
            KeyEvent.KEYCODE_MENU -> { if (drawerOpen) closeDrawer() else openDrawer(); true }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                val span = (binding.rvPosters.layoutManager as? GridLayoutManager)?.spanCount ?: 1
                val cell = focused?.let { binding.rvPosters.findContainingItemView(it) } ?: return false
                if (!drawerOpen && binding.rvPosters.getChildAdapterPosition(cell) % span == 0) {
                    openDrawer(); true
                } else false
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (drawerOpen && focused != null && binding.rvCategories.findContainingItemView(focused) != null) {
                    closeDrawer(); true
                } else false
            }
            else -> false
        }
    }

    /** Shows [name] as the current category. */
    fun category(name: String) {
        if (name.isNotBlank()) title.text = name
    }

    /** Closes the category drawer if it is open, and gives focus back to the grid. */
    fun closeDrawer() {
        val wasOpen = drawerOpen
        drawerOpen = false
        binding.rvCategories.visibility = if (wide) View.GONE else View.INVISIBLE
        if (wasOpen) binding.rvPosters.requestFocus()
    }

    private fun openDrawer() {
        drawerOpen = true
        binding.rvCategories.visibility = View.VISIBLE
        binding.rvCategories.requestFocus()
    }
}
