/*
 * Home in every style the settings offer (0..9 and 11), against the stand-ins: the style's layout
 * binds, the tiles show their counts once the catalogue is synced, the footer marquee lies below the
 * tiles, each tile and button opens its screen, the clock ticks (a cleared clock is filled again
 * within a second), and the rails, guide list or library of the style are there.
 */
package com.velvolin.iptv.home

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.home.HomeFixture.app
import com.velvolin.iptv.home.HomeFixture.text
import com.velvolin.iptv.ui.CatchupActivity
import com.velvolin.iptv.ui.GuideActivity
import com.velvolin.iptv.ui.LiveActivity
import com.velvolin.iptv.ui.MovieDetailActivity
import com.velvolin.iptv.ui.ReferenceSettingsActivity
import com.velvolin.iptv.ui.SearchActivity
import com.velvolin.iptv.ui.SeriesActivity
import com.velvolin.iptv.ui.SeriesDetailActivity
import com.velvolin.iptv.ui.SettingsActivity
import com.velvolin.iptv.ui.VodActivity
import com.velvolin.iptv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** One run a style; the stand-ins live in the sandbox only with the plain runner, hence no parameterised runner. */
class HomeStylesTest : AppTest() {

    @Test
    fun homeInEveryStyle() {
        HomeFixture.line()
        for (style in Prefs.homeStyleIds) {
            try { homeShowsCountsAndOpensEveryScreen(style) } catch (e: Throwable) { throw AssertionError("style $style", e) }
        }
    }

    private fun homeShowsCountsAndOpensEveryScreen(style: Int) {
        Prefs.setHomeStyle(app, style)
        val home = HomeFixture.home().get()
        waitUntil(30, "the counts") { text(home, R.id.count_live) == "8 channels" }
        assertEquals("3 catch-up channels", text(home, R.id.count_catchup))
        assertTrue(Regex("\\d+ movies").matches(text(home, R.id.count_movies)))
        val marquee = home.findViewById<android.view.View>(R.id.marquee)
        waitUntil(what = "the footer marquee") { marquee.isShown && marquee.isLaidOut && !marquee.isLayoutRequested }
        fun top(v: android.view.View) = IntArray(2).also { v.getLocationInWindow(it) }[1]
        val tiles = listOf(R.id.tile_live, R.id.tile_movies, R.id.tile_series, R.id.tile_catchup).map { home.findViewById<android.view.View>(it) }
        assertTrue("the footer marquee covers the tiles", top(marquee) >= tiles.filter { it.isShown }.maxOf { top(it) + it.height })

        val screens = listOf(R.id.tile_live to LiveActivity::class.java, R.id.tile_movies to VodActivity::class.java,
            R.id.tile_series to SeriesActivity::class.java, R.id.tile_catchup to CatchupActivity::class.java,
            R.id.btn_search to SearchActivity::class.java, R.id.btn_guide to GuideActivity::class.java,
            R.id.btn_settings to if (style == 6) ReferenceSettingsActivity::class.java else SettingsActivity::class.java)
        for ((id, screen) in screens) {
            home.findViewById<android.view.View>(id).performClick()
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }

        home.findViewById<android.widget.TextView>(R.id.clock).text = ""
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(text(home, R.id.clock).isNotEmpty())

        val lists = HomeFixture.views(home.window.decorView).filterIsInstance<RecyclerView>()
        when (style) {
            5, 8, 11 -> {
                val rail = lists.first()
                waitUntil(what = "the first rail") { rail.findViewHolderForAdapterPosition(0) != null }
                rail.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
                val detail = if (style == 11) SeriesDetailActivity::class.java else MovieDetailActivity::class.java
                assertEquals(detail.name, shadowOf(app).nextStartedActivity.component!!.className)
            }
            6 -> waitUntil(what = "the channel list") { lists.single().adapter!!.itemCount == 8 }
            9 -> assertEquals(2, lists.size)
            else -> assertTrue(lists.isEmpty())
        }
    }
}
