/*
 * Home's jobs against the stand-ins: the expiry banner and its one reminder, the operator's remote
 * config (brand, support dialog, footer, backdrop slides with a video, tuning, pushed theme),
 * "update playlist", and the app update from Home's prompt and from Settings' "Check for update".
 */
package com.velvolin.iptv.home

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.UpdateManager
import com.velvolin.iptv.home.HomeFixture.app
import com.velvolin.iptv.home.HomeFixture.text
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.stubs.PanelFiles
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.SettingsActivity
import com.velvolin.iptv.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeJobsTest : AppTest() {

    /**
     * Null when no dialog has been shown or the latest one is not an `AlertDialog`.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test
    fun lineExpiringInThreeDaysWarnsAndRemindsOnce() {
        // `reminded` is static (hence the null receiver) and outlives each activity. It is cleared
        // so a reminder given in an earlier test does not suppress this one.
        HomeActivity::class.java.getDeclaredField("reminded").apply { isAccessible = true }.setBoolean(null, false)
        // A minute short of three days ahead; the banner is expected to count this as "3 days".
        val at = System.currentTimeMillis() + 3 * 86_400_000L - 60_000
        HomeFixture.line(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(Date(at)))
        val home = HomeFixture.home().get()
        // `at / 1000 * 1000` drops the milliseconds that the seconds-only expiry string loses, so
        // the formatted local date matches.
        val date = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(at / 1000 * 1000))
        waitUntil(what = "the banner") { text(home, R.id.expiry) == app.getString(R.string.expiry_banner_soon, "3 days", date) }
        val reminder = latestAlert()!!
        assertTrue(reminder.isShowing)
        reminder.dismiss()
        // A second Home shows the banner again, but the latest dialog is still the dismissed
        // reminder, so no new reminder was shown.
        val again = HomeFixture.home().get()
        waitUntil(what = "the second banner") { text(again, R.id.expiry).isNotEmpty() }
        assertFalse(latestAlert()!!.isShowing)
    }

    @Test
    fun operatorConfigBrandsAndFillsHome() {
        // Two slides: a video marked by `kind`, and an image whose duration is 0.
        val slides = JSONArray().put(JSONObject().put("url", "files/intro.mp4").put("kind", "video"))
            .put(JSONObject().put("url", "files/backdrop-1.png").put("duration", 0))
        HomeFixture.line(config = JSONObject()
            .put("brand", JSONObject().put("logo", "files/logo.png").put("accent", "#FF112233"))
            .put("support", JSONObject().put("enabled", true).put("qr", "https://help.example").put("text", "Call 123"))
            .put("tuning", JSONObject().put("buffer_ms", 4000))
            .put("footer", "  Big match tonight  ")
            .put("theme", 7)
            .put("backdrop", JSONObject().put("interval", 9).put("slides", slides)))
        // The style is set locally after the config carrying theme 7 is saved, and the end of the
        // test still reads style 4.
        Prefs.setHomeStyle(app, 4)
        val home = HomeFixture.home().get()
        waitUntil(what = "the footer") { home.findViewById<View>(R.id.marquee).visibility == View.VISIBLE }
        assertEquals("Big match tonight", text(home, R.id.marquee))
        // The relative logo path is resolved against the panel server's URL.
        assertEquals(Panel.server.url + "files/logo.png", BrandManager.logoUrl(app))
        assertEquals(0xFF112233.toInt(), BrandManager.accent(app))
        assertEquals(4000, Prefs.bufferMs(app))
        assertEquals("4321", Prefs.parentalResetCode(app))
        // Slides are stored compactly as `u`, `k` and `d`. The image gets an empty kind, and both
        // slides take the interval of 9 as their duration, including the one that gave 0. The
        // `replace` call undoes JSON's escaped slashes.
        assertEquals("""[{"u":"files/intro.mp4","k":"video","d":9},{"u":"files/backdrop-1.png","k":"","d":9}]""",
            Prefs.backdropSlides(app).replace("\\/", "/"))
        val video = home.findViewById<PlayerView>(R.id.backdrop_video)
        // The video slide comes first, so the backdrop player already holds its resolved URL.
        assertEquals(Panel.server.url + "files/intro.mp4", video.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(4, Prefs.homeStyle(app))

        // With support enabled, the button opens a dialog showing the configured text and a
        // visible QR image.
        home.findViewById<View>(R.id.btn_support).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Call 123", dialog.findViewById<TextView>(R.id.support_text).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<ImageView>(R.id.support_qr).visibility)
    }

    @Test
    fun themePushedByThePanelReinflatesHome() {
        HomeFixture.line(config = JSONObject().put("theme", 7))
        // The first Home is not kept; it is built only so its sync stores the pushed theme in
        // Prefs.
        HomeFixture.home()
        waitUntil(what = "the pushed theme") { Prefs.homeStyle(app) == 7 }
        // A Home built after the push inflates style 7's layout and theme, which are checked
        // through a tile's width and the resolved accent.
        val xci = HomeFixture.home().get()
        assertEquals(150, xci.findViewById<View>(R.id.tile_live).layoutParams.width)
        val accent = android.util.TypedValue().also { xci.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, it, true) }
        assertEquals(0xFFFB923C.toInt(), accent.data)
    }

    @Test
    fun updatePlaylistReadsThePanelAndResyncs() {
        HomeFixture.line()
        // Renaming the stored playlist lets the reload prove that the name comes back from the
        // panel.
        PlaylistStore.save(app, PlaylistStore.get(app)!!.copy(name = "Old name"), null)
        val home = HomeFixture.home().get()
        // A sync can be slow, hence the 30-second waits.
        waitUntil(30, "the first sync") { text(home, R.id.count_live) == "8 channels" }
        home.findViewById<View>(R.id.btn_update).performClick()
        waitUntil(30, "the reload") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.playlist_updated) }
        assertEquals("Velvolin Gold", PlaylistStore.get(app)!!.name)
        assertEquals("8 channels", text(home, R.id.count_live))
    }

    @Test
    fun announcedUpdateIsDownloadedAndHandedToTheInstaller() {
        HomeFixture.line(config = JSONObject().put("app", JSONObject().put("auto", true).put("code", 3).put("url", "files/velvolin-3.apk")))
        val controller = HomeFixture.home()
        waitUntil(what = "the offer") { latestAlert()?.isShowing == true }
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the offer without install permission first sends the user to the
        // unknown-sources settings screen.
        waitUntil(what = "the permission screen") { shadowOf(app).nextStartedActivity?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, the pause and resume cycle lets Home carry on and hand
        // the downloaded file to the installer.
        controller.pause().resume()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(UpdateManager.PACKAGE_TYPE, install.type)
        assertEquals("com.velvolin.iptv.fileprovider", install.data!!.authority)
        // The installer gets a FileProvider URI with a read grant. The file under
        // `cacheDir/updates` must equal the panel's APK byte for byte.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/updates/update.apk", install.data!!.path)
        assertArrayEquals(PanelFiles.bytes("velvolin-3.apk"), java.io.File(app.cacheDir, "updates/update.apk").readBytes())
    }

    @Test
    fun settingsCheckOffersTheOperatorsUpdate() {
        HomeFixture.line()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The tile grid is taken to be the first `RecyclerView` in Settings whose adapter has
        // items.
        val grid = HomeFixture.views(settings.window.decorView).filterIsInstance<RecyclerView>().first { (it.adapter?.itemCount ?: 0) > 0 }
        val label = app.getString(R.string.s_update)
        // A `RecyclerView` binds only positions on screen, so each position is scrolled to and the
        // looper idled before its view holder is looked up. Unbound positions yield null and are
        // skipped.
        val tile = (0 until grid.adapter!!.itemCount).firstNotNullOf { i ->
            grid.scrollToPosition(i); shadowOf(android.os.Looper.getMainLooper()).idle()
            grid.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { v -> v.findViewById<TextView>(R.id.label).text == label }
        }
        tile.performClick()
        waitUntil(what = "the offer") { latestAlert()?.isShowing == true }
        val title = latestAlert()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        assertEquals(app.getString(R.string.update_available), title)
    }
}
