/*
 * Home styles 8 and 11 (IPTV Smarters and Apple TV looks): a discovery home around the bound home
 * views, with the newest movies and series.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import kotlinx.coroutines.launch

/**
 * Wraps [content], the bound home root, in the look of home style [style] (8 or 11); [root] is
 * the view HomeActivity sets as its content: the tiles on top and, below, the rails "Latest
 * movies" and "Latest series" (Apple TV, 11, puts the series first), each poster opening its
 * detail screen; an M3U playlist has no rails.
 */
class ReferenceDiscovery(
    private val activity: AppCompatActivity,
    private val style: Int,
    private val content: View,
) : ReferenceHomeContent {

    private val column = railColumn(activity)
    private val first = addRail(column.second, if (style == 11) R.string.home_latest_series else R.string.home_latest_movies)
    private val second = addRail(column.second, if (style == 11) R.string.home_latest_movies else R.string.home_latest_series)

    /** The wrapper view holding [content]. */
    val root: View = referenceFrame(content, column.first, row = false)

    init {
        if (Catalog.isM3u(activity)) column.first.visibility = View.GONE
        else activity.lifecycleScope.launch { HomeShowcase.awaitSections("vod", "series"); refresh() }
    }

    /** Back in the rails returns to the tiles; true when consumed. */
    override fun dispatch(event: KeyEvent): Boolean = backToTiles(event, content, column.first)

    /** Shows the newest movies and series again. */
    override fun refresh() {
        if (column.first.visibility != View.VISIBLE) return
        activity.lifecycleScope.launch {
            if (style == 11) HomeShowcase.fill(activity, second, first) else HomeShowcase.fill(activity, first, second)
        }
    }
}
