/*
 * What the reference home styles add to the bound home views themselves (focus looks, labels).
 * Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity

object ReferenceHome {
    /** Prepares the views under [root], the bound home, for home style [style]. */
    fun bind(activity: AppCompatActivity, root: View, style: Int): Unit = TODO("issue 9")
}
