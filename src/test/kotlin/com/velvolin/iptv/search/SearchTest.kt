/*
 * The search job: opened from Home's search button, it lists the live, movie and series names of
 * the provider stand-in's line that match what the user types, and a result plays or opens its
 * details.
 */
package com.velvolin.iptv.search

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.pairDemoLine
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.ContactProfile
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.PlayerActivity
import com.velvolin.iptv.ui.SearchActivity
import com.velvolin.iptv.ui.SeriesDetailActivity
import com.velvolin.iptv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs Home and Search as real activities under Robolectric and polls with waitUntil, because
 * results and started screens appear asynchronously.
 */
class SearchTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The next screen [from] started that is a [cls], skipping others (Home may start some). */
    private fun started(from: Activity, cls: Class<*>): Intent {
        // waitUntil only receives a boolean, so the matching intent is kept in found from inside
        // the predicate and returned afterwards.
        var found: Intent? = null
        waitUntil(what = cls.simpleName) {
            // The sequence drains the queue of started activities until it is empty, so any
            // non-matching intent taken on the way is consumed and a later call can no longer see
            // it.
            generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
                ?.also { found = it } != null
        }
        // found is non-null once the predicate has returned true.
        return found!!
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, not every adapter item.
     */
    private fun rows(s: SearchActivity) = s.findViewById<RecyclerView>(R.id.rv).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Joins the kind and name texts, so "MOVIE" and "Steel Horizon" give "MOVIE Steel Horizon",
     * the form the expected list uses.
     */
    private fun label(row: android.view.View) =
        row.findViewById<TextView>(R.id.kind).text.toString() + " " + row.findViewById<TextView>(R.id.name).text

    @Test
    fun typedQueryListsEachKindAndResultsPlayOrOpen() {
        val host = Provider.main.base
        pairDemoLine("Velvolin Gold", "gold", host)
        CustomerContact.remember(app, ContactProfile(email = "viewer@example.com"))
        Catalog.clearCaches()

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.btn_search).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, started(home, SearchActivity::class.java)).setup().get()
        val input = search.findViewById<EditText>(R.id.input)
        // The first text is replaced at once; only "ÖN" decides the list. With case and accents
        // ignored it matches "on" inside "Sport One", "Cartoon Land", "Steel Horizon" and "The
        // Hendersons".
        input.setText("dock")
        input.setText("ÖN")
        val want = listOf("LIVE Sport One", "LIVE Cartoon Land", "MOVIE Steel Horizon", "SERIES The Hendersons")
        // Both lists are sorted, so the order the kinds appear in does not matter.
        waitUntil(what = "results") { rows(search).map(::label).sorted() == want.sorted() }

        rows(search).first { label(it) == "MOVIE Steel Horizon" }.performClick()
        val play = started(search, PlayerActivity::class.java)
        assertEquals("Steel Horizon", play.getStringExtra("name"))
        // The part after the last dot is dropped, so the check holds whatever extension the player
        // URL ends with.
        assertEquals("$host/movie/demo/demo123/1001", play.getStringExtra("url")?.substringBeforeLast('.'))
        rows(search).first { label(it) == "SERIES The Hendersons" }.performClick()
        // A series result opens its details with the series id instead of starting playback.
        assertEquals("601", started(search, SeriesDetailActivity::class.java).getStringExtra("series_id"))
    }
}
