/*
 * Shows the panel's broadcast notifications while a screen is shown, and tells the panel which
 * ones were seen.
 */
package com.velvolin.iptv.core

import android.app.Application

/** Panel broadcasts. */
object PanelNotifications {
    /** Hooks the broadcast display into the app's activity lifecycle. */
    fun install(app: Application): Unit = TODO("issue 11")
}
