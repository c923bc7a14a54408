/*
 * Loads the movie or series catalogue, keeps only entries whose category is neither parental nor
 * hidden and whose item is not locked, and turns them into poster rails. The rails come in a fixed
 * order: unfinished recents, newest additions and favourites, then one rail per visible category.
 * Each rail holds at most 20 posters, and empty rails are never added. The filtered entries are
 * returned alongside the rails, so callers get the list and its rails from the same data.
 */
package com.velvolin.iptv.ui

import android.content.Context
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.CinemaActivity.Entry
import com.velvolin.iptv.ui.CinemaActivity.Rail
import com.velvolin.iptv.ui.grid.PosterItem

/**
 * Builds the visible entries and every poster rail, leaving out parental,
 * hidden and locked content.
 */
internal suspend fun CinemaActivity.reloadResult(): Pair<List<Entry>, List<Rail>> {
    val cats = if (!series) Catalog.vodCategories(this)
               else Catalog.seriesCategories(this)
    val parental = com.velvolin.iptv.core.Prefs.parentalCats(this, section)
    val visibleCats = cats.filter { it.id !in parental && it.id !in Prefs.hidden(this, section) }
    val allowed = visibleCats.mapTo(HashSet()) { it.id }

    val all = if (!series)
        Catalog.vodStreams(this, null).map {
            Entry(it.streamId, it.name, it.icon, it.categoryId, it.added, it) }
    else Catalog.series(this, null).map {
        Entry(it.seriesId, it.name, it.cover, it.categoryId, it.added) }

    val locked = com.velvolin.iptv.core.Prefs.lockedItems(this)
    val visibleEntries = all.filter {
        // Locked keys join kind and id with a colon, so the same id under a different kind stays
        // visible.
        it.category in allowed && "$kind:${it.id}" !in locked
    }
    val byId = visibleEntries.associateBy { it.id }

    val favs = Library.favorites(this).filter { it.type == kind }.mapTo(HashSet()) { it.id }
    val prog = if (series) Library.seriesProgressMap(this) else Library.movieProgressMap(this)

    val rails = mutableListOf<Rail>()

    // continue watching (movies) / continue series (episodes)
    val cont = if (series)
        Library.recentsBySeries(this).filter { it.type == "ep" }
    else Library.recents(this).filter { it.type == "movie" }
    val progressed = cont.filter { !it.finished }.mapNotNull { r ->
        val id = (if (series) r.seriesId else null) ?: r.id
        byId[id]
    }.distinctBy { it.id }.take(20)
    if (progressed.isNotEmpty())
        rails += Rail(getString(R.string.continue_watching),
            "__cont__", progressed.map { it.toPoster(prog, favs) })

    val fresh = visibleEntries.sortedByDescending { it.added }.take(20)
    if (fresh.isNotEmpty())
        rails += Rail(getString(R.string.recently_added), "__recent__",
            fresh.map { it.toPoster(prog, favs) })

    val mine = visibleEntries.filter { it.id in favs }.take(20)
    if (mine.isNotEmpty())
        rails += Rail("My List", "__fav__",
            mine.map { it.toPoster(prog, favs) })

    val grouped = visibleEntries.groupBy { it.category }
    // Only the first 24 localized categories are tried, in that list's order.
    com.velvolin.iptv.core.CategoryNames.localize(this, visibleCats).take(24).forEach { c ->
        val items = grouped[c.id].orEmpty().take(20)
        if (items.isNotEmpty())
            rails += Rail(c.name, c.id, items.map { it.toPoster(prog, favs) })
    }
    return Pair(visibleEntries, rails)
}

/**
 * A missing progress value becomes -1, and the favourite flag comes from the kind-filtered set.
 */
private fun Entry.toPoster(prog: Map<String, Int>, favs: Set<String>) =
    PosterItem(id, name, image,
        prog[id] ?: -1, id in favs)
