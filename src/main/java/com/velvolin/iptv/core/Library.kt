/*
 * The user's library: favourite movies and series, and the watch history with progress and
 * resume points, kept across restarts. The player writes the progress; the list, cinema and detail
 * screens read it.
 */
package com.velvolin.iptv.core

import android.content.Context

/** Favourites and watch history. */
object Library {
    /** A favourite; [type] is "movie" or "series". */
    data class FavItem(
        val type: String,
        val id: String,
        val title: String,
        val image: String?,
    )

    /**
     * A watch-history entry; [type] is "movie" or "ep" (an episode, with its [seriesId] and
     * [seriesName]). [percent] is 0..100; [url] plays it again from [positionMs].
     */
    data class Resume(
        val type: String,
        val id: String,
        val title: String,
        val image: String?,
        val url: String,
        val percent: Int,
        val finished: Boolean,
        val seriesId: String? = null,
        val seriesName: String? = null,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val updatedAt: Long = 0L,
    )

    /** Every favourite, newest first. */
    fun favorites(ctx: Context): List<FavItem> = TODO("issue 6")

    /** Whether the item [type]/[id] is a favourite. */
    fun isFavorite(ctx: Context, type: String, id: String): Boolean = TODO("issue 6")

    /** Adds or removes [item]; true when it was added. */
    fun toggleFavorite(ctx: Context, item: FavItem): Boolean = TODO("issue 6")

    /** Watch percent by movie id. */
    fun movieProgressMap(ctx: Context): Map<String, Int> = TODO("issue 6")

    /** Watch percent by series id (of the series' latest episode). */
    fun seriesProgressMap(ctx: Context): Map<String, Int> = TODO("issue 6")

    /** The watch history, newest first. */
    fun recents(ctx: Context): List<Resume> = TODO("issue 6")

    /** The watch history with one entry per series (its latest episode), newest first. */
    fun recentsBySeries(ctx: Context): List<Resume> = TODO("issue 6")

    /** Clears the history of one [type] ("movie" or "ep"). */
    fun clearHistory(ctx: Context, type: String): Unit = TODO("issue 6")
}
