/*
 * The movie and series list screens in home style 6: details of the focused poster, the category
 * title, a category drawer and its keys. Written by issue 6.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.databinding.ActivityCatalogBinding
import com.velvolin.iptv.ui.grid.PosterAdapter
import com.velvolin.iptv.ui.grid.PosterItem

/**
 * Dresses [binding] of [activity] in the style 6 look around [posters]; [isSeries] for the series
 * screen, [wide] for wide posters.
 */
class ReferenceCatalog(
    private val activity: AppCompatActivity,
    private val binding: ActivityCatalogBinding,
    private val posters: PosterAdapter,
    private val isSeries: Boolean = false,
    private val wide: Boolean = true,
) {
    /** Shows the details of [item], focused at [position]. */
    fun focus(item: PosterItem, position: Int): Unit = TODO("issue 6")

    /** Handles [event] before the screen; true when it was consumed. */
    fun dispatch(event: KeyEvent): Boolean = TODO("issue 6")

    /** Shows [name] as the current category. */
    fun category(name: String): Unit = TODO("issue 6")

    /** Closes the category drawer if it is open. */
    fun closeDrawer(): Unit = TODO("issue 6")
}
