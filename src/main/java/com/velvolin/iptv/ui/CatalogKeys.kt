/*
 * D-pad handling of the movie and series list screens, between the category column and the
 * poster grid: moves focus row by row or cell by cell, scrolling the target into view, keeps focus
 * in place at the ends, and lets LEFT from the grid's first column and RIGHT from the column fall
 * through so the platform moves focus between the two lists.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Moves focus for [keyCode] from [focused], a row of the category column [rv]; true when the key
 * was handled. UP and DOWN move one row and stay put at the first and last rows; other keys are
 * not handled.
 */
fun handleColumnKey(rv: RecyclerView, focused: View, keyCode: Int): Boolean {
    val pos = positionOf(rv, focused) ?: return false
    val target = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> pos - 1
        KeyEvent.KEYCODE_DPAD_DOWN -> pos + 1
        else -> return false
    }
    return focusAt(rv, target)
}

/**
 * Moves focus for [keyCode] from [focused], a poster of the grid [rv]; true when the key was
 * handled. With 5 columns, DOWN from position 2 goes to 7, or to the last poster when the next
 * row is shorter; LEFT from a first-column poster and UP from the first row are not handled, so
 * focus leaves for the category column or the top bar; RIGHT at a row's end stays put.
 */
fun handleGridKey(rv: RecyclerView, focused: View, keyCode: Int): Boolean {
    val pos = positionOf(rv, focused) ?: return false
    val span = (rv.layoutManager as? GridLayoutManager)?.spanCount ?: 1
    val count = rv.adapter?.itemCount ?: 0
    val col = pos % span
    val target = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> if (col == 0) return false else pos - 1
        KeyEvent.KEYCODE_DPAD_RIGHT -> if (col == span - 1 || pos == count - 1) return true else pos + 1
        KeyEvent.KEYCODE_DPAD_UP -> if (pos < span) return false else pos - span
        KeyEvent.KEYCODE_DPAD_DOWN -> when {
            pos + span < count -> pos + span
            pos / span < (count - 1) / span -> count - 1
            else -> return true
        }
        else -> return false
    }
    return focusAt(rv, target)
}

/** The adapter position of the item holding [focused], null when it is not one of [rv]'s. */
private fun positionOf(rv: RecyclerView, focused: View): Int? {
    val item = rv.findContainingItemView(focused) ?: return null
    return rv.getChildAdapterPosition(item).takeIf { it != RecyclerView.NO_POSITION }
}

/**
 * Focuses the item at [pos], scrolling to it first when it is not laid out; out of range keeps
 * the focus where it is. Always true: the key is used either way.
 */
private fun focusAt(rv: RecyclerView, pos: Int): Boolean {
    if (pos < 0 || pos >= (rv.adapter?.itemCount ?: 0)) return true
    val holder = rv.findViewHolderForAdapterPosition(pos)
    if (holder != null) {
        holder.itemView.requestFocus()
        return true
    }
    rv.scrollToPosition(pos)
    rv.post { rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    return true
}
