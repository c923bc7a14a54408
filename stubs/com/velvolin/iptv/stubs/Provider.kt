/*
 * Stands in for the IPTV provider of a playlist: an Xtream-style player_api.php, the M3U playlist,
 * the XMLTV guide and the stream paths, written from the app's calls alone and served from
 * stubs/data/catalogue.json, checking the line's username and password. Main and second serve
 * the same line as two hosts; stop() makes one fail like a dead host. Guide programmes are
 * hourly slots from 24 hours ago to 24 hours ahead, so the guide always has current data.
 * Main also stands in for the country guide feeds (/guides/<code>.xml.gz, gzip XMLTV): one guide
 * of the same channels whose titles carry the country code asked for, for the codes that the
 * catalogue's "feeds" lists, 404 for any other.
 */
package com.velvolin.iptv.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream

class Provider {
    val server = StubServer()

    companion object {
        val catalogue: JSONObject by lazy { stubData("catalogue.json") }
        val main = Provider()
        val second = Provider()
    }

    private var routed = false
    @Volatile private var down = false

    /** player_api.php actions answering HTTP 500 here, e.g. "get_series". */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The base address without the trailing slash, e.g. "http://127.0.0.1:40123". */
    val base: String get() = server.url.trimEnd('/')

    /** Starts listening, or serves again after [stop] with no [failing] action. */
    @Synchronized
    fun start(): String {
        if (!routed) {
            routed = true
            routes()
        }
        down = false
        failing.clear()
        return server.start().url
    }

    /** Drops every connection, as a dead host does, until [start]. */
    fun stop() {
        down = true
    }

    private fun get(path: String, handler: (StubServer.Call) -> MockResponse) = server.route("GET", path) {
        if (down) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) else handler(it)
    }

    private fun routes() {
        get("/player_api.php") { playerApi(it) }
        get("/get.php") { c -> served(c.query("username"), c.query("password")) { m3u(it) } }
        get("/xmltv.php") { c -> served(c.query("username"), c.query("password")) { xmltv() } }
        get("/guides/[a-z]+\\.xml\\.gz") { c ->
            val code = c.path.substringAfterLast('/').substringBefore('.')
            val feeds = catalogue.getJSONArray("feeds")
            if ((0 until feeds.length()).none { feeds.getString(it) == code }) MockResponse().setResponseCode(404)
            else MockResponse().setBody(Buffer().write(ByteArrayOutputStream().also { o ->
                GZIPOutputStream(o).use { it.write(xmltv(code).toByteArray()) } }.toByteArray()))
        }
        get("/(live|movie|series|timeshift)/[^/]+/[^/]+/.+") { c ->
            val seg = c.path.split('/')
            served(seg[2], seg[3]) { if (c.path.endsWith(".m3u8")) "#EXTM3U\n" else "G".repeat(188) }
        }
    }

    private fun line(user: String?, pass: String?) = items("lines")
        .firstOrNull { it.getString("username") == user && it.getString("password") == pass }

    /** [body] for an active line; 401 for unknown credentials, 403 for a line not active. */
    private fun served(user: String?, pass: String?, body: (JSONObject) -> String): MockResponse {
        val l = line(user, pass) ?: return MockResponse().setResponseCode(401)
        return if (l.getString("status") != "Active") MockResponse().setResponseCode(403) else MockResponse().setBody(body(l))
    }

    private fun playerApi(c: StubServer.Call): MockResponse {
        val l = line(c.query("username"), c.query("password"))
            ?: return json(JSONObject().put("user_info", JSONObject().put("auth", 0)))
        val action = c.query("action") ?: return json(JSONObject()
            .put("user_info", JSONObject(l.toString()).put("auth", 1).put("allowed_output_formats", JSONArray(listOf("m3u8", "ts"))))
            .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", "${server.port}")))
        if (l.getString("status") != "Active") return json(JSONArray())
        if (action in failing) return json(500, JSONObject().put("message", "$action failed"))
        val cat = c.query("category_id")
        fun list(key: String) = JSONArray(items(key).filter { cat == null || it.optString("category_id") == cat })
        fun find(key: String, id: String) = items(key).firstOrNull { it.optString(id) == c.query(id.replace("stream", "vod")) }
        return json(when (action) {
            "get_live_categories", "get_vod_categories", "get_series_categories" -> catalogue.getJSONArray(action.substring(4))
            "get_live_streams" -> list("live")
            "get_vod_streams" -> list("vod")
            "get_series" -> list("series")
            "get_vod_info" -> find("vod", "stream_id")?.let { JSONObject().put("info", it).put("movie_data", it) } ?: JSONArray()
            "get_series_info" -> find("series", "series_id")?.let { seriesInfo(it) } ?: JSONArray()
            "get_simple_data_table" -> JSONObject().put("epg_listings", JSONArray(
                items("live").firstOrNull { it.optString("stream_id") == c.query("stream_id") }?.let { listings(it) }.orEmpty()))
            else -> JSONArray()
        })
    }

    /** "seasons" seasons of "episodes" episodes; episode ids are series id * 100 + season * 10 + number. */
    private fun seriesInfo(s: JSONObject): JSONObject {
        val id = s.getInt("series_id")
        val episodes = JSONObject()
        for (n in 1..s.getInt("seasons")) episodes.put("$n", JSONArray((1..s.getInt("episodes")).map { e ->
            JSONObject().put("id", "${id * 100 + n * 10 + e}").put("episode_num", e).put("season", n)
                .put("title", "${s.getString("name")} S${n}E$e").put("container_extension", "mp4")
                .put("info", JSONObject().put("plot", "Episode $e of season $n."))
        }))
        return JSONObject().put("info", s).put("episodes", episodes)
    }

    /** Hourly slots (start, end, title) of [ch] around now; none without a guide id. */
    private fun slots(ch: JSONObject): List<Triple<Long, Long, String>> {
        if (ch.optString("epg_channel_id").isEmpty()) return emptyList()
        val hour = 3_600_000L
        val first = System.currentTimeMillis() / hour * hour - 24 * hour
        val titles = catalogue.getJSONArray("programmes")
        return (0 until 48).map { i ->
            Triple(first + i * hour, first + (i + 1) * hour, titles.getString((i + ch.getInt("stream_id")) % titles.length()))
        }
    }

    private fun listings(ch: JSONObject): List<JSONObject> {
        val fmt = utc("yyyy-MM-dd HH:mm:ss")
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        return slots(ch).map { (start, end, title) ->
            JSONObject().put("title", b64(title)).put("description", b64("$title on ${ch.getString("name")}."))
                .put("start", fmt.format(start)).put("end", fmt.format(end))
                .put("start_timestamp", "${start / 1000}").put("stop_timestamp", "${end / 1000}")
                .put("has_archive", if (end <= System.currentTimeMillis() && ch.optInt("tv_archive") == 1) 1 else 0)
        }
    }

    /** The XMLTV guide of the catalogue's channels; with [feed], each title ends in " (FR)" for "fr". */
    private fun xmltv(feed: String? = null): String = buildString {
        val fmt = utc("yyyyMMddHHmmss Z")
        val live = items("live").filter { it.optString("epg_channel_id").isNotEmpty() }
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        live.forEach { append("<channel id=\"${it.getString("epg_channel_id")}\"><display-name>${it.getString("name")}</display-name></channel>\n") }
        live.forEach { ch ->
            slots(ch).forEach { (start, end, slot) ->
                val title = if (feed == null) slot else "$slot (${feed.uppercase(Locale.ROOT)})"
                append("<programme start=\"${fmt.format(start)}\" stop=\"${fmt.format(end)}\" channel=\"${ch.getString("epg_channel_id")}\">")
                append("<title>$title</title><desc>$title on ${ch.getString("name")}.</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    private fun m3u(l: JSONObject): String = buildString {
        val (u, p) = l.getString("username") to l.getString("password")
        val groups = items("live_categories").associate { it.getString("category_id") to it.getString("category_name") }
        append("#EXTM3U url-tvg=\"$base/xmltv.php?username=$u&password=$p\"\n")
        items("live").forEach {
            append("#EXTINF:-1 tvg-id=\"${it.optString("epg_channel_id")}\" group-title=\"${groups[it.getString("category_id")]}\",")
            append("${it.getString("name")}\n$base/live/$u/$p/${it.getInt("stream_id")}.ts\n")
        }
    }

    private fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun items(key: String): List<JSONObject> = catalogue.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
}
