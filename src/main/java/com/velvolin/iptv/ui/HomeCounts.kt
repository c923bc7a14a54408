/*
 * The counts on Home's tiles: channels, movies, series and catch-up channels from the catalogue,
 * and the guide's programmes from Xmltv.cachedProgrammeCount, with the home_* plurals, and the
 * unknown forms while a section (or the guide) is not loaded.
 */
package com.velvolin.iptv.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Xmltv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills the count views found under [root], the bound home (count_live, count_movies,
 * count_series, count_catchup, count_epg; a style may leave some out). Shows the unknown forms at
 * once, then the counts.
 */
class HomeCounts(private val activity: AppCompatActivity, private val root: View) {

    init { refresh() }

    /**
     * Reads the counts again and shows them; called on the main thread. Only loaded sections are
     * counted, without their hidden categories: 120 channels of which 8 have an archive show "120
     * channels" and "8 catch-up channels"; a section not loaded yet shows "Not loaded yet".
     */
    fun refresh() {
        activity.lifecycleScope.launch {
            val c = withContext(Dispatchers.IO) {
                runCatching {
                    fun <T> visible(section: String, items: List<T>, cat: (T) -> String?): List<T> {
                        val hidden = Prefs.hidden(activity, section)
                        return items.filter { cat(it) !in hidden }
                    }
                    val live = if (Catalog.sectionReady("live")) visible("live", Catalog.liveStreams(activity, null)) { it.categoryId } else null
                    listOf(
                        live?.size,
                        if (Catalog.sectionReady("vod")) visible("vod", Catalog.vodStreams(activity, null)) { it.categoryId }.size else null,
                        if (Catalog.sectionReady("series")) visible("series", Catalog.series(activity, null)) { it.categoryId }.size else null,
                        live?.count { it.archive },
                        Xmltv.cachedProgrammeCount(listOfNotNull(Catalog.guideUrl(activity))),
                    )
                }.getOrElse { List(5) { null } }
            }
            show(R.id.count_live, R.plurals.home_channels, c[0])
            show(R.id.count_movies, R.plurals.home_movies, c[1])
            show(R.id.count_series, R.plurals.home_series, c[2])
            show(R.id.count_catchup, R.plurals.home_replay_channels, c[3])
            show(R.id.count_epg, R.plurals.home_epg_programmes, c[4], R.string.home_epg_unknown)
        }
    }

    private fun show(id: Int, plural: Int, n: Int?, unknown: Int = R.string.home_count_unknown) {
        val v = root.findViewById<TextView?>(id) ?: return
        v.text = if (n == null) activity.getString(unknown) else activity.resources.getQuantityString(plural, n, n)
    }
}
