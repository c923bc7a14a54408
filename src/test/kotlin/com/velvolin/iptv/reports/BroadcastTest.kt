/*
 * Panel broadcasts: shown on a resumed screen as often as the panel allows and reported seen, and
 * posted as a system notification only for a user who accepted notifications.
 */
package com.velvolin.iptv.reports

import android.Manifest
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.core.ContactProfile
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PanelBroadcast
import com.velvolin.iptv.core.PanelNotifications
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.stubs.PanelReports
import com.velvolin.iptv.ui.UnauthorizedActivity
import com.velvolin.iptv.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class BroadcastTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val config get() = Panel.operator.getJSONObject("config")
    /**
     * These are the notifications posted through the system NotificationManager's shadow.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun noBroadcast() { config.remove("broadcast") }

    /** Puts broadcast [id] on the panel, shown at most [times] per device; returns its text. */
    private fun broadcast(id: Int, times: Int): String =
        "Maintenance tonight ($id)".also { config.put("broadcast", JSONObject().put("id", id).put("text", it).put("times", times)) }

    /** Waits until a broadcast dialog other than [before] shows, and returns it. */
    private fun nextDialog(before: Dialog?): Dialog {
        // A dialog counts only if it is showing and is a different instance from before, so a
        // re-show of the old dialog does not pass.
        waitUntil(what = "broadcast dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Resuming the screen again is what makes it check for a broadcast once more.
     */
    private fun resumeAgain(screen: ActivityController<*>) { screen.pause().resume() }

    @Test
    fun broadcastShowsAllowedTimesAndIsReportedSeen() {
        val id = (System.nanoTime() % 1_000_000).toInt() + 1
        val text = broadcast(id, times = 2)
        // The permission plus a contact with notifications on is the opt-in that allows a system
        // notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CustomerContact.remember(app, ContactProfile(email = "a@b.example", notifications = true))
        // A resumed UnauthorizedActivity is enough to show the broadcast.
        val screen = Robolectric.buildActivity(UnauthorizedActivity::class.java).setup()

        val first = nextDialog(null)
        assertEquals(text, first.findViewById<TextView>(android.R.id.message).text.toString())
        first.dismiss()
        resumeAgain(screen)
        nextDialog(first).dismiss()
        // Both showings are reported as seen to the panel and counted locally.
        waitUntil(what = "seen reports") { PanelReports.seenCount(Device.id(app), id) == 2 }
        assertEquals(2, Prefs.notifSeenCount(app, id))

        // With times 2 used up, a third resume must show no new dialog for 1.5 seconds.
        val second = ShadowDialog.getLatestDialog()
        resumeAgain(screen)
        val end = System.currentTimeMillis() + 1500
        waitUntil(what = "a quiet while") { System.currentTimeMillis() > end }
        assertSame(second, ShadowDialog.getLatestDialog())
        // Only one system notification is posted, carrying the broadcast text, though the dialog
        // showed twice.
        assertEquals(text, posted.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun noSystemNotificationWithoutOptIn() {
        val id = (System.nanoTime() % 1_000_000).toInt() + 1
        broadcast(id, times = 1)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No contact opted in, so the dialog still shows but no notification is posted.
        Robolectric.buildActivity(UnauthorizedActivity::class.java).setup()
        nextDialog(null)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun seenCountFollowsCurrentBroadcast() {
        val b = PanelBroadcast(id = 5, text = "x", times = 2)
        assertTrue(PanelNotifications.due(app, b))
        // Two showings reach times 2, so broadcast 5 is no longer due.
        Prefs.notifMarkShown(app, 5); Prefs.notifMarkShown(app, 5)
        assertFalse(PanelNotifications.due(app, b))
        // Marking broadcast 6 makes 5 due again: the count applies only to the broadcast it was
        // kept for.
        Prefs.notifMarkShown(app, 6)
        assertTrue(PanelNotifications.due(app, b))
        // A broadcast with times 0 is not due.
        assertFalse(PanelNotifications.due(app, PanelBroadcast(id = 6, text = "y", times = 0)))
    }
}
