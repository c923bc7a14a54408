/*
 * The TV guide job from Home's Guide button, against the provider stand-in's XMLTV: the first
 * category's rows with their programmes, the focused programme's details, D-pad moves, the preview,
 * playing a channel, the category choice and back, the saved guide file on a second open, a
 * guide that fails to load and is asked again after the failure window, and a country feed chosen
 * in Settings.
 */
package com.velvolin.iptv.guide

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.pairDemoLine
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Xmltv
import com.velvolin.iptv.settings.pick
import com.velvolin.iptv.settings.tile
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.stubs.StubServer
import com.velvolin.iptv.ui.GuideActivity
import com.velvolin.iptv.ui.PlayerActivity
import com.velvolin.iptv.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.time.Duration

class GuideTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val unavailable get() = app.getString(R.string.epg_unavailable_title)

    /** The active line, assigned by the panel so its sync leaves it be. */
    @Before
    fun line() {
        pairDemoLine("Demo", "demo")
        Prefs.setEpgUrl(app, null)
        Catalog.clearCaches()
        guides().clear()
        File(app.cacheDir, "xmltv").deleteRecursively()
    }

    /** Other tests read the guide too: none may see what these tests changed. */
    @After
    fun forgetGuides() = guides().clear()

    /** Xmltv's guides kept in memory, so a test can forget them or age a failed load. */
    @Suppress("UNCHECKED_CAST")
    private fun guides() = Xmltv::class.java.getDeclaredField("guides").apply { isAccessible = true }
        .get(Xmltv) as MutableMap<String, Xmltv.Guide>

    private fun open() = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
    private fun GuideActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun GuideActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** The texts of the first row's programme cells. */
    private fun GuideActivity.firstRow(): List<String> {
        val rv = findViewById<ViewGroup>(R.id.g_rv).takeIf { it.childCount > 0 } ?: return emptyList()
        val cells = rv.getChildAt(0).findViewById<ViewGroup>(R.id.cells)
        return (0 until cells.childCount).map { (cells.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun guideShowsProgrammesAndPlaysTheChosenChannel() {
        val a = open()
        waitUntil(what = "programmes") { a.firstRow().any { it.isNotEmpty() && it != unavailable } }
        assertEquals("News", a.text(R.id.g_cat))
        assertEquals("Velvolin News", a.text(R.id.g_chan))
        val now = System.currentTimeMillis()
        val progs = runBlocking { Xmltv.programmes(app, Catalog.guideUrl(app)!!, "news.vv", null) }
        val onNow = progs.first { now in it.startMs until it.endMs }
        assertEquals(onNow.title, a.text(R.id.g_now_title))
        assertEquals("${onNow.title} on Velvolin News.", a.text(R.id.g_now_desc))
        assertTrue(a.text(R.id.g_now_time).isNotEmpty())
        assertEquals(onNow.title, a.firstRow().first())

        a.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(progs[progs.indexOf(onNow) + 1].title, a.text(R.id.g_now_title))
        a.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("World Report", a.text(R.id.g_chan))
        val preview = a.findViewById<PlayerView>(R.id.g_player)
        waitUntil(what = "preview") { preview.player?.currentMediaItem?.localConfiguration?.uri.toString().contains("/102.") }

        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)

        // Left at the ruler's start opens the category choice; back closes it before the screen.
        a.key(KeyEvent.KEYCODE_DPAD_LEFT); a.key(KeyEvent.KEYCODE_DPAD_LEFT)
        val panel = a.findViewById<ViewGroup>(R.id.g_left)
        assertTrue(a.findViewById<ViewGroup>(R.id.guide_panel).isShown)
        a.onBackPressed()
        assertFalse(a.findViewById<ViewGroup>(R.id.guide_panel).isShown || a.isFinishing)
        a.key(KeyEvent.KEYCODE_MENU)
        panel.getChildAt(1).performClick()
        waitUntil(what = "Sports") { a.text(R.id.g_chan) == "Sport One" }
        assertEquals("Sports", a.text(R.id.g_cat))
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun secondOpenReadsTheSavedGuideFile() {
        val first = open()
        waitUntil(what = "programmes") { first.firstRow().any { it.isNotEmpty() && it != unavailable } }
        val title = first.text(R.id.g_now_title)
        val saved = File(app.cacheDir, "xmltv").listFiles()!!.single { it.extension == "guide" }
        saved.writeText(saved.readText().replace("<title>$title</title>", "<title>Saved copy</title>"))
        guides().clear()
        val second = open()
        waitUntil(what = "saved guide") { second.text(R.id.g_now_title) == "Saved copy" }
    }

    @Test
    fun failedGuideShowsItsMessageAndIsAskedAgainAfterTheWindow() {
        var up = false
        val feed = StubServer().start()
        val real = Catalog.guideUrl(app) ?: "${Provider.main.base}/xmltv.php?username=demo&password=demo123"
        feed.route("GET", "/epg.xml") { if (up) MockResponse().setBody(URL(real).readText()) else MockResponse().setResponseCode(500) }
        val url = feed.url + "epg.xml"
        Prefs.setEpgUrl(app, url)
        val a = open()
        waitUntil(what = "failure") { a.firstRow() == listOf(unavailable) }
        assertEquals(app.getString(R.string.epg_unavailable_msg), a.text(R.id.g_now_desc))

        up = true
        guides()[url] = Xmltv.Guide(emptyMap(), emptyMap(), System.currentTimeMillis() - 11 * 60_000L)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        waitUntil(what = "retry") { a.firstRow().any { it.isNotEmpty() && it != unavailable } }
        feed.stop()
    }

    @Test
    fun countryFeedChosenInSettingsShowsItsProgrammes() {
        fun country(index: Int) {
            val s = com.velvolin.iptv.settings.open()
            tile(s, R.string.s_epg_sources); pick(1); pick(index)
        }
        country(4)  // France: the stand-in's gzip feed, its titles marked "(FR)"
        val a = open()
        waitUntil(what = "the feed") { a.firstRow().any { it.endsWith("(FR)") } }
        country(2)  // Canada: no feed there
        val b = open()
        waitUntil(what = "failure") { b.firstRow() == listOf(unavailable) }
    }
}
