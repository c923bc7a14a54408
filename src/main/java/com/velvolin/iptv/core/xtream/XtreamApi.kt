/*
 * The client of one provider host's Xtream Codes style player_api.php: the calls the catalogue
 * and the host probes make for a line, each with the line's username and password, plus the
 * movie info, series info and archive listings the detail and catch-up screens read. The section
 * probes (ProbeHost*.kt, SeriesCategoriesProbe.kt) extend it. Every call runs on Dispatchers.IO
 * and throws an IOException when the host does not answer with a 2xx.
 */
package com.velvolin.iptv.core.xtream

import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Net
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Xtream API at [host] (a base URL such as "http://provider.example:8080"). */
class XtreamApi(val host: String) {

    /**
     * The line's account as the provider reports it. [authenticated] is false when the provider
     * refused the credentials; [status] is the provider's word ("Active", "Expired", "Banned", ...);
     * [expiresAt] is epoch seconds, null for an unlimited line; [formats] the allowed stream
     * extensions, e.g. ["m3u8", "ts"].
     */
    data class Account(
        val authenticated: Boolean,
        val status: String? = null,
        val expiresAt: Long? = null,
        val formats: List<String> = emptyList(),
    ) {
        /** True for status "Active", false for any other status, null when none was given. */
        val active: Boolean? get() = status?.let { it.equals("Active", ignoreCase = true) }
    }

    /** A movie's details; text fields are null when the provider leaves them out. */
    data class VodInfo(
        val name: String,
        val plot: String?,
        val genre: String?,
        val cast: String?,
        val director: String?,
        val released: String?,
        val rating: String?,
        val duration: String?,
        val image: String?,
        val trailer: String?,
        val ext: String?,
    )

    /** One episode; [id] is the stream id that Catalog.episodeUrl plays. */
    data class Episode(
        val id: String,
        val season: Int,
        val number: Int,
        val title: String,
        val ext: String?,
        val plot: String?,
        val duration: String?,
        val image: String?,
    )

    /** A series' details with its episodes by season number, seasons in ascending order. */
    data class SeriesInfo(
        val name: String,
        val plot: String?,
        val genre: String?,
        val cast: String?,
        val rating: String?,
        val released: String?,
        val cover: String?,
        val trailer: String?,
        val seasons: Map<Int, List<Episode>>,
    )

    /**
     * The account (player_api.php without an action). Both a `user_info.auth` of 0 and an HTTP
     * 401/403 mean refused credentials: `Account(authenticated = false)`.
     */
    suspend fun account(user: String, pass: String): Account {
        val body = try {
            get(user, pass, null)
        } catch (e: HttpError) {
            if (e.code == 401 || e.code == 403) return Account(false) else throw e
        }
        val info = JSONObject(body).optJSONObject("user_info") ?: return Account(false)
        if (info.optString("auth") != "1") return Account(false)
        val formats = info.optJSONArray("allowed_output_formats")
        return Account(
            true,
            info.text("status"),
            info.text("exp_date")?.toLongOrNull(),
            (0 until (formats?.length() ?: 0)).map { formats!!.getString(it) },
        )
    }

    /** The line's live categories; empty when the provider lists none. */
    suspend fun liveCategories(user: String, pass: String): List<Catalog.Category> =
        categories(user, pass, "get_live_categories")

    /** The line's movie categories; empty when the provider lists none. */
    suspend fun vodCategories(user: String, pass: String): List<Catalog.Category> =
        categories(user, pass, "get_vod_categories")

    /** The line's series categories; empty when the provider lists none. */
    suspend fun seriesCategories(user: String, pass: String): List<Catalog.Category> =
        categories(user, pass, "get_series_categories")

    /** Live channels of [categoryId], or all when null. */
    suspend fun liveStreams(user: String, pass: String, categoryId: String? = null): List<Catalog.Channel> =
        list(user, pass, "get_live_streams", categoryId).mapNotNull { o ->
            val id = o.text("stream_id") ?: return@mapNotNull null
            Catalog.Channel(
                id, o.text("name").orEmpty(), o.text("stream_icon"), o.text("epg_channel_id"),
                o.text("category_id"), null, o.optString("tv_archive") == "1",
                o.text("tv_archive_duration")?.toIntOrNull() ?: 0, o.text("added")?.toLongOrNull(),
            )
        }

    /** Movies of [categoryId], or all when null. */
    suspend fun vodStreams(user: String, pass: String, categoryId: String? = null): List<Catalog.Movie> =
        list(user, pass, "get_vod_streams", categoryId).mapNotNull { o ->
            val id = o.text("stream_id") ?: return@mapNotNull null
            Catalog.Movie(
                id, o.text("name").orEmpty(), o.text("stream_icon"), o.text("category_id"),
                o.text("added")?.toLongOrNull(), o.text("container_extension"), o.text("rating"),
            )
        }

    /** Series of [categoryId], or all when null. */
    suspend fun series(user: String, pass: String, categoryId: String? = null): List<Catalog.Show> =
        list(user, pass, "get_series", categoryId).mapNotNull { o ->
            val id = o.text("series_id") ?: return@mapNotNull null
            Catalog.Show(
                id, o.text("name").orEmpty(), o.text("cover"), o.text("category_id"),
                o.text("last_modified")?.toLongOrNull(), o.text("plot"), o.text("rating"),
            )
        }

    /** A movie's details (get_vod_info); null when the provider does not know [vodId]. */
    suspend fun vodInfo(user: String, pass: String, vodId: String): VodInfo? {
        val j = runCatching { JSONObject(get(user, pass, "get_vod_info", "vod_id" to vodId)) }.getOrNull()
        val info = j?.optJSONObject("info") ?: return null
        val data = j.optJSONObject("movie_data")
        return VodInfo(
            info.text("name") ?: data?.text("name").orEmpty(), info.text("plot") ?: info.text("description"),
            info.text("genre"), info.text("cast") ?: info.text("actors"), info.text("director"),
            info.text("releasedate") ?: info.text("release_date"), info.text("rating"), info.text("duration"),
            info.text("movie_image") ?: info.text("cover_big") ?: info.text("stream_icon"),
            info.text("youtube_trailer"), data?.text("container_extension"),
        )
    }

    /** A series' details and episodes (get_series_info); null when the provider does not know [seriesId]. */
    suspend fun seriesInfo(user: String, pass: String, seriesId: String): SeriesInfo? {
        val j = runCatching { JSONObject(get(user, pass, "get_series_info", "series_id" to seriesId)) }.getOrNull()
        val info = j?.optJSONObject("info") ?: return null
        val eps = j.optJSONObject("episodes")
        val seasons = sortedMapOf<Int, List<Episode>>()
        eps?.keys()?.forEach { key ->
            val arr = eps.optJSONArray(key) ?: return@forEach
            seasons[key.toIntOrNull() ?: 0] = (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { e ->
                val d = e.optJSONObject("info")
                Episode(
                    e.text("id") ?: return@mapNotNull null, e.text("season")?.toIntOrNull() ?: key.toIntOrNull() ?: 0,
                    e.text("episode_num")?.toIntOrNull() ?: 0, e.text("title").orEmpty(), e.text("container_extension"),
                    d?.text("plot"), d?.text("duration"), d?.text("movie_image"),
                )
            }.sortedBy { it.number }
        }
        return SeriesInfo(
            info.text("name").orEmpty(), info.text("plot"), info.text("genre"), info.text("cast"),
            info.text("rating"), info.text("releaseDate") ?: info.text("release_date"), info.text("cover"),
            info.text("youtube_trailer"), seasons,
        )
    }

    /**
     * A channel's programmes the provider lists with their archive flag (get_simple_data_table),
     * oldest first, as (programme, archived) pairs. Titles and descriptions arrive Base64-encoded.
     */
    suspend fun archive(user: String, pass: String, streamId: String): List<Pair<Catalog.EpgEntry, Boolean>> {
        val arr = JSONObject(get(user, pass, "get_simple_data_table", "stream_id" to streamId))
            .optJSONArray("epg_listings") ?: return emptyList()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
            val start = (o.text("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            val end = (o.text("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
            Catalog.EpgEntry(
                unbase64(o.text("title")), fmt.format(Date(start)), fmt.format(Date(end)),
                unbase64(o.text("description")), start, end,
            ) to (o.optString("has_archive") == "1")
        }.sortedBy { it.first.startMs }
    }

    private suspend fun categories(user: String, pass: String, action: String) =
        list(user, pass, action, null).mapNotNull { o ->
            Catalog.Category(o.text("category_id") ?: return@mapNotNull null, o.text("category_name").orEmpty())
        }

    /**
     * The JSON array an action answers; another JSON object (some panels' "none") is an empty list,
     * while the refusal object `{"user_info":{"auth":0}}` or a body that is not JSON throws.
     */
    private suspend fun list(user: String, pass: String, action: String, categoryId: String?): List<JSONObject> {
        val body = get(user, pass, action, *listOfNotNull(categoryId?.let { "category_id" to it }).toTypedArray())
        val arr = runCatching { JSONArray(body) }.getOrNull()
        if (arr == null) {
            val obj = runCatching { JSONObject(body) }.getOrNull() ?: throw IOException("$action: not a JSON answer")
            if (obj.has("user_info")) throw IOException("$action: credentials refused")
            return emptyList()
        }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private class HttpError(val code: Int) : IOException("HTTP $code")

    private suspend fun get(user: String, pass: String, action: String?, vararg params: Pair<String, String>): String =
        withContext(Dispatchers.IO) {
            val url = "$host/player_api.php".toHttpUrl().newBuilder()
                .addQueryParameter("username", user).addQueryParameter("password", pass)
                .apply {
                    action?.let { addQueryParameter("action", it) }
                    params.forEach { (k, v) -> addQueryParameter(k, v) }
                }.build()
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) throw HttpError(r.code)
                r.body?.string().orEmpty()
            }
        }

    companion object {
        /** The client of every provider call, also used to read M3U playlists. */
        val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .dns(Net.resilientDns)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        }

        /** A field as text, null when missing, JSON null or blank (numbers come as their text). */
        private fun JSONObject.text(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

        private fun unbase64(s: String?): String = s?.let {
            runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrDefault(it)
        }.orEmpty()
    }
}
