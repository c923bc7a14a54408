/*
 * The rules the catalogue's jobs rest on: the canonical host form and candidate order, host
 * selection stopping at a full host and reporting a rejection, the stream URL forms per format,
 * M3U parsing, and a failed sync step leaving the other sections done.
 */
package com.velvolin.iptv.catalog

import com.velvolin.iptv.AppTest
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.HostSelection
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.ProviderHostPolicy
import com.velvolin.iptv.stubs.Provider
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * Checks the rules that boot and sync rest on, one concern per test: ProviderHostPolicy's host
 * normalising and ordering, HostSelection's choice among probe results, Catalog's stream URL
 * building, M3U parsing, and syncAll's per-section outcome. Tests that need a line call line,
 * which saves an xtream line on Provider.main and invalidates the catalogue. hostUp restarts
 * Provider.main after each test, since one test stops it.
 */
class CatalogRulesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = Provider.main.base

    @After
    fun hostUp() {
        Provider.main.start()
    }

    private fun line() {
        // The host keeps its trailing slash here; the URLs built below show no doubled slash.
        PlaylistStore.save(app, PlaylistDto("xtream", "Line", "$main/", "demo", "demo123", null), null)
        Catalog.invalidate(app)
    }

    @Test
    fun normalizeGivesOneFormAndSelectOrdersSavedDomainThenOperatorWithoutRepeats() {
        assertEquals("http://provider.tv:8080", ProviderHostPolicy.normalize(" Provider.TV:8080/ "))
        assertEquals("https://p.tv", ProviderHostPolicy.normalize("https://p.tv:443/player_api.php?x=1"))
        assertEquals("http://p.tv", ProviderHostPolicy.normalize("http://p.tv:80"))
        // Null, blank, non-http schemes, inner spaces and a scheme with no host all give null.
        for (bad in listOf(null, "", "  ", "ftp://p.tv", "p .tv", "http://")) assertNull(bad, ProviderHostPolicy.normalize(bad))

        val operator = listOf("http://b.tv/", "bad host", "A.tv", "c.tv:81").map { ProviderHostPolicy.Host(it, null) }
        // The saved host comes first, then the domain, then operator hosts in their order. "bad
        // host" is dropped because it does not normalise, and "A.tv" is dropped as a repeat of
        // a.tv.
        assertEquals(
            listOf("http://a.tv", "http://d.tv", "http://b.tv", "http://c.tv:81"),
            ProviderHostPolicy.select("a.tv", "d.tv", operator).hosts,
        )
        assertEquals(listOf("http://b.tv"), ProviderHostPolicy.select(null, null, operator.take(1)).hosts)
    }

    @Test
    fun selectionStopsAtTheFirstChunkWithAFullHostAndReportsOnlyAllRejected() = runBlocking {
        // Synchronized because probes may run concurrently.
        val probed = Collections.synchronizedList(mutableListOf<String>())
        val hosts = (1..8).map { "h$it" }
        val full = HostSelection.select(hosts) { h ->
            probed += h
            HostSelection.Probe(h, true, if (h == "h4") 3 else 2, elapsedMs = 10)
        }
        // h4 is the only probe reporting 3 rather than 2, and it is chosen. Only h1 to h6 are
        // probed, so the search ends with the group holding h4 and never reaches h7 or h8.
        assertEquals("h4", full.best!!.host)
        assertEquals(hosts.take(6).toSet(), probed.toSet())

        val partial = HostSelection.select(listOf("slow", "fast", "none")) { h ->
            HostSelection.Probe(h, if (h == "none") null else true, 2, if (h == "fast") 5 else 50)
        }
        // At equal counts the lower elapsedMs wins: fast at 5 over slow at 50. The null result for
        // none is left out.
        assertEquals("fast", partial.best!!.host)
        // Every probe answering false makes the selection rejected.
        assertTrue(HostSelection.select(listOf("x", "y")) { HostSelection.Probe(it, false) }.rejected)
        val mixed = HostSelection.select(listOf("x", "y")) { HostSelection.Probe(it, if (it == "x") false else null) }
        assertNull(mixed.best)
        // One false and one null gives no best and no rejection, since rejection needs every probe
        // to say false.
        assertFalse(mixed.rejected)
    }

    @Test
    fun streamUrlsFollowTheFormatAndTheLinesHost() = runBlocking {
        line()
        // Clears server tuning so the stream format preference alone decides the extension.
        Prefs.setServerTuning(app, null, null, null, null, null)
        val ch = Catalog.Channel("101", "News", null, null)
        Prefs.setStreamFormat(app, "ts")
        assertEquals("$main/live/demo/demo123/101.ts", Catalog.liveUrl(app, ch))
        Prefs.setStreamFormat(app, "m3u8")
        assertEquals("$main/live/demo/demo123/101.m3u8", Catalog.liveUrl(app, ch))
        // Tuning's format outranks the preference: with m3u8 preferred, the URL still ends in .ts.
        Prefs.setServerTuning(app, null, null, null, "ts", null)
        assertEquals("$main/live/demo/demo123/101.ts", Catalog.liveUrl(app, ch))
        Prefs.setServerTuning(app, null, null, null, null, null)
        Prefs.setStreamFormat(app, "auto")
        Catalog.syncAll(app)
        // With "auto" and a completed sync, this line's live URLs use .ts.
        assertEquals("$main/live/demo/demo123/101.ts", Catalog.liveUrl(app, ch))
        // A channel with its own URL gets it back unchanged.
        assertEquals("http://x/1.ts", Catalog.liveUrl(app, ch.copy(url = "http://x/1.ts")))
        // A favourite carries no extension: the catalogue's is used.
        assertEquals("$main/movie/demo/demo123/1002.mkv", Catalog.movieUrl(app, Catalog.Movie("1002", "Night Run", null, null, null)))
        assertEquals("$main/movie/demo/demo123/9.avi", Catalog.movieUrl(app, Catalog.Movie("9", "X", null, null, null, "avi")))
        PlaylistStore.save(app, PlaylistDto("xtream", "Line", "not a host", "demo", "demo123", null), null)
        // A saved host that cannot be used sets needsHost, and movieUrl then builds nothing.
        assertTrue(Catalog.needsHost(app))
        assertNull(Catalog.movieUrl(app, Catalog.Movie("9", "X", null, null, null)))
    }

    @Test
    fun m3uEntriesBecomeChannelsOfTheirGroups() {
        val m = Catalog.parseM3u(
            """
            #EXTM3U url-tvg="http://g/epg.xml"
            #EXTINF:-1 tvg-id="n.uk" tvg-logo="http://l/n.png" group-title="News",BBC News, London
            http://h/1.ts
            #EXTVLCOPT:http-user-agent=x
            #EXTINF:-1 tvg-name="Kids One",
            http://h/2.m3u8

            #EXTINF:-1 group-title="News",Sky
            http://h/3.ts
            """.trimIndent(),
        )
        assertEquals("http://g/epg.xml", m.guide)
        // The entry with no group-title falls into "Other", and a second News entry does not
        // repeat its category.
        assertEquals(listOf("News", "Other"), m.categories.map { it.id })
        // The name is everything after the first comma, commas included. An empty name falls back
        // to tvg-name, and option and blank lines are skipped.
        assertEquals(listOf("BBC News, London", "Kids One", "Sky"), m.channels.map { it.name })
        val first = m.channels[0]
        assertEquals(listOf("n.uk", "http://l/n.png", "News", "http://h/1.ts"), listOf(first.epgId, first.icon, first.categoryId, first.url))
        // Every channel gets a distinct streamId.
        assertEquals(3, m.channels.map { it.streamId }.distinct().size)
    }

    @Test
    fun aFailedSyncStepKeepsItsOldCopyAndTheOtherStepsStillRun() = runBlocking {
        line()
        val steps = mutableListOf<String>()
        assertTrue(Catalog.syncAll(app) { name, i, n -> steps += "$name $i/$n" })
        // Each section reports twice: "name i/n" when it starts and "name: count i/n" when it
        // ends.
        assertEquals(listOf("Live TV 1/3", "Live TV: 8 1/3", "Movies 2/3", "Movies: 7 2/3", "Series 3/3", "Series: 3 3/3"), steps)
        val savedAt = Prefs.catalogSavedAt(app)

        // Naming the action here makes Provider.main fail the get_vod_streams request.
        Provider.main.failing += "get_vod_streams"
        steps.clear()
        // One failed section makes syncAll return false. Movies reports "failed", Series still
        // runs, and catalogSavedAt stays as it was.
        assertFalse(Catalog.syncAll(app) { name, _, _ -> steps += name })
        assertEquals(listOf("Live TV", "Live TV: 8", "Movies", "Movies: failed", "Series", "Series: 3"), steps)
        assertEquals(savedAt, Prefs.catalogSavedAt(app))
        Catalog.clearCaches()
        // All three sections load from disk again, Movies from its copy saved by the first sync,
        // still holding 7 entries.
        assertEquals(listOf("live", "vod", "series"), Catalog.loadFromDisk(app))
        assertEquals(7, Catalog.vodStreams(app, "__all__").size)
        assertEquals(listOf("Dockside", "Cold Files"), Catalog.series(app, "20").map { it.name })
    }
}
