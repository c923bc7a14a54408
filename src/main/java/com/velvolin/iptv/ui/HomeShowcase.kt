/*
 * The rails of the newest movies and series on the home styles that have rails, each poster
 * leading to its detail screen; none for M3U playlists. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

object HomeShowcase {
    /** Fills the rails under [root], the bound home; [isM3u] leaves them out. */
    fun setup(activity: AppCompatActivity, root: View, isM3u: Boolean): Unit = TODO("issue 9")
}
