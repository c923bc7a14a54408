/*
 * The provider's catalogue for the active playlist: categories and items of the live, movie and
 * series sections, their stream URLs, the library sync with its on-disk copy, and the host side
 * (probing, selection and health) that FixHost.kt, EnsureBestHost.kt, VerifyLine.kt and the
 * section probes build on through the Catalog receiver. Xtream lines go through XtreamApi at the
 * line's host; M3U playlists are read from the playlist URL. The members the extension files reach
 * are internal or public, never private.
 */
package com.velvolin.iptv.core

import android.content.Context
import kotlinx.coroutines.sync.Mutex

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

    /** Held by Catalog.fixHost so that concurrent repairs do not interleave their saves. */
    val hostRepairMutex: Mutex = Mutex()

    /** Hosts recently verified healthy, keyed by [hostHealthKey]. */
    val hostHealth: HostHealthCache = HostHealthCache()

    /**
     * The health key of a playlist's host and credentials on the current network
     * (HostHealthCache.key), or null when [dto] is null or not an Xtream line with a host.
     */
    fun hostHealthKey(ctx: Context, dto: PlaylistDto?): String? = TODO("issue 5")

    /** Probes one host: authentication, account state, the number of servable sections and the time taken. */
    suspend fun probeHost(host: String, user: String, pass: String): HostSelection.Probe = TODO("issue 5")

    /** The operator's provider hosts from the panel, in the panel's order. */
    suspend fun operatorHosts(ctx: Context): List<String> = TODO("issue 5")

    /** Picks the best of [hosts] for the line through HostSelection.select. */
    suspend fun selectHost(hosts: List<String>, user: String, pass: String): HostSelection.Result = TODO("issue 5")

    /** Runs a section probe: its answer, false when it fails; cancellation is rethrown. */
    suspend fun sectionAvailable(probe: suspend () -> Boolean): Boolean = TODO("issue 5")

    /** Drops the in-memory catalogue, keeping the copy on disk. */
    fun clearCaches(): Unit = TODO("issue 5")

    /** Drops the catalogue from memory and from disk. */
    fun invalidate(ctx: Context): Unit = TODO("issue 5")

    /** Whether the section ("live", "vod" or "series") is loaded in memory. */
    fun sectionReady(section: String): Boolean = TODO("issue 5")

    /** Whether the active playlist is an M3U playlist. */
    fun isM3u(ctx: Context): Boolean = TODO("issue 5")

    /** Whether the active playlist is an Xtream line. */
    fun isXtreamType(ctx: Context): Boolean = TODO("issue 5")

    /** Whether the active playlist is an Xtream line without a usable host. */
    fun needsHost(ctx: Context): Boolean = TODO("issue 5")

    /** Live channels of a category, or of every category when [categoryId] is null. */
    suspend fun liveStreams(ctx: Context, categoryId: String?): List<Channel> = TODO("issue 5")

    /** Movies of a category, or all movies when [categoryId] is null or "__all__". */
    suspend fun vodStreams(ctx: Context, categoryId: String?): List<Movie> = TODO("issue 5")

    /** Series of a category, or all series when [categoryId] is null or "__all__". */
    suspend fun series(ctx: Context, categoryId: String?): List<Show> = TODO("issue 5")

    /** Movie categories in the provider's order. */
    suspend fun vodCategories(ctx: Context): List<Category> = TODO("issue 5")

    /** Series categories in the provider's order. */
    suspend fun seriesCategories(ctx: Context): List<Category> = TODO("issue 5")

    /** The playable URL of a channel in the effective stream format, null when it cannot be built. */
    fun liveUrl(ctx: Context, channel: Channel): String? = TODO("issue 5")

    /** The playable URL of a movie, null when it cannot be built. */
    fun movieUrl(ctx: Context, movie: Movie): String? = TODO("issue 5")

    /** Loads the details of every category's items that the list screens show. */
    suspend fun loadCategoryDetails(ctx: Context): Unit = TODO("issue 5")

    /**
     * Reads the saved catalogue into memory; returns the sections read, null or empty when nothing
     * is saved for the active playlist.
     */
    suspend fun loadFromDisk(ctx: Context): List<String>? = TODO("issue 5")

    /** Syncs the catalogue when the saved copy is older than Prefs.refreshDays. */
    suspend fun maybeRefresh(ctx: Context): Unit = TODO("issue 5")

    /**
     * Syncs every section through CatalogSync.run, reporting (step, index, total) to [progress];
     * true when every step succeeded.
     */
    suspend fun syncAll(
        ctx: Context,
        forceFull: Boolean = false,
        progress: (String, Int, Int) -> Unit = { _, _, _ -> },
    ): Boolean = TODO("issue 5")
}
