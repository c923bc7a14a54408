/*
 * The rails of the newest movies and series on the home styles that have rails, each poster
 * leading to its detail screen; none for M3U playlists. The rail helpers here also serve the
 * reference homes (ReferenceDiscovery, ReferenceLibraryHome).
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.grid.PosterAdapter
import com.velvolin.iptv.ui.grid.PosterItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HomeShowcase {
    /** Posters per rail. */
    private const val RAIL_SIZE = 20

    /**
     * Fills the rails under [root], the bound home (rail_movies, rail_series), once Home's sync
     * has loaded the catalogue; [isM3u] hides them with their titles instead.
     */
    fun setup(activity: AppCompatActivity, root: View, isM3u: Boolean) {
        val movies = root.findViewById<RecyclerView?>(R.id.rail_movies) ?: return
        val series = root.findViewById<RecyclerView?>(R.id.rail_series) ?: return
        if (isM3u) {
            for (id in intArrayOf(R.id.rail_movies, R.id.rail_movies_title, R.id.rail_series, R.id.rail_series_title))
                root.findViewById<View?>(id)?.visibility = View.GONE
            return
        }
        activity.lifecycleScope.launch {
            awaitSections("vod", "series")
            fill(activity, movies, series)
        }
    }

    /** Waits (at most two minutes) until one of [sections] is loaded in memory. */
    internal suspend fun awaitSections(vararg sections: String) {
        repeat(240) {
            if (sections.any { runCatching { Catalog.sectionReady(it) }.getOrDefault(false) }) return
            delay(500)
        }
    }

    /**
     * Shows the newest movies in [movies] and the newest series in [series], newest added first,
     * leaving out hidden and locked categories.
     */
    internal suspend fun fill(activity: AppCompatActivity, movies: RecyclerView, series: RecyclerView) {
        val (m, s) = withContext(Dispatchers.IO) {
            val vodOut = Prefs.hidden(activity, "vod") + Prefs.parentalCats(activity, "vod")
            val seriesOut = Prefs.hidden(activity, "series") + Prefs.parentalCats(activity, "series")
            val m = runCatching { Catalog.vodStreams(activity, null) }.getOrDefault(emptyList())
                .filter { it.categoryId !in vodOut }.sortedByDescending { it.added ?: 0L }.take(RAIL_SIZE)
            val s = runCatching { Catalog.series(activity, null) }.getOrDefault(emptyList())
                .filter { it.categoryId !in seriesOut }.sortedByDescending { it.added ?: 0L }.take(RAIL_SIZE)
            m to s
        }
        rail(movies, m.map { PosterItem(it.streamId, it.name, it.icon) }) { openMovie(activity, m[it]) }
        rail(series, s.map { PosterItem(it.seriesId, it.name, it.cover) }) { openSeries(activity, s[it].seriesId, s[it].name, s[it].cover) }
    }

    /** Shows [items] in [rv] as a horizontal rail of fixed-width posters; a click gives its index. */
    internal fun rail(rv: RecyclerView, items: List<PosterItem>, onClick: (Int) -> Unit) {
        if (rv.layoutManager == null) rv.layoutManager = LinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
        rv.adapter = PosterAdapter(railWidthDp = 120) { _, pos -> if (pos >= 0) onClick(pos) }.also { it.submit(items) }
    }
}

/** Opens movie [m]'s detail screen, after the PIN when the movie is locked. */
internal fun openMovie(activity: AppCompatActivity, m: Catalog.Movie) {
    ParentalGate.openItem(activity, "movie:${m.streamId}") {
        Catalog.movieUrl(activity, m)?.let { MovieDetailActivity.start(activity, it, m.streamId, m.name, m.icon) }
    }
}

/** Opens series [id]'s detail screen, after the PIN when the series is locked; [resume] plays on where it was left. */
internal fun openSeries(activity: AppCompatActivity, id: String, name: String, cover: String?, resume: Boolean = false) {
    ParentalGate.openItem(activity, "series:$id") {
        activity.startActivity(Intent(activity, SeriesDetailActivity::class.java).putExtra("series_id", id)
            .putExtra("series_name", name).putExtra("series_cover", cover).apply { if (resume) putExtra("auto_resume", true) })
    }
}
