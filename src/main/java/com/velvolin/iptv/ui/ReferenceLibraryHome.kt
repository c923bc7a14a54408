/*
 * Home style 9 (Televizo look): a library home around the bound home views, with continue
 * watching and favourites. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * Wraps [content], the bound home root, so every tile and button keeps working; [root] is the
 * view HomeActivity sets as its content.
 */
class ReferenceLibraryHome(
    private val activity: AppCompatActivity,
    private val content: View,
) : ReferenceHomeContent {

    /** The wrapper view holding [content]. */
    val root: View
        get() = TODO("issue 9")

    override fun dispatch(event: KeyEvent): Boolean = TODO("issue 9")

    override fun refresh(): Unit = TODO("issue 9")
}
