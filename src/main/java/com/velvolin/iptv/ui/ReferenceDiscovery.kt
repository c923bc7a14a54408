/*
 * Home styles 8 and 11 (IPTV Smarters and Apple TV looks): a discovery home around the bound home
 * views, with the newest movies and series. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Wraps [content], the bound home root, in the look of home style [style] (8 or 11); [root] is
 * the view HomeActivity sets as its content.
 */
class ReferenceDiscovery(
    private val activity: AppCompatActivity,
    private val style: Int,
    private val content: View,
) : ReferenceHomeContent {

    /** The wrapper view holding [content]. */
    val root: View
        get() = TODO("issue 9")

    override fun dispatch(event: KeyEvent): Boolean = TODO("issue 9")

    override fun refresh(): Unit = TODO("issue 9")
}
