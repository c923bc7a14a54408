/*
 * Turns XMLTV guide URLs into per-channel programme lists and looks up one stream's programmes in
 * them. A request goes through guide(), which serialises loading per URL and tries the in-memory
 * Guide first, then a SHA-256-named file in the cache directory, then a download. fetch() streams
 * the body into a temporary file, parses it through parseFile() and parse(), and only then renames
 * it over the saved copy. Guides loaded successfully stay valid for six hours, and failed loads
 * are retried after ten minutes. match() then picks a channel by tvg-id or by a normalized display
 * name.
 */
package com.velvolin.iptv.core

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * XMLTV guides → Catalog.EpgEntry lists. Streams with XmlPullParser, resolves guide channels by stream tvg id or normalized
 * channel name, and reads plain or GZIP guide files cached on disk.
 */
object Xmltv {
    /**
     * Caps on the bytes downloaded and on the bytes read after decompression; going over either
     * one throws, so the load counts as failed.
     */
    private const val MAX_DOWNLOAD = 32L * 1024 * 1024
    private const val MAX_EXPANDED = 192L * 1024 * 1024

    /**
     * One parsed guide: programmes keyed by guide channel id, normalized display names mapped to
     * channel ids, and the load time used for expiry and eviction. A guide with no programmes
     * stands for a failed load.
     */
    class Guide(val byId: Map<String, List<Catalog.EpgEntry>>, val idByName: Map<String, String>, val loadedAt: Long) {
        val ok: Boolean get() = byId.isNotEmpty()
    }

    /** Parsed guides by url, kept in memory only. */
    private val guides = ConcurrentHashMap<String, Guide>()
    /**
     * One Mutex per URL, so concurrent callers for the same guide wait for a single load instead
     * of downloading it twice.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    private const val TTL_OK = 6 * 3_600_000L
    private const val TTL_FAIL = 10 * 60_000L
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(Net.resilientDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
    }

    /** Programme count of the first usable guide in memory for these urls, or null if none is loaded. Does not fetch or parse. */
    fun cachedProgrammeCount(urls: List<String>): Int? = urls.mapNotNull { guides[it] }
        .firstOrNull { it.ok }?.let { g -> g.byId.values.sumOf { it.size } }

    /**
     * Programmes for one item from one guide, matching the stream's tvg-id exactly, then case-insensitively, or through the
     * normalized channel display name. Any source/parse failure yields an empty list.
     */
    suspend fun programmes(ctx: Context, url: String, epgId: String?, name: String?): List<Catalog.EpgEntry> {
        val guide = guide(ctx, url) ?: return emptyList()
        return match(guide, epgId, name)
    }

    /** Pure matching against already-parsed indexes. */
    internal fun match(g: Guide, epgId: String?, name: String?): List<Catalog.EpgEntry> {
        // Example: for epgId " BBC1.uk " the trimmed id is tried as an exact key and then ignoring
        // case, so a key "bbc1.UK" still matches. The name is only used if both id lookups miss.
        epgId?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            g.byId[id]?.let { return it }
            g.byId.entries.firstOrNull { it.key.equals(id, true) }?.let { return it.value }
        }
        name?.let { EpgChannelKey.normalize(it).takeIf(String::isNotEmpty) }?.let { key ->
            g.idByName[key]?.let { g.byId[it] }?.let { return it }
        }
        return emptyList()
    }

    private suspend fun guide(ctx: Context, url: String): Guide? = withContext(Dispatchers.IO) {
        val lock = locks.getOrPut(url) { Mutex() }
        lock.withLock {
            val now = System.currentTimeMillis()
            guides[url]?.let {
                // A cached failed guide within its ten-minute window returns null without a new
                // network attempt.
                if (now - it.loadedAt < if (it.ok) TTL_OK else TTL_FAIL) return@withContext it.takeIf { g -> g.ok }
            }
            val dir = File(ctx.cacheDir, "xmltv").apply { mkdirs() }
            // Hex SHA-256 of the URL gives a fixed-length, filesystem-safe file name that is the
            // same for the same URL.
            val key = java.security.MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
            val saved = File(dir, "$key.guide")
            // Reuse the cached guide file while it is less than two days old.
            val disk = if (saved.isFile && now - saved.lastModified() < 48 * 3_600_000L)
                // An unreadable or empty saved file counts as absent rather than failing the call.
                runCatching { parseFile(saved) }.getOrNull()?.takeIf { it.ok } else null
            // A saved file newer than six hours is used without contacting the server. An older
            // one is kept only as a fallback if the download below fails.
            if (disk != null && now - saved.lastModified() < TTL_OK) {
                remember(url, disk); return@withContext disk
            }
            val parsed = try {
                fetch(url, saved)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other error becomes a
                // logged failed load.
                throw e
            } catch (e: Exception) {
                HostLog.note("epg xmltv load failed: ${HostLog.err(e)}"); null
            }
            // Throttle failed retries; if a prior file is stale but non-empty retain it rather than erasing useful guide data.
            val fallback = parsed ?: disk?.let { Guide(it.byId, it.idByName, now - (TTL_OK - TTL_FAIL)) }
                ?: Guide(emptyMap(), emptyMap(), now)
            remember(url, fallback)
            fallback.takeIf { it.ok }
        }
    }

    private fun remember(url: String, guide: Guide) {
        // Keep at most four guides in memory, evicting the oldest-loaded one.
        if (guides.size >= 4 && !guides.containsKey(url))
            // Evicts the entry with the smallest loadedAt. Fallback guides look older because of
            // their shifted loadedAt, so they tend to go first.
            guides.minByOrNull { it.value.loadedAt }?.key?.let(guides::remove)
        guides[url] = guide
    }

    private suspend fun fetch(url: String, saved: File): Guide {
        val req = Request.Builder().url(url).header("User-Agent", "GRONK-Media-IPTV").build()
        // Downloads into a ".part" file and renames it only after a good parse, so a failed or
        // partial download never overwrites the saved guide. The finally block removes any
        // leftover part file.
        val part = File(saved.path + ".part")
        try {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                val body = resp.body ?: error("Required value was null.")
                // Rejects early when the server declares an oversized body. The loop below still
                // counts bytes, because the length may be missing (-1) or wrong.
                if (body.contentLength() > MAX_DOWNLOAD) error("Guide exceeds size limit; choose a country feed")
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(32_768); var total = 0L
                        while (true) {
                            // Checks between buffer reads, so a cancelled caller stops a long
                            // download.
                            currentCoroutineContext().ensureActive()
                            val n = input.read(buffer); if (n < 0) break
                            total += n
                            if (total > MAX_DOWNLOAD) error("Guide exceeds size limit")
                            output.write(buffer, 0, n)
                        }
                    }
                }
            }
            val parsed = parseFile(part)
            if (!parsed.ok) error("Guide has no current programmes")
            if (!part.renameTo(saved)) error("Cannot save guide cache")
            // Keep only the few most-recent guide files on disk.
            saved.parentFile?.listFiles()?.filter { it != saved && it.extension == "guide" }
                ?.sortedByDescending { it.lastModified() }?.drop(11)?.forEach { it.delete() }
            return parsed
        } finally { part.delete() }
    }

    private fun parseFile(file: File): Guide = file.inputStream().buffered().use {
        // Peeks at the first two bytes for the GZIP header, then rewinds so the chosen stream
        // starts from byte zero.
        it.mark(2)
        val gz = it.read() == 0x1F && it.read() == 0x8B
        it.reset()
        // Bounds the decompressed size of the guide.
        val raw = object : java.io.FilterInputStream(if (gz) GZIPInputStream(it) else it) {
            var count = 0L
            override fun read(): Int = super.read().also { n -> if (n >= 0) bump(1) }
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n -> if (n > 0) bump(n) }
            // Counts decompressed bytes. Passing MAX_EXPANDED throws IllegalStateException, which
            // callers treat like any parse failure.
            private fun bump(n: Int) { count += n; check(count <= MAX_EXPANDED) }
        }
        parse(raw)
    }

    /** Pure: stream XMLTV and retain only programmes from three hours ago up to two days ahead. */
    internal fun parse(input: java.io.InputStream, now: Long = System.currentTimeMillis()): Guide {
        val map = HashMap<String, MutableList<Catalog.EpgEntry>>()
        val aliasIds = HashMap<String, MutableSet<String>>()
        val xml = android.util.Xml.newPullParser()
        // inProgramme is true only inside a programme element, so title and desc elsewhere are skipped.
        var inProgramme = false; xml.setInput(input, null)
        var event = xml.eventType
        var ch: String? = null; var start = 0L; var end = 0L; var title = ""; var desc = ""
        var pending: String? = null; var programmes = 0
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (xml.name) {
                    "programme" -> { ch = xml.getAttributeValue(null, "channel"); start = XmltvTime.epoch(xml.getAttributeValue(null, "start")); end = XmltvTime.epoch(xml.getAttributeValue(null, "stop")); title = ""; desc = ""; inProgramme = true }
                    "title" -> if (inProgramme) { val text = xml.nextText(); if (title.isEmpty()) title = text }
                    "desc" -> if (inProgramme) { val text = xml.nextText(); if (desc.isEmpty()) desc = text.take(400) }
                    "channel" -> pending = xml.getAttributeValue(null, "id")
                    "display-name" -> pending?.let {
                        val key = EpgChannelKey.normalize(xml.nextText())
                        // One normalized name may collect several channel ids here;
                        // EpgChannelKey.uniqueAliases reduces the sets to the name-to-id map.
                        if (key.isNotEmpty()) aliasIds.getOrPut(key) { hashSetOf() }.add(it)
                    }
                }
                XmlPullParser.END_TAG -> when (xml.name) {
                    "channel" -> pending = null
                    "programme" -> {
                        // Example: with now at 12:00, a programme from 08:00 to 10:00 is kept
                        // because it ended after 09:00. One ending at 08:30 is dropped, and so is
                        // one starting two days later or more. Unparsed times (0) and zero-length
                        // programmes are also dropped.
                        val current = ch != null && start > 0 && end > start && end > now - 3 * 3_600_000L && start < now + 48 * 3_600_000L
                        if (current) {
                            // Only programmes kept in the window count toward the limit of
                            // 200,000.
                            if (++programmes > 200_000) error("Too many programmes; choose country guides")
                            // The display strings use the device's default time zone, while
                            // startMs and endMs hold the epoch values.
                            map.getOrPut(ch!!) { mutableListOf() }.add(Catalog.EpgEntry(title.trim(), fmt.format(start), fmt.format(end), desc.trim(), start, end))
                        }
                        inProgramme = false
                    }
                }
            }
            event = xml.next()
        }
        // Order each channel's programmes by start time.
        map.values.forEach { if (it.size > 1) it.sortBy(Catalog.EpgEntry::startMs) }
        return Guide(map, EpgChannelKey.uniqueAliases(aliasIds), now)
    }
}
