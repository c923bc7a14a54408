/*
 * Pairing (DeviceActivity) against the panel stand-in: identity and QR, registration with
 * backoff, a line added through the portal's add form picked up by the poll, a blocked device,
 * and the manual form's refusals.
 */
package com.velvolin.iptv.panel

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.velvolin.iptv.AppTest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.Panel
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.SplashActivity
import com.velvolin.iptv.ui.UnauthorizedActivity
import com.velvolin.iptv.waitUntil
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * These tests build DeviceActivity, which shows the device id, activation key and a QR code,
 * registers with the panel and then polls it. The tests watch the Panel server's counters and maps
 * (keys, lookups, registers) and the queue of started activities. looperTime measures looper time
 * rather than wall time, which lets the backoff test check delays of several seconds without
 * waiting for them. A line posted through the portal form, or a blocked status set in the operator
 * JSON, must send the app on to SplashActivity or UnauthorizedActivity.
 */
class PairingTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Consumes the next started Intent.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /** Runs the main looper in 100 ms steps until [done]; the looper time it took, -1 past [ms]. */
    private fun looperTime(ms: Long, done: () -> Boolean): Long {
        // t counts only looper time advanced. It returns 0 when done is already true, and -1 once
        // more than ms has passed.
        var t = 0L
        while (!done()) {
            if (t > ms) return -1
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); t += 100
            // The short real sleep gives background network threads time to answer between looper
            // steps.
            Thread.sleep(30)
        }
        return t
    }

    /** What the portal's add page posts for [key]. */
    private fun portalAdd(key: String): JSONObject {
        val form = FormBody.Builder().add("key", key).add("name", "Gold").add("type", "xtream")
            .add("host", "http://provider.example").add("username", "demo").add("password", "demo123").build()
        // Posts the form to the panel's "add" endpoint and parses its reply as JSON.
        return JSONObject(OkHttpClient().newCall(Request.Builder().url(Panel.server.url + "add").post(form).build())
            .execute().body!!.string())
    }

    @Test
    fun lineAddedForThisKeyIsPickedUpWithinOnePoll() {
        val a = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        val key = Device.activationKey(app)
        assertEquals(Device.id(app), a.findViewById<TextView>(R.id.val_id).text.toString())
        assertEquals(key, a.findViewById<TextView>(R.id.val_key).text.toString())
        // The QR opens the add page of the panel the app talks to, for this key.
        val qr = (a.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable).bitmap
        // Reads the QR bitmap's ARGB pixels for ZXing's RGBLuminanceSource.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals("${Panel.server.url}add?key=$key",
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text)
        waitUntil(what = "registration") { PanelDevices.keys[Device.id(app)] == key }
        // Takes the poll count after registration, then waits for at least one more poll, so the
        // app is polling before the line is added.
        val polls = PanelDevices.lookups.get()
        waitUntil(what = "a poll") { PanelDevices.lookups.get() > polls }

        assertEquals(true, portalAdd(key).getBoolean("ok"))
        // The poll must pick the line up within 5 s of looper time.
        assertTrue(looperTime(5_000) { shadowOf(app).peekNextStartedActivity() != null } >= 0)
        assertEquals(SplashActivity::class.java.name, started().component!!.className)
        assertEquals("demo", PlaylistStore.get(app)!!.username)
        assertEquals("2030-06-30 23:59:59", PlaylistStore.expiresAt(app))
        val local = Playlists.all(app).single()
        // Exactly one local playlist exists, and it is both active and owned by the panel
        // assignment.
        assertTrue(Playlists.isActive(app, local) && PanelAssignment.owns(app, local.id))
    }

    @Test
    fun registrationRetriesWithBackoff() {
        // The first two register calls fail.
        PanelDevices.registerFailures = 2
        val before = PanelDevices.registers.get()
        Robolectric.buildActivity(DeviceActivity::class.java).setup()
        // Fails at once, then again after 2 s; the third call, 4 s later, registers.
        val t = looperTime(12_000) { PanelDevices.keys[Device.id(app)] == Device.activationKey(app) }
        // The two waits add up to 6 s. The upper bound leaves room for the 100 ms looper steps.
        assertTrue("registered after $t ms", t in 6_000..9_000)
        // Exactly three register calls since the count was taken.
        assertEquals(3, PanelDevices.registers.get() - before)
    }

    @Test
    fun blockedDeviceOpensUnauthorizedWithThePanelMessage() {
        // Marks this device as blocked in the operator data, with the message to show.
        Panel.operator.getJSONObject("devices").put(Device.id(app), JSONObject().put("status", "blocked").put("message", "Blocked"))
        Robolectric.buildActivity(DeviceActivity::class.java).setup()
        waitUntil(what = "unauthorized") { shadowOf(app).peekNextStartedActivity() != null }
        val next = started()
        assertEquals(UnauthorizedActivity::class.java.name, next.component!!.className)
        // The panel's message is passed to UnauthorizedActivity as the "message" extra.
        assertEquals("Blocked", next.getStringExtra("message"))
    }

    @Test
    fun manualFormRefusesMissingCredentialsAndABadHost() {
        val a = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        fun submit(host: String, user: String, pass: String): String? {
            // Sets all three fields, presses submit, and returns the text of the latest toast.
            listOf(R.id.in_host to host, R.id.in_user to user, R.id.in_pass to pass).forEach { (id, v) -> a.findViewById<TextView>(id).text = v }
            a.findViewById<TextView>(R.id.btn_submit).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals(app.getString(R.string.enter_user_pass), submit("", "", "x"))
        // A password of only a space counts as missing, like the empty user before it.
        assertEquals(app.getString(R.string.enter_user_pass), submit("", "demo", " "))
        // The credentials are fine, so the host text alone is refused.
        assertEquals(app.getString(R.string.invalid_provider_host), submit("not a host!", "demo", "demo123"))
        // None of the refused submits saved a playlist.
        assertTrue(Playlists.all(app).isEmpty())
    }
}
