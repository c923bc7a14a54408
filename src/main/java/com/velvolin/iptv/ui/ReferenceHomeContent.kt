/*
 * What HomeActivity asks of the wrapper that home styles 8, 9 and 11 put around the bound home
 * (ReferenceDiscovery, ReferenceLibraryHome): first look at key events, and a refresh after the
 * playlist is reloaded. Also the frame the reference homes (and style 6) build around it.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R

interface ReferenceHomeContent {
    /** Handles [event] before the normal dispatch; true when it was consumed. */
    fun dispatch(event: KeyEvent): Boolean

    /** Reloads what the wrapper shows from the catalogue and the library. */
    fun refresh()
}

/**
 * The frame of a reference home: [content] (the bound home, taken from its current parent) and
 * [panel], side by side in 2:3 when [row], else [content] on top and [panel] filling the rest.
 */
internal fun referenceFrame(content: View, panel: View, row: Boolean): LinearLayout =
    LinearLayout(content.context).apply {
        orientation = if (row) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        (content.parent as? ViewGroup)?.removeView(content)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        addView(content, if (row) LinearLayout.LayoutParams(0, match, 2f) else LinearLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(panel, if (row) LinearLayout.LayoutParams(0, match, 3f) else LinearLayout.LayoutParams(match, 0, 1f))
    }

/**
 * Back while the focus is inside [panel] returns it to the Live tile of [content] instead of
 * leaving Home; true when [event] was consumed (both the press and the release).
 */
internal fun backToTiles(event: KeyEvent, content: View, panel: View): Boolean {
    if (event.keyCode != KeyEvent.KEYCODE_BACK || panel.findFocus() == null) return false
    if (event.action == KeyEvent.ACTION_UP) content.findViewById<View?>(R.id.tile_live)?.requestFocus()
    return true
}

/** A scrolling column for rails; add them with [addRail]. */
internal fun railColumn(ctx: android.content.Context): Pair<ScrollView, LinearLayout> {
    val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    return ScrollView(ctx).apply { addView(col) } to col
}

/** Adds a section title [title] and a 200dp-high horizontal rail under it to [col]; returns the rail. */
internal fun addRail(col: LinearLayout, title: Int): RecyclerView {
    val d = col.resources.displayMetrics.density
    col.addView(TextView(col.context).apply {
        setText(title); textSize = 18f; setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding((24 * d).toInt(), (12 * d).toInt(), 0, (4 * d).toInt())
    })
    return RecyclerView(col.context).also {
        col.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * d).toInt()))
    }
}
