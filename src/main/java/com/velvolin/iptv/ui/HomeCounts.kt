/*
 * The counts on Home's tiles: channels, movies, series and guide programmes from the catalogue,
 * with the home_* plurals, and the unknown forms while a section is not loaded. Written by
 * issue 9.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Fills the count views found under [root], the bound home. */
class HomeCounts(private val activity: AppCompatActivity, private val root: View) {

    /** Reads the counts again and shows them; called on the main thread. */
    fun refresh(): Unit = TODO("issue 9")
}
