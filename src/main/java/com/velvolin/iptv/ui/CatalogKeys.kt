/*
 * D-pad handling of the movie and series list screens, between the category column and the
 * poster grid. Written by issue 6.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Moves focus for [keyCode] from [focused], a row of the category column [rv]; true when the key
 * was handled.
 */
fun handleColumnKey(rv: RecyclerView, focused: View, keyCode: Int): Boolean = TODO("issue 6")

/**
 * Moves focus for [keyCode] from [focused], a poster of the grid [rv]; true when the key was
 * handled.
 */
fun handleGridKey(rv: RecyclerView, focused: View, keyCode: Int): Boolean = TODO("issue 6")
