/*
 * Home style 9 (Televizo look): a library home around the bound home views, with continue
 * watching and favourites.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.ui.grid.PosterItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps [content], the bound home root, so every tile and button keeps working; [root] is the
 * view HomeActivity sets as its content: the tiles as a side column and, beside them, the rails
 * "Continue watching" (unfinished movies and episodes, with their progress) and "Favourites".
 */
class ReferenceLibraryHome(
    private val activity: AppCompatActivity,
    private val content: View,
) : ReferenceHomeContent {

    private val column = railColumn(activity)
    private val resume = addRail(column.second, R.string.continue_watching)
    private val favorites = addRail(column.second, R.string.favorites)

    /** The wrapper view holding [content]. */
    val root: View = referenceFrame(content, column.first, row = true)

    init { refresh() }

    /** Back in the rails returns to the tiles; true when consumed. */
    override fun dispatch(event: KeyEvent): Boolean = backToTiles(event, content, column.first)

    /**
     * Reads the library again: a movie opens its detail screen, an episode its series resuming
     * where it was left, a favourite its detail screen.
     */
    override fun refresh() {
        activity.lifecycleScope.launch {
            val (recents, favs) = withContext(Dispatchers.IO) {
                runCatching { Library.recents(activity).filter { !it.finished } }.getOrDefault(emptyList()) to
                    runCatching { Library.favorites(activity) }.getOrDefault(emptyList())
            }
            HomeShowcase.rail(resume, recents.map { PosterItem(it.id, it.seriesName ?: it.title, it.image, it.percent) }) { i ->
                val r = recents[i]
                if (r.type == "ep" && r.seriesId != null) openSeries(activity, r.seriesId, r.seriesName ?: r.title, r.image, resume = true)
                else ParentalGate.openItem(activity, "movie:${r.id}") { MovieDetailActivity.start(activity, r.url, r.id, r.title, r.image) }
            }
            HomeShowcase.rail(favorites, favs.map { PosterItem(it.id, it.title, it.image) }) { i ->
                val f = favs[i]
                if (f.type == "series") openSeries(activity, f.id, f.title, f.image)
                else activity.lifecycleScope.launch {
                    val m = withContext(Dispatchers.IO) {
                        runCatching { Catalog.vodStreams(activity, null) }.getOrDefault(emptyList()).firstOrNull { it.streamId == f.id }
                    }
                    if (m != null) openMovie(activity, m)
                }
            }
        }
    }
}
