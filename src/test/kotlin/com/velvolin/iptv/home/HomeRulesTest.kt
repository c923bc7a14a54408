/*
 * The rules Home rests on: ThemeProfiles per style (layout, rails, poster columns, the profile and
 * motion looks it installs), the expiry banner's three states (with the expiry read from the saved
 * playlist or Prefs.lastExpiryMs), and the backdrop slides parsed from the stored config.
 */
package com.velvolin.iptv.home

import android.util.TypedValue
import androidx.media3.ui.PlayerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.home.HomeFixture.app
import com.velvolin.iptv.home.HomeFixture.text
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.ui.ThemeProfiles
import com.velvolin.iptv.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

class HomeRulesTest : AppTest() {

    @Test
    fun themeProfilesPerStyle() {
        // The 11 style ids map to 11 distinct layouts, so no two styles share one.
        assertEquals(11, Prefs.homeStyleIds.map(ThemeProfiles::homeLayout).toSet().size)
        assertEquals(R.layout.activity_home_appletv, ThemeProfiles.homeLayout(11))
        // Only styles 5, 8 and 11 have rails.
        assertEquals(listOf(5, 8, 11), Prefs.homeStyleIds.filter(ThemeProfiles::hasRails))
        // `posterColumns` depends on the stored style, so each style is saved before asking. With
        // a base of 6, style 6 gives 7, styles 8, 9 and 11 give 5, and all others keep 6.
        val columns = Prefs.homeStyleIds.associateWith { Prefs.setHomeStyle(app, it); ThemeProfiles.posterColumns(app, 6) }
        assertEquals(mapOf(6 to 7, 8 to 5, 9 to 5, 11 to 5), columns.filterValues { it != 6 })

        HomeFixture.line()
        // Style 9 installs its own accent, alert dialog theme and window animations on Home.
        Prefs.setHomeStyle(app, 9)
        val home = HomeFixture.home().get()
        val v = TypedValue()
        home.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, v, true)
        assertEquals(0xFF2DD4BF.toInt(), v.data)
        home.theme.resolveAttribute(androidx.appcompat.R.attr.alertDialogTheme, v, true)
        assertEquals(R.style.TrexMotion_AlertDialog, v.resourceId)
        assertEquals(R.style.TrexMotion_Activity, home.window.attributes.windowAnimations)
    }

    @Test
    fun expiryBannerStates() {
        val day = 86_400_000L
        val fmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
        // Saves a line with `expires`, then sets `Prefs.lastExpiryMs`, and returns the banner
        // text. " [warn]" is appended when the banner view has a background.
        fun banner(expires: String?, last: Long = 0): String {
            HomeFixture.line(expires)
            Prefs.setLastExpiryMs(app, last)
            val home = HomeFixture.home().get()
            waitUntil(what = "the banner") { text(home, R.id.expiry).isNotEmpty() }
            return text(home, R.id.expiry) + (if (home.findViewById<android.view.View>(R.id.expiry).background == null) "" else " [warn]")
        }
        assertEquals(app.getString(R.string.expiry_banner_valid, "30 Jun 2030"), banner("2030-06-30 12:00:00"))
        val later = System.currentTimeMillis() / 1000 * 1000 + 30 * day
        // With no expiry on the line, the banner falls back to `lastExpiryMs`. Thirty days ahead
        // reads as valid, without a warning.
        assertEquals(app.getString(R.string.expiry_banner_valid, fmt.format(Date(later))), banner(null, later))
        // Two days and one hour ahead reads "3 days", so a part day counts as a whole one, and the
        // banner warns.
        val soon = System.currentTimeMillis() + 2 * day + 3_600_000
        assertEquals(app.getString(R.string.expiry_banner_soon, "3 days", fmt.format(Date(soon))) + " [warn]", banner(null, soon))
        // A past expiry shows the expired text with the warning.
        assertEquals(app.getString(R.string.expiry_banner_expired, "1 Jan 2020") + " [warn]", banner("2020-01-01 12:00:00"))
    }

    @Test
    fun backdropSlidesFromTheStoredConfig() {
        // The panel config sets the backdrop to JSON null; the slides used come from `setBackdrop`
        // below.
        HomeFixture.line(config = JSONObject().put("backdrop", JSONObject.NULL))
        Prefs.setHomeStyle(app, 4)
        // Three slides: one with an empty URL, an image with duration 0, and a video whose ".MP4"
        // extension is recognised despite the upper case and the query string.
        Prefs.setBackdrop(app, "", "", """[{"u":""},{"u":"files/a.png","d":0},{"u":"files/b.MP4?x=1"}]""")
        val home = HomeFixture.home().get()
        val video = home.findViewById<PlayerView>(R.id.backdrop_video)
        // No player exists before the video slide is reached.
        assertNull(video.player)
        // After 1.1 seconds of looper time the backdrop has moved on to the video slide, whose URL
        // is resolved against the panel.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        assertEquals(Panel.server.url + "files/b.MP4?x=1", video.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNotNull(home.findViewById(R.id.backdrop_image))
    }
}
