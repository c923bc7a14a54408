/*
 * Settings from Home's settings button, against the stand-ins: every choice tile keeps its choice,
 * hidden and locked categories, the PIN with the panel's reset code, the guide source, the account
 * dialog, history, WARP, and the reference settings screens of home styles 6, 8, 9 and 11.
 */
package com.velvolin.iptv.settings

import android.app.Activity
import android.app.Application
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Warp
import com.velvolin.iptv.core.WarpVpnService
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.stubs.WarpRegistration
import com.velvolin.iptv.ui.EpgSourcesDialog
import com.velvolin.iptv.ui.LiveActivity
import com.velvolin.iptv.ui.ParentalGate
import com.velvolin.iptv.ui.ReferenceSettingsActivity
import com.velvolin.iptv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Base64
import java.util.Date

/**
 * Most tests open Settings with open() and work its tiles and dialogs through the fixture's tile,
 * pick, type, press and next helpers.
 */
class SettingsTest : AppTest() {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test fun everyChoiceTileKeepsTheChoice() {
        val a = open()
        // Clicks the tile, picks list position choice, then compares the stored preference, with
        // the tile's label as the failure message.
        fun check(label: Int, choice: Int, want: Any?, got: () -> Any?) {
            tile(a, label); pick(choice); assertEquals(a.getString(label), want, got())
        }
        // Positions follow each dialog's item order, e.g. position 2 of the language list stores
        // "ar".
        check(R.string.s_change_language, 2, "ar") { Prefs.language(app) }
        check(R.string.s_change_layout, 1, "list") { Prefs.layout(app) }
        check(R.string.s_auto_refresh, 1, 1) { Prefs.refreshDays(app) }
        check(R.string.s_live_sort, 1, "name") { Prefs.liveSort(app) }
        check(R.string.s_stream_format, 1, "m3u8") { Prefs.streamFormat(app) }
        check(R.string.s_external, 2, "mx") { Prefs.externalPlayer(app) }
        check(R.string.s_picture, 1, "soft") { Prefs.pictureMode(app) }
        check(R.string.s_decoder, 2, "sw") { Prefs.userDecoder(app) }
        check(R.string.s_automatic, 0, false) { Prefs.autoPlay(app) }
        check(R.string.s_time_format, 1, true) { Prefs.is24h(app) }
        check(R.string.s_subtitle, 2, "large") { Prefs.subtitleSize(app) }
        check(R.string.s_epg_offset, 2, 60) { Prefs.epgOffsetMin(app) }
        // The theme position is looked up in homeStyleIds, so the check follows that list's order
        // rather than a fixed index.
        check(R.string.s_theme, Prefs.homeStyleIds.indexOf(3), 3) { Prefs.homeStyle(app) }
    }

    @Test fun languageChoiceShowsTheAppInThatLanguage() {
        /** What Android does when the app's locales change: its configuration takes them (Robolectric leaves that to the test). */
        fun choose(choice: Int) {
            tile(open(), R.string.s_change_language); pick(choice)
            // Robolectric does not apply the app locales itself, so the qualifiers are set to the
            // chosen language tags; an empty tag list falls back to en-rUS.
            RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { "en-rUS" })
        }
        choose(3)
        assertTrue("Langue" in tiles(open()))
        choose(0)
        assertTrue("Language" in tiles(open()))
    }

    @Test fun hiddenCategoriesVanishFromTheSection() {
        // The panel's line is made the active playlist so the hide dialog has categories to list.
        line()
        val a = open()
        tile(a, R.string.s_hide_live)
        val d = next()
        // Position 1 is "Sports", and it is stored by its category id "2", not its name.
        assertEquals(listOf("News", "Sports", "Kids"), items(d))
        pick(1); press()
        assertEquals(setOf("2"), Prefs.hidden(app, "live"))
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val rv = live.findViewById<RecyclerView>(R.id.rv_categories)
        // Waits until the category list has loaded more than one item.
        waitUntil(what = "categories") { (rv.adapter?.itemCount ?: 0) > 1 }
        val names = views(rv).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(names.toString(), "News" in names && "Sports" !in names)
    }

    @Test fun pinIsAskedBeforeAChangeAndResetWithThePanelCode() {
        val a = open()
        // With no PIN set, the typed PIN is saved directly.
        tile(a, R.string.s_parental); type("1234")
        assertEquals("1234", Prefs.parentalPin(app))
        // Once a PIN exists, a different one is refused with the wrong_pin toast.
        tile(a, R.string.s_parental); type("9999")
        assertEquals(a.getString(R.string.wrong_pin), toast())
        Prefs.setParentalResetCode(app, "4321")
        // The panel's reset code is accepted where the PIN is asked; next(ask) waits for the
        // following dialog, not the old one, and an empty entry there clears the PIN.
        tile(a, R.string.s_parental); val ask = dialog(); type("4321")
        next(ask); type("")
        assertNull(Prefs.parentalPin(app))
    }

    @Test fun lockedCategoriesAskForThePin() {
        line()
        val a = open()
        tile(a, R.string.s_parental_lock)
        // Without a PIN, locking only shows a message asking to set one first.
        assertEquals(a.getString(R.string.set_pin_before_lock), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        Prefs.setParentalPin(app, "1234")
        tile(a, R.string.s_parental_lock); type("1234")
        // The first pick chooses a section; next() waits for its category dialog, whose first
        // category is checked and saved as id "1".
        pick(0)
        next(); pick(0); press()
        assertEquals(setOf("1"), Prefs.parentalCats(app, "live"))
        var opened = false
        // Opening a locked category holds the callback back until the right PIN is typed into the
        // dialog that asks for it.
        ParentalGate.openCategory(a, "live", "1") { opened = true }
        assertFalse(opened)
        type("1234")
        assertTrue(opened)
    }

    @Test fun guideSourceIsCheckedAndSaved() {
        val a = open()
        // Position 2 takes a typed URL; "guide.xml" has no scheme, so it is refused and nothing is
        // stored.
        tile(a, R.string.s_epg_sources); pick(2); type("guide.xml")
        assertEquals(a.getString(R.string.epg_invalid_url), toast())
        assertNull(Prefs.epgUrl(app))
        // Surrounding spaces are trimmed, and the host is stored apart from the URL.
        tile(a, R.string.s_epg_sources); pick(2); type(" https://guide.example/all.xml ")
        assertEquals("https://guide.example/all.xml", Prefs.epgUrl(app))
        assertEquals("guide.example", Prefs.epgHost(app))
        // Position 1 lists the provider's guides; picking the first stores a guide URL on the main
        // provider's host.
        tile(a, R.string.s_epg_sources); pick(1); pick(0)
        assertEquals("${Provider.main.base}/guides/us.xml.gz", Prefs.epgUrl(app))
        // Position 0 clears both the URL and the host.
        tile(a, R.string.s_epg_sources); pick(0)
        assertNull(Prefs.epgUrl(app)); assertNull(Prefs.epgHost(app))
    }

    @Test fun guideUrlRule() {
        // The leading space is trimmed and the port is kept.
        assertEquals("http://a.example:8080/x", EpgSourcesDialog.validUrl(" http://a.example:8080/x"))
        // An empty string, a non-http scheme, a scheme with no host and a missing colon all yield
        // null.
        listOf("", "ftp://a.example/x", "https://", "http//a.example").forEach { assertNull(it, EpgSourcesDialog.validUrl(it)) }
    }

    @Test fun accountDialogShowsTheExpiryAndSavesCredentials() {
        line()
        val a = open()
        tile(a, R.string.s_account)
        val d = dialog()
        // The expected date uses the medium date format of the running locale, as the dialog does.
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(1908748799000))
        val expiry = a.getString(R.string.expiry_fmt, date)
        // "Checking…" until the provider answers, which may already have happened.
        waitUntil(what = "expiry") { views(d.window!!.decorView).any { it is TextView && it.text.toString() == expiry } }
        // Types into the dialog's first field and confirms; the stored playlist's username becomes
        // "demo2".
        type("demo2")
        assertEquals("demo2", PlaylistStore.get(app)!!.username)
    }

    @Test fun historyIsClearedAndThePlaylistReloaded() {
        // A saved movie position gives the clear something to remove.
        Library.saveProgress(app, Library.Resume("movie", "5", "Film", null, "u", 40, false))
        val a = open()
        tile(a, R.string.s_clear_movies)
        assertTrue(Library.recents(app).isEmpty())
        assertEquals(a.getString(R.string.cleared), toast())
        tile(a, R.string.s_reload)
        // No playlist is stored yet, so reload only reports that.
        assertEquals(a.getString(R.string.no_playlist_yet), toast())
        line()
        tile(a, R.string.s_reload)
        // Reloading goes to the provider, so the success toast is polled.
        waitUntil(30, "reload") { toast() == a.getString(R.string.playlist_updated) }
    }

    @Test fun warpAsksForTheVpnPermissionThenStartsTheTunnel() {
        val a = open()
        tile(a, R.string.s_warp)
        // The first click asks for VPN permission through an activity for result; cancelling it
        // shows vpn_denied.
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(a.getString(R.string.vpn_denied), toast())
        tile(a, R.string.s_warp)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil(what = "warp on") { toast() == a.getString(R.string.warp_on) }
        // After permission the tunnel service is started with its config text as an extra, parsed
        // here into a key map.
        val started = shadowOf(app).nextStartedService
        assertEquals(WarpVpnService::class.java.name, started.component!!.className)
        val cfg = WarpVpnService.parse(started.getStringExtra(WarpVpnService.EXTRA_CONFIG)!!)
        assertEquals(WarpRegistration.PEER_KEY, cfg["PublicKey"])
        assertEquals("127.0.0.1:2408", cfg["Endpoint"])
        assertTrue(cfg["Address"]!!.startsWith("172.16.0."))
        // The key registered is the public key of the config's private key.
        val pub = Warp.publicKey(Base64.getDecoder().decode(cfg["PrivateKey"]))
        assertEquals(WarpRegistration.keys.last(), Base64.getEncoder().encodeToString(pub))
        assertTrue(Prefs.warpEnabled(app))
        // A third click while enabled turns the tunnel off and sends ACTION_STOP to the service.
        tile(a, R.string.s_warp)
        assertEquals(a.getString(R.string.warp_off), toast())
        assertFalse(Prefs.warpEnabled(app))
        assertEquals(WarpVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test fun referenceScreensListTheSameActions() {
        Prefs.setHomeStyle(app, 6)
        val a = open()
        // Home style 6 makes Settings start ReferenceSettingsActivity and finish itself.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ReferenceSettingsActivity::class.java.name, next.component!!.className)
        val ref = Robolectric.buildActivity(ReferenceSettingsActivity::class.java, next).setup().get()
        assertNotNull(ref.findViewById(R.id.reference_settings_panel))
        assertTrue(a.isFinishing)
        // Styles 8, 9 and 11 keep SettingsActivity with text rows; the time format row opens a
        // dialog whose first item is the 12-hour format.
        for (style in listOf(8, 9, 11)) {
            Prefs.setHomeStyle(app, style)
            val s = open()
            val rows = views(s.window.decorView).filterIsInstance<TextView>()
            assertTrue("About" in rows.map { it.text.toString() })
            rows.first { it.text == s.getString(R.string.s_time_format) }.performClick()
            assertEquals(s.getString(R.string.fmt_12h), items().first())
        }
    }
}
