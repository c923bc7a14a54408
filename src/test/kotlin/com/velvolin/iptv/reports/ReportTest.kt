/*
 * Problem reports: from the movie screen's report button through the reason picker to the panel
 * stand-in, the two-minute cooldown per stream, and the URL lines of the report text.
 */
package com.velvolin.iptv.reports

import android.app.Activity
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.pairDemoLine
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Reporter
import com.velvolin.iptv.stubs.PanelReports
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.MovieDetailActivity
import com.velvolin.iptv.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReportTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The trailing slash is trimmed so that host joins into URLs without a double slash.
     */
    private val host get() = Provider.main.server.url.trimEnd('/')

    /** The active line, assigned by the panel so its sync leaves it be. */
    @Before
    fun line() {
        pairDemoLine("Velvolin Gold", "gold", host)
    }

    @After
    fun panelBack() { PanelReports.refuse = false }

    /** The movie screen of [id], opened as the movie list opens it. */
    private fun movie(id: String): Activity {
        // A plain Activity acts as the caller, because start needs one. The intent it starts is
        // read back from its shadow.
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        MovieDetailActivity.start(list, "$host/movie/demo/demo123/$id.mp4", id, "Big Film $id", null)
        return Robolectric.buildActivity(MovieDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    /** Presses report on [screen], picks reason [reason] and sends; waits for the outcome toast. */
    private fun report(screen: Activity, reason: Int): String {
        // Toasts are cleared so that the wait sees only this report's outcome.
        ShadowToast.reset()
        screen.findViewById<Button>(R.id.btn_report).performClick()
        val d = ShadowDialog.getLatestDialog()
        val send = d.findViewById<Button>(R.id.report_send_button)
        // Send stays disabled until a reason is picked.
        assertTrue(!send.isEnabled)
        (d.findViewById<RadioGroup>(R.id.report_reason_group).getChildAt(reason) as RadioButton).performClick()
        send.performClick()
        // The wait ends on any of the three outcome strings: sent, failed or already reported.
        val done = listOf(R.string.report_sent, R.string.report_failed, R.string.report_already).map(app::getString)
        waitUntil(what = "report outcome") { ShadowToast.getTextOfLatestToast() in done }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The trailing newline keeps an id such as rep-1 from also matching rep-12.
     */
    private fun reportsOf(id: String) = PanelReports.reports.filter { "Stream ID: $id\n" in it.optString("text") }

    @Test
    fun reportReachesPanelOnceWithinTwoMinutes() {
        // The id is unique per run, so reports and cooldowns from earlier runs do not count.
        val id = "rep-${System.nanoTime()}"
        val screen = movie(id)
        assertEquals(app.getString(R.string.report_sent), report(screen, 2))
        val sent = reportsOf(id).single()
        assertEquals(Device.id(app), sent.getString("device_id"))
        assertEquals("MOVIE", sent.getString("kind"))
        val text = sent.getString("text")
        // Index 2 of the reasons array is the radio button picked above.
        val reason = app.resources.getStringArray(R.array.report_reasons)[2]
        for (line in listOf("Problem: $reason", "Server URL: $host", "Playback URL: $host/movie/demo/demo123/$id.mp4",
                "Playlist: Velvolin Gold", "Device: ${Device.id(app)}", "Network:", "Host: 127.0.0.1", "Answers: HTTP ")) {
            assertTrue("$line in\n$text", line in text)
        }
        // A second report of the same stream within the cooldown is answered "already" and sends
        // nothing.
        assertEquals(app.getString(R.string.report_already), report(screen, 0))
        assertEquals(1, reportsOf(id).size)
    }

    @Test
    fun failedReportStartsNoCooldown() {
        val id = "fail-${System.nanoTime()}"
        val screen = movie(id)
        PanelReports.refuse = true
        assertEquals(app.getString(R.string.report_failed), report(screen, 1))
        PanelReports.refuse = false
        assertEquals(app.getString(R.string.report_sent), report(screen, 1))
        assertEquals(1, reportsOf(id).size)
    }

    @Test
    fun urlLinesDropBlankUrlsButKeepPlayback() {
        // With all three URLs set, each gets its own line, in the order server, playlist,
        // playback.
        assertEquals("Server URL: http://h\nPlaylist URL: http://h/get.php\nPlayback URL: http://h/1.ts",
            Reporter.urlLines("http://h", "http://h/get.php", "http://h/1.ts"))
        // Blank or whitespace URLs are dropped, but the playback line always stays, with a
        // placeholder when it has no URL.
        assertEquals("Playback URL: Not opened / unavailable", Reporter.urlLines("", " ", ""))
    }
}
