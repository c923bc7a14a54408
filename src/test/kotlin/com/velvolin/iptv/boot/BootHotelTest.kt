/*
 * The hotel flavour's boot (run with iptv.hotel_mode=true): room entry, the room's wait for a line,
 * Home with the room badge, and the staff code in front of Settings.
 */
package com.velvolin.iptv.boot

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.ContactProfile
import com.velvolin.iptv.core.CustomerContact
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.RoomActivity
import com.velvolin.iptv.ui.SettingsActivity
import com.velvolin.iptv.ui.SplashActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class BootHotelTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the looper in 250 ms steps until a screen is started; its class name, null past [ms]. */
    private fun nextScreen(ms: Long): String? {
        var t = 0L
        while (shadowOf(app).peekNextStartedActivity() == null) {
            if (t > ms) return null
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); t += 250
            Thread.sleep(15)
        }
        return shadowOf(app).nextStartedActivity.component!!.className
    }

    @Test
    fun roomEntryThenTheRoomWaitsForItsLineThenHome() {
        assertTrue(BuildConfig.HOTEL_MODE)
        Catalog.clearCaches()
        CustomerContact.remember(app, ContactProfile(email = "guest@example.com"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(RoomActivity::class.java.name, nextScreen(30_000))

        val room = Robolectric.buildActivity(RoomActivity::class.java).setup().get()
        room.findViewById<EditText>(R.id.et_room).setText("205")
        room.findViewById<TextView>(R.id.btn_continue).performClick()
        assertEquals("205", Prefs.roomNumber(app))
        assertEquals(SplashActivity::class.java.name, nextScreen(0))

        // Room 205 has no line yet: the splash waits, polling every 4 s.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(nextScreen(30_000))
        assertEquals(app.getString(R.string.room_waiting), splash.binding.status.text.toString())
        // The front desk puts the room's TV (its id is on the splash) in room 101, which has a line.
        val devices = Panel.operator.getJSONObject("devices")
        devices.put(Device.id(app), JSONObject().put("room", "101"))
        try {
            assertEquals(HomeActivity::class.java.name, nextScreen(30_000))
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            assertEquals(app.getString(R.string.room_badge, "205"), home.findViewById<TextView>(R.id.expiry).text.toString())
            // The panel sync monitor polls every 30 s: the room's line is unchanged, so Home stays.
            assertNull(nextScreen(95_000))
        } finally {
            devices.remove(Device.id(app))
        }
    }

    @Test
    fun settingsAskForTheStaffCodeWhenOneIsSet() {
        Prefs.setRoomNumber(app, "101")
        Prefs.setParentalResetCode(app, "4321")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        while (shadowOf(app).nextStartedActivity != null) Unit
        home.findViewById<android.view.View>(R.id.btn_settings).performClick()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing && codeField(it) != null }
        codeField(dialog)!!.setText("4321")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** The staff code field of [dialog], null when it has none. */
    private fun codeField(dialog: AlertDialog): EditText? {
        val queue = ArrayDeque<android.view.View>(listOf(dialog.window!!.decorView))
        while (queue.isNotEmpty()) {
            val v = queue.removeFirst()
            if (v is EditText && v.hint == app.getString(R.string.enter_code)) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) queue += v.getChildAt(i)
        }
        return null
    }
}
