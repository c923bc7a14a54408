/*
 * The user's library: favourite movies and series, and the watch history with progress and
 * resume points, kept across restarts. The player writes the progress; the list, cinema and detail
 * screens read it. Both lists are JSON arrays in one private SharedPreferences file, newest first.
 */
package com.velvolin.iptv.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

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

    private const val FILE = "trex_library"
    private const val FAVS = "favorites"
    private const val HISTORY = "history"
    /** The history keeps at most this many entries; the oldest fall off. */
    private const val MAX_HISTORY = 300

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun readArray(ctx: Context, key: String): JSONArray =
        runCatching { JSONArray(sp(ctx).getString(key, "[]") ?: "[]") }.getOrDefault(JSONArray())

    private fun <T> read(ctx: Context, key: String, map: (JSONObject) -> T): List<T> {
        val a = readArray(ctx, key)
        return (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(map) }
    }

    private fun <T> write(ctx: Context, key: String, items: List<T>, map: (T) -> JSONObject) {
        val a = JSONArray()
        items.forEach { a.put(map(it)) }
        sp(ctx).edit().putString(key, a.toString()).apply()
    }

    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k)

    private fun favOf(o: JSONObject) =
        FavItem(o.optString("type"), o.optString("id"), o.optString("title"), o.str("image"))

    private fun resumeOf(o: JSONObject) = Resume(
        o.optString("type"), o.optString("id"), o.optString("title"), o.str("image"),
        o.optString("url"), o.optInt("percent"), o.optBoolean("finished"),
        o.str("seriesId"), o.str("seriesName"), o.optLong("positionMs"), o.optLong("durationMs"),
        o.optLong("updatedAt"),
    )

    /** Every favourite, newest first. */
    fun favorites(ctx: Context): List<FavItem> = read(ctx, FAVS, ::favOf)

    /** Whether the item [type]/[id] is a favourite. */
    fun isFavorite(ctx: Context, type: String, id: String): Boolean =
        favorites(ctx).any { it.type == type && it.id == id }

    /**
     * Adds or removes [item] (matched by type and id); true when it was added. For example, the
     * first toggle of FavItem("movie", "42", "Heat", null) adds it at the front and returns true,
     * the second removes it and returns false.
     */
    fun toggleFavorite(ctx: Context, item: FavItem): Boolean {
        val all = favorites(ctx)
        val rest = all.filterNot { it.type == item.type && it.id == item.id }
        val added = rest.size == all.size
        write(ctx, FAVS, if (added) listOf(item) + rest else rest) {
            JSONObject().put("type", it.type).put("id", it.id).put("title", it.title)
                .put("image", it.image ?: JSONObject.NULL)
        }
        return added
    }

    /**
     * Saves [entry] as the newest history entry, replacing the one of the same type and id; the
     * player calls this as it plays and on leaving. For an episode, [Resume.id] is the episode id
     * and [Resume.seriesId] the series id. [Resume.updatedAt] 0 is stamped with the current time.
     */
    fun saveProgress(ctx: Context, entry: Resume) {
        val e = if (entry.updatedAt > 0) entry else entry.copy(updatedAt = System.currentTimeMillis())
        writeHistory(ctx, listOf(e) + recents(ctx).filterNot { it.type == e.type && it.id == e.id })
    }

    private fun writeHistory(ctx: Context, items: List<Resume>) =
        write(ctx, HISTORY, items.take(MAX_HISTORY)) {
            JSONObject().put("type", it.type).put("id", it.id).put("title", it.title)
                .put("image", it.image ?: JSONObject.NULL).put("url", it.url)
                .put("percent", it.percent).put("finished", it.finished)
                .put("seriesId", it.seriesId ?: JSONObject.NULL)
                .put("seriesName", it.seriesName ?: JSONObject.NULL)
                .put("positionMs", it.positionMs).put("durationMs", it.durationMs)
                .put("updatedAt", it.updatedAt)
        }

    /** The history entry of [type] ("movie" or "ep") and [id], null when never watched. */
    fun progress(ctx: Context, type: String, id: String): Resume? =
        recents(ctx).firstOrNull { it.type == type && it.id == id }

    /** Watch percent by movie id. */
    fun movieProgressMap(ctx: Context): Map<String, Int> =
        recents(ctx).filter { it.type == "movie" }.associate { it.id to it.percent }

    /**
     * Watch percent by series id, of the series' latest episode: with episode 2 at 30% watched
     * after episode 1 at 100%, the series maps to 30.
     */
    fun seriesProgressMap(ctx: Context): Map<String, Int> =
        recentsBySeries(ctx).filter { it.type == "ep" && it.seriesId != null }
            .associate { it.seriesId!! to it.percent }

    /** The watch history, newest first. */
    fun recents(ctx: Context): List<Resume> =
        read(ctx, HISTORY, ::resumeOf).sortedByDescending { it.updatedAt }

    /**
     * The watch history with one entry per series (its latest episode), newest first; movies are
     * kept as they are.
     */
    fun recentsBySeries(ctx: Context): List<Resume> =
        recents(ctx).distinctBy { if (it.type == "ep") "ep:" + (it.seriesId ?: it.id) else "${it.type}:${it.id}" }

    /** Clears the history of one [type] ("movie" or "ep"). */
    fun clearHistory(ctx: Context, type: String) {
        writeHistory(ctx, recents(ctx).filterNot { it.type == type })
    }
}
