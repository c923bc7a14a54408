/*
 * What each home style arranges on the bound home, including the support button, shown only while
 * Prefs.supportEnabled. Written by issue 9.
 */
package com.velvolin.iptv.ui

import android.view.View

object HomeLayout {
    /** Arranges the views under [root], the bound home, for home style [style]. */
    fun prepare(root: View, style: Int): Unit = TODO("issue 9")
}
