/*
 * Home style 6 (TiviMate look): a guide-like home around the bound home views, listing the live
 * channels and what is on now, started and stopped with HomeActivity. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Wraps [content], the bound home root, so every tile and button keeps working; [root] is the
 * view HomeActivity sets as its content.
 */
class ReferenceGuideHome(private val activity: AppCompatActivity, private val content: View) {

    /** The wrapper view holding [content]. */
    val root: View
        get() = TODO("issue 9")

    /** Starts what the guide home updates while Home is visible. */
    fun start(): Unit = TODO("issue 9")

    /** Stops what [start] started. */
    fun stop(): Unit = TODO("issue 9")

    /** Handles [event] before the normal dispatch; true when it was consumed. */
    fun dispatch(event: KeyEvent): Boolean = TODO("issue 9")
}
