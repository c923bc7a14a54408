/*
 * The first job of all: Android (here Robolectric) creates App from the manifest and launches the
 * manifest's launcher activity, SplashActivity, with its layout and resources.
 */
package com.velvolin.iptv

import android.view.ViewGroup
import android.widget.TextView
import com.velvolin.iptv.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Checks that the app boots the way Android would launch it. The application object must be App,
 * and the package's launch intent must name SplashActivity. Building that activity through
 * Robolectric must place the splash binding's root directly under the content frame, with a loader
 * label showing a boot step.
 */
class LaunchTest : AppTest() {

    @Test
    fun appStartsAndLauncherShowsSplash() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        // setup() drives create, start and resume, so the layout is inflated and bound before the
        // checks read it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val content = splash.findViewById<ViewGroup>(android.R.id.content)
        assertSame(splash.binding.root, content.getChildAt(0))
        // Only direct TextView children of the loader are collected; labels nested deeper are not
        // seen.
        val labels = (0 until splash.binding.loader.childCount).map { splash.binding.loader.getChildAt(it) }
            .filterIsInstance<TextView>().map { it.text.toString() }
        // Either boot label satisfies the check, and on failure the message lists the labels
        // actually found.
        val boot = listOf(R.string.loader_checking_device, R.string.loader_checking_playlist).map(app::getString)
        assertTrue(labels.toString(), labels.any { it in boot })
    }
}
