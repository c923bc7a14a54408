/*
 * The rules under the player, Live TV and catch-up: the URL the player opens per stream format and
 * type, the progress kept on leaving, channel up/down wrapping, the guide offset on now/next, and
 * the catch-up URL.
 */
package com.velvolin.iptv.player

import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.LiveActivity
import com.velvolin.iptv.ui.PlayerActivity
import com.velvolin.iptv.waitUntil
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts from the line WatchBase sets up, with the catalogue read afresh and the format
 * set to ts.
 */
class PlayerRulesTest : WatchBase() {

    @Test
    fun urlPerStreamFormatAndType() {
        // "auto" takes ts, which the stand-in's line allows.
        for ((format, ext) in listOf("ts" to "ts", "m3u8" to "m3u8", "auto" to "ts")) {
            Prefs.setStreamFormat(app, format)
            // The third channel row is stream 103, as the URL shows.
            row(openLive().b.rvChannels, 2).performClick()
            assertEquals("$host/live/demo/demo123/103.$ext", next<PlayerActivity>().uri())
        }
        // Movie 1002 is looked up in category 10. Its URL ends in .mkv even though the format
        // setting is still auto from the loop, so the setting does not decide movie extensions.
        val movie = Catalog.movieUrl(app, runBlocking { Catalog.vodStreams(app, "10") }.first { it.streamId == "1002" })!!
        PlayerActivity.start(app, movie, "Night Run", type = "movie", parentId = "1002")
        assertEquals("$host/movie/demo/demo123/1002.mkv", next<PlayerActivity>().uri())
        // The episode URL takes the extension it is given, here mp4.
        PlayerActivity.start(app, Catalog.episodeUrl(app, "50111", "mp4")!!, "Dockside S1E1",
            type = "ep", streamId = "50111", parentId = "501")
        assertEquals("$host/series/demo/demo123/50111.mp4", next<PlayerActivity>().uri())
    }

    @Test
    fun progressKeptOnLeaving() {
        // 30000 of 120000 ms is 25 percent. The position is kept and the entry is not finished.
        val quarter = PlayerActivity.progressEntry("ep", "50111", "501", "Dockside S1E1", null, "u", 30_000, 120_000)!!
        assertEquals(listOf(25, 30_000L, false), listOf(quarter.percent, quarter.positionMs, quarter.finished))
        // 118000 of 120000 ms counts as finished: 100 percent, with the position reset to 0 so the
        // next start is from the beginning.
        val done = PlayerActivity.progressEntry("movie", "1", null, "A", null, "u", 118_000, 120_000)!!
        assertEquals(listOf(100, 0L, true), listOf(done.percent, done.positionMs, done.finished))
        // An unknown duration (-1) gives no progress entry.
        assertNull(PlayerActivity.progressEntry("movie", "1", null, "A", null, "u", 5_000, -1))

        // An episode resumes under its own id, and leaving a stream of unknown length keeps that point.
        Library.saveProgress(app, quarter)
        PlayerActivity.start(app, "$host/series/demo/demo123/50111.mp4", "Dockside S1E1",
            type = "ep", streamId = "50111", parentId = "501")
        // The activity is built from the intent that start issued, so its extras reach the player.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Playback resumes at the saved 30000 ms.
        assertEquals(30_000L, screen.get().player.currentPosition)
        // Pausing and stopping saves progress again. Apart from its timestamp it equals the entry
        // saved before.
        screen.pause().stop()
        assertEquals(quarter, Library.progress(app, "ep", "50111")!!.copy(updatedAt = 0))
        // The series map is keyed by the parent id 501 and shows the episode's 25 percent.
        assertEquals(25, Library.seriesProgressMap(app)["501"])
    }

    @Test
    fun channelUpDownWraps() {
        PlayerActivity.start(app, "$host/live/demo/demo123/103.ts", "Business Now", isLive = true,
            streamId = "103", category = "1")
        val p = next<PlayerActivity>()
        // Category 1 has three channels: 101, 102 and 103.
        waitUntil(what = "channel list") { p.channels.size == 3 }
        // Up from 103, the last channel, wraps to 101, the first.
        p.zap(1)
        assertEquals("101", p.streamId)
        // Down from 101 wraps to 103, and down again reaches 102.
        p.zap(-1)
        p.zap(-1)
        assertEquals("$host/live/demo/demo123/102.ts", p.uri())
        // The channel change records both the last stream and its category.
        assertEquals("102" to "1", Prefs.lastLiveStreamId(app) to Prefs.lastLiveCategoryId(app))

        // From Favourites, up and down move through the favourites only.
        listOf("201" to "Sport One", "102" to "World Report").forEach { (id, name) ->
            Library.toggleFavorite(app, Library.FavItem("live", id, name, null))
        }
        PlayerActivity.start(app, "$host/live/demo/demo123/102.ts", "World Report", isLive = true,
            streamId = "102", category = LiveActivity.FAV_ID)
        val f = next<PlayerActivity>()
        // Opened from Favourites, the list holds only the two favourites.
        waitUntil(what = "favourites") { f.channels.size == 2 }
        // Up from 102 moves to favourite 201, and the saved category stays the favourites id.
        f.zap(1)
        assertEquals("201" to LiveActivity.FAV_ID, Prefs.lastLiveStreamId(app) to Prefs.lastLiveCategoryId(app))
    }

    @Test
    fun guideOffsetAndCatchupUrl() {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        fun at(t: String) = fmt.parse(t)!!.time
        fun entry(title: String, from: String, to: String) = Catalog.EpgEntry(title, from, to, "", at(from), at(to))
        // The entries are given out of order, so nowNext must not rely on list order.
        val list = listOf(entry("B", "2024-05-01 11:00", "2024-05-01 12:00"), entry("A", "2024-05-01 10:00", "2024-05-01 11:00"))
        // With offset 0 at 10:30, A (10:00–11:00) is on now and B is next.
        assertEquals("A" to "B", PlayerActivity.nowNext(list, at("2024-05-01 10:30"), 0).let { it.first?.title to it.second?.title })
        // Offset 60 shifts the guide so that at 10:30 A has not yet begun. Nothing is on now and A
        // is next.
        assertEquals(null to "A", PlayerActivity.nowNext(list, at("2024-05-01 10:30"), 60).let { it.first?.title to it.second?.title })

        // Only a channel with archive set has catch-up.
        val ch = Catalog.Channel("101", "Velvolin News", null, "news.vv", "1", archive = true)
        // The timeshift URL carries the duration in minutes (20:00 to 20:45 gives 45), the start
        // as yyyy-MM-dd:HH-mm in the same local zone as at(), and the stream id with .ts.
        assertEquals("$host/timeshift/demo/demo123/45/2024-05-01:20-00/101.ts",
            Catalog.archiveUrl(app, ch, at("2024-05-01 20:00"), at("2024-05-01 20:45")))
    }
}
