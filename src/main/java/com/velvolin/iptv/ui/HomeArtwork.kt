/*
 * The artwork of the plain home styles: the pictures behind Home's tiles. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

object HomeArtwork {
    /** Puts the artwork on the views under [root], the bound home. */
    fun setup(activity: AppCompatActivity, root: View): Unit = TODO("issue 9")
}
