/*
 * What every test shares: the stand-ins started before App exists (so BuildConfig reads their
 * addresses), the demo line paired as boot leaves it, and a wait that runs the main looper while
 * the app's IO work goes on.
 */
package com.velvolin.iptv

import android.os.Looper
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PanelAssignment
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.stubs.PanelDevices
import com.velvolin.iptv.stubs.Provider
import com.velvolin.iptv.stubs.StandIns
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class AppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun standIns() = StandIns.startAll()
    }
}

/**
 * Makes the provider stand-in's "demo" line the active playlist, assigned to this device on the
 * panel stand-in as boot leaves it (entry [localId]), so the panel sync monitor leaves it be.
 */
fun pairDemoLine(name: String, localId: String, host: String = Provider.main.base) {
    val app = RuntimeEnvironment.getApplication()
    val dto = PlaylistDto("xtream", name, host, "demo", "demo123")
    val key = Device.activationKey(app)
    PanelDevices.keys[Device.id(app)] = key
    val json = JSONObject().put("type", "xtream").put("name", name).put("host", host)
        .put("username", "demo").put("password", "demo123")
    PanelAssignment.remember(app, dto, null, localId, PanelDevices.assign(key, json, null).revision)
    PlaylistStore.save(app, dto, null)
}

/** Runs the main looper in 50 ms steps until [done] holds; fails after [seconds]. */
fun waitUntil(seconds: Int = 15, what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
