/*
 * Boot from the launcher against the stand-ins: registration, the contact gate, pairing, the
 * library step into Home, a failed sync, the panel's answers at boot, and the panel sync monitor.
 */
package com.velvolin.iptv.boot

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.ContactProfile
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PanelSyncPolicy
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.ui.CustomerContactActivity
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.PlaylistsActivity
import com.velvolin.iptv.ui.SplashActivity
import com.velvolin.iptv.ui.UnauthorizedActivity
import com.velvolin.iptv.ui.savedLibraryFresh
import com.velvolin.iptv.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Drives boot end to end against Provider.main, Provider.second and the test panel. Each test sets
 * up state through helpers, then reads which screen SplashActivity or HomeActivity starts next.
 * paired saves one line both in PlaylistStore and as an active local playlist, assigns it on
 * PanelDevices and records that revision with PanelAssignment. panelSays writes this device's
 * entry into the panel's shared operator devices object, which the next boot reads. That object
 * and the providers outlive a test, so forgetDevice removes the entry and restarts both providers
 * after each one. boot consumes the start it waits for, so each later boot in a test sees only its
 * own screen.
 */
class BootTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val id get() = Device.id(app)
    /**
     * A getter over the panel's shared operator document. An entry put here under a device id is
     * what boot and the sync monitor read back for that device, and it stays until removed.
     */
    private val devices: JSONObject get() = Panel.operator.getJSONObject("devices")

    /**
     * Runs after every test, even a failing one, so a status left on this device or a provider
     * stopped mid-test cannot leak into the next test.
     */
    @After
    fun forgetDevice() {
        devices.remove(id)
        // start is called whether or not the test stopped the provider; the tests that call stop
        // count on this to bring it back.
        Provider.main.start()
        Provider.second.start()
    }

    /** Launches SplashActivity as the launcher does; returns the screen it goes to (intro included). */
    private fun boot(seconds: Long = 40): Intent {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // t counts looper time, not wall time: with the default 40 s that is 160 steps of 250 ms
        // before the check fails.
        var t = 0L
        while (shadowOf(app).peekNextStartedActivity() == null) {
            check(t < seconds * 1000) { "boot went nowhere" }
            // idleFor advances the main looper's clock so the splash's timed steps run; the short
            // real sleep lets work on other threads post back between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); t += 250
            Thread.sleep(15)
        }
        // nextStartedActivity removes the intent from the queue, so a later boot in the same test
        // waits for a new start instead of finding this one.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Storing a contact profile is what gets boot past CustomerContactActivity, as the first test
     * shows by booting before and after it.
     */
    private fun contactDone() = CustomerContact.remember(app, ContactProfile(email = "guest@example.com"))

    /** Saves the operator's "gold" line as the active playlist, assigned to this device on the panel. */
    private fun paired(user: String = "demo", pass: String = "demo123") {
        contactDone()
        // Empties the in-memory catalogue so sections loaded by an earlier test cannot count for
        // this line.
        Catalog.clearCaches()
        val dto = PlaylistDto("xtream", "Gold", Provider.main.server.url.trimEnd('/'), user, pass)
        val expires = "2030-06-30 23:59:59"
        PlaylistStore.save(app, dto, expires)
        val local = Playlists.addFromDto(app, dto, expires)
        Playlists.markActive(app, local.id)
        // The revision PanelDevices returns is recorded against the local playlist id, so the
        // device's record of its assignment matches the panel's current one, as boot would leave
        // it.
        val a = PanelDevices.assign(Device.activationKey(app), JSONObject().put("type", "xtream").put("name", "Gold")
            .put("host", dto.host).put("username", user).put("password", pass), expires)
        PanelAssignment.remember(app, dto, expires, local.id, a.revision)
    }

    private fun panelSays(status: String, message: String? = null) {
        // message may be null; org.json's put drops the key for a null value, so the entry then
        // holds only status.
        devices.put(id, JSONObject().put("status", status).put("message", message))
    }

    private fun screen(i: Intent) = i.component!!.className

    @Test
    fun freshInstallRegistersThenAsksContactThenPairs() {
        // The registration counter accumulates across tests, so only growth past this snapshot is
        // checked.
        val registers = PanelDevices.registers.get()
        assertEquals(CustomerContactActivity::class.java.name, screen(boot()))
        assertTrue(PanelDevices.registers.get() > registers)
        // Registration must leave PanelDevices holding this device's activation key under its id.
        assertEquals(Device.activationKey(app), PanelDevices.keys[id])
        contactDone()
        // Same empty playlist state, now with a contact: boot moves on to pairing.
        assertEquals(DeviceActivity::class.java.name, screen(boot()))
    }

    @Test
    fun pairedLineSyncsTheLibraryAndOpensHome() {
        paired()
        assertEquals(HomeActivity::class.java.name, screen(boot()))
        assertTrue(Prefs.catalogSavedAt(app) > 0)
        assertTrue(Catalog.sectionReady("vod") && Catalog.sectionReady("series"))
        // A second start reads the saved library and opens Home without a sync.
        assertTrue(runBlocking { savedLibraryFresh(app) })
        Catalog.clearCaches()
        assertEquals(HomeActivity::class.java.name, screen(boot()))
    }

    @Test
    fun failedSyncOffersRetryOrHandsOverToPlaylists() {
        paired()
        // With both providers stopped, the library sync after a paired line cannot succeed on
        // either host.
        Provider.main.stop()
        Provider.second.stop()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitUntil(90, "the sync failure dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.catalog_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(app.getString(R.string.catalog_use_saved), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)

        // A second playlist, on a host neither provider serves, gives the next boot another
        // playlist to hand over to.
        Playlists.addFromDto(app, PlaylistDto("xtream", "Other", "http://127.0.0.1:9", "x", "y"), null)
        val next = boot(60)
        // With more than one playlist, boot goes to PlaylistsActivity carrying
        // playlist_load_failed instead of stopping at the retry dialog.
        assertEquals(PlaylistsActivity::class.java.name, screen(next))
        assertTrue(next.getBooleanExtra("playlist_load_failed", false))
    }

    @Test
    fun panelStatusesAtBoot() {
        paired()
        panelSays("blocked", "Unpaid invoice")
        val blocked = boot()
        assertEquals(UnauthorizedActivity::class.java.name, screen(blocked))
        assertEquals("Unpaid invoice", blocked.getStringExtra("message"))
        // The block is remembered in Prefs, which is what the offline boot below relies on.
        assertTrue(Prefs.isDeviceBlocked(app))
        // Offline, a blocked TV stays blocked.
        Panel.server.down = true
        try {
            assertEquals(UnauthorizedActivity::class.java.name, screen(boot()))
            // An unreachable panel otherwise boots on what is saved.
            Prefs.setDeviceBlocked(app, false)
            assertEquals(HomeActivity::class.java.name, screen(boot()))
        } finally {
            // Reset in finally so later tests can reach the panel again.
            Panel.server.down = false
        }

        // A removed device goes back to pairing, and boot clears both the active line and the
        // playlist list.
        panelSays("removed")
        assertEquals(DeviceActivity::class.java.name, screen(boot()))
        assertFalse(PlaylistStore.has(app) || Playlists.has(app))
    }

    @Test
    fun pendingWithADetachRequestDropsOnlyThatPlaylist() {
        paired()
        val other = Playlists.addFromDto(app, PlaylistDto("xtream", "Other", "http://other.example", "o", "p"), null)
        val active = Playlists.all(app).first { Playlists.isActive(app, it) }
        // Marks only the active playlist for detaching. The panel then holds no line for this key,
        // and boot drops that one playlist, keeping other and leaving no active line.
        PanelAssignment.requestDetach(app, active.id)
        PanelDevices.lines.remove(Device.activationKey(app))
        assertEquals(DeviceActivity::class.java.name, screen(boot()))
        assertEquals(listOf(other.id), Playlists.all(app).map { it.id })
        assertNull(PlaylistStore.get(app))
    }

    @Test
    fun unknownDeviceIsWipedAndRepaired() {
        paired()
        // One forced registration failure, and the panel no longer holds this device's key; boot
        // must still end at pairing with no playlists left.
        PanelDevices.registerFailures = 1
        PanelDevices.keys.remove(id)
        assertEquals(DeviceActivity::class.java.name, screen(boot()))
        assertFalse(Playlists.has(app))
    }

    @Test
    fun monitorActsOnABlockWithinOnePollWhileHomeIsShown() {
        paired()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Drains any starts Home made by itself, so the loop below sees only the monitor's
        // restart.
        while (shadowOf(app).nextStartedActivity != null) Unit
        panelSays("blocked")
        var t = 0L
        // Up to 35 s of looper time, which covers one monitor poll (every 30 s) with some margin.
        while (shadowOf(app).peekNextStartedActivity() == null && t <= 35_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); t += 500
            Thread.sleep(15)
        }
        val restart = shadowOf(app).nextStartedActivity
        assertNotNull("no restart within one poll", restart)
        assertEquals(SplashActivity::class.java.name, screen(restart))
        assertTrue(Prefs.isDeviceBlocked(app))
    }

    @Test
    fun monitorPollsOnlyScreensPastSetupWithAPlaylist() {
        for (setup in listOf("SplashActivity", "DeviceActivity", "RoomActivity", "UnauthorizedActivity",
                "CustomerContactActivity", "ActivationActivity")) {
            // shouldMonitor takes a screen's simple class name and whether a playlist exists.
            // Setup screens are never monitored, even with a playlist, and Home only when one
            // exists.
            assertFalse(setup, PanelSyncPolicy.shouldMonitor(setup, true))
        }
        assertTrue(PanelSyncPolicy.shouldMonitor("HomeActivity", true))
        assertFalse(PanelSyncPolicy.shouldMonitor("HomeActivity", false))
    }

    @Test
    fun savedLibraryIsFreshWithinTheRefreshIntervalForItsPlaylistOnly() = runBlocking {
        val day = 24 * 3600_000L
        paired()
        // Nothing has been synced for this line yet, so the saved library does not count as fresh.
        assertFalse(savedLibraryFresh(app))
        assertTrue(Catalog.syncAll(app))
        // Backdated two days: fresh under the default interval, stale at a one-day interval, and
        // fresh again when the interval is 0.
        Prefs.setCatalogSavedAt(app, System.currentTimeMillis() - 2 * day)
        assertTrue(savedLibraryFresh(app))
        Prefs.setRefreshDays(app, 1)
        assertFalse(savedLibraryFresh(app))
        Prefs.setRefreshDays(app, 0)
        assertTrue(savedLibraryFresh(app))
        // Making an M3U line the active playlist leaves the saved copy belonging to another line,
        // so it is no longer fresh.
        PlaylistStore.save(app, PlaylistDto("m3u", "List", null, null, null, "http://list.example/a.m3u"), null)
        assertFalse(savedLibraryFresh(app))
    }
}
