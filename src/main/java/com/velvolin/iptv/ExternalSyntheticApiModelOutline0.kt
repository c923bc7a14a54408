/*
 * Wraps the NotificationChannel constructor with the NewApi lint check suppressed, so callers must
 * ensure API 26 or later themselves.
 */
package com.velvolin.iptv

import android.annotation.SuppressLint
import android.app.NotificationChannel

object ExternalSyntheticApiModelOutline0 {
    @SuppressLint("NewApi")
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @SuppressLint("NewApi")
    @JvmStatic
    fun m() {
    }
}
