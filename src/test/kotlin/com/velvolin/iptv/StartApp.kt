/*
 * The README's start command: the host's part of starting the app, with Robolectric as Android.
 * It starts the stand-ins of stubs/ (unless a service address is given), points the app's settings
 * at them, creates App and launches the manifest's launcher activity as Android would, then lets the
 * app's own code run for -Dstart.seconds of looper time. Each activity the app starts is launched in
 * turn, a finished one uncovers the one below it, and every screen reached is printed with its
 * texts; a PNG of the last one goes to target/start/. Run it with `mvn -q -Pstart test`, plus
 * -Diptv.hotel_mode=true, -Diptv.activation_codes=true or -Diptv.panel_url=... as wanted.
 */
package com.velvolin.iptv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvolin.iptv.stubs.StandIns
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {

    companion object {
        /** Before App exists, so that BuildConfig reads the stand-ins' addresses. */
        @JvmStatic
        @BeforeClass
        fun standIns() = StandIns.startAll()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest names no launcher activity")
        val stack = ArrayDeque<ActivityController<out Activity>>()
        var shown = ""
        fun launch(intent: Intent) {
            stack.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            stack.addLast(Robolectric.buildActivity(cls, intent).setup())
        }
        launch(launch)
        val seconds = System.getProperty("start.seconds", "40").toLong()
        var elapsed = 0L
        while (elapsed < seconds * 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
            elapsed += 100
            shadowOf(app).nextStartedActivity?.let { launch(it) }
            while (stack.size > 1 && stack.last().get().isFinishing) {
                stack.removeLast().pause().stop().destroy()
                stack.last().restart().resume()
            }
            val screen = describe(stack.last().get())
            if (screen != shown) {
                println("[%6.1fs] %s".format(elapsed / 1000.0, screen))
                shown = screen
            }
        }
        val png = File("target/start/${stack.last().get().javaClass.simpleName}.png")
        save(stack.last().get(), png)
        println("saved ${png.absolutePath}")
    }

    private fun describe(activity: Activity): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString().replace('\n', ' ')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        val state = if (activity.isFinishing) " (finishing)" else ""
        return "${activity.javaClass.simpleName}$state: ${texts.joinToString(" | ")}"
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        val w = root.width.takeIf { it > 0 } ?: 960
        val h = root.height.takeIf { it > 0 } ?: 540
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
