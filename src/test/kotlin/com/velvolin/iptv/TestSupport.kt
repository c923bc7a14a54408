/*
 * What every test shares: the stand-ins started before App exists (so BuildConfig reads their
 * addresses), and a wait that runs the main looper while the app's IO work goes on.
 */
package com.velvolin.iptv

import android.os.Looper
import com.velvolin.iptv.stubs.StandIns
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

/** Runs the main looper in 50 ms steps until [done] holds; fails after [seconds]. */
fun waitUntil(seconds: Int = 15, what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
