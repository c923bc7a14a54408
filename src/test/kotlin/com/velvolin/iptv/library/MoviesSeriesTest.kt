/*
 * Movies and series as a user browses them from Home's tiles, against the provider stand-in: the
 * cinema screen and its list screen, details and play, the series screen with episodes, auto
 * resume and a report, favourites and continue watching, the parental gates, the category picker,
 * and what reloadResult leaves out.
 */
package com.velvolin.iptv.library

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.pairDemoLine
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.PanelReports
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.CinemaActivity
import com.velvolin.iptv.ui.MovieDetailActivity
import com.velvolin.iptv.ui.PlayerActivity
import com.velvolin.iptv.ui.SeriesActivity
import com.velvolin.iptv.ui.SeriesDetailActivity
import com.velvolin.iptv.ui.VodActivity
import com.velvolin.iptv.ui.grid.PosterAdapter
import com.velvolin.iptv.ui.reloadResult
import com.velvolin.iptv.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * These tests build the real movie and series screens with Robolectric and walk from screen to
 * screen as a user would. Each step takes the Intent the last screen started and builds the next
 * activity from it. next() consumes the shadow application's queue of started intents, while
 * peekNextStartedActivity only looks, so a test can check that nothing started yet. The helpers
 * flatten view trees, wait for RecyclerView rows to be bound, and type a PIN into the newest
 * dialog. Parental locks, favourites and progress go through Prefs and Library before a screen
 * opens, and the screens are expected to reflect them.
 */
class MoviesSeriesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val host get() = Provider.main.base

    /** The active line, assigned by the panel so its sync monitor leaves it be. */
    @Before
    fun line() {
        // Clears the catalogue caches so nothing cached by an earlier test is served to this one.
        Catalog.clearCaches()
        pairDemoLine("Line", "gold", host)
    }

    /**
     * Depth-first, with each view listed before its children. A non-ViewGroup ends the recursion.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Returns the first TextView whose text equals t, and throws if none matches.
     */
    private fun text(root: View, t: String) = views(root).filterIsInstance<TextView>().first { it.text.toString() == t }
    /**
     * Removes the intent from the queue, so each started activity can be taken only once.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity
    private fun titles(rv: RecyclerView) = (rv.adapter as PosterAdapter).currentList.map { it.title }
    /**
     * Rows are bound only after layout, so this waits until the holder at pos exists before
     * returning its view.
     */
    private fun row(rv: RecyclerView, pos: Int): View {
        waitUntil(what = "row $pos") { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }
    private fun click(rv: RecyclerView, pos: Int, long: Boolean = false) =
        row(rv, pos).let { if (long) it.performLongClick() else it.performClick() }
    /**
     * Types the code into the first EditText of the newest dialog and presses its positive button.
     * It then runs the main looper so the gate's reaction happens before the test goes on.
     */
    private fun pin(code: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(code)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * setup() takes the activity through create, start and resume, so the screen is laid out and
     * starts loading when this returns.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent()): T = Robolectric.buildActivity(c, i).setup().get()
    /**
     * Opens a browse list. A null category is put as a null extra.
     */
    private fun list(c: Class<out Activity>, cat: String? = null) =
        open(c, Intent().putExtra("cinema_browse", true).putExtra("cinema_category", cat)).findViewById<RecyclerView>(R.id.rv_posters)

    @Test
    fun moviesOpenTheCinemaItsListAndDetailsThatPlay() {
        // Opening the movies screen starts CinemaActivity, checked on the next line.
        open(VodActivity::class.java)
        val cinema = open(CinemaActivity::class.java, next().also { assertEquals(CinemaActivity::class.java.name, it.component!!.className) })
        waitUntil(what = "rails") { cinema.rails.isNotEmpty() }
        assertEquals(listOf("Recently added", "Action", "Comedy", "Drama"), cinema.rails.map { it.title })
        val root = cinema.window.decorView
        // Tapping the "Comedy" rail title starts the list for category 11 with the browse flag
        // set.
        text(root, "Comedy").performClick()
        val toList = next()
        assertEquals("11" to true, toList.getStringExtra("cinema_category") to toList.getBooleanExtra("cinema_browse", false))
        text(root, app.getString(R.string.search)).performClick()
        assertTrue(next().getBooleanExtra("cinema_search", false))
        // The second RecyclerView in tree order; its first poster opens the movie details.
        click(views(root).filterIsInstance<RecyclerView>()[1], 0)
        val detail = open(MovieDetailActivity::class.java, next())
        // The first "vod" entry of the provider catalogue; its plot and rating must appear in the
        // details.
        val info = Provider.catalogue.getJSONArray("vod").getJSONObject(0)
        waitUntil(what = "movie info") { detail.findViewById<TextView>(R.id.plot).text.startsWith(info.getString("plot")) }
        assertTrue(info.getString("rating") in detail.findViewById<TextView>(R.id.meta).text)
        detail.findViewById<View>(R.id.btn_play).performClick()
        val play = next()
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // Play sends the URL that Catalog.movieUrl builds for id 1001 with extension mp4, and only
        // those two fields are set.
        assertEquals(Catalog.movieUrl(app, Catalog.Movie("1001", "", null, null, null, "mp4")), play.getStringExtra("url"))

        // Reuses the list Intent captured from the "Comedy" tap.
        val vod = open(VodActivity::class.java, toList)
        val posters = vod.findViewById<RecyclerView>(R.id.rv_posters)
        waitUntil(what = "comedies") { titles(posters).sorted() == listOf("Lost Luggage", "The Wedding Planner's Cat") }
        val sort = vod.findViewById<TextView>(R.id.btn_sort)
        // Three taps cycle the sort label through latest, A–Z and back to default.
        val labels = (1..3).map { sort.performClick(); sort.text.toString() }
        assertEquals(listOf(R.string.sort_latest, R.string.sort_az, R.string.sort_default).map(app::getString), labels)
        // The uppercase "RUN" still finds "Night Run".
        vod.findViewById<EditText>(R.id.et_search).setText("RUN")
        waitUntil(what = "search") { titles(posters) == listOf("Night Run") }
    }

    @Test
    fun seriesDetailsListEpisodesPlayResumeAndReport() {
        open(SeriesActivity::class.java)
        val cinema = open(CinemaActivity::class.java, next())
        waitUntil(what = "rails") { cinema.rails.map { it.title } == listOf("Recently added", "Crime", "Family") }
        click(views(cinema.window.decorView).filterIsInstance<RecyclerView>()[1], 0)
        val intent = next()
        // The first poster of the series rail opens series 501.
        assertEquals("501", intent.getStringExtra("series_id"))
        val detail = open(SeriesDetailActivity::class.java, intent)
        // Six episodes are loaded while the episode list shows three.
        waitUntil(what = "episodes") { detail.episodes.size == 6 }
        val eps = detail.findViewById<RecyclerView>(R.id.rv_episodes)
        assertEquals(3, eps.adapter!!.itemCount)
        // Row 1 plays episode 50112. The URL carries the line's user and password as path parts.
        click(eps, 1)
        val url = "$host/series/demo/demo123/50112.mp4"
        assertEquals(url, next().getStringExtra("url"))

        // Choosing the first reason and sending reaches the PanelReports store with the playback
        // URL in the report text.
        detail.findViewById<View>(R.id.btn_report).performClick()
        val d = ShadowDialog.getLatestDialog()
        (d.findViewById<ViewGroup>(R.id.report_reason_group).getChildAt(0)).performClick()
        d.findViewById<View>(R.id.report_send_button).performClick()
        waitUntil(what = "report") { PanelReports.reports.any { "Playback URL: $url" in it.optString("text") } }

        // Episode 2 finished: auto resume plays episode 3 and marks 2 watched.
        Library.saveProgress(app, Library.Resume("ep", "50112", "E2", null, url, 100, true, "501"))
        // Reopens the same series with the auto_resume extra added to a copy of the first Intent.
        val again = open(SeriesDetailActivity::class.java, Intent(intent).putExtra("auto_resume", true))
        // Peeks so the resume Intent stays queued for next() below.
        waitUntil(what = "resume") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("$host/series/demo/demo123/50113.mp4", next().getStringExtra("url"))
        val watched = row(again.findViewById(R.id.rv_episodes), 1).findViewById<View>(R.id.ep_watched)
        assertEquals(View.VISIBLE, watched.visibility)
    }

    @Test
    fun favoritesContinueWatchingAndTheGates() {
        // With no category, the list shows all seven movies.
        val all = list(VodActivity::class.java)
        waitUntil(what = "movies") { titles(all).size == 7 }
        // A long press opens a two-item menu. Item 0 is what puts "Night Run" into the favourites
        // list below.
        click(all, titles(all).indexOf("Night Run"), long = true)
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Waits until the menu rows are laid out, since performItemClick needs them.
        waitUntil { menu.childCount == 2 }
        shadowOf(menu).performItemClick(0)
        // "__fav__" and "__cont__" are passed as the category to open the favourites and continue
        // watching lists.
        val favs = list(VodActivity::class.java, "__fav__")
        waitUntil(what = "favourites") { titles(favs) == listOf("Night Run") }
        Library.saveProgress(app, Library.Resume("movie", "1202", "Paper Lanterns", null, "u", 40, false))
        val cont = list(VodActivity::class.java, "__cont__")
        waitUntil(what = "continue watching") { (cont.adapter as PosterAdapter).currentList.map { it.progress } == listOf(40) }
        val cinema = open(CinemaActivity::class.java)
        waitUntil(what = "rails") { cinema.rails.isNotEmpty() }
        // Continue watching comes first, then Recently added, then My List.
        assertEquals(listOf("Continue watching", "Recently added", "My List"), cinema.rails.take(3).map { it.title })

        // A locked category, and a locked movie, open only with the PIN.
        Prefs.setParentalPin(app, "1234")
        Prefs.setParentalCats(app, "vod", setOf("10"))
        Prefs.toggleItemLock(app, "movie:1101")
        val vod = open(VodActivity::class.java, Intent().putExtra("cinema_browse", true))
        val posters = vod.findViewById<RecyclerView>(R.id.rv_posters)
        // Category 10 holds the three action titles, so browsing shows 4 of the 7 movies.
        waitUntil(what = "unlocked movies") { titles(posters).size == 4 }
        // Position 4 in the category list is the locked category 10.
        click(vod.findViewById(R.id.rv_categories), 4)
        // A wrong PIN leaves the list at the same four titles.
        pin("9999")
        assertEquals(4, titles(posters).size)
        click(vod.findViewById(R.id.rv_categories), 4)
        pin("1234")
        waitUntil(what = "action") { titles(posters).sorted() == listOf("Cargo 9", "Night Run", "Steel Horizon") }
        // Position 0 brings back the four titles from outside category 10.
        click(vod.findViewById(R.id.rv_categories), 0)
        waitUntil { titles(posters).size == 4 }
        // "Lost Luggage" is movie 1101, locked by item. Nothing starts until the PIN is entered.
        click(posters, titles(posters).indexOf("Lost Luggage"))
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        pin("1234")
        assertEquals(MovieDetailActivity::class.java.name, next().component!!.className)

        // Continue watching keeps a locked movie's and a locked series' item locks.
        Library.saveProgress(app, Library.Resume("ep", "50112", "E2", null, "u", 40, false, "501"))
        Prefs.toggleItemLock(app, "movie:1202")
        Prefs.toggleItemLock(app, "series:501")
        // A movie in continue watching resumes straight into the player, and a series opens its
        // details. The item lock applies to both.
        for ((screen, opened) in listOf(VodActivity::class.java to PlayerActivity::class.java,
                SeriesActivity::class.java to SeriesDetailActivity::class.java)) {
            val resumed = list(screen, "__cont__")
            waitUntil(what = "continue watching") { titles(resumed).size == 1 }
            click(resumed, 0)
            assertEquals(null, shadowOf(app).peekNextStartedActivity())
            pin("1234")
            assertEquals(opened.name, next().component!!.className)
        }
    }

    @Test
    fun pickerKeepsRecentCategoriesAndReloadLeavesOutLockedHiddenAndParental() {
        val vod = open(VodActivity::class.java, Intent().putExtra("cinema_browse", true))
        val posters = vod.findViewById<RecyclerView>(R.id.rv_posters)
        // Opens the picker from the screen title, waits for its four categories, taps the row with
        // that name, and checks that the dialog closed.
        fun pick(name: String) {
            vod.findViewById<View>(R.id.screen_title).performClick()
            val d = ShadowDialog.getLatestDialog()
            val grid = views(d.window!!.decorView).filterIsInstance<RecyclerView>().single()
            waitUntil(what = "picker") { grid.adapter!!.itemCount == 4 }
            (0..3).map { row(grid, it) as TextView }.first { it.text == name }.performClick()
            assertTrue(!d.isShowing)
        }
        pick("Drama")
        pick("Comedy")
        waitUntil(what = "comedies") { titles(posters).size == 2 }
        // Recent categories are stored as ids joined by newlines, newest first: Comedy (11), then
        // Drama (12).
        assertEquals("11\n12", app.getSharedPreferences("trex_category_navigation", 0).getString("recent_vod", ""))

        // Category 10 is locked, Drama (12) is hidden, and movie 1101 is locked and also a
        // favourite.
        Prefs.setParentalCats(app, "vod", setOf("10"))
        Prefs.setHidden(app, "vod", setOf("12"))
        Prefs.toggleItemLock(app, "movie:1101")
        Library.toggleFavorite(app, Library.FavItem("movie", "1101", "Lost Luggage", null))
        val (entries, rails) = runBlocking { open(CinemaActivity::class.java).reloadResult() }
        // Only 1102 is left: the locked 1101 is dropped, and categories 10 and 12 contribute
        // nothing.
        assertEquals(listOf("1102"), entries.map { it.id })
        // No My List rail appears, even though its only favourite is the locked 1101.
        assertEquals(listOf("Recently added", "Comedy"), rails.map { it.title })
    }
}
