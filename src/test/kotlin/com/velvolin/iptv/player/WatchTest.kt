/*
 * The watching jobs against the provider and panel stand-ins: Live TV from its tile to the player
 * and back at the last channel, the live player's now/next, channel change and problem report, a
 * movie's progress and resume, an external player, and catch-up from its tile to the archive URL.
 */
package com.velvolin.iptv.player

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.stubs.PanelReports
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.CatchupActivity
import com.velvolin.iptv.ui.LiveActivity
import com.velvolin.iptv.ui.PlayerActivity
import com.velvolin.iptv.waitUntil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The active line on the provider stand-in, assigned to this device by the panel stand-in (so the
 * panel sync leaves it be), with the catalogue read afresh.
 */
abstract class WatchBase : AppTest() {
    /**
     * The Robolectric application under test.
     */
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val host get() = Provider.main.base

    /**
     * This runs before every test of the subclasses.
     */
    @Before
    fun line() {
        // A line with no m3u URL, whose credentials demo/demo123 appear in every stream URL below.
        val gold = PlaylistDto("xtream", "Velvolin Gold", host, "demo", "demo123")
        val expires = "2030-06-30 23:59:59"
        PanelDevices.keys[Device.id(app)] = Device.activationKey(app)
        val rev = PanelDevices.assign(Device.activationKey(app), JSONObject().put("type", "xtream")
            .put("name", gold.name).put("host", host).put("username", "demo").put("password", "demo123"), expires).revision
        PanelAssignment.remember(app, gold, expires, "gold", rev)
        // The line becomes the current playlist, with its expiry.
        PlaylistStore.save(app, gold, expires)
        // Cached catalogue data from an earlier test would otherwise be reused.
        Catalog.clearCaches()
        // The ts format makes live URLs end in .ts.
        Prefs.setStreamFormat(app, "ts")
    }

    /** The activity the app started last, launched as Android would. */
    protected inline fun <reified T : Activity> next(): T {
        // Reading nextStartedActivity consumes the intent. The class is checked, then the activity
        // is built from that same intent so its extras apply.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, i.component?.className)
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    /** The row at [pos] of [rv], laid out. */
    protected fun row(rv: RecyclerView, pos: Int): View {
        // The list is measured and laid out at 900×2000 so view holders exist without a window.
        // The !! fails if the row at pos was not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 900, 2000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /**
     * This is null when the player has no media item.
     */
    protected fun PlayerActivity.uri() = player.currentMediaItem?.localConfiguration?.uri?.toString()

    protected fun openLive(): LiveActivity {
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // The channels load asynchronously, so the test waits until the adapter has any.
        waitUntil(what = "channels") { live.channelAdapter.itemCount > 0 }
        return live
    }
}

class WatchTest : WatchBase() {

    @Test
    fun liveTvListsCategoryPlaysChannelAndReopensAtIt() {
        // 102 is made a favourite before Live TV opens, so its row shows the badge.
        Library.toggleFavorite(app, Library.FavItem("live", "102", "World Report", null))
        val live = openLive()
        // Live TV opens at category 1.
        assertEquals("1", live.categoryId)
        assertEquals(listOf("Velvolin News", "World Report", "Business Now"),
            (0..2).map { row(live.b.rvChannels, it).findViewById<TextView>(R.id.name).text.toString() })
        assertEquals(listOf(false, true, false),
            (0..2).map { row(live.b.rvChannels, it).findViewById<View>(R.id.fav_badge).isVisible })

        row(live.b.rvChannels, 0).performClick()
        val p = next<PlayerActivity>()
        assertEquals("$host/live/demo/demo123/101.ts", p.uri())
        // The stand-in's bytes are no video, so the player reports the failure.
        waitUntil(what = "player state") { p.player.playerError != null }
        assertTrue(p.findViewById<View>(R.id.error).isVisible)
        // Playing a channel records it as the last live stream.
        assertEquals("101", Prefs.lastLiveStreamId(app))

        // Reopening Live TV plays the last channel at once (autoplay is on by default).
        Robolectric.buildActivity(LiveActivity::class.java).setup()
        waitUntil(what = "replay") { shadowOf(app).peekNextStartedActivity() != null }
        // The replay intent carries the last stream id, 101.
        assertEquals("101", shadowOf(app).nextStartedActivity.getStringExtra("stream_id"))
    }

    @Test
    fun livePlayerShowsNowNextChangesChannelAndReports() {
        // The epg id news.vv lets the player look up the guide for now/next.
        PlayerActivity.start(app, "$host/live/demo/demo123/101.ts", "Velvolin News", isLive = true,
            streamId = "101", epgId = "news.vv", category = "1")
        val p = next<PlayerActivity>()
        val now = p.findViewById<TextView>(R.id.fs_now_title)
        waitUntil(what = "now/next") { now.text.isNotEmpty() }
        // The stand-in's hourly slots of a channel cycle through its titles, so next follows now.
        val titles = Provider.catalogue.getJSONArray("programmes")
        // single fails unless exactly one programme title ends the now text.
        val k = (0 until titles.length()).single { now.text.endsWith(titles.getString(it)) }
        // Next is the title after now, wrapping to the first at the end of the list.
        assertTrue(p.findViewById<TextView>(R.id.fs_next_title).text.endsWith(titles.getString((k + 1) % titles.length())))

        waitUntil(what = "channel list") { p.channels.size == 3 }
        // Channel up from 101 plays 102 and records it as the last stream.
        p.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals("$host/live/demo/demo123/102.ts", p.uri())
        assertEquals("102", Prefs.lastLiveStreamId(app))

        p.findViewById<View>(R.id.fs_m_report).performClick()
        val d = ShadowDialog.getLatestDialog()
        (d.findViewById<RadioGroup>(R.id.report_reason_group).getChildAt(0) as RadioButton).performClick()
        d.findViewById<Button>(R.id.report_send_button).performClick()
        waitUntil(what = "report") {
            PanelReports.reports.any { "Playback URL: $host/live/demo/demo123/102.ts" in it.optString("text") }
        }
    }

    @Test
    fun movieLeftHalfWayShowsProgressAndResumes() {
        val url = "$host/movie/demo/demo123/1001.mp4"
        // What the player keeps when a two-minute movie is left at one minute.
        Library.saveProgress(app, PlayerActivity.progressEntry("movie", "1001", null, "Steel Horizon", null, url, 60_000, 120_000)!!)
        assertEquals(50, Library.movieProgressMap(app)["1001"])

        // The movie is restarted from its recents entry, whose URL is the saved one.
        PlayerActivity.start(app, Library.recents(app).first().url, "Steel Horizon", type = "movie", parentId = "1001")
        val p = next<PlayerActivity>()
        assertEquals(url, p.uri())
        // The player resumes at the saved 60000 ms.
        assertEquals(60_000L, p.player.currentPosition)
        // The player has left idle or failed, so it began preparing the URL.
        assertTrue(p.player.playbackState != Player.STATE_IDLE || p.player.playerError != null)
    }

    @Test
    fun externalPlayerGetsTheChannelUrl() {
        // With an external player chosen, a channel click sends the stream out instead of starting
        // PlayerActivity.
        Prefs.setExternalPlayer(app, "vlc")
        val live = openLive()
        // The second row is stream 102, sent as an ACTION_VIEW intent to the VLC package with the
        // URL as data.
        row(live.b.rvChannels, 1).performClick()
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("org.videolan.vlc", i.`package`)
        assertEquals("$host/live/demo/demo123/102.ts", i.dataString)
    }

    @Test
    fun catchupListsPastProgrammesAndPlaysOne() {
        val c = Robolectric.buildActivity(CatchupActivity::class.java).setup().get()
        waitUntil(what = "archive channels") { c.archiveChannels.isNotEmpty() }
        // Only channels with archive are listed, here 101, 103 and 201 from more than one
        // category.
        assertEquals(listOf("101", "103", "201"), c.archiveChannels.map { it.streamId })
        val rv = c.findViewById<RecyclerView>(R.id.rv_channels)
        row(rv, 0).performClick()
        waitUntil(what = "programmes") { c.programmes.isNotEmpty() }
        // The stand-in keeps the 24 hours before now; newest first.
        assertEquals(24, c.programmes.size)
        // The list is newest first, so the first entry is the most recent past programme.
        val last = c.programmes.first()
        assertTrue(last.endMs <= System.currentTimeMillis())
        // No entry starts later than the one before it, so start times never rise down the list.
        assertFalse(c.programmes.zipWithNext().any { (a, b) -> a.startMs < b.startMs })

        // Playing the newest programme gives a timeshift URL with duration 60, its local start
        // time and stream 101.
        row(c.findViewById(R.id.rv_epg), 0).performClick()
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(last.startMs))
        assertEquals("$host/timeshift/demo/demo123/60/$start/101.ts", next<PlayerActivity>().uri())
    }
}
