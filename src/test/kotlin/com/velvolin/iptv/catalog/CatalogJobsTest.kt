/*
 * The catalogue's jobs against the provider stand-ins: boot's library step (per-section progress,
 * then a second start from disk, then a sync once another playlist is active), boot's
 * ensureBestHost moving off a dead saved host, Settings' "Fix streaming", the pairing screen's
 * manual line, and an M3U playlist on Home.
 */
package com.velvolin.iptv.catalog

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.ContactProfile
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.HostLog
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.SettingsActivity
import com.velvolin.iptv.ui.SplashActivity
import com.velvolin.iptv.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Runs the catalogue's jobs through real screens against Provider.main, Provider.second and
 * PanelDevices. Each test activates a playlist locally, then either boots through boot, which
 * assigns a line on the panel and steps the looper until SplashActivity starts a screen, or drives
 * SettingsActivity or DeviceActivity directly. PanelDevices' line for this device's key is shared
 * between tests. keepPanelLine saves it before each test, and restore puts it back, or drops what
 * a test assigned, while also restarting both providers and clearing addAnswersEmpty. Progress is
 * read from HostLog lines and Prefs.catalogSavedAt, and results from Catalog and PlaylistStore.
 */
class CatalogJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = Provider.main.base
    private val second get() = Provider.second.base

    private val key get() = Device.activationKey(app)
    /**
     * Null when the panel held no line for this key before the test.
     */
    private var panelLine: PanelDevices.Assignment? = null

    @Before
    fun keepPanelLine() {
        panelLine = PanelDevices.lines[key]
    }

    @After
    fun restore() {
        Provider.main.start()
        Provider.second.start()
        PanelDevices.addAnswersEmpty = false
        // Puts the saved line back, or removes the key when there was none, so an assignment made
        // by a test does not reach the next one.
        panelLine?.let { PanelDevices.lines[key] = it } ?: PanelDevices.lines.remove(key)
    }

    /**
     * Saves the dto as the store's playlist and as a local playlist marked active, then
     * invalidates the catalogue so nothing cached for a previous line is used.
     */
    private fun activate(dto: PlaylistDto) {
        PlaylistStore.save(app, dto, null)
        Playlists.markActive(app, Playlists.addFromDto(app, dto, null).id)
        Catalog.invalidate(app)
    }

    /**
     * The panel-side JSON of an xtream line on Provider.main, in the form boot hands to
     * PanelDevices.assign.
     */
    private fun xtream(user: String, pass: String) = JSONObject().put("type", "xtream").put("name", "Line")
        .put("host", main).put("username", user).put("password", pass)

    /** Starts the app with the panel assigning [line] to this device; returns the next screen's class name. */
    private fun boot(line: JSONObject): String {
        CustomerContact.remember(app, ContactProfile(email = "viewer@example.com"))
        // Assigned before launch, so the splash's panel check finds this line.
        PanelDevices.assign(key, line, null)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The splash's intro and pauses run on looper time: step it in quarter seconds.
        for (step in 0..240) {
            // Consuming the start here means a later boot in the same test waits for its own
            // screen.
            shadowOf(app).nextStartedActivity?.let { return it.component!!.className }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(15)
        }
        error("boot went nowhere")
    }

    @Test
    fun bootSyncsEachSectionWithProgressThenASecondStartReadsTheDisk() {
        activate(PlaylistDto("xtream", "Line", main, "demo", "demo123", null))
        assertEquals(HomeActivity::class.java.name, boot(xtream("demo", "demo123")))
        for (step in listOf("Live TV: 8", "Movies: 7", "Series: 3")) {
            // Each step text maps to its log line: "Live TV: 8" becomes "sync Live TV ok: 8
            // items".
            assertTrue(step, HostLog.lines().any { "sync ${step.replace(":", " ok:")} items" in it })
        }
        assertTrue(Prefs.catalogSavedAt(app) > 0)

        // Memory cleared and both providers stopped, so Home and the counts below can only come
        // from the saved copy on disk.
        Catalog.clearCaches()
        Provider.main.stop()
        Provider.second.stop()
        assertEquals(HomeActivity::class.java.name, boot(xtream("demo", "demo123")))
        assertEquals(7, runBlocking { Catalog.vodStreams(app, null) }.size)
        assertEquals(listOf("Crime", "Family"), runBlocking { Catalog.seriesCategories(app) }.map { it.name })

        // The operator assigns an M3U playlist in the line's place: the day-old saved copy is not
        // its, so the next boot syncs the M3U playlist before Home.
        Provider.main.start()
        // One day old stays inside the refresh interval, so the sync that follows comes from the
        // playlist change, and it must move catalogSavedAt past dayOld.
        val dayOld = System.currentTimeMillis() - 24 * 3600_000L
        Prefs.setCatalogSavedAt(app, dayOld)
        val m3u = JSONObject().put("type", "m3u").put("name", "List").put("url", "$main/get.php?username=demo&password=demo123&type=m3u_plus")
        assertEquals(HomeActivity::class.java.name, boot(m3u))
        assertTrue(Prefs.catalogSavedAt(app) > dayOld)
        // Channels from an M3U list each carry their own URL.
        assertTrue(runBlocking { Catalog.liveStreams(app, null) }.all { it.url != null })
    }

    @Test
    fun bootMovesOffADeadSavedHostToTheLinesOtherHost() {
        // room101's own key, so no health record of another test counts as fresh.
        activate(PlaylistDto("xtream", "Room", main, "room101", "r101pass", null))
        // Only Provider.main is stopped; Provider.second stays up, so boot must save the second
        // host on the line.
        Provider.main.stop()
        assertEquals(HomeActivity::class.java.name, boot(xtream("room101", "r101pass")))
        assertEquals(second, PlaylistStore.get(app)!!.host)
        assertEquals(8, runBlocking { Catalog.liveStreams(app, null) }.size)
    }

    /** Presses Settings' "Fix streaming" tile; returns the toast it ends with. */
    private fun fixStreaming(): String {
        val rv = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv)
        val tiles = rv.adapter!!
        // Gathers every TextView's text under a view, searching its children in depth-first order.
        fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        // Creates and binds a holder for each adapter position instead of reading the
        // RecyclerView's children, so a tile is found whether or not it is on screen.
        val tile = (0 until tiles.itemCount).map { tiles.createViewHolder(rv, tiles.getItemViewType(it)).also { h -> tiles.bindViewHolder(h, it) } }
            .first { app.getString(R.string.s_fix_stream) in texts(it.itemView) }
        val before = ShadowToast.shownToastCount()
        tile.itemView.performClick()
        // Waits for at least two new toasts and takes the latest as the result.
        waitUntil(20, "the fix result") { ShadowToast.shownToastCount() > before + 1 }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun fixStreamingSwitchesToTheWorkingHostOrSaysNoneWasFound() {
        activate(PlaylistDto("xtream", "Line", main, "demo", "demo123", null))
        // The screen boot returns is not checked; this only brings the line up before the host is
        // stopped.
        boot(xtream("demo", "demo123"))
        Provider.main.stop()
        assertEquals(app.getString(R.string.switched_server), fixStreaming())
        assertEquals(second, PlaylistStore.get(app)!!.host)
        assertEquals(second, Playlists.all(app).first { Playlists.isActive(app, it) }.host)
        // After the switch the live section is no longer ready, so it has to be synced again on
        // the new host.
        assertTrue(!Catalog.sectionReady("live"))

        Provider.second.stop()
        // With both providers stopped no host is found, and the saved host stays the second one.
        assertEquals(app.getString(R.string.no_server_found), fixStreaming())
        assertEquals(second, PlaylistStore.get(app)!!.host)
    }

    private fun submitManual(user: String, pass: String): DeviceActivity {
        val a = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        // The host field is left empty; the test below shows the line still ends up on a working
        // host.
        a.findViewById<EditText>(R.id.in_host).setText("")
        a.findViewById<EditText>(R.id.in_user).setText(user)
        a.findViewById<EditText>(R.id.in_pass).setText(pass)
        a.findViewById<View>(R.id.btn_submit).performClick()
        return a
    }

    @Test
    fun manualLineIsRefusedWithBadCredentialsAndAGoodOneIsVerifiedSavedAndActivated() {
        // No saved line, so one appearing below marks the good submit's completion.
        PlaylistStore.clear(app)
        val before = ShadowToast.shownToastCount()
        submitManual("demo", "wrong")
        waitUntil(20, "the refusal") { ShadowToast.shownToastCount() > before }
        assertEquals(app.getString(R.string.bad_credentials), ShadowToast.getTextOfLatestToast())

        // Provider.main is stopped, so the verified line must be saved with the second host.
        Provider.main.stop()
        // A panel that leaves "ok" out of its answer has saved the line.
        PanelDevices.addAnswersEmpty = true
        submitManual("demo", "demo123")
        waitUntil(20, "the line to be activated") { PlaylistStore.get(app) != null }
        assertEquals(second, PlaylistStore.get(app)!!.host)
        // The panel now holds the manual line under this device's key.
        assertEquals("demo", PanelDevices.lines[key]!!.playlist.getString("username"))
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Exactly one toast, the refusal, so the good submit showed none.
        assertEquals("no toast after the refusal", before + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun m3uPlaylistListsItsChannelsAndHomeHidesMoviesSeriesAndCatchUp() {
        val url = "$main/get.php?username=demo&password=demo123&type=m3u_plus"
        activate(PlaylistDto("m3u", "List", null, null, null, url))
        assertEquals(HomeActivity::class.java.name, boot(JSONObject().put("type", "m3u").put("name", "List").put("url", url)))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // An M3U playlist has no movies, series or catch-up, so these three tiles are gone from
        // Home.
        for (tile in listOf(R.id.tile_movies, R.id.tile_series, R.id.tile_catchup)) {
            assertEquals(View.GONE, home.findViewById<View>(tile).visibility)
        }
        val channels = runBlocking { Catalog.liveStreams(app, "Sports") }
        assertEquals(listOf("Sport One", "Sport Two", "Motor TV"), channels.map { it.name })
        // liveUrl returns a channel's own URL when it has one, here the first Sports entry's from
        // the list.
        assertEquals("$main/live/demo/demo123/201.ts", Catalog.liveUrl(app, channels[0]))
        assertEquals(listOf("News", "Sports", "Kids"), runBlocking { Catalog.liveCategories(app) }.map { it.name })
        // The M3U list yields no movies, so the VOD list is empty.
        assertTrue(runBlocking { Catalog.vodStreams(app, null) }.isEmpty())
    }
}
