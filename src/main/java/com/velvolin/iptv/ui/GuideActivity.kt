/*
 * Puts the guide layout into a GuideSurface and relays lifecycle, key and back events to it. The
 * surface is built in onCreate, so every later call finds it set.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.databinding.ActivityGuideBinding

/**
 * Hosts the programme guide screen. The behaviour lives in [GuideSurface];
 * this activity only forwards lifecycle, key and back events to it.
 */
class GuideActivity : AppCompatActivity() {

    private lateinit var surface: GuideSurface

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val b = ActivityGuideBinding.inflate(layoutInflater)
        setContentView(b.root)
        surface = GuideSurface(this, b)
        surface.create()
    }

    override fun onStart() { super.onStart(); surface.start() }
    /**
     * The surface stops before super.onStop, while the activity is still started.
     */
    override fun onStop() { surface.stop(); super.onStop() }

    /**
     * Keys the surface consumes stop here, and the rest get default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (surface.dispatchKeyEvent(event)) true else super.dispatchKeyEvent(event)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!surface.onBackPressed()) super.onBackPressed()
    }
}
