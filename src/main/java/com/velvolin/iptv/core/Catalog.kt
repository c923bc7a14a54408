/*
 * The provider's catalogue for the active playlist: categories and items of the live, movie and
 * series sections, their stream URLs, the library sync with its on-disk copy, and the host side
 * (probing, selection and health) that FixHost.kt, EnsureBestHost.kt, VerifyLine.kt and the
 * section probes build on through the Catalog receiver. Xtream lines go through XtreamApi at the
 * line's host; M3U playlists are read from the playlist URL, their groups becoming live
 * categories (an M3U playlist has no movies or series). Each section is kept in memory and saved
 * as one JSON file under files/catalog/, tagged with the playlist it belongs to, so a copy of
 * another playlist is never shown. The members the extension files reach are internal or public,
 * never private.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.net.ConnectivityManager
import com.velvolin.iptv.core.xtream.XtreamApi
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/** The active playlist's catalogue and the provider host it is read from. */
object Catalog {

    /** A category of one section; ids are the provider's, or "__"-prefixed for the app's own lists. */
    data class Category(
        val id: String,
        val name: String,
    )

    /**
     * A live channel. [url] is the stream address of an M3U entry (null for Xtream, whose URL is
     * built by [liveUrl]); [archive] and [archiveDays] describe the provider's catch-up archive.
     */
    data class Channel(
        val streamId: String,
        val name: String,
        val icon: String?,
        val epgId: String?,
        val categoryId: String? = null,
        val url: String? = null,
        val archive: Boolean = false,
        val archiveDays: Int = 0,
        val added: Long? = null,
    )

    /**
     * A movie. [added] is the provider's added time in epoch seconds (null when unknown), the key of
     * the "recently added" order; [ext] is the container extension that [movieUrl] puts on the URL.
     */
    data class Movie(
        val streamId: String,
        val name: String,
        val icon: String?,
        val categoryId: String?,
        val added: Long?,
        val ext: String? = null,
        val rating: String? = null,
    )

    /** A series. [added] is the provider's last-modified time in epoch seconds, null when unknown. */
    data class Show(
        val seriesId: String,
        val name: String,
        val cover: String?,
        val categoryId: String?,
        val added: Long?,
        val plot: String? = null,
        val rating: String? = null,
    )

    /**
     * One guide programme. [start] and [end] are display strings ("yyyy-MM-dd HH:mm:ss" in the
     * device zone, as Xmltv.parse writes them); [startMs] and [endMs] are the epoch values.
     */
    data class EpgEntry(
        val title: String,
        val start: String,
        val end: String,
        val description: String,
        val startMs: Long,
        val endMs: Long,
    )

    /** Outcome of verifying a line (see VerifyLine.kt). */
    enum class LineCheck { OK, BAD_CREDENTIALS, UNREACHABLE }

    /**
     * One section as kept in memory and on disk: [owner] is the playlist it was read for (see
     * [ownerKey]); [guide] is an M3U playlist's own XMLTV address (its url-tvg).
     */
    internal data class Saved(
        val owner: String,
        val categories: List<Category>,
        val channels: List<Channel> = emptyList(),
        val movies: List<Movie> = emptyList(),
        val shows: List<Show> = emptyList(),
        val guide: String? = null,
    ) {
        val size: Int get() = channels.size + movies.size + shows.size
    }

    /** An M3U playlist read by [parseM3u]. */
    internal data class M3u(val categories: List<Category>, val channels: List<Channel>, val guide: String?)

    /** The active Xtream line at its normalized host. */
    private class Line(val host: String, val user: String, val pass: String) {
        val api: XtreamApi get() = XtreamApi(host)
        fun path(kind: String, file: String) = "$host/$kind/$user/$pass/$file"
    }

    private val sections = listOf("live", "vod", "series")
    private val memory = ConcurrentHashMap<String, Saved>()
    private val locks = sections.associateWith { Mutex() }
    private val adapter by lazy { Net.moshi.adapter(Saved::class.java) }

    /** Held by Catalog.fixHost so that concurrent repairs do not interleave their saves. */
    val hostRepairMutex: Mutex = Mutex()

    /** Hosts recently verified healthy, keyed by [hostHealthKey]. */
    val hostHealth: HostHealthCache = HostHealthCache()

    /**
     * The health key of a playlist's host and credentials on the current network
     * (HostHealthCache.key), or null when [dto] is null or not an Xtream line with a host.
     */
    fun hostHealthKey(ctx: Context, dto: PlaylistDto?): String? {
        if (dto == null || dto.type != "xtream") return null
        val host = ProviderHostPolicy.normalize(dto.host) ?: return null
        val network = runCatching {
            ctx.getSystemService(ConnectivityManager::class.java).activeNetwork?.toString()
        }.getOrNull() ?: "none"
        return HostHealthCache.key(host, dto.username, dto.password, network)
    }

    /**
     * Probes one host: authentication (refused credentials give authenticated = false, no answer
     * null), the account state (active), the number of servable sections (0 to 3) and the time
     * taken. Never throws except on cancellation.
     */
    suspend fun probeHost(host: String, user: String, pass: String): HostSelection.Probe {
        val t0 = System.nanoTime()
        val api = XtreamApi(host)
        val account = try {
            api.account(user, pass)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HostLog.note("probe $host: ${HostLog.err(e)}")
            return HostSelection.Probe(host, null)
        }
        if (!account.authenticated) return HostSelection.Probe(host, false)
        val sections = countAvailableSections(api, user, pass)
        val ms = (System.nanoTime() - t0) / 1_000_000
        HostLog.note("probe $host: status=${account.status} sections=$sections (${ms}ms)")
        return HostSelection.Probe(host, true, sections, ms, account.active)
    }

    /**
     * The operator's provider hosts from the panel, in the panel's order. The last answer is kept
     * (with Prefs.hostCheckedAt) and returned when the panel cannot be reached.
     */
    suspend fun operatorHosts(ctx: Context): List<String> = withContext(Dispatchers.IO) {
        val sp = store(ctx)
        val fetched = try {
            Net.device.hosts().takeIf { it.isSuccessful }?.body()?.hosts
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HostLog.note("operator hosts: ${HostLog.err(e)}")
            null
        }
        if (fetched != null) {
            sp.edit().putString("hosts", fetched.joinToString("\n")).apply()
            Prefs.setHostCheckedAt(ctx, System.currentTimeMillis())
            fetched
        } else {
            sp.getString("hosts", null)?.split("\n")?.filter { it.isNotBlank() }.orEmpty()
        }
    }

    /** Picks the best of [hosts] for the line through HostSelection.select. */
    suspend fun selectHost(hosts: List<String>, user: String, pass: String): HostSelection.Result =
        withContext(Dispatchers.IO) { HostSelection.select(hosts) { selectHostProbe(user, pass, it) } }

    /** Runs a section probe: its answer, false when it fails; cancellation is rethrown. */
    suspend fun sectionAvailable(probe: suspend () -> Boolean): Boolean = try {
        probe()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }

    /** Drops the in-memory catalogue, keeping the copy on disk. */
    fun clearCaches() = memory.clear()

    /** Drops the catalogue from memory and from disk, so the next start syncs. */
    fun invalidate(ctx: Context) {
        memory.clear()
        File(ctx.filesDir, "catalog").deleteRecursively()
        Prefs.setCatalogSavedAt(ctx, 0L)
    }

    /** Whether the section ("live", "vod" or "series") is loaded in memory. */
    fun sectionReady(section: String): Boolean = memory.containsKey(section)

    /** Whether the active playlist is an M3U playlist. */
    fun isM3u(ctx: Context): Boolean = PlaylistStore.get(ctx)?.type == "m3u"

    /** Whether the active playlist is an Xtream line. */
    fun isXtreamType(ctx: Context): Boolean = PlaylistStore.get(ctx)?.type == "xtream"

    /** Whether the active playlist is an Xtream line without a usable host. */
    fun needsHost(ctx: Context): Boolean =
        isXtreamType(ctx) && ProviderHostPolicy.normalize(PlaylistStore.get(ctx)?.host) == null

    /** Live categories in the provider's order (an M3U playlist's groups in first-seen order). */
    suspend fun liveCategories(ctx: Context): List<Category> = section(ctx, "live")?.categories.orEmpty()

    /** Live channels of a category, or of every category when [categoryId] is null. */
    suspend fun liveStreams(ctx: Context, categoryId: String?): List<Channel> =
        section(ctx, "live")?.channels.orEmpty().filter { categoryId == null || it.categoryId == categoryId }

    /** Movies of a category, or all movies when [categoryId] is null or "__all__". */
    suspend fun vodStreams(ctx: Context, categoryId: String?): List<Movie> =
        section(ctx, "vod")?.movies.orEmpty().filter { all(categoryId) || it.categoryId == categoryId }

    /** Series of a category, or all series when [categoryId] is null or "__all__". */
    suspend fun series(ctx: Context, categoryId: String?): List<Show> =
        section(ctx, "series")?.shows.orEmpty().filter { all(categoryId) || it.categoryId == categoryId }

    /** Movie categories in the provider's order. */
    suspend fun vodCategories(ctx: Context): List<Category> = section(ctx, "vod")?.categories.orEmpty()

    /** Series categories in the provider's order. */
    suspend fun seriesCategories(ctx: Context): List<Category> = section(ctx, "series")?.categories.orEmpty()

    private fun all(categoryId: String?) = categoryId == null || categoryId == "__all__"

    /**
     * The playable URL of a channel: an M3U entry's own URL, or for an Xtream line
     * "{host}/live/{user}/{pass}/{id}.{ext}" with ext from Prefs.effStreamFormat ("ts", "m3u8";
     * "auto" takes ts, the Xtream default, unless the line's allowed formats leave it out). Null
     * when no line is active.
     * Example: host http://p.tv:8080, demo/pw, channel 101, format m3u8 ->
     * "http://p.tv:8080/live/demo/pw/101.m3u8".
     */
    fun liveUrl(ctx: Context, channel: Channel): String? {
        channel.url?.let { return it }
        val ext = when (Prefs.effStreamFormat(ctx)) {
            "ts" -> "ts"
            "m3u8", "hls" -> "m3u8"
            else -> store(ctx).getString("formats", "").orEmpty().let { if (it.isNotEmpty() && "ts" !in it.split(",")) "m3u8" else "ts" }
        }
        return line(ctx)?.path("live", "${channel.streamId}.$ext")
    }

    /**
     * The playable URL of a movie, "{host}/movie/{user}/{pass}/{id}.{ext}" with the movie's
     * container extension (looked up in the catalogue when [movie] lacks it, else "mp4"); null
     * when no Xtream line is active.
     */
    fun movieUrl(ctx: Context, movie: Movie): String? {
        val ext = movie.ext ?: memory["vod"]?.movies?.firstOrNull { it.streamId == movie.streamId }?.ext ?: "mp4"
        return line(ctx)?.path("movie", "${movie.streamId}.$ext")
    }

    /** The playable URL of a series episode ("{host}/series/{user}/{pass}/{id}.{ext}"); null without a line. */
    fun episodeUrl(ctx: Context, episodeId: String, ext: String?): String? =
        line(ctx)?.path("series", "$episodeId.${ext ?: "mp4"}")

    /**
     * The provider's archive URL of a past programme of [channel]:
     * "{host}/timeshift/{user}/{pass}/{minutes}/{yyyy-MM-dd:HH-mm}/{id}.ts", the start in the device
     * zone. Example: 20:00 to 21:00 on 2024-05-01 -> ".../60/2024-05-01:20-00/101.ts".
     */
    fun archiveUrl(ctx: Context, channel: Channel, startMs: Long, endMs: Long): String? {
        val minutes = ((endMs - startMs) / 60_000).coerceAtLeast(1)
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startMs))
        return line(ctx)?.path("timeshift", "$minutes/$start/${channel.streamId}.ts")
    }

    /**
     * The XMLTV guide of the active playlist: the source chosen in Settings (Prefs.epgUrl), else
     * the provider's xmltv.php for an Xtream line, else an M3U playlist's url-tvg (known once its
     * live section is loaded); null when there is none. For example, a line at http://host:8080
     * for demo/pw and no source chosen gives "http://host:8080/xmltv.php?username=demo&password=pw".
     */
    fun guideUrl(ctx: Context): String? {
        Prefs.epgUrl(ctx)?.takeIf { it.isNotBlank() }?.let { return it }
        line(ctx)?.let { return "${it.host}/xmltv.php?username=${it.user}&password=${it.pass}" }
        return memory["live"]?.takeIf { it.owner == ownerKey(ctx) }?.guide
    }

    /** The active line's account as the provider reports it; null for M3U or when it cannot be read. */
    suspend fun account(ctx: Context): XtreamApi.Account? =
        line(ctx)?.let { l -> runCatching { l.api.account(l.user, l.pass) }.getOrNull() }

    /** A movie's details from the provider; null when they cannot be read. */
    suspend fun vodInfo(ctx: Context, streamId: String): XtreamApi.VodInfo? =
        line(ctx)?.let { l -> runCatching { l.api.vodInfo(l.user, l.pass, streamId) }.getOrNull() }

    /** A series' details and episodes from the provider; null when they cannot be read. */
    suspend fun seriesInfo(ctx: Context, seriesId: String): XtreamApi.SeriesInfo? =
        line(ctx)?.let { l -> runCatching { l.api.seriesInfo(l.user, l.pass, seriesId) }.getOrNull() }

    /**
     * The past programmes of [channel] that the provider's archive holds, newest first; empty when
     * the channel has no archive or the list cannot be read.
     */
    suspend fun archive(ctx: Context, channel: Channel): List<EpgEntry> {
        val l = line(ctx)?.takeIf { channel.archive } ?: return emptyList()
        val now = System.currentTimeMillis()
        return runCatching { l.api.archive(l.user, l.pass, channel.streamId) }.getOrDefault(emptyList())
            .filter { (e, archived) -> archived && e.endMs <= now }.map { it.first }.reversed()
    }

    /** Loads every section's items that are not in memory yet (from disk, else the provider). */
    suspend fun loadCategoryDetails(ctx: Context) {
        sections.forEach { section(ctx, it) }
    }

    /**
     * Reads the saved catalogue into memory; returns the sections read, null when nothing is
     * saved for the active playlist.
     */
    suspend fun loadFromDisk(ctx: Context): List<String>? = withContext(Dispatchers.IO) {
        val owner = ownerKey(ctx) ?: return@withContext null
        sections.filter { memory[it]?.owner == owner || readDisk(ctx, it, owner) != null }.ifEmpty { null }
    }

    /**
     * True when the saved copy is fresh, read into memory here: it belongs to the active playlist
     * and was saved (Prefs.catalogSavedAt) less than Prefs.refreshDays days ago, or at all when
     * the interval is 0 (manual refresh). Example: saved 2 days ago with the default 7 days -> true;
     * the same copy after another playlist became active -> false.
     */
    suspend fun savedCopyFresh(ctx: Context): Boolean {
        val savedAt = Prefs.catalogSavedAt(ctx)
        val days = Prefs.refreshDays(ctx).toLong()
        return savedAt > 0 && (days == 0L || System.currentTimeMillis() - savedAt < TimeUnit.DAYS.toMillis(days)) &&
            loadFromDisk(ctx) != null
    }

    /** Syncs the catalogue unless the saved copy is fresh ([savedCopyFresh]), which is read instead. */
    suspend fun maybeRefresh(ctx: Context) {
        if (!savedCopyFresh(ctx)) syncAll(ctx)
    }

    /**
     * Syncs every section through CatalogSync.run ("Live TV", then "Movies" and "Series" for an
     * Xtream line), reporting (step, index, total) to [progress]. Each step replaces its section
     * in memory and on disk only when it succeeds, so a failed step keeps the old copy and the
     * others still run. [forceFull] drops the whole catalogue first. True when every step
     * succeeded; then Prefs.catalogSavedAt is set.
     */
    suspend fun syncAll(
        ctx: Context,
        forceFull: Boolean = false,
        progress: (String, Int, Int) -> Unit = { _, _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        if (ownerKey(ctx) == null) return@withContext false
        if (forceFull) invalidate(ctx)
        val steps = listOf("live" to "Live TV", "vod" to "Movies", "series" to "Series")
            .take(if (isM3u(ctx)) 1 else 3)
            .map { (section, label) ->
                label to suspend {
                    val saved = fetch(ctx, section)
                    locks.getValue(section).withLock { keep(ctx, section, saved) }
                    saved.size
                }
            }
        val ok = CatalogSync.run(steps, progress)
        if (ok) Prefs.setCatalogSavedAt(ctx, System.currentTimeMillis())
        ok
    }

    /**
     * Reads an M3U playlist: each #EXTINF entry with the URL on the following line becomes a
     * channel of its group-title (blank: "Other"), groups becoming categories in first-seen order;
     * the header's url-tvg (or x-tvg-url) is the guide. Example:
     * `#EXTINF:-1 tvg-id="n.uk" group-title="News",BBC News` + `http://h/1.ts` -> channel
     * "BBC News" in category "News" with epgId "n.uk" and url "http://h/1.ts".
     */
    internal fun parseM3u(text: String): M3u {
        val attr = Regex("""([\w-]+)="([^"]*)"""")
        fun attrs(line: String) = attr.findAll(line).associate { it.groupValues[1] to it.groupValues[2] }
        var guide: String? = null
        var info: String? = null
        val channels = mutableListOf<Channel>()
        text.lineSequence().map { it.trim() }.forEach { line ->
            when {
                line.startsWith("#EXTM3U") -> attrs(line).let { guide = it["url-tvg"] ?: it["x-tvg-url"] }
                line.startsWith("#EXTINF") -> info = line
                line.isEmpty() || line.startsWith("#") -> Unit
                else -> {
                    val meta = info.orEmpty()
                    val a = attrs(meta)
                    val comma = meta.indexOf(',', meta.lastIndexOf('"').coerceAtLeast(0))
                    val name = (if (comma >= 0) meta.substring(comma + 1).trim() else "").ifEmpty { a["tvg-name"] ?: line }
                    channels += Channel(
                        "m" + Integer.toHexString(line.hashCode()), name, a["tvg-logo"]?.ifBlank { null },
                        a["tvg-id"]?.ifBlank { null }, a["group-title"]?.ifBlank { null } ?: "Other", line,
                    )
                    info = null
                }
            }
        }
        val categories = channels.mapNotNull { it.categoryId }.distinct().map { Category(it, it) }
        return M3u(categories, channels, guide?.ifBlank { null })
    }

    /** The active Xtream line with a usable host, null otherwise. */
    private fun line(ctx: Context): Line? {
        val d = PlaylistStore.get(ctx)?.takeIf { it.type == "xtream" } ?: return null
        return Line(ProviderHostPolicy.normalize(d.host) ?: return null, d.username ?: return null, d.password ?: return null)
    }

    /** Identifies the active playlist's account (not its host, so a host repair keeps the copy); null when none. */
    private fun ownerKey(ctx: Context): String? {
        val d = PlaylistStore.get(ctx) ?: return null
        val material = listOf(d.type, d.username, d.password, d.url).joinToString("\n") { it.orEmpty() }
        return MessageDigest.getInstance("SHA-256").digest(material.toByteArray()).take(16)
            .joinToString("") { "%02x".format(it) }
    }

    private fun store(ctx: Context) = ctx.getSharedPreferences("catalog", Context.MODE_PRIVATE)

    private fun file(ctx: Context, section: String) = File(ctx.filesDir, "catalog/$section.json")

    /** The section in memory, else from disk, else from the provider; null when none can be had. */
    private suspend fun section(ctx: Context, name: String): Saved? = withContext(Dispatchers.IO) {
        val owner = ownerKey(ctx) ?: return@withContext null
        memory[name]?.takeIf { it.owner == owner } ?: locks.getValue(name).withLock {
            memory[name]?.takeIf { it.owner == owner } ?: readDisk(ctx, name, owner) ?: try {
                fetch(ctx, name).also { keep(ctx, name, it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                HostLog.note("load $name failed: ${HostLog.err(e)}")
                null
            }
        }
    }

    private fun readDisk(ctx: Context, section: String, owner: String): Saved? =
        runCatching { adapter.fromJson(file(ctx, section).readText()) }.getOrNull()
            ?.takeIf { it.owner == owner }?.also { memory[section] = it }

    private fun keep(ctx: Context, section: String, saved: Saved) {
        memory[section] = saved
        val f = file(ctx, section).apply { parentFile?.mkdirs() }
        val tmp = File(f.path + ".tmp")
        tmp.writeText(adapter.toJson(saved))
        tmp.renameTo(f)
    }

    /** Reads one section from the provider (or the M3U playlist); throws when it cannot. */
    private suspend fun fetch(ctx: Context, section: String): Saved {
        val owner = ownerKey(ctx) ?: throw IOException("no active playlist")
        val dto = PlaylistStore.get(ctx) ?: throw IOException("no active playlist")
        if (dto.type == "m3u") {
            if (section != "live") return Saved(owner, emptyList())
            val request = Request.Builder().url(dto.url ?: throw IOException("no playlist URL")).build()
            val text = XtreamApi.http.newCall(request).execute().use {
                if (!it.isSuccessful) throw IOException("playlist HTTP ${it.code}")
                it.body?.string().orEmpty()
            }
            val m = parseM3u(text)
            return Saved(owner, m.categories, channels = m.channels, guide = m.guide)
        }
        val l = line(ctx) ?: throw IOException("no provider host")
        val api = l.api
        return when (section) {
            "live" -> {
                runCatching { api.account(l.user, l.pass) }.getOrNull()?.let {
                    store(ctx).edit().putString("formats", it.formats.joinToString(",")).apply()
                }
                Saved(owner, api.liveCategories(l.user, l.pass), channels = api.liveStreams(l.user, l.pass))
            }
            "vod" -> Saved(owner, api.vodCategories(l.user, l.pass), movies = api.vodStreams(l.user, l.pass))
            else -> Saved(owner, api.seriesCategories(l.user, l.pass), shows = api.series(l.user, l.pass))
        }
    }
}
