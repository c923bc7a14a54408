/*
 * The rules under the movie and series screens: Library progress, recents and favourites, the
 * parental gate's decisions, the section search's handling of stale queries, and what the poster
 * and category rows show.
 */
package com.velvolin.iptv.library

import android.graphics.Bitmap
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Library.Resume
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.ParentalGate
import com.velvolin.iptv.ui.SectionSearch
import com.velvolin.iptv.ui.grid.PosterAdapter
import com.velvolin.iptv.ui.grid.PosterItem
import com.velvolin.iptv.ui.live.CategoryAdapter
import com.velvolin.iptv.waitUntil
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Four Robolectric tests cover Library, Prefs, ParentalGate, SectionSearch and the two grid
 * adapters. Each test writes state through their public calls and reads it back through the same
 * objects. Library and Prefs keep their data per application, so every call gets the context from
 * ctx. The UI tests build a bare AppCompatActivity to host dialogs and lists. They drive
 * Robolectric's main looper by hand through idle() and waitUntil.
 */
class LibraryRulesTest : AppTest() {
    /**
     * This is a getter, so each use reads the current test application instead of holding one from
     * construction.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Builds an episode Resume with type "ep", title "Ep <id>", url "u/<id>", series id, series
     * name "Show <series>", percent, done flag and updatedAt. The fourth argument is left null.
     */
    private fun ep(id: String, series: String, pct: Int, at: Long, done: Boolean = false) =
        Resume("ep", id, "Ep $id", null, "u/$id", pct, done, series, "Show $series", updatedAt = at)

    @Test
    fun progressRecentsAndFavorites() {
        Library.saveProgress(ctx, Resume("movie", "m1", "Heat", null, "u/m1", 40, false, updatedAt = 10))
        Library.saveProgress(ctx, ep("e1", "s1", 100, 20, done = true))
        Library.saveProgress(ctx, ep("e2", "s1", 30, 30))
        Library.saveProgress(ctx, ep("e9", "s2", 70, 25))
        // Saving m1 again replaces the first entry rather than adding one: it holds 60% and
        // updatedAt 40, the newest of all.
        Library.saveProgress(ctx, Resume("movie", "m1", "Heat", null, "u/m1", 60, false, updatedAt = 40))

        // Recents are ordered by updatedAt, newest first: m1 at 40, e2 at 30, e9 at 25, e1 at 20.
        // The finished e1 is still listed.
        assertEquals(listOf("m1", "e2", "e9", "e1"), Library.recents(ctx).map { it.id })
        // The finished e1 is left out here, while e2, the newer entry of the same series s1,
        // stays.
        assertEquals(listOf("m1", "e2", "e9"), Library.recentsBySeries(ctx).map { it.id })
        // The map holds only movies, keyed by id, with the last saved percent: 60, not 40.
        assertEquals(mapOf("m1" to 60), Library.movieProgressMap(ctx))
        // Keyed by series id: s1 gets 30 from its newest episode e2, not the 100 of the finished
        // e1.
        assertEquals(mapOf("s1" to 30, "s2" to 70), Library.seriesProgressMap(ctx))
        // Clearing by type "ep" removes every episode and leaves the movie.
        Library.clearHistory(ctx, "ep")
        assertEquals(listOf("m1"), Library.recents(ctx).map { it.id })
        Library.clearHistory(ctx, "movie")
        assertNull(Library.progress(ctx, "movie", "m1"))

        // Favourites are keyed by type and id, so "42" as a movie and "42" as a series are two
        // entries.
        val heat = Library.FavItem("movie", "42", "Heat", null)
        // toggleFavorite returns true when it adds an item.
        assertTrue(Library.toggleFavorite(ctx, heat))
        assertTrue(Library.toggleFavorite(ctx, Library.FavItem("series", "42", "Other", "i")))
        assertTrue(Library.isFavorite(ctx, "movie", "42"))
        // The series was added after the movie and is listed first.
        assertEquals(listOf("series", "movie"), Library.favorites(ctx).map { it.type })
        // A second toggle of the same movie removes it and returns false. The series with the same
        // id stays.
        assertFalse(Library.toggleFavorite(ctx, heat))
        assertFalse(Library.isFavorite(ctx, "movie", "42"))
        assertTrue(Library.isFavorite(ctx, "series", "42"))
    }

    /**
     * Advances the paused main looper clock by ms and runs the tasks due by then. idle(0) runs
     * only what is already posted.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun gateOpensUnlockedAtOnceAndLockedThroughTheResetCode() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var opened = 0
        Prefs.setParentalPin(ctx, "1234")
        // Only category "7" of "vod" is locked, so category "8" opens at once with no dialog.
        Prefs.setParentalCats(ctx, "vod", setOf("7"))
        Prefs.toggleItemLock(ctx, "movie:5")
        ParentalGate.openCategory(a, "vod", "8") { opened++ }
        // The lock key includes the type, so "series:5" is open even though "movie:5" is locked.
        ParentalGate.openItem(a, "series:5") { opened++ }
        assertEquals(2, opened)
        // The forgotten-PIN way: the panel's reset code removes the PIN and opens.
        Prefs.setParentalResetCode(ctx, "RESET9")
        // The locked movie shows the PIN dialog, and the callback does not run yet.
        ParentalGate.openItem(a, "movie:5") { opened++ }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Lets the newly posted dialog show before getLatestDialog reads it.
        idle(0)
        val reset = ShadowDialog.getLatestDialog() as AlertDialog
        // The code field is the first child of AppCompat's custom frame in that dialog.
        reset.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.let { (it.getChildAt(0) as EditText).setText("RESET9") }
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals(3, opened)
        assertNull(Prefs.parentalPin(ctx))
        // With no PIN set there is nothing to ask: a locked category opens.
        ParentalGate.openCategory(a, "vod", "7") { opened++ }
        assertEquals(4, opened)

        // Adult categories are locked once; an unlock sticks.
        val cats = listOf(Catalog.Category("1", "FR | Films 18+"), Catalog.Category("2", "Drama"))
        // Of the two names, only "FR | Films 18+" is locked, and "Drama" stays open.
        ParentalGate.lockAdult(ctx, "series", cats)
        assertEquals(setOf("1"), Prefs.parentalCats(ctx, "series"))
        // This toggle is the user unlocking category 1.
        Prefs.toggleParentalCat(ctx, "series", "1")
        // A second lockAdult call does not lock category 1 again, so the unlock holds.
        ParentalGate.lockAdult(ctx, "series", cats)
        assertEquals(emptySet<String>(), Prefs.parentalCats(ctx, "series"))
    }

    @Test
    fun searchDropsStaleQueriesAndClearsQuietly() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val box = EditText(a)
        // While nothing has been shown, the loader suspends on this gate. That keeps the first
        // query's load in flight.
        val gate = CompletableDeferred<Unit>()
        val shown = mutableListOf<List<String>>()
        var clears = 0
        var cancels = 0
        // The loader returns the same three titles for every query. A single "Alien" result
        // therefore shows the list was narrowed to the query after loading.
        val handle = SectionSearch.attach(box, MainScope(), {
            if (shown.isEmpty()) gate.await()
            listOf("Heat", "Heathers", "Alien")
        }, { shown += it }, { clears++ }, { cancels++ }) { it }
        // "hea" is still loading when "alien" replaces it: only "alien" is shown.
        box.setText("hea")
        // Advances 400 ms of looper time so any delayed search for "hea" can start and block on
        // the gate.
        idle(400)
        box.setText("alien")
        // Releases the stale "hea" load. Its three matches must never reach shown.
        gate.complete(Unit)
        waitUntil(what = "results") { shown.isNotEmpty() }
        idle(400)
        assertEquals(listOf(listOf("Alien")), shown)
        assertEquals(2, cancels)
        // Emptying the box calls the clear callback at once, without advancing the looper.
        box.setText("")
        assertEquals(1, clears)
        box.setText("heat")
        // Clearing through the handle while "heat" is pending empties the box. It calls no clear
        // callback, and no results arrive after 400 ms.
        handle.clear()
        idle(400)
        assertEquals("", box.text.toString())
        assertEquals(1, clears)
        assertEquals(1, shown.size)
    }

    @Test
    fun rowsShowTheirOwnPosterAndHighlight() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The item animator is turned off so a rebind replaces the row's content at once. The list
        // becomes the content view so rows are laid out.
        fun shown(adapter: RecyclerView.Adapter<*>) = RecyclerView(a).apply {
            layoutManager = LinearLayoutManager(a); itemAnimator = null; this.adapter = adapter; a.setContentView(this)
        }
        // A row rebound to an item without an image while the earlier item's image still loads
        // keeps the placeholder.
        val png = Buffer().also { Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        // The PNG body is held back one second, so the image load is still running when the row is
        // rebound.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(png).setBodyDelay(1, TimeUnit.SECONDS)); start() }
        val posters = PosterAdapter { _, _ -> }
        val grid = shown(posters)
        posters.submit(listOf(PosterItem("1", "Heat", server.url("/heat.png").toString(), -1)))
        // Waits until the image request reaches the server before rebinding.
        waitUntil(what = "the image request") { server.requestCount == 1 }
        // Same id "1" with a new title and no image, so the same row is rebound.
        posters.submit(listOf(PosterItem("1", "Alien", null, -1)))
        waitUntil(what = "the rebind") { grid.getChildAt(0)?.findViewById<TextView>(R.id.title)?.text == "Alien" }
        val poster = grid.getChildAt(0).findViewById<ImageView>(R.id.poster)
        val placeholder = poster.drawable
        // Waits 2.5 s of wall time, past the 1 s delay, so the late "Heat" image would have
        // arrived by then.
        val end = System.currentTimeMillis() + 2_500
        waitUntil { System.currentTimeMillis() > end }
        // Identity check: the row still holds the very placeholder drawable captured after the
        // rebind.
        assertTrue(poster.drawable === placeholder)
        server.shutdown()

        // Home style 6 highlights the selected row of a layout whose root is the row's text.
        Prefs.setHomeStyle(ctx, 6)
        val categories = CategoryAdapter { _, _ -> }
        val column = shown(categories)
        categories.submit(listOf(Catalog.Category("1", "News"), Catalog.Category("2", "Sports")))
        waitUntil(what = "the rows") { column.childCount == 2 }
        // Reads state_selected from each row's drawable state: the first row is selected and the
        // second is not.
        assertEquals(listOf(true, false), (0..1).map { android.R.attr.state_selected in column.getChildAt(it).drawableState })
    }
}
